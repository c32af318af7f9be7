package com.evdevio.walnut.app.pfm.accountsbsd

/** The accounts sheet sends its screen nothing to do once. */
sealed class AccountsBSDEffect
