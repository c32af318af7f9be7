/*
 * Every operation reads the whole preference set, parses it into an ordered map keyed by name, and
 * writes the full set back on a change, so the stored set is the only state. The load, save and
 * edit methods are @Synchronized on the object, which makes each read-modify-write step atomic
 * within the process. Saves use apply, so the next load in the same process already sees them.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import android.preference.PreferenceManager
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.WalnutResourceFactory

/**
 * The spend categories, kept where the program keeps them: the "Pref-UserCreatedCategories" set of
 * "category#color" strings in the default preferences (the program's defaults and the user's own).
 */
object DebitCategoryRepository {

    private const val PREF_CATEGORIES = "Pref-UserCreatedCategories"

    @JvmStatic
    fun getInstance() = this

    /** Every spend category by its id; the program's defaults are its own type, the rest custom. */
    @Synchronized
    fun loadAllDebitCategories(context: Context): LinkedHashMap<String, DebitCategoryInfo> {
        // Membership in the R.array.category names alone decides between a Walnut info and a
        // custom one, whichever way the entry was added.
        val walnutCategories = context.resources.getStringArray(R.array.category).toSet()
        val categories = LinkedHashMap<String, DebitCategoryInfo>()
        for (entry in readEntries(context)) {
            // The entry is split at the last '#', so a name containing '#' survives:
            // "Food#Bills#-16711936" gives the name "Food#Bills" and the colour -16711936.
            val sep = entry.lastIndexOf('#')
            // An entry with no '#' (sep of -1) or an empty name (sep of 0) is skipped, and so is
            // one whose colour part is not an integer.
            if (sep <= 0) continue
            val category = entry.substring(0, sep)
            val color = entry.substring(sep + 1).toIntOrNull() ?: continue
            // A later duplicate name overwrites an earlier one. Both the winner and the map order
            // follow whatever order the stored set yields.
            categories[category] = if (category in walnutCategories) DebitCategoryInfo.newInstanceWalnut(context, category, color)
                else DebitCategoryInfo.newInstanceCustom(context, category, color)
        }
        return categories
    }

    /** The stored categories, for the caller to change and hand back through saveCategoryMap. */
    fun getCategoryMap(context: Context): LinkedHashMap<String, DebitCategoryInfo> = loadAllDebitCategories(context)

    /** Stores exactly these categories, each with its colour. */
    @Synchronized
    fun saveCategoryMap(context: Context, categoryMap: Map<String, DebitCategoryInfo>) {
        // Entries are rebuilt from each info's own category and colour, and the map keys are
        // ignored. An info whose category differs from its key is stored under its category.
        val entries = categoryMap.values.mapTo(HashSet()) { it.category + "#" + it.color }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(PREF_CATEGORIES, entries).apply()
    }

    /** Adds the category with its colour, or gives a stored one the new colour. */
    @Synchronized
    fun addNewDebitCategoryToPref(context: Context, color: Int, category: String): DebitCategoryInfo {
        val categories = loadAllDebitCategories(context)
        val info = DebitCategoryInfo.newInstanceCustom(context, category, color)
        // An existing entry keeps its type and only its colour changes, so a recoloured Walnut
        // category stays Walnut. The new custom info is used only when the name is absent.
        categories[category] = categories[category]?.also { it.color = color } ?: info
        saveCategoryMap(context, categories)
        // Never null here, because the line above always puts a value under category.
        return categories[category]!!
    }

    /**
     * Renames a custom category. It is kept under its name, as the main program keeps it, so its
     * entry takes the new name with its colour; the program's own categories keep theirs. True
     * when renamed.
     */
    @Synchronized
    fun renameCategory(context: Context, category: String, name: String): Boolean {
        val categories = loadAllDebitCategories(context)
        // Returns false without a change for an unknown name, a Walnut category, or a rename to
        // the same name. A new name that already exists is overwritten by the renamed entry.
        val info = categories[category]?.takeIf { it.isCustomCategory() && name != category } ?: return false
        categories.remove(category)
        // The entry is rebuilt as custom under the new name, keeping only the old colour. It goes
        // to the end of the map unless the new name was already there.
        categories[name] = DebitCategoryInfo.newInstanceCustom(context, name, info.color)
        saveCategoryMap(context, categories)
        return true
    }

    @JvmStatic
    @Synchronized
    fun removeCategory(context: Context, category: String) {
        val categories = loadAllDebitCategories(context)
        // Nothing is written when the category was not stored.
        if (categories.remove(category) != null) saveCategoryMap(context, categories)
    }

    /** The stored category, or one in the program's colour for it when none is stored. */
    @JvmStatic
    fun getCategoryInfo(context: Context, category: String?): DebitCategoryInfo {
        // A null category is looked up as the empty name. When nothing is stored under the name,
        // the colour comes from WalnutResourceFactory and the info is never saved.
        val id = category ?: ""
        return loadAllDebitCategories(context)[id]
            ?: DebitCategoryInfo.newInstanceCustom(context, id, WalnutResourceFactory.getCategoryColor(context, id))
    }

    /**
     * A missing key reads as an empty set, so with nothing stored every load gives an empty map.
     */
    private fun readEntries(context: Context): Set<String> =
        PreferenceManager.getDefaultSharedPreferences(context).getStringSet(PREF_CATEGORIES, null) ?: emptySet()
}
