/*
 * Wraps a single runtime permission request around an Activity. requestPermission checks the
 * permission, stores the callback and asks Android; the Activity must then forward its results to
 * onRequestPermissionsResult for the stored callback to run. Only one callback is held at a time,
 * so a second request made before the answer replaces the first.
 */
package com.evdevio.walnut.app.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for one runtime permission (the camera unless told otherwise) and reports the answer to the
 * callback: at once when it is already held, else once the screen hands the result to
 * [onRequestPermissionsResult]. When the user was asked before and refused, [message] says why it
 * is needed. A mandatory permission that is refused closes the screen.
 */
class PermissionRequester(private val permission: String = Manifest.permission.CAMERA) {
    var isMandatory = false
    private var callback: ((Boolean) -> Unit)? = null

    fun requestPermission(activity: Activity, message: String, callback: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }
        // Stored only when Android must be asked; the already-granted path calls back directly and
        // leaves any earlier callback in place.
        this.callback = callback
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_CODE)
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // An empty array, which Android gives for an interrupted request, counts as refused.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // finish() runs before the callback, so after a mandatory refusal the callback sees a
        // finishing activity.
        if (!granted && isMandatory) activity.finish()
        callback?.invoke(granted)
        // Cleared so that a later result with the same code has nothing to call.
        callback = null
    }

    companion object {
        const val REQUEST_CODE = 4512
    }
}
