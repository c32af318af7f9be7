package com.evdevio.walnut.app.pfm.addEditTags

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evdevio.walnut.app.components.Tag

/**
 * The tag picker sheet: every stored tag, those picked so far, and which of its parts shows (the
 * picked tags, a progress indicator, or the message that the transaction was tagged).
 */
data class AddEditTagsViewState(
    val allTags: SnapshotStateList<Tag> = SnapshotStateList(),
    val selectedTags: SnapshotStateList<Tag> = SnapshotStateList(),
    val showTransactionSuccessMsg: Boolean = false,
    val showTransactionsProgress: Boolean = false,
    val message: String? = null,
    val showSelectedTags: Boolean = true
)
