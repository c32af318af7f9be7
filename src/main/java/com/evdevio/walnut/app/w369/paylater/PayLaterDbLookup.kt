/*
 * A function object that, when called, reads the category with the given name through the Room
 * database's flow DAO.
 */
package com.evdevio.walnut.app.w369.paylater

import com.evdevio.walnut.app.room.WalnutRoomDatabase

class PayLaterDbLookup(private val vm: PayLaterFragVM, private val name: String) : () -> Any? {
    override fun invoke(): Any? =
        WalnutRoomDatabase.getInstance(vm.appContext).getFlowDao().getCategory(name)
}
