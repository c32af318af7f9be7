/*
 * One-off requests from the manual transaction view model to its screen, which carries them out:
 * toasts, pickers, sheets, and starting or finishing activities. Several carry lambdas for the
 * screen to call with the user's answer, so the choice comes back to the view model.
 */
package com.evdevio.walnut.app.pfm.manualtxnscreen

import android.content.Intent

/** One-off things the manual transaction screen does for its view model. */
sealed class ManualTxnAction {
    data class ShowToastAction(val message: String) : ManualTxnAction()
    /**
     * id is the notification to cancel.
     */
    data class CancelNotificationAction(val id: Int) : ManualTxnAction()
    /** id is the request code the result comes back under. */
    data class StartActivityForResultAction(val intent: Intent, val id: Int = 0) : ManualTxnAction()
    data class FinishWithResultAction(val result: Int, val intent: Intent? = null) : ManualTxnAction()
    data class RequestCameraPermissionAction(val intent: Intent) : ManualTxnAction()
    data class ShowInfoSheetAction(val img: String?, val infoText: String) : ManualTxnAction()
    data class ShowConfirmationSheetAction(val onYes: () -> Unit, val onNo: () -> Unit) : ManualTxnAction()
    data class ShowDeleteConfirmationAction(val onDelete: () -> Unit) : ManualTxnAction()
    /**
     * The callback receives the picked hour and minute.
     */
    data class ShowTimePickerAction(val hourOfDay: Int, val minute: Int, val callback: (Int, Int) -> Unit) : ManualTxnAction()
    /** month is zero-based, as DatePickerDialog has it; the dates are epoch milliseconds. */
    data class ShowDatePickerAction(
        val year: Int, val month: Int, val day: Int, val minDate: Long, val maxDate: Long,
        val callback: (Int, Int, Int) -> Unit
    ) : ManualTxnAction()
    object ShowPhotoBackupPromptAction : ManualTxnAction()
    object ShowCountAsSpendsInfoAction : ManualTxnAction()
    /** The category chooser, of money in (isCredit) or of spends. */
    data class ShowCategoryPickerAction(val isCredit: Boolean) : ManualTxnAction()
    data class LaunchCoroutineAction(val message: String) : ManualTxnAction()
}
