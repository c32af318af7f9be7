/*
 * Holds the state of a tag picker: it loads all tags from the database, pre-selects those whose
 * ids arrive in the saved state, and then reacts to events passed to handleViewEvent. Creating or
 * deleting a tag writes to the database and changes the observable allTags and selectedTags lists
 * in place before a copied state is pushed with setState. Results the screen must act on, such as
 * messages, navigation, removed tags and the final selection, go out as ShopFragAction effects.
 */
package com.evdevio.walnut.app.pfm.addEditTags

import android.app.Application
import android.content.Intent
import androidx.lifecycle.SavedStateHandle
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.preferences.tag.TagsPrefActivity
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.base.BaseViewModel
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evdevio.walnut.app.analytics.AnalyticsEvent

class AddEditTagsBsdVM(
    private val app: Application,
    savedStateHandle: SavedStateHandle,
    private val dbHelper: WalnutDatabase
) :
    BaseViewModel<AddEditTagsViewState, ShopFragAction, PfmEffect>(app) {

    /**
     * Ids of tags to pre-select, read once from the saved state; when the key is absent the list
     * is empty and nothing starts selected.
     */
    private val selectedTagIds = savedStateHandle.get<ArrayList<Int?>>(KEY_SELECTED_TAGS) ?: arrayListOf()

    init {
        // An initial state is set first because the copy below reads the current state.
        setState(AddEditTagsViewState())

        val allTags = SnapshotStateList<Tag>().apply {
            addAll(dbHelper.getAllTags())
        }

        // Pre-select the tags whose ids were handed over by the caller
        val selectedTags = SnapshotStateList<Tag>().apply {
            // Selected tags keep the order of allTags, not the order of the id list; ids with no
            // matching tag are skipped.
            for (tag in allTags) {
                selectedTagIds.forEach {
                    if (tag._id == it) {
                        add(tag)
                    }
                }
            }
        }
        val initState = state.copy(allTags = allTags, selectedTags = selectedTags)
        setState(initState)
    }

    /**
     * Events that match no branch fall through the when and change nothing.
     */
    fun handleViewEvent(viewEvent: PfmEffect) {
        when {
            viewEvent == PfmEffect.StartActivityEffect -> {
                // Reloads tags from the database and rebuilds the selection by _id, so the
                // selected entries become the freshly loaded Tag objects instead of the previous
                // ones.
                val allTags = SnapshotStateList<Tag>().apply {
                    addAll(dbHelper.getAllTags())
                }
                val selectedTags = SnapshotStateList<Tag>().apply {
                    for (tag in allTags) {
                        state.selectedTags.forEach {
                            if (tag._id == it._id) {
                                add(tag)
                            }
                        }
                    }
                }
                val updatedState = state.copy(allTags = allTags, selectedTags = selectedTags)
                setState(updatedState)
            }

            viewEvent == PfmEffect.PromotionClicked ->
                setState(
                    state.copy(showTransactionSuccessMsg = !state.showTransactionSuccessMsg,
                    showTransactionsProgress = false, showSelectedTags = !state.showSelectedTags)
                )


            viewEvent is PfmEffect.MerchantClicked -> {
                // A tag counts as existing when its getTag() value equals the requested name; in
                // that case nothing is written and a message effect is sent instead.
                val existingTags = state.allTags.map { it.getTag() }
                if (!existingTags.contains(viewEvent.merchant)) {
                    AnalyticsTracker.getInstance(app).logEvent(AnalyticsEvent.TagAdded)
                    val createdTag = dbHelper.addTag(viewEvent.merchant)
                    // The new tag goes to the front of both lists, so it shows first and already
                    // selected.
                    state.selectedTags.add(0, createdTag)
                    state.allTags.add(0, createdTag)
                    // Positional arguments follow the state constructor's parameter order, so
                    // reordering those parameters changes what these values mean.
                    val updatedTagState = state.copy(state.allTags, state.selectedTags, false, false, null, true)
                    setState(updatedTagState)
                    // The caller is notified only after the new state has been set.
                    viewEvent.onTagCreated()
                } else {
                    val msg = app.getString(R.string.tag_already_exists)
                    sendEffect(ShopFragAction.ShowMessage(msg))
                }

            }

            viewEvent == PfmEffect.CategoryListClicked -> {
                val updatedState = state.copy(showTransactionsProgress = false, showTransactionSuccessMsg = false, showSelectedTags = true)
                setState(updatedState)
            }

            viewEvent is PfmEffect.ShowTransactionEffect -> {
                val tag = viewEvent.tag
                val isAdd = viewEvent.selected
                // Selecting a tag that is already selected, or deselecting one that is not, leaves
                // the list unchanged, which keeps duplicates out; the flags below are reset either
                // way.
                if ((isAdd) && !state.selectedTags.contains(tag)) {
                    state.selectedTags.add(0, tag)
                } else if (!isAdd && state.selectedTags.contains(tag)) {
                    state.selectedTags.remove(tag)
                }
                val updatedState = state.copy(allTags = state.allTags, selectedTags = state.selectedTags,
                    showTransactionSuccessMsg = false, showTransactionsProgress = false, showSelectedTags = true)
                setState(updatedState)
            }

            viewEvent is PfmEffect.ShowProgress -> {
                val updatedState = state.copy(showTransactionSuccessMsg = false, showTransactionsProgress = true, showSelectedTags = false)
                setState(updatedState)
            }

            viewEvent is PfmEffect.ShowShortSmsEffect -> {
                val tag = viewEvent.tag

                // The database row is deleted by the tag's text and the selected entry is found by
                // text too, while allTags is matched with equals.
                dbHelper.deleteTag(tag.getTag())
                val selectedTag = state.selectedTags.find { it.getTag() == tag.getTag() }
                if (selectedTag != null) {
                    state.selectedTags.remove(selectedTag)
                }
                state.allTags.remove(tag)
                val updatedState = state.copy(state.allTags, state.selectedTags, false, false, null, true)
                setState(updatedState)
                sendEffect(ShopFragAction.TagRemoved(tag))
            }

            viewEvent == PfmEffect.RefreshClicked -> {
                setState(
                    state.copy(showTransactionSuccessMsg = false, showTransactionsProgress = false,
                        showSelectedTags = true)
                )
            }

            viewEvent == PfmEffect.SearchClicked -> {
                val intent = Intent(
                    app,
                    TagsPrefActivity::class.java
                )
                // The view model only builds the explicit intent; the screen receiving the effect
                // starts the activity.
                sendEffect(ShopFragAction.NavigateToActivity(intent))
            }
            viewEvent == PfmEffect.CategoryItemClicked -> {
                sendEffect(ShopFragAction.TagsSelected(state.selectedTags))
            }

        }
    }

    companion object {
        private const val KEY_SELECTED_TAGS = "selected_tags"
    }
}
