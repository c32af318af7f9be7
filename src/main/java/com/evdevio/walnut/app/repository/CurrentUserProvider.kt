/*
 * Every lookup calls Otp.readSelf on each call, and nothing is cached here. getSelfMember and
 * getSelfNumber offer no null path, so they belong only where a number is verified; isLoggedOut is
 * the check to make before them.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.components.Group
import com.evdevio.walnut.app.components.Otp

/** The signed-in user (the number verified by OTP) as a group member. */
object CurrentUserProvider {

    /** The signed-in user, or null while no number is verified. */
    @JvmStatic
    fun getUser(context: Context): Group.GroupMember? = Otp.readSelf(context)

    /** The signed-in user, where the screen is only reached signed in. */
    @JvmStatic
    fun getSelfMember(context: Context): Group.GroupMember = Otp.readSelf(context)

    @JvmStatic
    fun getSelfNumber(context: Context): String = getSelfMember(context).number

    @JvmStatic
    fun isLoggedOut(context: Context) = getUser(context) == null
}

/**
 * Top-level forms of the same lookups for Kotlin callers, delegating to the object.
 */
fun getSelfMember(context: Context) = CurrentUserProvider.getSelfMember(context)

fun getSelfNumber(context: Context) = CurrentUserProvider.getSelfNumber(context)
