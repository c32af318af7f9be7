/*
 * A process-wide singleton, created eagerly with its companion. It holds no state and chooses
 * between two DBHelper account lists, asking DBHelper afresh on every call for the given context.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.db.DBHelper

/** The user's accounts, as the program's database holds them. */
class AccountRepository private constructor() {

    /** Every account with showDisabled, else the enabled ones only. */
    fun getAccounts(showDisabled: Boolean, context: Context): ArrayList<Account> {
        val dbHelper = DBHelper.getInstance(context)
        return if (showDisabled) dbHelper.allAccounts else dbHelper.enabledAccounts
    }

    companion object {
        private val instance = AccountRepository()

        @JvmStatic
        fun getInstance() = instance
    }
}
