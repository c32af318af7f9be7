/*
 * Declares the group editor's state, effects and events, and two callbacks that write back into
 * GroupEditActVM. ConfirmRemoveCallback runs once the user confirms a ConfirmRemoveContact effect,
 * and drops that contact from the state. GroupSyncCallback receives the save result from
 * ApiClient. It clears the submitting flag and the progress overlay, then either closes the screen
 * or shows an error.
 */
package com.evdevio.walnut.app.groups.groupedit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.api.ApiClient
import com.evdevio.walnut.app.components.Contact
import com.evdevio.walnut.app.components.Group

/**
 * The group editor: the members (owner first, self last), the group, whether self owns it, the
 * progress overlay's visibility, whether members and name may be edited, the name and its error,
 * self's number, the group image and the private flag.
 */
data class GroupEditState(
    val contacts: ArrayList<Contact>,
    val group: Group?,
    val isSelfOwned: Boolean,
    val progressVisibility: Int,
    val editable: Boolean,
    val nameError: String?,
    val groupName: String?,
    val selfNumber: String,
    val imageUrl: String?,
    val isPrivate: Boolean,
    val showSelection: Boolean = false,
    val nameEnabled: Boolean = true
)

sealed class GroupEditEffect {
    class StartActivityEffect(val intent: Intent, val requestCode: Int = -1) : GroupEditEffect()
    class CloseScreen(val resultCode: Int, val intent: Intent?) : GroupEditEffect()
    class ShowError(val message: String) : GroupEditEffect()
    /**
     * action is the step to run if the user agrees; messageRes is nullable and sits alongside the
     * plain message.
     */
    class PermissionDialog(val message: String, val messageRes: Int?, val action: () -> Unit) : GroupEditEffect()
    /**
     * ShowToast carries no text, so the screen chooses what to show.
     */
    object ShowToast : GroupEditEffect()
    class ConfirmRemoveContact(
        val contact: Contact, val name: String, val message: String, val positiveText: String,
        val negativeText: String, val callback: ConfirmRemoveCallback
    ) : GroupEditEffect()
    class StartIntentEffect(val intent: Intent) : GroupEditEffect()
    class ShowImage(val uri: String?) : GroupEditEffect()
}

sealed class GroupEditEvent {
    class LoadIntentEvent(val intent: Intent, val contacts: ArrayList<Contact>) : GroupEditEvent()
    class SelectMembers(val group: Group?, val contacts: ArrayList<Contact>) : GroupEditEvent()
    object SaveGroup : GroupEditEvent()
    class NameValidation(val name: String) : GroupEditEvent()
    class ActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?) : GroupEditEvent()
    class GroupNameChanged(val name: String?, val isSaving: Boolean) : GroupEditEvent()
    class RemoveContact(val contact: Contact?) : GroupEditEvent()
    class PickImageSource(val source: Int) : GroupEditEvent()
    object ClearCameraImage : GroupEditEvent()
    class LaunchIntentEvent(val intent: Intent, val requestCode: Int) : GroupEditEvent()
    class CameraPermissionDenied(val context: Context) : GroupEditEvent()
    object ShowGroupImage : GroupEditEvent()
    object RemoveGroupImage : GroupEditEvent()
}

/** Takes a confirmed member off the editor's list. */
class ConfirmRemoveCallback(private val viewModel: GroupEditActVM) : (Contact) -> Unit {
    override fun invoke(contact: Contact) {
        val state = viewModel.getState()
        // Removal matches by reference (!==), so only that exact Contact instance goes and an
        // equal but separate one stays. The filtered result is copied into a new ArrayList, so the
        // state gets a fresh list.
        viewModel.setState(state.copy(contacts = ArrayList(state.contacts.filter { it !== contact })))
    }
}

/**
 * The server's answer to saving the group: the screen closes with RESULT_OK and the group's id, or
 * shows the error and lets the user save again.
 */
class GroupSyncCallback(private val viewModel: GroupEditActVM, private val group: Group) : ApiClient.ApiCallback() {
    override fun onComplete(status: Int, bundle: Bundle?) {
        // The flag and the overlay are reset before the branch, so after an error the user can
        // save again without reopening the screen.
        viewModel.isSubmitting = false
        viewModel.setState(viewModel.getState().copy(progressVisibility = View.GONE))
        // A status of 0 means success; the result intent carries the saved group's _id under
        // "GroupId".
        if (status == 0) {
            viewModel.sendEffect(GroupEditEffect.CloseScreen(Activity.RESULT_OK, Intent().putExtra("GroupId", group._id)))
        } else {
            // Uses the bundle's ErrorString when it has one, else the generic string resource; a
            // null bundle also falls back to the resource.
            viewModel.sendEffect(GroupEditEffect.ShowError(
                bundle?.getString("ErrorString") ?: viewModel.getApplication<Application>().getString(R.string.something_went_wrong)))
        }
    }
}
