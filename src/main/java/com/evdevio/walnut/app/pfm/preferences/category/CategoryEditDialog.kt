package com.evdevio.walnut.app.pfm.preferences.category

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.CategoryInfoBase

/**
 * Renames a category: the name is edited in a dialog and, when saved non-empty, handed to the
 * listener with the category's colour.
 */
class CategoryEditDialog(
    private val activity: Activity,
    private val categoryInfo: CategoryInfoBase,
    private val color: Int,
    private val isSpendCategory: Boolean,
    private val listener: ModifyCategoryListener
) {
    interface ModifyCategoryListener {
        fun onModifyCategoryComplete(color: Int, categoryName: String, addAsKeyword: Boolean)
    }

    lateinit var dialog: AlertDialog

    fun show() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_category_edit, null)
        val name = view.findViewById<EditText>(R.id.etCategoryName)
        name.setText(categoryInfo.categoryName)
        dialog = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle_AndroidX)
            .setTitle(R.string.edit_category_pfm_home)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->
                val newName = name.text.toString().trim()
                if (newName.isNotEmpty()) listener.onModifyCategoryComplete(color, newName, false)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
