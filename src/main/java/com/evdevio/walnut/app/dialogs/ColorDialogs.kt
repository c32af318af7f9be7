/*
 * Opens the category colour picker and hands the chosen colour, with the category info it was
 * opened for, to a callback.
 */
package com.evdevio.walnut.app.dialogs

import android.app.Activity
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.WalnutResourceFactory

/**
 * The colour picker for a category: the main program's category colour picker, reporting the
 * colour chosen with the category it is for.
 */
object ColorDialogs {
    interface ChooseColorCallback {
        fun colorDialogComplete(color: Int, categoryInfo: CategoryInfoBase)
    }

    @JvmStatic
    fun showColorDialog(activity: Activity, categoryInfo: CategoryInfoBase, isSpendCategory: Boolean, callback: ChooseColorCallback) {
        // The picker gets only the category; the lambda keeps categoryInfo, so the callback
        // receives that same object.
        WalnutResourceFactory.showCategoryColorPickerDialog(activity, categoryInfo.category) { color ->
            callback.colorDialogComplete(color, categoryInfo)
        }
    }
}
