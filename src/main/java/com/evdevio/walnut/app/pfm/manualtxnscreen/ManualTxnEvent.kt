/*
 * Every user action on the manual transaction screen, sent to its view model. Input changes, the
 * type toggle and save each carry the amount, description and notes as the raw strings typed, so
 * each of these arrives with a full copy of the form.
 */
package com.evdevio.walnut.app.pfm.manualtxnscreen

import android.content.Context
import android.content.Intent
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.Tag

/** What the manual transaction screen tells its view model. */
sealed class ManualTxnEvent {
    /**
     * action is the string the screen was opened with, or null when there was none.
     */
    data class ScreenOpenedEvent(val action: String?) : ManualTxnEvent()
    data class InputsChangedEvent(val amount: String, val description: String, val notes: String) : ManualTxnEvent()
    data class TxnTypeClickedEvent(val amount: String, val description: String, val notes: String) : ManualTxnEvent()
    data class SaveClickedEvent(val amount: String, val description: String, val notes: String) : ManualTxnEvent()
    object DateClickedEvent : ManualTxnEvent()
    object TimeClickedEvent : ManualTxnEvent()
    object PaymentSourceClickedEvent : ManualTxnEvent()
    object AccountClickedEvent : ManualTxnEvent()
    object AccountInfoClickedEvent : ManualTxnEvent()
    object CategoryClickedEvent : ManualTxnEvent()
    /**
     * The picked category; CategoryEditedEvent carries one whose details changed.
     */
    data class CategorySelectedEvent(val categoryInfoBase: CategoryInfoBase) : ManualTxnEvent()
    data class CategoryEditedEvent(val categoryInfoBase: CategoryInfoBase) : ManualTxnEvent()
    object CategoryClearedEvent : ManualTxnEvent()
    data class TagClickedEvent(val tag: Tag) : ManualTxnEvent()
    object AddPhotoClickedEvent : ManualTxnEvent()
    object PhotoClickedEvent : ManualTxnEvent()
    data class CameraPermissionGrantedEvent(val intent: Intent) : ManualTxnEvent()
    object TurnOnPhotoBackupEvent : ManualTxnEvent()
    object DeleteClickedEvent : ManualTxnEvent()
    /**
     * Passes on an activity's result; data is null when the activity returned none.
     */
    data class ActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?) : ManualTxnEvent()
    object BackPressedEvent : ManualTxnEvent()
    data class ShowAppInfo(val context: Context) : ManualTxnEvent()
}
