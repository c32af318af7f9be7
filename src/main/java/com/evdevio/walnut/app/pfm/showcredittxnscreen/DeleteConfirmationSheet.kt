/*
 * Build it only through newInstance, so the three texts travel in the arguments bundle. Set the
 * two listeners before showing it.
 */
package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.app.Dialog
import android.os.Bundle
import android.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.evdevio.walnut.app.R

/**
 * Asks to confirm a deletion: the title, an optional message and the delete button's text (Delete
 * when null). Either button closes it, then runs its listener.
 */
class DeleteConfirmationSheet : DialogFragment() {
    /**
     * Both listeners start as no-ops, so a button tapped before they are set only closes the
     * dialog.
     */
    var cancelButtonClickListener: () -> Unit = {}
    var deleteButtonClickListener: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if the fragment was made without newInstance.
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setMessage(args.getString("message"))
            .setPositiveButton(args.getString("button") ?: getString(R.string.manual_txn_delete_pfm_details)) { _, _ ->
                deleteButtonClickListener()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> cancelButtonClickListener() }
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String?, message: String?, button: String?) = DeleteConfirmationSheet().apply {
            // bundleOf keeps null values, so getString gives them back as null and the fallbacks
            // above apply.
            arguments = bundleOf("title" to title, "message" to message, "button" to button)
        }
    }
}
