package com.evdevio.walnut.app.personalloan.transactiondetails

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.activity.viewModels
import me.ImageRequestManager
import me.formatAmount
import me.loadImage
import nb.ActivityTransactionDetailsBinding
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.base.BaseActivity
import app.base2.BaseWidget
import app.base2.TrancheAdapter
import app.base2.TransactionDetailsState

class PlTransactionDetailsActivity : BaseActivity<TransactionDetailsState, BaseWidget>() {

    private val transactionDetailsVM : PlTransactionDetailsVM by viewModels()
    private val trancheAdapter = TrancheAdapter()
    private lateinit var binding : ActivityTransactionDetailsBinding
    private lateinit var glideRequestManager: ImageRequestManager

    companion object {
        const val INITIAL_INDEX = 0
    }

    override fun getViewModel(): BaseViewModel<TransactionDetailsState, BaseWidget, Any> = transactionDetailsVM

    override fun onViewState(viewState: TransactionDetailsState) {

        binding.tvStatus.backgroundTintList = ColorStateList.valueOf(viewState.statusBackgroundColor)
        binding.tvStatus.setTextColor(viewState.statusTextColor)
        binding.tvStatus.text = viewState.statusText
        binding.tvAmount.text = formatAmount(value = viewState.amount)

        loadImage(
            imageView = binding.imvStatus,
            glideRequestManager = glideRequestManager,
            imageUrl = viewState.statusImageUrl
        )

        // The adapter's list is replaced wholesale on every state, so notifyDataSetChanged redraws
        // every row.
        viewState.trancheList.let { list->
            trancheAdapter.items.clear()
            trancheAdapter.items.addAll(list)
            trancheAdapter.notifyDataSetChanged()
        }
    }

    override fun onViewEffect(viewEffect: BaseWidget) {
        // This screen reacts to no effects
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding =ActivityTransactionDetailsBinding.inflate(layoutInflater).apply {
            setContentView(root)
        }

        // Assigned in onCreate because onViewState passes it to loadImage, and reading a lateinit
        // property before assignment throws.
        glideRequestManager = me.GlideHelper.with(this)

        binding.flBack.setOnClickListener {
            finish()
        }

        // The adapter is attached once; later states refill its list in place.
        binding.rvDetails.adapter = trancheAdapter
    }
}
