/*
 * Each answered request reaches one of these two calls.
 */
package com.evdevio.walnut.app.permissions

/** Told how a [PermissionUtils.showPermissions] request ended. */
interface PermissionCallback {
    fun onGranted()
    fun onDenied()
}
