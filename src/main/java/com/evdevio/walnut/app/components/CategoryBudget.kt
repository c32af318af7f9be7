/*
 * Holds a spending category's budget; only category, categoryName and budgetAmount are
 * non-transient, so serializers that skip transient fields keep just those.
 */
package com.evdevio.walnut.app.components

import android.graphics.drawable.Drawable

data class CategoryBudget(
    var category: String,
    var categoryName: String,
    var budgetAmount: Int? = null,
    @Transient var currentMonthTotal: Double = 0.0,
    @Transient var type: Int = 0,
    @Transient var color: Int = 0,
    @Transient var drawable: Drawable? = null
) {
   /**
    * Declared in the body, so equals, hashCode and copy ignore it.
    */
   @Transient var viewType = 1

   companion object {
      const val DEFAULT_VIEW_TYPE = 1
      const val ADD_NEW_VIEW_TYPE = 2
   }
}
