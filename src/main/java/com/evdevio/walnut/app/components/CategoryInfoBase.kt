/*
 * Defines the shared shape of a spending or income category and the palette its colours are drawn
 * from. Subclasses supply the key-to-icon mapping through getCategoryDrawable. The index enums
 * place debit categories at slots 0–12 and credit categories at 13–25 of the 26-entry colour
 * arrays. getMappedColor uses those slots to swap a palette colour for its light-theme or
 * dark-theme variant. Colours that match no palette slot pass through unchanged.
 */
package com.evdevio.walnut.app.components

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import com.evdevio.walnut.R
import com.evdevio.walnut.app.utility.AppUtils

/**
 * category is the key that subclasses match against their constants, and categoryName is the
 * display text. type is compared with the TYPE_ constants, and its default of 0 matches neither of
 * them. The drawable field is marked transient, so serializers that honour the JVM modifier skip
 * it, and toString also leaves it out.
 */
abstract class CategoryInfoBase(
    var category: String,
    var categoryName: String,
    var color: Int = 0,
    var type: Int = 0,
    @Transient var drawable: Drawable? = null
) {

    /**
     * Returns a drawable resource id rather than a Drawable, and each subclass picks that id from
     * the current category key.
     */
    abstract fun getCategoryDrawable(resources: Resources): Int

    /**
     * Each index is a slot in mediatorCategoryColors and in both theme arrays, so renumbering an
     * entry changes the colour that category gets. The credit enum continues the numbering at 13.
     */
    enum class DebitCategoryIndex(val index: Int) {
        FOOD(0),
        GROCERIES(1),
        TRAVEL(2),
        FUEL(3),
        ENTERTAINMENT(4),
        SHOPPING(5),
        BILLS(6),
        HEALTH(7),
        OTHER(8),
        TRANSFER(9),
        EMI(10),
        INVESTMENT(11),
        UNCATEGORIZED(12)
    }

    /**
     * Continues the slot numbering after the debit set, so 13 + 12 = 25 is the last valid index
     * into the 26-entry colour arrays.
     */
    enum class CreditCategoryIndex(val index: Int) {
        CREDIT(13),
        SALARY(14),
        ACCOUNT_TRANSFER(15),
        BILL_PAYMENT(16),
        RECHARGE(17),
        INTEREST(18),
        BUSINESS(19),
        REIMBURSEMENT(20),
        BANK_DEPOSIT(21),
        REWARDS(22),
        REFUND(23),
        LOAN_DISBURSAL(24),
        INVESTMENT_RETURNS(25)
    }

    /**
     * The constant order here differs from the index enums, and ACCOUNT_TRANSFER appears here as
     * BANK_TRANSFER. Callers therefore map to these constants by category, never by ordinal.
     */
    enum class CreditCategoryDrawable(val drawableRes: Int) {
        CREDIT(R.drawable.cat_credit),
        SALARY(R.drawable.cat_salary),
        BANK_TRANSFER(R.drawable.cat_bank_transfer),
        BILL_PAYMENT(R.drawable.cat_bill_pay),
        RECHARGE(R.drawable.cat_recharge),
        INTEREST(R.drawable.cat_interest),
        BUSINESS(R.drawable.cat_business),
        REIMBURSEMENT(R.drawable.cat_reimbursement),
        BANK_DEPOSIT(R.drawable.cat_deposit),
        REWARDS(R.drawable.cat_rewards),
        REFUND(R.drawable.cat_refund),
        LOAN_DISBURSAL(R.drawable.cat_loan_disbursement),
        INVESTMENT_RETURNS(R.drawable.cat_investment_returns)
    }

    enum class DebitCategoryDrawable(val drawableRes: Int) {
        FOOD(R.drawable.cat_food),
        FUEL(R.drawable.cat_fuel),
        TRAVEL(R.drawable.cat_travel),
        GROCERIES(R.drawable.cat_grocery),
        ENTERTAINMENT(R.drawable.cat_entertainment),
        SHOPPING(R.drawable.cat_shopping),
        BILLS(R.drawable.cat_bill),
        HEALTH(R.drawable.cat_health),
        OTHER(R.drawable.cat_other),
        UNCATEGORIZED(R.drawable.cat_uncategorised),
        TRANSFER(R.drawable.cat_transfer),
        EMI(R.drawable.cat_emi),
        INVESTMENT(R.drawable.cat_investment)
    }

    /**
     * mediatorCategoryColors, category_light_theme_colors and category_dark_theme_colors are
     * parallel arrays, so entry i in each belongs to the same category slot.
     * mediatorCategoryColors is a reassignable var, and if it is replaced it must stay no longer
     * than the theme arrays, or getMappedColor can index past their end.
     */
    companion object {
        /**
         * isCustomCategory checks only TYPE_USER_CATEGORY, so both built-in categories and the
         * default type 0 count as not custom.
         */
        const val TYPE_WALNUT_CATEGORY = 1
        const val TYPE_USER_CATEGORY = 2

        // Array of different mediator type colors which will be used to distinguish between categories
        @JvmStatic
        var mediatorCategoryColors = intArrayOf(
            Color.parseColor("#DB1368"),
            Color.parseColor("#51CC0A"),
            Color.parseColor("#6E08F0"),
            Color.parseColor("#FFAB00"),
            Color.parseColor("#304FFE"),
            Color.parseColor("#00B8D4"),
            Color.parseColor("#00C853"),
            Color.parseColor("#FEAC00"),
            Color.parseColor("#FF6D00"),
            Color.parseColor("#8C0AC3"),
            Color.parseColor("#616161"),
            Color.parseColor("#546E7A"),
            Color.parseColor("#F72B3E"),
            Color.parseColor("#858985"),
            Color.parseColor("#0044FC"),
            Color.parseColor("#AA00FF"),
            Color.parseColor("#51CC0B"),
            Color.parseColor("#EF8B09"),
            Color.parseColor("#DB1369"),
            Color.parseColor("#AA00FE"),
            Color.parseColor("#00B8D5"),
            Color.parseColor("#EB3505"),
            Color.parseColor("#00BFA5"),
            Color.parseColor("#33B700"),
            Color.parseColor("#0D8627"),
            Color.parseColor("#189CFC")
        )

        // Custom color array for light theme
        // Add more colors here when new category color is added
        private val category_light_theme_colors = arrayOf(
            "#DB1368",
            "#51CC0A",
            "#6E08F0",
            "#FFAB00",
            "#304FFE",
            "#00B8D4",
            "#00C853",
            "#FEAC00",
            "#FF6D00",
            "#8C0AC3",
            "#616161",
            "#546E7A",
            "#F72B3E",
            "#858985",
            "#0044FC",
            "#AA00FF",
            "#51CC0B",
            "#EF8B09",
            "#DB1369",
            "#AA00FE",
            "#00B8D5",
            "#EB3505",
            "#00BFA5",
            "#33B700",
            "#0D8627",
            "#189CFC"
        )

        // Custom color array for dark theme
        // Add more colors here when new category color is added
        private val category_dark_theme_colors = arrayOf(
            "#EE3E82",
            "#7FE34A",
            "#A069F6",
            "#FFAB00",
            "#7A89FF",
            "#00B8D4",
            "#00C853",
            "#FFC424",
            "#FF6D00",
            "#AB3CD2",
            "#9E9E9E",
            "#78909C",
            "#FF4D58",
            "#B0B4B0",
            "#6280FF",
            "#D087FE",
            "#7FE34B",
            "#F4A52A",
            "#EE3E83",
            "#D087EE",
            "#00B8D5",
            "#FF4210",
            "#00BFA5",
            "#63DD17",
            "#2CA93E",
            "#189CFC"
        )

        /**
         * Searches the palette linearly, and the first index whose value equals color selects the
         * themed entry at that same index. For example, a color equal to mediatorCategoryColors[5]
         * yields the parsed category_dark_theme_colors[5] in dark theme.
         */
        @JvmStatic
        fun getMappedColor(context: Context, color: Int): Int {
            val catLen = mediatorCategoryColors.size
            for (index in 0 until catLen) {
                if (mediatorCategoryColors[index] == color) {
                    // The theme string is parsed on every call, because the theme arrays hold
                    // strings rather than ints.
                    return if (AppUtils.isDarkTheme(context)) {
                        Color.parseColor(category_dark_theme_colors[index])
                    } else {
                        Color.parseColor(category_light_theme_colors[index])
                    }
                }
            }

            // Colours outside the palette, such as a colour stored for a custom category, come
            // back unchanged in both themes.
            return color
        }

        /**
         * Returns the palette entry equal to color when one exists, and otherwise color itself, so
         * the result always equals the argument.
         */
        @JvmStatic
        fun getMediatorCategoryColor(color: Int): Int {
            val catLen = mediatorCategoryColors.size
            for (index in 0 until catLen) {
                if (mediatorCategoryColors[index] == color) {
                    return mediatorCategoryColors[index]
                }
            }

            return color
        }
    }

    /**
     * True only for type 2, which newInstanceCustom sets.
     */
    fun isCustomCategory(): Boolean {
        return type == TYPE_USER_CATEGORY
    }

    /**
     * Omits drawable, so the transient field never appears in logs.
     */
    override fun toString(): String {
        return "CategoryInfoBase = category: " +
                "$category, categoryName: $categoryName, color: " +
                "$color, type: $type"
    }
}
