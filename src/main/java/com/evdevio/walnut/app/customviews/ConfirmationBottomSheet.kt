package com.evdevio.walnut.app.customviews

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.evdevio.walnut.app.R
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * A bottom sheet asking the user to confirm: a title, an optional message, and the buttons set
 * with [setNegativeButton] / [setPositiveButton] (a button without an action is not shown). A tap
 * on either button closes the sheet, then runs its action.
 */
class ConfirmationBottomSheet : AppCompatDialogFragment() {
    private var negative: Pair<String, () -> Unit>? = null
    private var positive: Pair<String, () -> Unit>? = null

    fun setNegativeButton(text: String, action: () -> Unit) {
        negative = text to action
    }

    fun setPositiveButton(text: String, action: () -> Unit) {
        positive = text to action
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = BottomSheetDialog(requireContext())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bsd_confirmation, container, false)
        val args = requireArguments()
        isCancelable = args.getBoolean("cancelable", true)
        view.findViewById<TextView>(R.id.bsdTitle).text = args.getString("title")
        val message = view.findViewById<TextView>(R.id.bsdMessage)
        message.text = args.getString("message")
        message.visibility = if (args.getString("message") == null) View.GONE else View.VISIBLE
        showButton(view.findViewById(R.id.bsdNegative), negative)
        showButton(view.findViewById(R.id.bsdPositive), positive)
        return view
    }

    private fun showButton(button: Button, action: Pair<String, () -> Unit>?) {
        if (action == null) return
        button.visibility = View.VISIBLE
        button.text = action.first
        button.setOnClickListener {
            dismiss()
            action.second()
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun newInstance(title: String?, message: String? = null, cancelable: Boolean = true) =
            ConfirmationBottomSheet().apply {
                arguments = bundleOf("title" to title, "message" to message, "cancelable" to cancelable)
            }
    }
}

/** A bottom sheet that only informs: a title, a message and one button that closes it. */
object InformationBottomSheet {
    @JvmStatic
    fun newInstance(title: String?, message: String?, buttonText: String) =
        ConfirmationBottomSheet.newInstance(title, message).apply { setPositiveButton(buttonText) {} }
}

/**
 * The group photo sheet: the current photo (when [newInstance] gets its path), take a photo (1),
 * choose one from the gallery (2) and, when removing is offered, remove it (3). The choice goes to
 * [photoSelectedListener] after the sheet closes.
 */
class ChoosePhotoBottomSheet : AppCompatDialogFragment() {
    var photoSelectedListener: ((Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = BottomSheetDialog(requireContext())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bsd_choose_photo, container, false)
        val args = requireArguments()
        val path = args.getString("uri")
        if (path != null) {
            view.findViewById<ImageView>(R.id.bsdPhoto).apply {
                visibility = View.VISIBLE
                setImageURI(Uri.parse(path))
            }
        }
        view.findViewById<View>(R.id.bsdRemove).visibility =
            if (args.getBoolean("canRemove") && path != null) View.VISIBLE else View.GONE
        choice(view, R.id.bsdCamera, 1)
        choice(view, R.id.bsdGallery, 2)
        choice(view, R.id.bsdRemove, 3)
        return view
    }

    private fun choice(view: View, id: Int, source: Int) {
        view.findViewById<View>(id).setOnClickListener {
            dismiss()
            photoSelectedListener?.invoke(source)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(uri: String?, canRemove: Boolean) = ChoosePhotoBottomSheet().apply {
            arguments = bundleOf("uri" to uri, "canRemove" to canRemove)
        }
    }
}
