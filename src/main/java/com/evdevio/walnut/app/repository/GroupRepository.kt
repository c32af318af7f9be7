/*
 * Keeps groups and their split transactions in the local WalnutDatabase in step with the Axio API.
 * Each change goes to the server first and is applied locally only after that call returns, so a
 * call that throws out of these suspend functions leaves the local rows untouched. toApiGroup
 * turns a Group into the API's group shape for create, update, delete and leave. removeLocally is
 * the shared local teardown used after delete and leave and for staging groups. Group pictures are
 * downloaded once and then read from a file.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import android.preference.PreferenceManager
import android.util.Base64
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitUser
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroup
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMSplitSettleReminder
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMSplitUser
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMTransaction
import com.evdevio.walnut.app.components.Contact
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.SplitTransaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.network.AxioApiFactory
import java.io.File

/** Groups and their splits: the database's copy, kept in step with the Axio API. */
class GroupRepository(context: Context) {
    private val appContext = context.applicationContext
    private val database = WalnutDatabase.getInstance(appContext)
    /**
     * The client is built on first use, so creating the repository (as GroupItemMapper does) makes
     * no API client until a server call is needed.
     */
    private val api by lazy { AxioApiFactory.create(appContext) }

    fun getGroup(id: Long): Group? = database.getGroup(id)

    /** Creates the group on the server when it has no UUID yet, else updates it; stores the reply. */
    suspend fun syncGroup(group: Group) {
        val apiGroup = toApiGroup(group)
        // A null uuid means the server has never had this group, so it is created; any other value
        // updates the server's existing group.
        val reply = if (group.uuid == null) api.createGroup(apiGroup) else api.updateGroup(apiGroup)
        reply?.groupUuid?.let { group.uuid = it }
        // With no time in the reply, the current time in milliseconds times 1000 is stored; for
        // example, 1,000 ms becomes 1,000,000.
        group.lastSyncTime = reply?.lastSyncTime ?: (System.currentTimeMillis() * 1000)
        database.addOrUpdateGroup(group)
    }

    /** Marks the split deleted on the server, then removes it here and unmarks its transaction. */
    suspend fun deleteSplitTransaction(split: SplitTransaction) {
        api.updateTransaction(
            ApiSplitgroupsMTransaction().setObjUuid(split.uuid).setGroupUuid(split.groupUUID)
                .setTxnUuid(split.txnUUID).setDeleted(true)
        )
        database.deleteSplitTransactionByUUID(split.uuid)
        // Only a split tied to a transaction has a split mark to clear.
        if (split.txnUUID != null) database.setTxnSplit(split.txnUUID, false)
    }

    /**
     * The group's picture: the local copy of the uploaded one, fetched from the server the first
     * time; null when the group has none.
     */
    suspend fun getImageUrl(group: Group): String? {
        // A stored path whose file still exists is returned at once. A path whose file has gone
        // falls through to a new download.
        group.uploadedImageLocalPath?.let { if (File(it).exists()) return it }
        val name = group.uploadedImageName ?: return null
        val image = api.downloadGroupImage(name, group.uuid)
        val file = File(appContext.getExternalFilesDir("Groups"), name)
        file.parentFile?.mkdirs()
        // The reply's data is Base64 text. Decoding it gives the raw bytes, which are written to a
        // file named after the image in the Groups folder of the external files directory.
        file.writeBytes(Base64.decode(image.data, Base64.DEFAULT))
        // The path is set on the passed Group object; this method does not write it to the
        // database.
        group.uploadedImageLocalPath = file.path
        return file.path
    }

    /** Reminds [contact] to settle up with self in the groups [groupUuids], with [message]. */
    suspend fun sendReminder(groupUuids: List<String>, contact: Contact, message: String) {
        val self = CurrentUserProvider.getSelfMember(appContext)
        api.settleReminder(
            ApiSplitgroupsMSplitSettleReminder().setGroupUuids(groupUuids)
                .setReminderFrom(ApiSplitgroupsMSplitUser().setName(self.name).setMobileNumber(self.number))
                .setReminderTo(ApiSplitgroupsMSplitUser().setName(contact.displayName).setMobileNumber(contact.phoneNo))
                .setUserMessage(message)
        )
    }

    /** Deletes the group on the server, then here with its splits; their transactions are no longer split. */
    suspend fun deleteGroup(group: Group) {
        api.updateGroup(toApiGroup(group).setDeleted(true))
        removeLocally(group)
    }

    /** Takes self out of the group on the server (self sends the update), then drops the group here. */
    suspend fun leaveGroup(group: Group) {
        val self = CurrentUserProvider.getSelfMember(appContext)
        // Order matters: self is made owner and then removed from the members, so the group sent
        // names self as owner but not as a member.
        group.setOwner(self)
        group.removeMember(self)
        api.updateGroup(toApiGroup(group))
        removeLocally(group)
    }

    /** A staging group (a group made for one split) by its id. */
    fun getStagingSplitGroupTxn(id: Long): Group? = database.getGroup(id)

    /** Drops a staging group and its split here; it never reached the server. */
    fun deleteStagingSplitGroupTxn(group: Group, staging: Group, context: Context) = removeLocally(staging)

    private fun removeLocally(group: Group) {
        // The splits are read before the deletions because their transaction UUIDs are still
        // needed afterwards to clear each transaction's split mark.
        val splits = database.getSplitTransactionsForGroup(group.uuid)
        database.deleteGroupById(group._id)
        database.deleteSplitTransactionsForGroup(group.uuid)
        splits.forEach { if (it.txnUUID != null) database.setTxnSplit(it.txnUUID, false) }
    }

    private fun toApiGroup(group: Group): ApiSplitgroupsMGroup {
        // The device UUID saved in the default shared preferences, or null when none was saved, is
        // passed into the conversion.
        val deviceUuid = PreferenceManager.getDefaultSharedPreferences(appContext).getString("Pref-Device-Uuid", null)
        val walnutGroup = group.toWalnutMGroup(deviceUuid)
        return ApiSplitgroupsMGroup()
            .setUuid(walnutGroup.uuid)
            .setName(walnutGroup.name)
            .setOwner(toApiUser(walnutGroup.owner))
            .setMembers(walnutGroup.members.map { toApiUser(it) })
            .setPrivate(walnutGroup.private)
    }

    /**
     * A null user, such as a missing owner, maps to null. Only the name and mobile number are
     * carried over.
     */
    private fun toApiUser(user: WalnutMSplitUser?): ApiSplitgroupsMSplitUser? =
        user?.let { ApiSplitgroupsMSplitUser().setName(it.name).setMobileNumber(it.mobileNumber) }
}
