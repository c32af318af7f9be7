/*
 * Drives the SMS backup screen. The view model pushes state objects into renderViewState, which
 * picks one of three panels: error, done or in progress. A separate progress stream fills a bar
 * with a fixed range. Lifecycle callbacks, activity results and button clicks go back to the view
 * model as ViewEvents. The view model answers with effects that start an activity for a result,
 * show an info dialog, or set a result and finish. progressScale stays 0 until a state with a
 * positive totalCount arrives, so any progress emitted before that draws as 0.
 */
package com.evdevio.walnut.app.personalloan.smsbackupscreen

import android.app.Application
import android.content.Intent
import android.graphics.Outline
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.base.BaseActivity
import com.bumptech.glide.Glide
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.personalloan.R
import com.evdevio.walnut.app.databinding.ActivityDayZeroSmsBackupBinding
import com.evdevio.walnut.app.utility.TextUtils2

class DayZeroSmsBackupActivity : BaseActivity<DayZeroSmsBackupState, ViewEffect>() {

    private val binding: ActivityDayZeroSmsBackupBinding by lazy { ActivityDayZeroSmsBackupBinding.inflate(layoutInflater) }
    /**
     * The property's default getter would be getViewModel(), which clashes on the JVM with the
     * override below, so the getter is renamed.
     */
    @get:JvmName("smsBackupViewModel")
    private val viewModel: DayZeroSmsBackupActVM by viewModels {
        // The factory builds the view model from the application and an API client made from it.
        viewModelFactory { initializer { DayZeroSmsBackupActVM(application, AxioApiFactory.create(application)) } }
    }

    override fun getViewModel() = viewModel
    // Maps the reported count onto the progress bar's fixed range
    private var progressScale = 0.0
    /**
     * Fixed bar range. For example, totalCount 500 gives a scale of 20, so a reported count of 250
     * draws as 5000 of 10000, half full.
     */
    private val maxProgress = 10000.0

    override fun onViewEffect(viewEffect: ViewEffect) {
        when (viewEffect) {
            is ViewEffect.LaunchIntentEffect -> startActivityForResult(viewEffect.intent, viewEffect.requestCode)
            is ViewEffect.ShowInfoEffect -> TextUtils2.showMessageDialog(this, null, getString(R.string.day_zero_sms_info), null, null, true, null)
            is ViewEffect.FinishWithResultEffect -> {
                setResult(viewEffect.resultCode)
                this.finish()
            }
        }
    }

    override fun renderViewState(viewState: DayZeroSmsBackupState) {
        // Skipping a zero total avoids dividing by zero; the last scale stays in effect.
        if (viewState.totalCount > 0)
            progressScale = maxProgress / viewState.totalCount
        // An error hides both other panels, even if the backup or analysis flags are also set.
        if(viewState.isError) {
            binding.clMainBackupInProgress.visibility = View.GONE
            binding.clMainBackupDone.visibility = View.GONE
            binding.eivErrorView.visibility = View.VISIBLE
            binding.eivErrorView.applyErrorState(viewState.errorRes, true)
        } else if (viewState.isBackupDone && viewState.isAnalysisComplete) {
            binding.clMainBackupInProgress.visibility = View.GONE
            binding.clMainBackupDone.visibility = View.VISIBLE
            binding.eivErrorView.visibility = View.GONE
        } else {
            binding.clMainBackupInProgress.visibility = View.VISIBLE
            binding.clMainBackupDone.visibility = View.GONE
            binding.eivErrorView.visibility = View.GONE
            // While the backup runs, the bar and GIF show. Once the backup is done but analysis is
            // still pending, only the loading animation shows.
            if (!viewState.isBackupDone) {
                binding.pbBackupStatus.visibility = View.VISIBLE
                binding.lavSmsProcessing.visibility = View.VISIBLE
                binding.lottieLocationLoadingGif.visibility = View.GONE
            } else {
                binding.pbBackupStatus.visibility = View.GONE
                binding.lavSmsProcessing.visibility = View.GONE
                binding.lottieLocationLoadingGif.visibility = View.VISIBLE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request and result codes are forwarded; the returned Intent is dropped.
        viewModel.onViewEvent(ViewEvent.ActivityResultAction(requestCode, resultCode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle means a fresh launch, so onFirstCreate is skipped when the activity is
        // recreated after a configuration change.
        if(savedInstanceState == null) {
            getActivityHelper().onFirstCreate()
        }
        setContentView(binding.root)
        binding.clMainBackupInProgress.visibility = View.VISIBLE
        binding.clMainBackupDone.visibility = View.GONE
        binding.eivErrorView.visibility = View.GONE

        Glide.with(this).load(R.raw.day_zero_sms_backup).asGif().into(binding.lavSmsProcessing)

        val outlineProvider: ViewOutlineProvider =
            object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val offset = 0
                    val left = offset
                    val top = offset
                    val right: Int = view.width
                    val bottom: Int = view.height
                    // The corner radius is the GIF view's pixel width read as dp and scaled to
                    // pixels, so on densities of 1 or more it is at least the view's width.
                    val px = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        binding.lavSmsProcessing.width.toFloat(),
                        resources.displayMetrics
                    )
                    outline.setRoundRect(left, top, right, bottom, px)
                }
            }
        binding.lavSmsProcessing.outlineProvider = outlineProvider
        // Without clipToOutline, the outline would only shape the shadow and would not clip the
        // GIF.
        binding.lavSmsProcessing.clipToOutline = true
        // The max must be set before the observer below writes any scaled progress.
        binding.pbBackupStatus.max = maxProgress.toInt()
        viewModel.progressData.observe(this) {
            binding.pbBackupStatus.progress = (it * progressScale).toInt()
        }

        binding.btnNext.setOnClickListener { viewModel.onViewEvent(ViewEvent.NextAction) }
        // The error view's action reports whether permission is now held, and that answer goes to
        // the view model.
        binding.eivErrorView.setActionClickListener { hasPermission ->
            viewModel.onViewEvent(ViewEvent.PermissionResultAction(hasPermission))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The activity itself goes with every resume, so the view model can act on it each time
        // the screen returns.
        viewModel.onViewEvent(ViewEvent.ResumeAction(this))
    }

    companion object IntentFactory {
        fun createIntent(forPersonalLoan: Boolean, application: Application): Intent {
            val intent = Intent(application, DayZeroSmsBackupActivity::class.java)
            intent.putExtra("ForPersonalLoan", forPersonalLoan)
            return intent
        }
    }
}
