package com.evdevio.walnut.app.pfm.manualtxnscreen

import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.components.Transaction

/**
 * What the manual transaction screen shows: a new spend or income (transaction null and
 * transactionId -1) or the one being edited, the typed inputs, the account it goes to, and the
 * photo.
 */
data class ManualTxnViewState(
    val transaction: Transaction? = null,
    val transactionId: Long = -1L,
    val isDebit: Boolean = true,
    val amount: String = "",
    val description: String? = null,
    val notes: String? = null,
    val amountLabel: String = "",
    val descriptionLabel: String = "",
    val category: String? = null,
    val categoryName: String? = null,
    val dateText: String = "",
    val timeText: String = "",
    val paymentSource: String? = null,
    val accountId: String? = null,
    val account: Account? = null,
    val isAccountEditable: Boolean = false,
    val isAccountSelectable: Boolean = false,
    val tags: List<Tag> = emptyList(),
    val selectedTags: List<String> = emptyList(),
    val photoPath: String? = null,
    val photoStatusMsg: String? = null,
    /** View.VISIBLE (0) shows the add-photo row, View.GONE (8) hides it once a photo is set. */
    val photoLayoutVisibility: Int = 0,
    val isSaving: Boolean = false
)
