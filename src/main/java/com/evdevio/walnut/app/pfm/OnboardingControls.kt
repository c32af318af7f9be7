package com.evdevio.walnut.app.pfm

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.databinding.ItemBackupRestoreBinding
import com.evdevio.walnut.app.databinding.LayoutRestoreProfileBinding
import com.evdevio.walnut.app.apimodels.BackupCheckResponse

/** The PFM setup's controls: what each of its buttons does. */

/** Retry after a failed step: the setup goes on from the state it is in. */
class NextClickListener(private val activity: PFMOnboardingActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.buttonsBar.visibility = View.GONE
        activity.errorImageView.visibility = View.GONE
        activity.isRestoreStarted = false
        activity.resumeOnboardingState()
    }
}

/** The error view's retry action, as the retry button. */
class RetryClickListener(private val activity: PFMOnboardingActivity) : (Boolean) -> Unit {
    override fun invoke(retry: Boolean) {
        activity.binding.retryButton.performClick()
    }
}

/** Cancels the setup: the screen closes without it. */
class PermissionClickListener(private val activity: PFMOnboardingActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}

/** Back one page of the carousel. */
class PreviousClickListener(private val activity: PFMOnboardingActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity.pager.currentItem > 0) activity.pager.currentItem = activity.pager.currentItem - 1
    }
}

/** On to the next page, or, on the last one once the setup is complete (state 21), done. */
class NextTextClickListener(private val activity: PFMOnboardingActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val pager = activity.pager
        if (pager.currentItem < activity.pagerAdapter.count - 1) {
            pager.currentItem = pager.currentItem + 1
        } else if (activity.onboardingState == 21) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}

/** A finger on the carousel stops it turning; lifted, it turns on again. */
class PagerTouchListener(private val activity: PFMOnboardingActivity) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                activity.isPaused = true
                activity.handler.removeCallbacks(activity.carouselRunnable)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> activity.scheduleCarousel(3000L)
        }
        return false
    }
}

/** Opens the settings the dialog asks the user to change. */
class OpenSettingsClickListener(private val activity: Activity, private val intent: Intent) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.startActivity(intent)
    }
}

/** Picks (or unpicks) the backup offered, as the one to restore. */
class RestoreClickListener(
    private val activity: PFMOnboardingActivity,
    private val item: ItemBackupRestoreBinding,
    private val restore: LayoutRestoreProfileBinding
) : View.OnClickListener {
    override fun onClick(v: View) {
        item.itemRoot.isSelected = !item.itemRoot.isSelected
        restore.restoreButton.setText(if (item.itemRoot.isSelected) R.string.restore_pfm_home else R.string.continue_pfm_home)
    }
}

/**
 * Restores the backup when it was picked (its profile is fetched, then restored), else starts
 * afresh: the SMS are read (state 8).
 */
class BackupOptionClickListener(
    private val activity: PFMOnboardingActivity,
    private val item: ItemBackupRestoreBinding,
    private val response: BackupCheckResponse
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (item.itemRoot.isSelected) {
            activity.setOnboardingState(14)
            activity.startProfileSync(response.backupPfmProfileId)
        } else {
            activity.setOnboardingState(8)
            activity.enableDefaultNotifications()
        }
    }
}

/** Shows a failed step: the error, and the retry bar. */
internal fun PFMOnboardingActivity.showStepFailed(noInternet: Boolean) {
    progressBar.visibility = View.GONE
    statusText.text = ""
    errorImageView.visibility = View.VISIBLE
    errorImageView.applyErrorState(if (noInternet) 1 else 2, true)
    buttonsBar.visibility = View.VISIBLE
}
