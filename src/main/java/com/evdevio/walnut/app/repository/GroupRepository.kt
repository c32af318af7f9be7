package com.evdevio.walnut.app.repository

import android.content.Context
import android.preference.PreferenceManager
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitUser
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroup
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMSplitUser
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMTransaction
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.SplitTransaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.network.AxioApiFactory

/** Groups and their splits: the database's copy, kept in step with the Axio API. */
class GroupRepository(context: Context) {
    private val appContext = context.applicationContext
    private val database = WalnutDatabase.getInstance(appContext)
    private val api by lazy { AxioApiFactory.create(appContext) }

    fun getGroup(id: Long): Group? = database.getGroup(id)

    /** Creates the group on the server when it has no UUID yet, else updates it; stores the reply. */
    suspend fun syncGroup(group: Group) {
        val deviceUuid = PreferenceManager.getDefaultSharedPreferences(appContext).getString("Pref-Device-Uuid", null)
        val walnutGroup = group.toWalnutMGroup(deviceUuid)
        val apiGroup = ApiSplitgroupsMGroup()
            .setUuid(walnutGroup.uuid)
            .setName(walnutGroup.name)
            .setOwner(toApiUser(walnutGroup.owner))
            .setMembers(walnutGroup.members.map { toApiUser(it) })
            .setPrivate(walnutGroup.private)
        val reply = if (group.uuid == null) api.createGroup(apiGroup) else api.updateGroup(apiGroup)
        reply?.groupUuid?.let { group.uuid = it }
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
        if (split.txnUUID != null) database.setTxnSplit(split.txnUUID, false)
    }

    private fun toApiUser(user: WalnutMSplitUser?): ApiSplitgroupsMSplitUser? =
        user?.let { ApiSplitgroupsMSplitUser().setName(it.name).setMobileNumber(it.mobileNumber) }
}
