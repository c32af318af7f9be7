package com.evdevio.walnut.app.pfm.accountsbsd

import com.evdevio.walnut.app.components.Account

/** The accounts sheet: the accounts to pick from, an "all accounts" row first when asked for. */
data class AccountsBSDState(val accounts: List<Account> = emptyList())
