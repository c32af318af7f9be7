/*
 * Drives the group edit screen by turning view events into state updates and one-shot effects such
 * as errors, dialogs and activity launches. The group id, contacts, origin and action are read
 * from SavedStateHandle at construction, and the group is loaded from the repository at that
 * point. A LoadIntentEvent then builds the member list and starts the image lookup. Member picking
 * and image picking leave the screen and return through ActivityResultEvent, matched by the
 * request codes used at launch. A GroupNameChanged event checks the name and member count,
 * createOrUpdateGroup builds the Group, and saveGroup hands it to a background sync task whose
 * callback takes the result.
 */
package com.evdevio.walnut.app.groups.groupedit

import com.evdevio.walnut.app.analytics.AnalyticsEvent
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.api.ApiClient
import com.evdevio.walnut.app.components.Contact
import com.evdevio.walnut.app.components.ContactInfo
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.groups.R
import com.evdevio.walnut.app.SelectGroupMembersActivity
import com.evdevio.walnut.app.repository.GroupItemMapper
import com.evdevio.walnut.app.repository.GroupRepository
import com.evdevio.walnut.app.repository.getSelfMember
import com.evdevio.walnut.app.repository.getSelfNumber
import java.io.File
import kotlin.jvm.internal.Ref
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.utility.AppDispatchers
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.analytics.EventsManager
import com.evdevio.walnut.app.utility.TextUtils2

/**
 * ViewModel for GroupEditAct using the MVI pattern.
 */
class GroupEditActVM(
    private val appContext: Application,
    private val savedState: SavedStateHandle,
    private val groupNewRepo: GroupRepository,
    private val eventsManager: EventsManager
) : BaseViewModel<GroupEditState, GroupEditEffect, GroupEditEvent>(appContext) {

    private val TAG = "GroupEditActVM"

    /**
     * Set once a save is launched. createOrUpdateGroup, the name-change handler and the
     * remove-contact handler check it so a second save or a removal is not started while a save
     * runs.
     */
    var isSubmitting = false
    /**
     * File the camera app is told to write into, read back when the image result arrives without a
     * data URI. It is null until a capture is prepared, after ClearCameraImage, or when the file
     * could not be created.
     */
    var cameraImageFile: File? = null

    private var pendingRequest = false

    /**
     * origin and action start from saved state and are replaced from the launching intent on
     * LoadIntentEvent. SaveGroup writes them back so a recreated ViewModel gets them again.
     */
    private var origin: String? = null
    private var action: String? = null
    /**
     * Group loaded once in init. Later branches read this snapshot, and after LoadIntentEvent
     * state.group refers to the same object.
     */
    private var group: Group? = null

    /**
     * Mapper that gives access to the group repository, built on first use. Kotlin's default lazy
     * builds it only once even under concurrent first access; the lock also serialises
     * construction against other code that locks on GroupItemMapper.
     */
    private val repoLazy = lazy { synchronized(GroupItemMapper) { GroupItemMapper(appContext) } }

    init {
        // SavedStateHandle
        val groupId = savedState.get<Long>("GroupId")
        origin = savedState.get<String>("Origin")
        action = savedState.get<String>("Action")
        // Contacts written by SaveGroup come back here after the ViewModel is recreated. They are
        // null on first launch, and the state then starts with an empty list.
        val savedContacts = savedState.get<ArrayList<Contact>>("Contact")

        // A null or negative id means there is no existing group, so group stays null. The
        // repository lookup runs synchronously on the thread that constructs the ViewModel.
        if (groupId != null && groupId >= 0) {
            group = repoLazy.value.groupRepo.getGroup(groupId)
        }

        // Initialize state
        setState(
            GroupEditState(
                savedContacts ?: ArrayList(),
                group,
                false,
                8,
                true,
                null,
                "",
                "",
                "",
                false
            )
        )
    }

    /**
     * Single entry point for view events. Each branch either updates state through setState and
     * copy or emits a one-shot effect; unmatched events are ignored.
     */
    fun onViewEvent(viewEvent: GroupEditEvent) {
        when (viewEvent) {
            is GroupEditEvent.LoadIntentEvent -> {
                AppLogger.debug(TAG, "-------onCreate------ from intent")
                // Initialize from intent
                val intent = viewEvent.intent
                // Intent values override whatever origin and action came from saved state.
                action = intent.action
                origin = intent.getStringExtra("Origin")

                // Get Contacts from Event
                val sourceContacts = viewEvent.contacts
                // Copies the event's contacts into a new list, so the inserts below do not touch
                // the event's collection.
                val contacts = ArrayList<Contact>(sourceContacts.size).apply {
                    sourceContacts.forEach { add(it) }
                }

                var selfNumber = ""
                var groupName: String? = null
                var status = false
                // A local copy of the property allows smart casts inside the block.
                val group = group

                if (group != null) {
                    var admin: Group.GroupMember? = null

                    // The list is rebuilt from the group only when no contacts came with the
                    // event. Each non-owner member is inserted at index 0, so their order
                    // reverses; the owner then goes first and self last. For example, if
                    // getMembersWithoutSelf returns A, B, C and C is the owner, the list becomes
                    // [C, B, A, self].
                    if (contacts.isEmpty()) {
                        for (member in group.getMembersWithoutSelf()) {
                            if (group.owner != member) {
                                contacts.add(0, Contact.newInstance(appContext, member, 0.0))
                            } else {
                                admin = member
                            }
                        }
                        if (admin != null) {
                            selfNumber = getSelfNumber(appContext)
                            contacts.add(0, Contact.newInstance(appContext, admin, 0.0))
                            contacts.add(
                                contacts.size,
                                Contact.newInstance(appContext, getSelfMember(appContext), 0.0)
                            )
                            status = true
                        }
                    }

                    // Reached when contacts were supplied or the owner was not among the other
                    // members; in that case self goes to the front instead.
                    if (!status) {
                        contacts.add(0, Contact.newInstance(appContext, getSelfMember(appContext), 0.0))
                        selfNumber = getSelfNumber(appContext)
                    }

                    // A group of two members shows an empty name field.
                    groupName = if (group.members.size > 2) group.name else ""
                    status = true
                }

                // Only a missing group leaves status false, and the state below is still updated
                // with the event's contacts.
                if (!status) {
                    val msg = appContext.getString(R.string.something_went_wrong)
                    sendEffect(GroupEditEffect.ShowError(msg))
                }

                val groupForState = if (group != null) group else null

                val isSelfOwned =
                    if (groupForState != null) groupForState.isSelfOwnedGroup else false

                // Emit state update
                setState(
                    getState().copy(
                        contacts = contacts,
                        group = groupForState,
                        isSelfOwned = isSelfOwned,
                        groupName = groupName,
                        selfNumber = selfNumber,
                        isPrivate = if (groupForState != null) groupForState.isPrivateGroup else false
                    )
                )

                // The image lookup starts after the state update, so its later imageUrl copy
                // builds on the new state.
                if (groupForState != null) {
                    viewModelScope.launch { loadGroupData(groupForState) }
                }
            }

            is GroupEditEvent.SelectMembers -> {
                // The picker receives the current contacts and the group id. It returns its choice
                // through ActivityResultEvent under the same request code.
                val group = viewEvent.group
                if (group != null) {
                    val intent = Intent(appContext, SelectGroupMembersActivity::class.java)
                    intent.putExtra("Contact", viewEvent.contacts)
                    val groupId = group.get_id()
                    intent.putExtra("GroupId", groupId)
                    intent.action = "EditGroup"
                    sendEffect(GroupEditEffect.StartActivityEffect(intent, 4495))
                } else {
                    val msg = appContext.getString(R.string.group_data_invalid)
                    sendEffect(GroupEditEffect.ShowError(msg))
                }
            }

            GroupEditEvent.SaveGroup -> {
                // Persist to saved state
                val state = getState()
                // Writes the keys that init reads, so the ViewModel can be rebuilt with the same
                // group, contacts, action and origin. A null group stores a null id, which init
                // treats as no group.
                savedState.set("GroupId", state.group?.get_id())
                savedState.set("Contact", state.contacts)
                savedState.set("Action", action)
                savedState.set("Origin", origin)
            }

            is GroupEditEvent.NameValidation -> {
                // Only a changed name clears the error, so repeating the same text leaves an
                // existing error on screen.
                if (viewEvent.name != getState().groupName) {
                    setState(getState().copy(nameError = null, groupName = viewEvent.name))
                }
            }

            is GroupEditEvent.ActivityResultEvent -> {
                val requestCode = viewEvent.requestCode
                val resultCode = viewEvent.resultCode
                val data = viewEvent.data

                when (requestCode) {
                    // Result of member selection
                    4495 -> {
                        if (resultCode == Activity.RESULT_OK) {
                            eventsManager.logEvent(AnalyticsEvent.GroupMembersEdited)
                            val serializable = data?.getSerializableExtra("Contact")
                            // The cast checks only that the extra is an ArrayList; its elements
                            // are assumed to be ContactInfo.
                            val contacts = if (serializable is ArrayList<*>) {
                                @Suppress("UNCHECKED_CAST")
                                serializable as? ArrayList<ContactInfo>
                            } else null

                            if (contacts != null) {
                                val selectedContacts = ArrayList<Contact>().apply {
                                    contacts.forEach { add(Contact(it)) }
                                }
                                // Update state
                                val name = if (selectedContacts.size > 2 && group?.name != "DIRECT") {
                                    group?.name
                                } else {
                                    ""
                                }
                                setState(getState().copy(contacts = selectedContacts, groupName = name))
                            }
                        }
                    }

                    // Result of picking or capturing a group image
                    4508 -> {
                        if (resultCode == Activity.RESULT_OK) {
                            eventsManager.logEvent(AnalyticsEvent.GroupImageSelected)
                            val imageUri = Ref.ObjectRef<Uri>()
                            // A data URI from a gallery pick takes priority. A camera capture
                            // written to EXTRA_OUTPUT usually returns no data, so the file
                            // prepared in PickImageSource is used instead.
                            if (data != null && data.data != null) {
                                imageUri.element = data.data
                            } else if (cameraImageFile != null) {
                                imageUri.element = Uri.fromFile(cameraImageFile)
                            }

                            // With neither a data URI nor a camera file, the image stays
                            // unchanged.
                            if (imageUri.element != null) {
                                AppLogger.info(TAG, "URI " + imageUri.element)
                                viewModelScope.launch { saveGroupImage(imageUri.element) }
                            }
                        }
                    }
                    else -> {
                        AppLogger.debug(
                            TAG,
                            appContext.getString(R.string.unknown_activity_request_code, requestCode)
                        )
                    }
                }
            }

            is GroupEditEvent.GroupNameChanged -> {
                // A null input stays null and is treated as an empty name below.
                var name: String? = null
                if (viewEvent.name != null)
                    name = viewEvent.name.trim()

                // Skipped only when a save is already running and this event is itself a save
                // request; plain edits still update the state.
                if (!isSubmitting || !viewEvent.isSaving) {
                    setState(getState().copy(groupName = name))

                    // More than two contacts require a name. The required-name error is set once
                    // and not emitted again while it is already shown.
                    if (getState().contacts.size > 2) {
                        if (name == null || name.isEmpty()) {
                            if (getState().nameError != appContext.getString(R.string.group_name_required)) {
                                setState(getState().copy(nameError = appContext.getString(R.string.group_name_required)))
                            }
                            return
                        }
                        setState(getState().copy(nameError = null))
                        createOrUpdateGroup(name, getState().contacts, getState().group)

                    } else if (getState().contacts.size == 2) {
                        // With two contacts, the typed name is ignored and the loaded group's name
                        // is passed, or null when there is none. createOrUpdateGroup accepts an
                        // empty name in this case.
                        val group = this.group
                        createOrUpdateGroup(if (group != null) group.name else null, getState().contacts, getState().group)
                    } else {
                        // Fewer than two contacts cannot form a group.
                        val msg = appContext.getString(R.string.group_empty_contacts_error)
                        sendEffect(GroupEditEffect.ShowError(msg))
                    }
                }
            }

            is GroupEditEvent.RemoveContact -> {
                // Removal is blocked while a save is in flight.
                if (!isSubmitting) {
                    val contact = viewEvent.contact
                    if (contact != null) {
                        var name = contact.displayName
                        // A contact without a display name is shown by its phone number.
                        name = if (name == null || name.isEmpty()) contact.phoneNo else name

                        var msg = "Remove $name from \""
                        val group = getState().group
                        val groupName = group?.getGroupName(getApplication<Application>())
                        msg += groupName + "\" group?"

                        val ok = appContext.getString(R.string.ok)
                        val cancel = appContext.getString(R.string.cancel)

                        // The view shows the confirmation, and ConfirmRemoveCallback is given this
                        // ViewModel.
                        sendEffect(
                            GroupEditEffect.ConfirmRemoveContact(
                                contact,
                                name,
                                msg,
                                ok,
                                cancel,
                                ConfirmRemoveCallback(this)
                            )
                        )
                    }
                }
            }

            is GroupEditEvent.PickImageSource -> {
                when (viewEvent.source) {
                    1 -> { // Camera
                        eventsManager.logEvent(AnalyticsEvent.GroupImageCameraClicked)
                        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                        // createImageFile may return null. The capture intent then carries no
                        // EXTRA_OUTPUT, and the result handler has no file to fall back to.
                        val pair = TextUtils2.createImageFile(appContext, TAG, null)
                        cameraImageFile = pair?.first

                        if (cameraImageFile != null) {
                            // The authority must match a FileProvider declared as the package name
                            // plus ".fileprovider"; getUriForFile throws if no such provider is
                            // configured.
                            cameraIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(
                                    appContext,
                                    appContext.packageName + ".fileprovider",
                                    cameraImageFile!!
                                )
                            )
                        }

                        // Checks that some app can handle the capture intent before asking the
                        // view to launch it.
                        if (appContext.packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY).size > 0) {
                            // With camera permission, the capture is started for a result under
                            // the image request code. Without it, the view receives the intent as
                            // StartIntentEffect, which carries no request code.
                            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                sendEffect(
                                    GroupEditEffect.StartActivityEffect(
                                        cameraIntent,
                                        4508
                                    )
                                )
                            } else {
                                sendEffect(GroupEditEffect.StartIntentEffect(cameraIntent))
                            }
                        } else {
                            sendEffect(GroupEditEffect.ShowError("No Activity found"))
                        }
                    }

                    2 -> { // Gallery
                        eventsManager.logEvent(AnalyticsEvent.GroupImageGalleryClicked)
                        val pickerIntent = Intent(Intent.ACTION_GET_CONTENT)
                        pickerIntent.type = "image/*"

                        if (appContext.packageManager.queryIntentActivities(pickerIntent, PackageManager.MATCH_DEFAULT_ONLY).size > 0) {
                            sendEffect(GroupEditEffect.StartActivityEffect(pickerIntent, 4508))
                        } else {
                            sendEffect(GroupEditEffect.ShowError("No Activity found"))
                        }
                    }
                }
            }

            GroupEditEvent.ClearCameraImage -> {
                // Drops the prepared file, so a later result without data does not reuse an old
                // capture.
                cameraImageFile = null
            }

            is GroupEditEvent.LaunchIntentEvent -> {
                sendEffect(GroupEditEffect.StartActivityEffect(viewEvent.intent, viewEvent.requestCode))
            }

            is GroupEditEvent.CameraPermissionDenied -> {
                val rationale = getApplication<Application>().getString(R.string.camera_permission_needed)
                val btn = R.string.settings
                // The lambda runs when the dialog's settings button is pressed. It opens this
                // app's details page, falls back to general settings, and does nothing if neither
                // resolves.
                sendEffect(GroupEditEffect.PermissionDialog(rationale, btn) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", viewEvent.context.packageName, null)
                    intent.setData(uri)
                    val ctx = viewEvent.context
                    if (ctx.packageManager.resolveActivity(intent, 0) != null) {
                        sendEffect(GroupEditEffect.StartActivityEffect(intent))
                    } else {
                        val alternate = android.content.Intent(android.provider.Settings.ACTION_SETTINGS)
                        if (ctx.packageManager.resolveActivity(alternate, 0) != null) {
                            sendEffect(GroupEditEffect.StartActivityEffect(alternate))
                        }
                    }
                })
            }

            GroupEditEvent.ShowGroupImage -> {
                // The path is null when no image was picked, and ShowImage receives it as it is.
                val group = getState().group
                val path = group?.uploadedImageLocalPath
                sendEffect(GroupEditEffect.ShowImage(path))
            }

            GroupEditEvent.RemoveGroupImage -> {
                eventsManager.logEvent(AnalyticsEvent.GroupImageRemoved)
                // Clears the picked image on the group object itself, which is the same object
                // held in the group property.
                getState().group?.apply {
                    uploadedImageName = null
                    uploadedImageLocalPath = null
                }
                // Fall back to the default image url, if there is one
                setState(getState().copy(imageUrl = getState().group?.let { if (TextUtils2.isNotEmpty(it.defaultImageUrl)) it.defaultImageUrl else null }))
            }

            else -> {}
        }
    }

    /**
     * Builds or updates the Group from the name and contacts, then starts one save. Nothing
     * happens when the name is empty and there are not exactly two contacts. A new group with two
     * contacts becomes "DIRECT" of type 1; otherwise it is a named group of type 2. An existing
     * group moves to type 2 with more than two contacts and stays 2 once it is 2, so a type 1
     * group with three contacts becomes 2. The Group object is changed even when a save is already
     * running.
     */
    fun createOrUpdateGroup(name: String?, contacts: ArrayList<Contact>, group: Group?) {
        if (name.isNullOrEmpty() && contacts.size != 2) {
            return
        }
        var groupToNotify = group
        if (groupToNotify == null) {
            if (contacts.size == 2) {
                groupToNotify = Group("DIRECT", 1)
            } else {
                groupToNotify = Group(name, 2)
            }
        } else {
            if (contacts.size > 2 || groupToNotify.type == 2) {
                groupToNotify.type = 2
            } else if (contacts.size == 2 && groupToNotify.type == 1) {
                groupToNotify.type = 1
            }
            // Members are replaced rather than merged, so removed contacts drop out.
            groupToNotify.members.clear()

            // An empty name keeps the existing group name, as happens for two-contact groups.
            if (!name.isNullOrEmpty()) {
                groupToNotify.name = name
            }
        }
        // The owner is reset to self on every call.
        groupToNotify.owner = getSelfMember(getApplication<Application>())

        contacts.forEach {
            val groupMember = Group.GroupMember(it)
            groupToNotify.addMember(groupMember)
        }

        groupToNotify.isPrivateGroup = groupToNotify.isPrivateGroup

        // The flag is checked and set on the calling thread before the background save starts.
        if (!isSubmitting) {
            isSubmitting = true
            eventsManager.logEvent(AnalyticsEvent.GroupSaveClicked)
            viewModelScope.launch(AppDispatchers.background) { saveGroup(groupToNotify) }
        }
    }

    /** The group's picture (the uploaded one, else the server's default) once it is known. */
    private suspend fun loadGroupData(group: Group) {
        // If getImageUrl throws or returns null, the group's default URL is used when it is
        // non-empty; otherwise the value is null, which clears the image.
        val imageUrl = runCatching { repoLazy.value.groupRepo.getImageUrl(group) }.getOrNull()
            ?: group.defaultImageUrl?.takeIf { TextUtils2.isNotEmpty(it) }
        setState(getState().copy(imageUrl = imageUrl))
    }

    /** A copy of the picked picture becomes the group's picture. */
    private fun saveGroupImage(uri: Uri?) {
        // If the copy fails and returns a null path, the method exits without touching the group
        // or state; otherwise the state shows the local copy path.
        val path = TextUtils2.copyImageFromUri(TAG, appContext, uri) ?: return
        getState().group?.uploadedImageLocalPath = path
        setState(getState().copy(imageUrl = path))
    }

    /** The progress shows while the group goes to the server; GroupSyncCallback takes the answer. */
    private fun saveGroup(group: Group) {
        // Runs on the background dispatcher and turns on the progress indicator before the sync
        // task is queued.
        setState(getState().copy(progressVisibility = View.VISIBLE))
        syncGroup(this, group)
    }

    companion object {
        /**
         * Runs the sync on ApiClient's executor, and GroupSyncCallback receives the ViewModel and
         * group to handle the result. Taking the ViewModel as a parameter lets this companion
         * function reach its private repoLazy.
         */
        fun syncGroup(vmInstance: GroupEditActVM, group: Group) {
            val repo = vmInstance.repoLazy.value
            ApiClient.SyncGroupTask(
                vmInstance.getApplication<Application>(),
                group,
                repo.groupRepo,
                GroupSyncCallback(vmInstance, group)
            ).executeOnExecutor(ApiClient.executor())
        }
    }
}
