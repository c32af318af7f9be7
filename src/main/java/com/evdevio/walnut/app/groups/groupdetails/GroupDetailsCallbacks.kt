/*
 * Confirm actions for the group details screen that change the group through the repository and
 * report the outcome as screen effects. A subclass supplies only the repository call. The base
 * class runs that call in the view model's scope, finishes with RESULT_OK on success and shows any
 * thrown error as a toast.
 */
package com.evdevio.walnut.app.groups.groupdetails

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.repository.GroupItemMapper
import com.evdevio.walnut.app.repository.GroupRepository
import kotlinx.coroutines.launch

/**
 * Runs [action] on the group repository once the user confirms; the screen closes with RESULT_OK
 * when it succeeds and shows the error otherwise.
 */
abstract class GroupChangeCallback(
    private val group: Group,
    private val viewModel: GroupDetailsActVM
) : () -> Unit {
    /**
     * An extension on GroupRepository, so subclasses call deleteGroup or leaveGroup directly on
     * the repository they are given.
     */
    abstract suspend fun GroupRepository.change(group: Group)

    override fun invoke() {
        val repository = GroupItemMapper.getInstance(viewModel.getApplication()).groupRepo
        // Launched in viewModelScope, so the work is cancelled when the view model is cleared.
        viewModel.viewModelScope.launch {
            // A throwable with no message is shown by its toString.
            runCatching { repository.change(group) }
                .onSuccess { viewModel.sendEffect(GroupDetailsEffect.FinishWithResult(Activity.RESULT_OK)) }
                .onFailure { viewModel.sendEffect(GroupDetailsEffect.ShowToast(it.message ?: it.toString())) }
        }
    }
}

/** The owner deletes the group. */
class DeleteGroupCallback(group: Group, viewModel: GroupDetailsActVM) : GroupChangeCallback(group, viewModel) {
    override suspend fun GroupRepository.change(group: Group) = deleteGroup(group)
}

/** A member leaves the group. */
class LeaveGroupCallback(group: Group, viewModel: GroupDetailsActVM) : GroupChangeCallback(group, viewModel) {
    override suspend fun GroupRepository.change(group: Group) = leaveGroup(group)
}
