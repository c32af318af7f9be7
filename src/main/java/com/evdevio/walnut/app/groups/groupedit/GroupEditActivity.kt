/*
 * Runs the group edit screen: it forwards user actions to GroupEditActVM as GroupEditEvent values,
 * redraws the screen from each GroupEditState in renderViewState, and carries out one-shot
 * GroupEditEffect values in handleViewEffect. The activity owns selectedContacts, and
 * ContactAdapter shows that same list. renderViewState refills the list in place and notifies the
 * adapter, and the adapter's observer then shows or hides the name row. Activity results and
 * permission results come back through the overridden callbacks and are routed to the view model
 * or to the pending PermissionRequester.
 */
package com.evdevio.walnut.app.groups.groupedit

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.repository.GroupRepository
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import com.evdevio.walnut.app.adapters.ContactAdapter
import com.evdevio.walnut.app.base.BaseActivity
import com.evdevio.walnut.app.components.Contact
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.customviews.ChoosePhotoBottomSheet
import com.evdevio.walnut.app.customviews.ConfirmationBottomSheet
import com.evdevio.walnut.app.databinding.GroupEditBinding
import com.evdevio.walnut.app.groups.R
import com.evdevio.walnut.app.permissions.PermissionRequester
import com.evdevio.walnut.app.utility.AppLogger
import com.google.android.material.snackbar.Snackbar
import com.evdevio.walnut.app.utility.GlideHelper
import com.evdevio.walnut.app.utility.TextUtils2

class GroupEditActivity : BaseActivity<GroupEditState, GroupEditEffect>() {
    private val logTag = "GroupEditActivity"
    /**
     * Inflated lazily on first use, which is setContentView in onCreate, so views are not touched
     * before the activity has a layout inflater.
     */
    private val binding: GroupEditBinding by lazy { GroupEditBinding.inflate(layoutInflater) }
    /**
     * The property would otherwise compile to a JVM getter named getViewModel, which clashes with
     * the overridden getViewModel below.
     */
    @get:JvmName("editViewModel")
    private val viewModel: GroupEditActVM by viewModels {
        viewModelFactory {
            initializer {
                // createSavedStateHandle reads from the factory's creation extras, so the view
                // model receives state that survives process recreation.
                GroupEditActVM(application, createSavedStateHandle(), GroupRepository(application),
                    AnalyticsTracker.getEventsManager(application))
            }
        }
    }
    /**
     * Mirrors the group of the last rendered state and is sent with SelectMembers. It stays null
     * until a state with a group arrives.
     */
    var group: Group? = null
    /**
     * The same instance is handed to the adapter and to the view model events, so it must be
     * changed in place, never reassigned.
     */
    private val selectedContacts = ArrayList<Contact>()
    var contactsAdapter: ContactAdapter? = null
    override fun getViewModel(): GroupEditActVM {
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.d(logTag, "----- start of onCreate -----")
        setContentView(binding.root)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.groups_screen_background)
        setSupportActionBar(binding.toolbar)
        // An empty listener makes the progress overlay clickable, so it consumes taps instead of
        // letting them reach the views beneath it.
        binding.progressLayout.setOnClickListener {}
        binding.flDone.setOnClickListener(doneClickListener)
        binding.editGroupContactLayout.imvGroupPlus.setOnClickListener { viewModel.onViewEvent(GroupEditEvent.ShowGroupImage) }
        binding.flBack.setOnClickListener { onBackPressed() }
        binding.editGroupContactLayout.ivAddGroupMember.setOnClickListener {
            viewModel.onViewEvent(GroupEditEvent.SelectMembers(group, selectedContacts))
        }
        // Removal reads the contact from the row's tag; a tag that is not a ContactHolder sends
        // RemoveContact with a null contact.
        contactsAdapter = ContactAdapter.getContactsInstance(this, R.layout.split_txn_contact_layout_item, selectedContacts) { v ->
            viewModel.onViewEvent(GroupEditEvent.RemoveContact((v.tag as? ContactAdapter.ContactHolder)?.contact))
        }
        // Fires after every notifyDataSetChanged and applies the same rule as renderViewState: 3
        // contacts show the name row, while 2 or fewer hide it.
        contactsAdapter!!.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                val size = selectedContacts.size
                if (size > 2) {
                    binding.editGroupContactLayout.llGroupName.visibility = View.VISIBLE
                } else {
                    binding.editGroupContactLayout.llGroupName.visibility = View.GONE
                }
            }
        })
        // Every edit, including text set by renderViewState, sends a validation event with the
        // current text.
        binding.editGroupContactLayout.etGroupName.doAfterTextChanged { s ->
            viewModel.onViewEvent(GroupEditEvent.NameValidation(s.toString()))
        }
        // The keyboard's done key saves, as the done button does.
        binding.editGroupContactLayout.etGroupName.setOnEditorActionListener { _, _, _ -> saveGroup(); true }
        binding.editGroupContactLayout.lvSelectedContacts.adapter = contactsAdapter
        // Passes the incoming intent together with the shared contact list, so loading can work on
        // the list the adapter displays.
        viewModel.onViewEvent(GroupEditEvent.LoadIntentEvent(intent, selectedContacts))
        AppLogger.d(logTag, "----- end of onCreate -----")
    }

    private val doneClickListener = View.OnClickListener { saveGroup() }

    /** Saves the group under the name typed in, as a save (a second tap while saving is ignored). */
    private fun saveGroup() {
        // Reads the field's text when the save is triggered, not the last validated value.
        viewModel.onViewEvent(GroupEditEvent.GroupNameChanged(binding.editGroupContactLayout.etGroupName.text.toString(), true))
    }

    override fun handleViewEffect(viewEffect: GroupEditEffect) {
        when (viewEffect) {
            is GroupEditEffect.StartActivityEffect -> {
                // The result returns through onActivityResult, which hands it to the view model as
                // an ActivityResultEvent.
                startActivityForResult(viewEffect.intent, viewEffect.requestCode)
            }
            is GroupEditEffect.CloseScreen -> {
                // The result must be set before finish so the calling screen receives it.
                setResult(viewEffect.resultCode, viewEffect.intent)
                finish()
            }
            is GroupEditEffect.ShowError -> {
                Snackbar.make(
                    binding.editGroupContactLayout.tvGroupMembers,
                    viewEffect.message,
                    Snackbar.LENGTH_SHORT
                ).show()
            }
            is GroupEditEffect.PermissionDialog -> {
                val snackbar: Snackbar = Snackbar.make(
                    binding.editGroupContactLayout.tvGroupMembers,
                    viewEffect.message,
                    Snackbar.LENGTH_LONG
                )
                // The action button is added only when a label resource is given. Its tap runs the
                // effect's action.
                if (viewEffect.messageRes != null) {
                    snackbar.setAction(
                        snackbar.context.getText(viewEffect.messageRes!!.toInt()),
                        { viewEffect.action() }
                    )
                }
                snackbar.show()
            }
            is GroupEditEffect.ShowToast -> {
                Toast.makeText(this, null, Toast.LENGTH_SHORT).show()
            }
            is GroupEditEffect.ConfirmRemoveContact -> {
                // Only the positive button acts, passing the effect's contact to its callback.
                // Cancel just dismisses.
                val bottomSheetDialogFragment = ConfirmationBottomSheet.newInstance(viewEffect.message, null)
                bottomSheetDialogFragment.setNegativeButton(getString(R.string.cancel)) {}
                bottomSheetDialogFragment.setPositiveButton(getString(R.string.ok)) { viewEffect.callback(viewEffect.contact) }
                bottomSheetDialogFragment.show(supportFragmentManager, "ConfirmationBSD")
            }
            is GroupEditEffect.StartIntentEffect -> {
                // Not mandatory, so a refusal reaches the callback as false. The requester is kept
                // in a field so that onRequestPermissionsResult can hand the system's answer back
                // to it.
                val requester = PermissionRequester()
                requester.isMandatory = false
                requester.requestPermission(this, getString(R.string.camera_perm_msg_for_group)) { granted ->
                    // Once granted the camera opens for its result; a denial offers the settings.
                    viewModel.onViewEvent(
                        if (granted) GroupEditEvent.LaunchIntentEvent(viewEffect.intent, 4508)
                        else GroupEditEvent.CameraPermissionDenied(this)
                    )
                }
                permissionRequester = requester
            }
            is GroupEditEffect.ShowImage -> {
                val bottomSheetDialogFragment: ChoosePhotoBottomSheet =
                    ChoosePhotoBottomSheet.newInstance(viewEffect.uri, true)
                bottomSheetDialogFragment.show(supportFragmentManager, "ChoosePhotoBSD")
                // A source of 3 becomes RemoveGroupImage. Every other value is passed through as
                // PickImageSource.
                bottomSheetDialogFragment.photoSelectedListener = { source ->
                    viewModel.onViewEvent(
                        if (source == 3) GroupEditEvent.RemoveGroupImage else GroupEditEvent.PickImageSource(source)
                    )
                }
            }
        }
    }

    override fun renderViewState(viewState: GroupEditState) {
        // A state without a group ends the screen, as the else branch shows. When a group is
        // present, contacts is assumed non-null because of the !! below.
        if (viewState.group != null) {
            group = viewState.group
            binding.progressLayout.visibility = viewState.progressVisibility
            binding.editGroupContactLayout.imvPrivateGroup.visibility =
                if (viewState.isPrivate) View.VISIBLE else View.GONE
            // The list is refilled in place because the adapter holds this exact list.
            // notifyDataSetChanged then redraws it and triggers the observer.
            selectedContacts.clear()
            selectedContacts.addAll(viewState.contacts!!)
            val contactsEditable: Boolean = viewState.editable
            if (contactsAdapter != null) {
                contactsAdapter!!.isEditable = contactsEditable
                contactsAdapter!!.showSelection = viewState.showSelection
                contactsAdapter!!.notifyDataSetChanged()
            }
            // A remote image is loaded with the private or public pattern passed as the last
            // argument. Without a URL that pattern is shown directly.
            val groupImageUrl = viewState.imageUrl
            if (groupImageUrl != null) {
                TextUtils2.loadImage(
                    binding.editGroupContactLayout.groupBackgroundIV,
                    GlideHelper.with(this),
                    groupImageUrl,
                    null,
                    if (viewState.isPrivate) R.drawable.private_group_pattern1 else R.drawable.public_group_pattern1
                )
            } else {
                binding.editGroupContactLayout.groupBackgroundIV.setImageResource(
                    if (viewState.isPrivate) R.drawable.private_group_pattern1 else R.drawable.public_group_pattern1
                )
            }

            // what to enable or disable based on editable:
            // name edit text -> enabled/disabled
            // plus button -> visible/invisible
            binding.editGroupContactLayout.imvGroupPlus.visibility =
                if (contactsEditable) View.VISIBLE else View.GONE
            // Focus and click follow editable, but the enabled flag is written again below from
            // nameEnabled, so that value is the one that stays.
            binding.editGroupContactLayout.etGroupName.isEnabled = contactsEditable
            binding.editGroupContactLayout.etGroupName.isFocusable = contactsEditable
            binding.editGroupContactLayout.etGroupName.isFocusableInTouchMode = contactsEditable
            binding.editGroupContactLayout.etGroupName.isClickable = contactsEditable
            binding.editGroupContactLayout.etGroupName.error = viewState.nameError
            binding.editGroupContactLayout.etGroupName.isEnabled = viewState.nameEnabled
            binding.editGroupContactLayout.ivAddGroupMember.visibility =
                if (contactsEditable) View.VISIBLE else View.GONE
            val contactSize = viewState.contacts!!.size
            val currentName: String? = viewState.groupName
            // The text is written only when it differs, because setText fires doAfterTextChanged
            // and sends NameValidation. Skipping equal text avoids a fresh event on every render
            // and keeps the cursor where it is.
            if (contactSize > 2) {
                binding.editGroupContactLayout.llGroupName.visibility = View.VISIBLE
                if (currentName != binding.editGroupContactLayout.etGroupName.text.toString()) {
                    binding.editGroupContactLayout.etGroupName.setText(currentName)
                    // Moves the cursor to the end of the new text, for example position 7 for
                    // "Flatmate".
                    binding.editGroupContactLayout.etGroupName
                        .setSelection(binding.editGroupContactLayout.etGroupName.text!!.length)
                }
            } else {
                binding.editGroupContactLayout.llGroupName.visibility = View.GONE
                // With two or fewer contacts the row is hidden, but the field still tracks the
                // state's name unless that name is "DIRECT".
                if ((currentName != "DIRECT"
                            && currentName != binding.editGroupContactLayout.etGroupName.text.toString())
                ) {
                    binding.editGroupContactLayout.etGroupName.setText(currentName)
                    binding.editGroupContactLayout.etGroupName
                        .setSelection(binding.editGroupContactLayout.etGroupName.text!!.length)
                }
            }
            // The done button follows editable, like the other edit controls.
            binding.flDone.visibility =
                if (contactsEditable) View.VISIBLE else View.GONE
        } else {
            // nothing to edit without a group
            finish()
        }
    }

    /**
     * Holds the camera permission request that is in flight, so that its answer can be routed back
     * here.
     */
    private var permissionRequester: PermissionRequester? = null

    /**
     * Every result, whatever its request code, is forwarded unchanged. The view model decides what
     * to do with it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.onViewEvent(
            GroupEditEvent.ActivityResultEvent(
                requestCode,
                resultCode,
                data
            )
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the requester stored most recently receives the answer, and nothing happens if no
        // request was made.
        permissionRequester?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        AppLogger.i(logTag, "------onStart-------")
    }

    override fun onSaveInstanceState(saveInstanceState: Bundle) {
        super.onSaveInstanceState(saveInstanceState)
        AppLogger.i(logTag, "------onSaveInstanceState-------")
        // Sends SaveGroup each time the system saves instance state, such as before a rotation or
        // when the app is moved to the background.
        viewModel.onViewEvent(GroupEditEvent.SaveGroup)
    }

    companion object {
        const val INITIAL_INDEX = 0
    }
}
