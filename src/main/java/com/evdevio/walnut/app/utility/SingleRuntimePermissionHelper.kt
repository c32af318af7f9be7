/*
 * Keeps a nullable activity and is built only through createNewInstance; clear drops the reference
 * so the helper stops holding the activity.
 */
package com.evdevio.walnut.app.utility

import android.app.Activity

/** Holds the screen that asks for runtime permissions, until [clear] lets it go. */
class SingleRuntimePermissionHelper private constructor(private var activity: Activity?) {

    fun clear() {
        activity = null
    }

    companion object {
        @JvmStatic
        fun createNewInstance(activity: Activity) = SingleRuntimePermissionHelper(activity)
    }
}
