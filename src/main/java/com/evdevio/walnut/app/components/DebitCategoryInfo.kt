/*
 * Describes one debit category and translates between its stored key, its localized display name,
 * a list index, an icon and a banner. The companion keeps two parallel arrays, keys from
 * getDefaultDebitCategories and names from getDefaultDebitCategoryNames, which are matched by
 * position. This lets getCategoryByName and getCategoryNameFromCategory convert in either
 * direction, and the factories use the latter to fill in the name. Icons and list indexes are
 * chosen by comparing the key with resource strings, while banners compare it with the fixed
 * walnut_ constants declared here. A key that matches nothing falls back to an uncategorized icon,
 * index or banner.
 */
package com.evdevio.walnut.app.components

import android.content.Context
import android.content.res.Resources

/**
 * The type code is 1 for built-in and newly created categories and 2 for custom ones, as set by
 * the factories below.
 */
class DebitCategoryInfo(category: String, categoryName: String, color: Int, type: Int) :
    CategoryInfoBase(category, categoryName, color, type) {

    /**
     * Compares the stored key with each localized key resource in turn and returns the icon of the
     * first match; any other key, such as a custom one, gets the UNCATEGORIZED icon. Each branch
     * reads its resource string again, so a late match costs up to twelve lookups.
     */
    override fun getCategoryDrawable(resources: Resources): Int {
        return when {
            category == resources.getString(R.string.cat_food) -> DebitCategoryDrawable.FOOD.drawableRes
            category == resources.getString(R.string.cat_groceries) -> DebitCategoryDrawable.GROCERIES.drawableRes
            category == resources.getString(R.string.cat_travel) -> DebitCategoryDrawable.TRAVEL.drawableRes
            category == resources.getString(R.string.cat_fuel) -> DebitCategoryDrawable.FUEL.drawableRes
            category == resources.getString(R.string.cat_entertainment) -> DebitCategoryDrawable.ENTERTAINMENT.drawableRes
            category == resources.getString(R.string.cat_shopping) -> DebitCategoryDrawable.SHOPPING.drawableRes
            category == resources.getString(R.string.cat_bills) -> DebitCategoryDrawable.BILLS.drawableRes
            category == resources.getString(R.string.cat_health) -> DebitCategoryDrawable.HEALTH.drawableRes
            category == resources.getString(R.string.cat_other) -> DebitCategoryDrawable.OTHER.drawableRes
            category == resources.getString(R.string.cat_transfer) -> DebitCategoryDrawable.TRANSFER.drawableRes
            category == resources.getString(R.string.cat_emi) -> DebitCategoryDrawable.EMI.drawableRes
            category == resources.getString(R.string.cat_investment) -> DebitCategoryDrawable.INVESTMENT.drawableRes
            else -> DebitCategoryDrawable.UNCATEGORIZED.drawableRes
        }
    }

    override fun toString(): String {
        return "DebitCategoryInfo = category: $category, categoryName: $categoryName, color: $color, type: $type"
    }

    /**
     * These fixed keys are used only by getCategoryBanner, while the drawable and index lookups
     * read the resource keys instead, so a banner is found only when the stored key equals one of
     * these literals.
     */
    companion object {
        const val cat_groceries = "walnut_groceries"
        const val cat_food = "walnut_food"
        const val cat_travel = "walnut_travel"
        const val cat_fuel = "walnut_fuel"
        const val cat_entertainment = "walnut_entertainment"
        const val cat_shopping = "walnut_shopping"
        const val cat_bills = "walnut_bills"
        const val cat_health = "walnut_medical"
        const val cat_other = "walnut_others"
        const val cat_transfer = "walnut_transfer"
        const val cat_emi = "walnut_emi"
        const val cat_investment = "walnut_investment"

        /**
         * Walnut and custom instances differ only in the type code, 1 here and 2 in
         * newInstanceCustom; both derive the name through getCategoryNameFromCategory.
         */
        @JvmStatic
        fun newInstanceWalnut(context: Context, category: String, color: Int): DebitCategoryInfo {
            val categoryName = getCategoryNameFromCategory(context, category)
            return DebitCategoryInfo(category, categoryName, color, 1)
        }

        @JvmStatic
        fun newInstanceCustom(context: Context, category: String, color: Int): DebitCategoryInfo {
            val categoryName = getCategoryNameFromCategory(context, category)
            return DebitCategoryInfo(category, categoryName, color, 2)
        }

        /**
         * Builds a placeholder whose key and display name are both the new_category string,
         * coloured with the uncategorized entry of mediatorCategoryColors and typed 1.
         */
        @JvmStatic
        fun newInstanceNewCategory(context: Context): DebitCategoryInfo {
            val category = context.resources.getString(R.string.new_category)
            val categoryName = category
            return DebitCategoryInfo(
                category,
                categoryName,
                mediatorCategoryColors[DebitCategoryIndex.UNCATEGORIZED.index],
                1
            )
        }

        // Display names, in the same order as getDefaultDebitCategories
        private fun getDefaultDebitCategoryNames(context: Context): Array<String> {
            return arrayOf(
                context.getString(R.string.cat_name_food),
                context.getString(R.string.cat_name_groceries),
                context.getString(R.string.cat_name_travel),
                context.getString(R.string.cat_name_fuel),
                context.getString(R.string.cat_name_entertainment),
                context.getString(R.string.cat_name_shopping),
                context.getString(R.string.cat_name_bills),
                context.getString(R.string.cat_name_health),
                context.getString(R.string.cat_name_other),
                context.getString(R.string.cat_name_transfer),
                context.getString(R.string.cat_name_emi),
                context.getString(R.string.cat_name_investment)
            )
        }

        /**
         * Reverse of getCategoryNameFromCategory: turns a display name into a key. For example,
         * the fuel name sits at position 3 of the names array, so position 3 of the keys array,
         * the fuel key, is returned. A name that matches nothing is returned unchanged as the key.
         */
        fun getCategoryByName(context: Context, catName: String): String {
            val defaultDebitCategories = getDefaultDebitCategories(context)
            val defaultDebitCategoryNames = getDefaultDebitCategoryNames(context)
            // The online category is not in the default arrays, so it is checked before the scan.
            if (catName == context.resources.getString(R.string.cat_name_online)) return context.resources.getString(
                R.string.cat_online
            )
            // Relies on both arrays having the same order and length; reordering one without the
            // other would pair names with the wrong keys.
            for (i in defaultDebitCategoryNames.indices) {
                if (defaultDebitCategoryNames[i] == catName) return defaultDebitCategories[i]
            }
            return catName
        }

        /**
         * A key of none of these gets its name from the main program's category list; an
         * unmatched key, such as a custom one, comes back unchanged as its own display name.
         */
        fun getCategoryNameFromCategory(context: Context, category: String): String {
            // Checks run in a fixed order, and the first hit wins: the online key, then the
            // literal key "other", then the default keys, then the app-wide lookup.
            val defaultDebitCategories = getDefaultDebitCategories(context)
            val defaultDebitCategoryNames = getDefaultDebitCategoryNames(context)
            if (category == context.resources.getString(R.string.cat_online)) return context.resources.getString(
                R.string.cat_name_online
            )
            // This literal is tested before the default keys, so it never reaches the scan.
            if (category == "other") return "Unknown"
            for (i in defaultDebitCategories.indices) {
                if (defaultDebitCategories[i] == category) return defaultDebitCategoryNames[i]
            }
            return com.evdevio.walnut.app.WalnutApp.getCategoryName(context, category)
        }

        /**
         * Despite the parameter name, the argument is matched against the key resources (cat_*),
         * not the display names (cat_name_*); a value that matches none yields
         * UNCATEGORIZED.index.
         */
        fun getCategoryIndex(resources: Resources, categoryName: String): Int {
            return when {
                categoryName == resources.getString(R.string.cat_food) -> DebitCategoryIndex.FOOD.index
                categoryName == resources.getString(R.string.cat_groceries) -> DebitCategoryIndex.GROCERIES.index
                categoryName == resources.getString(R.string.cat_travel) -> DebitCategoryIndex.TRAVEL.index
                categoryName == resources.getString(R.string.cat_fuel) -> DebitCategoryIndex.FUEL.index
                categoryName == resources.getString(R.string.cat_entertainment) -> DebitCategoryIndex.ENTERTAINMENT.index
                categoryName == resources.getString(R.string.cat_shopping) -> DebitCategoryIndex.SHOPPING.index
                categoryName == resources.getString(R.string.cat_bills) -> DebitCategoryIndex.BILLS.index
                categoryName == resources.getString(R.string.cat_health) -> DebitCategoryIndex.HEALTH.index
                categoryName == resources.getString(R.string.cat_other) -> DebitCategoryIndex.OTHER.index
                categoryName == resources.getString(R.string.cat_transfer) -> DebitCategoryIndex.TRANSFER.index
                categoryName == resources.getString(R.string.cat_emi) -> DebitCategoryIndex.EMI.index
                categoryName == resources.getString(R.string.cat_investment) -> DebitCategoryIndex.INVESTMENT.index
                else -> DebitCategoryIndex.UNCATEGORIZED.index
            }
        }

        /**
         * Twelve keys in the same order as the display names; getCategoryByName and
         * getCategoryNameFromCategory pair the two arrays by index.
         */
        fun getDefaultDebitCategories(context: Context): Array<String> {
            return arrayOf(
                context.getString(R.string.cat_food),
                context.getString(R.string.cat_groceries),
                context.getString(R.string.cat_travel),
                context.getString(R.string.cat_fuel),
                context.getString(R.string.cat_entertainment),
                context.getString(R.string.cat_shopping),
                context.getString(R.string.cat_bills),
                context.getString(R.string.cat_health),
                context.getString(R.string.cat_other),
                context.getString(R.string.cat_transfer),
                context.getString(R.string.cat_emi),
                context.getString(R.string.cat_investment)
            )
        }

        /**
         * A custom category always gets the custom banner, whatever its key; only otherwise is the
         * key compared with the companion constants, and an unknown key gets the uncategorised
         * banner.
         */
        fun getCategoryBanner(debitCategoryInfo: DebitCategoryInfo): Int {
            val isCustomCategory: Boolean = debitCategoryInfo.isCustomCategory()
            if (isCustomCategory) {
                return R.drawable.banner_custom_category
            }
            val category = debitCategoryInfo.category
            return when (category) {
                cat_groceries -> R.drawable.banner_grocery
                cat_food -> R.drawable.banner_food_and_drinks
                cat_travel -> R.drawable.banner_travel
                cat_fuel -> R.drawable.banner_fuel
                cat_entertainment -> R.drawable.banner_entertainment
                cat_shopping -> R.drawable.banner_shopping
                cat_bills -> R.drawable.banner_bills
                cat_health -> R.drawable.banner_health
                cat_other -> R.drawable.banner_other
                cat_transfer -> R.drawable.banner_transfer
                cat_emi -> R.drawable.banner_emi
                cat_investment -> R.drawable.banner_investment
                else -> R.drawable.banner_uncategorised
            }
        }
    }
}
