package com.evdevio.walnut.app.pfm.preferences.tag

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evdevio.walnut.app.R

/**
 * Asks for a tag's name, starting from [tagName] (empty for a new tag). Saving reports
 * (true, the name typed); cancelling reports nothing.
 */
class AddTagDialog(
    private val activity: Activity,
    private val tagName: String,
    private val onResult: (rename: Boolean, newName: String) -> Unit
) {
    lateinit var alertDialog: AlertDialog

    fun show() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_add_tag, null)
        val name = view.findViewById<EditText>(R.id.etTagName)
        name.setText(tagName)
        alertDialog = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle_AndroidX)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ -> onResult(true, name.text.toString().trim()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
