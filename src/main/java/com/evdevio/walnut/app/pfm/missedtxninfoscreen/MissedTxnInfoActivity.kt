/*
 * Displays one missed transaction record, wiring the list and buttons in onCreate before sending
 * an Init event with the "uuid" intent extra. Each user action becomes a MissedTxnInfoEvent for
 * the view model. Its states rebind every text field and refill the list, and its effects start
 * activities, go back or finish. Activity results return to the view model as events.
 */
package com.evdevio.walnut.app.pfm.missedtxninfoscreen

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.evdevio.walnut.app.adapters.MissedTxnAdapter
import com.evdevio.walnut.app.components.MissedTxnData
import com.evdevio.walnut.app.pfm.R

import com.evdevio.walnut.app.databinding.ActivityMissedTxnInfoBinding

import java.util.ArrayList

import com.evdevio.walnut.app.base.BaseActivity

class MissedTxnInfoActivity : BaseActivity<Any, Any>() {

    /**
     * JvmName renames the generated getter so it does not clash with the getViewModel override on
     * the JVM.
     */
    @get:JvmName("viewModelDelegate")
    private val viewModel: MissedTxnInfoViewModel by viewModels()
    override fun getViewModel() = viewModel
    lateinit var binding: ActivityMissedTxnInfoBinding
    /**
     * Passed to the adapter in onCreate and refilled in place by onViewStateChanged, which then
     * notifies the adapter.
     */
    private val txnList = ArrayList<MissedTxnData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMissedTxnInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val background = ContextCompat.getDrawable(this, R.drawable.home_bg)
        ViewCompat.setBackground(binding.toolbar, background)
        // The translucent flag is cleared because statusBarColor shows no effect while it is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.home_layout_top)

        val onTxnClick: (MissedTxnData) -> Unit = { txn ->
            viewModel.onEvent(MissedTxnInfoEvent.TxnClicked(txn))
        }

        val adapter = MissedTxnAdapter(this, txnList, onTxnClick)
        binding.rvTxnList.adapter = adapter
        binding.rvTxnList.layoutManager = LinearLayoutManager(this)

        // Sent after the adapter is attached, so the first state can fill the list; a missing
        // extra passes null.
        viewModel.onEvent(MissedTxnInfoEvent.Init(intent.getStringExtra("uuid")))

        binding.btAddTxn.setOnClickListener { viewModel.onEvent(MissedTxnInfoEvent.AddTxnClicked) }
        binding.btIgnore.setOnClickListener { viewModel.onEvent(MissedTxnInfoEvent.IgnoreClicked) }
        binding.ivBackArrow.setOnClickListener { viewModel.onEvent(MissedTxnInfoEvent.BackClicked) }
        binding.tvReportError.setOnClickListener { viewModel.onEvent(MissedTxnInfoEvent.ReportErrorClicked) }
    }

    override fun onViewStateChanged(viewState: Any) {
        // The cast throws ClassCastException if any other type arrives, since the base class is
        // typed with Any.
        val state = viewState as MissedTxnInfoState

        binding.tvTitle.text = state.title
        binding.tvSubtitle.text = state.subtitle
        binding.ivBankLogo.setImageResource(state.bankLogoRes)
        binding.tvBankName.text = state.bankName
        binding.tvAccountBalance.text = state.accountBalance
        binding.tvCalculatedBalance.text = state.calculatedBalance
        binding.tvMissedAmount.text = state.missedAmount

        txnList.clear()
        txnList.addAll(state.txns)
        // The whole list is replaced with no diff, so every row is redrawn.
        binding.rvTxnList.adapter?.notifyDataSetChanged()
    }

    override fun onViewEffect(viewEffect: Any) {
        when (val effect = viewEffect as MissedTxnInfoEffect) {
            is MissedTxnInfoEffect.StartActivityForResult -> {
                startActivityForResult(effect.intent, effect.requestCode)
            }
            // Going through onBackPressed runs any back handling, while Finish closes directly.
            MissedTxnInfoEffect.NavigateBack -> onBackPressed()
            MissedTxnInfoEffect.Finish -> finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded unchanged, including null data.
        viewModel.onEvent(MissedTxnInfoEvent.ActivityResult(requestCode, resultCode, data))
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
