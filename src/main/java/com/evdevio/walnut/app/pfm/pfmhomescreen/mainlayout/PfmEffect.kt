package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import android.content.Intent
import androidx.compose.material.SnackbarHostState
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.ShortSms
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.components.Transaction
import kotlinx.coroutines.CoroutineScope

/** What the PFM home asks its screen to do once. */
open class PfmEffect {
    data class AccountsEffect(
        val account: Account,
        val accounts: List<Account>,
        val callback: (Account) -> Unit
    ) : PfmEffect()

    /** A request code of -1 starts the activity without waiting for its result. */
    data class StartActivityEffect(val intent: Intent, val requestCode: Int = -1) : PfmEffect()

    /** A dialog either from resources (message, action, what the action does) or from text. */
    data class ShowDialogEffect(
        val messageRes: Int,
        val actionRes: Int?,
        val onAction: (() -> Unit)?,
        val title: String? = null,
        val message: String? = null
    ) : PfmEffect() {
        constructor(title: String, message: String) : this(0, null, null, title, message)
    }

    data class ShowStatementEffect(val statement: Statement) : PfmEffect()

    data class ShowStatementActionEffect(
        val statement: Statement,
        val callback: (Statement) -> Unit
    ) : PfmEffect()

    data class ShowShortSmsEffect(
        val shortSms: ShortSms,
        val text: String,
        val onResult: (Boolean) -> Unit
    ) : PfmEffect()

    data class ShowTransactionEffect(val transaction: Transaction) : PfmEffect()

    data class TransactionActionEffect(val transaction: Transaction) : PfmEffect()

    data class ShowMessageEffect(val message: String) : PfmEffect()

    data class ShowReminderEffect(
        val message: String,
        val actionRes: Int,
        val onAction: () -> Unit
    ) : PfmEffect()

    /** Drops the extras under these keys from what the screen holds. */
    class ClearStatements(val extraKeys: Array<String>) : PfmEffect()

    object CheckSmsPermission : PfmEffect()

    object CheckLocationPermission : PfmEffect()

    /** The follow-up check for a location grant that still needs background access. */
    object CheckLocationPermission2 : PfmEffect()

    object BatteryOptimization : PfmEffect()

    /** Shows [message] on [promptInfo] with an [actionLabel] that runs [openSettings]. */
    class ShowLocationSettingsPrompt(
        val coroutineScope: CoroutineScope,
        val promptInfo: SnackbarHostState,
        val message: String,
        val actionLabel: String,
        val openSettings: () -> Unit
    ) : PfmEffect()

    /** Null when there is nothing to tell the user. */
    data class OpenInAppBrowser(val message: String?) : PfmEffect()

    data class ShowSmsFailedToast(val messageRes: Int) : PfmEffect()
}
