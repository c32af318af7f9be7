package com.evdevio.walnut.app.personalloan.smsbackupscreen

import android.app.Activity
import android.content.Intent

/** The day-zero SMS backup: how many messages there are, how far the upload got, and whether it failed. */
data class DayZeroSmsBackupState(
    val totalCount: Int = 0,
    val isBackupDone: Boolean = false,
    val isAnalysisComplete: Boolean = false,
    val isError: Boolean = false,
    val errorRes: Int = 0
)

sealed class ViewEffect {
    data class LaunchIntentEffect(val intent: Intent, val requestCode: Int) : ViewEffect()
    object ShowInfoEffect : ViewEffect()
    data class FinishWithResultEffect(val resultCode: Int) : ViewEffect()
}

sealed class ViewEvent {
    data class ActivityResultAction(val requestCode: Int, val resultCode: Int) : ViewEvent()
    /** The error view's action: try again after a network failure, else give up. */
    data class PermissionResultAction(val isNoInternet: Boolean) : ViewEvent()
    data class ResumeAction(val activity: Activity) : ViewEvent()
    object NextAction : ViewEvent()
}
