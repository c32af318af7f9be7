/*
 * Drives the group details screen. It reads the group id, origin, action and contacts from the
 * saved state, loads the group from the database, and builds the state: an ordered member list,
 * the display name, and the ownership and privacy flags. It then fetches the image URL in a
 * coroutine. View events become effects for the screen to carry out: finishing with a result,
 * opening the edit, settlement or all-transactions screens, sharing, or showing a delete or leave
 * confirmation. A RESULT_OK return from the edit screen reloads the group and marks it edited, so
 * a later back press finishes with RESULT_OK.
 */
package com.evdevio.walnut.app.groups.groupdetails

import com.evdevio.walnut.app.analytics.EventsManager
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.components.Contact
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.groups.R
import com.evdevio.walnut.app.groups.alltransactions.GroupsAllTransactionsActivity
import com.evdevio.walnut.app.groups.groupedit.GroupEditActivity
import com.evdevio.walnut.app.groups.groupsettlement.GroupSettlementActivity
import com.evdevio.walnut.app.repository.CurrentUserProvider
import com.evdevio.walnut.app.repository.GroupItemMapper
import com.evdevio.walnut.app.repository.GroupRepository
import com.evdevio.walnut.app.utility.AppUtils
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.base.BaseViewModel

class GroupDetailsActVM(
    private val application: Application,
    savedState: SavedStateHandle,
    private val groupNewRepo: GroupRepository,
    private val eventsManager: EventsManager
) :
    BaseViewModel<GroupDetailsState, GroupDetailsEffect, GroupDetailsEvent>(application) {

    private val logTag = GroupDetailsActVM::class.java.simpleName
    /**
     * Created on first use; its database is the source for every group lookup in this class.
     */
    private val repoLazy by lazy { GroupItemMapper.getInstance(application) }

    private var groupId     = savedState.get<Long>("GroupId")
    private var origin      = savedState.get<String>("Origin")
    private var action      = savedState.get<String>("Action")
    /**
     * Contacts passed in by the caller; when the list is not empty, it replaces the member list
     * that would be built from the group.
     */
    private var contacts    = savedState.get<ArrayList<Contact>>("Contact") ?: ArrayList()
    /**
     * Set only when the edit screen returns RESULT_OK, and it decides the result sent when back is
     * pressed.
     */
    private var groupEdited = false
    private var group: Group? = null

    init {
        // This first state has no group yet because the lookup below runs after it.
        setState(
            GroupDetailsState(
                contacts = contacts,
                number = "",
                group = group,
                isSelfOwned = false,
                displayName = "",
                imageUrl = "",
                isPrivate = false
            )
        )
        // A null or negative id leaves the group null, which finishes the screen with
        // RESULT_CANCELED.
        if (groupId != null && groupId!! >= 0) {
            group = repoLazy.database.getGroup(groupId!!)
        }
        if (group != null) {
            reloadGroupDetails(contacts)
        } else {
            sendEffect(GroupDetailsEffect.FinishWithResult(Activity.RESULT_CANCELED))
        }
    }

    // ── Event Handling ───────────────────────────────────────────────────────

    fun onViewEvent(viewEvent: GroupDetailsEvent) {
        when (viewEvent) {
            is GroupDetailsEvent.ActivityResult -> handleActivityResult(viewEvent)
            GroupDetailsEvent.BackPressed -> {
                val result = if (groupEdited) Activity.RESULT_OK else Activity.RESULT_CANCELED
                sendEffect(GroupDetailsEffect.FinishWithResult(result))
            }
            is GroupDetailsEvent.EditClicked -> {
                val g = group ?: return
                eventsManager.track(AnalyticsEvent.EditGroup)
                val intent = Intent(application, GroupEditActivity::class.java).apply {
                    putExtra("GroupId", g.get_id())
                    putExtra("Origin", origin)
                    // Sets the intent's action to the action string read from the saved state.
                    this.action = this@GroupDetailsActVM.action
                }
                // Request code 4453 is the one handleActivityResult checks for; the other launches
                // here pass no code.
                sendEffect(GroupDetailsEffect.LaunchForResult(intent, 4453))
            }
            GroupDetailsEvent.SettlementClicked -> {
                val g = group ?: return
                eventsManager.track(AnalyticsEvent.SettleUp)
                val intent = Intent(application, GroupSettlementActivity::class.java).apply {
                    putExtra("GroupId", g.get_id())
                    putExtra("FromNotificationClick", false)
                }
                sendEffect(GroupDetailsEffect.LaunchForResult(intent))
            }
            GroupDetailsEvent.AllTransactionsClicked -> {
                val g = group ?: return
                eventsManager.track(AnalyticsEvent.AllTransactions)
                val intent = Intent(application, GroupsAllTransactionsActivity::class.java).apply {
                    putExtra("GroupId", g.get_id())
                }
                sendEffect(GroupDetailsEffect.LaunchForResult(intent))
            }
            is GroupDetailsEvent.ShareClicked -> {
                val g = group ?: return
                eventsManager.track(AnalyticsEvent.ShareGroup)
                // A group named DIRECT gets the fixed share text; any other group's share text
                // includes its name.
                val shareText = if (g.name.equals("DIRECT"))
                    application.getString(R.string.share_group_link2)
                else
                    application.getString(R.string.share_group_link1, g.name)
                AppUtils.shareText(viewEvent.activity, shareText, null)
            }
            GroupDetailsEvent.DeleteClicked -> {
                // Owners are asked to delete the group and other members to leave it; in both
                // cases the extra warning appears only when youOwe is not exactly 0.0.
                if (state.isSelfOwned) {
                    val g = state.group ?: return
                    val title = application.getString(R.string.delete_split_group_message)
                    val message = if (state.group?.youOwe == 0.0) null
                        else application.getString(R.string.delete_leave_group_info)
                    sendEffect(GroupDetailsEffect.ShowConfirmation(
                        title, message,
                        application.getString(R.string.delete),
                        application.getString(R.string.cancel),
                        DeleteGroupCallback(g, this)
                    ))
                } else {
                    val title = application.getString(R.string.leave_group_message)
                    state.group?.let { g ->
                        val message = if (g.youOwe == 0.0) null
                            else application.getString(R.string.delete_leave_group_info)
                        sendEffect(GroupDetailsEffect.ShowAlternateConfirmation(
                            title, message,
                            application.getString(R.string.leave),
                            application.getString(R.string.cancel),
                            LeaveGroupCallback(g, this)
                        ))
                    }
                }
            }
        }
    }

    private fun handleActivityResult(event: GroupDetailsEvent.ActivityResult) {
        when (event.requestCode) {
            // Returned from GroupEditActivity
            4453 -> {
                if (event.resultCode == Activity.RESULT_OK) {
                    groupEdited = true
                    // After an edit, the group is read again and the contacts are cleared so the
                    // member list is rebuilt from the saved group; if the group can no longer be
                    // read, the screen finishes with RESULT_OK.
                    if (groupId != null && groupId!! >= 0) {
                        group = repoLazy.database.getGroup(groupId!!)
                    }
                    if (group != null) {
                        contacts = ArrayList()
                        reloadGroupDetails(contacts)
                    } else {
                        sendEffect(GroupDetailsEffect.FinishWithResult(Activity.RESULT_OK))
                    }
                }
            }
            else -> AppLogger.log(logTag, application.getString(R.string.unknown_activity_request_code, event.requestCode))
        }
    }

    // ── Data Loading ─────────────────────────────────────────────────────────

    private fun reloadGroupDetails(intentContacts: ArrayList<Contact>) {
        AppLogger.log(logTag, "-------onCreate------ from intent")
        var name = ""
        // Works on a copy so the inserts below do not change the caller's list.
        val contactsCopy = ArrayList<Contact>(intentContacts.size).apply { addAll(intentContacts) }
        var showGroupName: String? = null

        if (group != null) {
            val color = GroupItemMapper.getColorIndex(application, group!!)
            AppUtils.setGroupColor(application, ContextCompat.getColor(application, R.color.background_color_level0), color.toInt())

            var owner: Group.GroupMember? = null
            // When members come from the group, each non-owner is inserted at the front. For
            // members A (owner), B and C read in that order, the list becomes C, B; then A is put
            // first and self last, giving A, C, B, self.
            if (contactsCopy.isEmpty()) {
                for (member in group!!.getMembersWithoutSelf()) {
                    if (group?.owner == member) {
                        owner = member
                    } else {
                        contactsCopy.add(0, Contact.newInstance(application, member, 0.0))
                    }
                }
            }
            // The owner goes first and self last; without an owner, self goes first
            if (owner != null) {
                name = owner.number
                contactsCopy.add(0, Contact.newInstance(application, owner, 0.0))
                contactsCopy.add(contactsCopy.size, Contact.newInstance(application, CurrentUserProvider.getSelfMember(application), 0.0))
            } else {
                // When no owner is found, including when contacts were passed in, the name is the
                // current user's number.
                name = CurrentUserProvider.getSelfNumber(application)
                contactsCopy.add(0, Contact.newInstance(application, CurrentUserProvider.getSelfMember(application), 0.0))
            }
            val displayGroupName = group!!.getGroupName(getApplication<Application>())
            // A DIRECT group with at most two entries, such as one other member plus self, shows
            // no group name.
            showGroupName = if (contactsCopy.size <= 2 && group?.name == "DIRECT") "" else displayGroupName
        } else {
            val message = application.getString(R.string.something_went_wrong)
            sendEffect(GroupDetailsEffect.ShowToast(message))
        }

        // Publishes the members and flags now; the image URL arrives in a later state update from
        // the coroutine below.
        setState(state.copy(
            contacts = contactsCopy,
            number = name,
            group = group,
            isSelfOwned = group?.isSelfOwnedGroup ?: false,
            displayName = showGroupName,
            isPrivate = group?.isPrivateGroup() ?: false
        ))

        val g = group
        if (g != null) {
            viewModelScope.launch {
                var imageUrl: String? = groupNewRepo.getImageUrl(g)
                // Falls back to the group's default image URL when the repository has none, and to
                // null when that is empty too.
                if (!TextUtils2.isNotEmpty(imageUrl)) {
                    imageUrl = if (TextUtils2.isNotEmpty(g.defaultImageUrl)) g.defaultImageUrl else null
                }
                setState(state.copy(imageUrl = imageUrl))
            }
        }
    }
}
