/*
 * Builds one shared holder for the group screens, made from the application context on first
 * request and reused afterwards. The companion object also looks up a group's colour through
 * WalnutResourceFactory.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.WalnutResourceFactory
import com.evdevio.walnut.app.database.WalnutDatabase

/** What the group screens read groups through: the database and the group repository. */
class GroupItemMapper(context: Context) {
    val database: WalnutDatabase = WalnutDatabase.getInstance(context)
    val groupRepo = GroupRepository(context)

    companion object {
        @Volatile
        private var instance: GroupItemMapper? = null

        // Double-checked creation. The volatile field lets other threads see the finished
        // instance, and the lock stops two threads from building two. Passing the application
        // context keeps no activity alive.
        @JvmStatic
        fun getInstance(context: Context): GroupItemMapper =
            instance ?: synchronized(this) { instance ?: GroupItemMapper(context.applicationContext).also { instance = it } }

        /** The group's colour (one of the accent colours, given to the group once). */
        @JvmStatic
        fun getColorIndex(context: Context, group: Group): Int = WalnutResourceFactory.getGroupColor(context, group)
    }
}
