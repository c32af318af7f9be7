/*
 * Credit categories are kept as one Gson-serialized list in default shared preferences under
 * Pref-UserCreatedCreditCategories, with a companion map cache keyed by category id.
 * loadAllCreditCategories first runs the one-time migration and then rebuilds the map from
 * preferences whenever it is null. Adding puts the new entry into the cache. Updating and removing
 * rewrite the stored list, null the cache and reload it. getCategoryForTransaction resolves a
 * category string through the loaded map and adds any category it cannot find, so callers always
 * get an entry back.
 */
package com.evdevio.walnut.app.repository

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.text.TextUtils
import androidx.preference.PreferenceManager
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Random

/**
 * Holds no instance state; every member lives in the companion object and is shared process-wide.
 */
class CreditCategoryRepository {
    companion object {
        /**
         * Monitor taken around every assignment or mutation of categoryMap in this file.
         */
        val lock = Any()
        /**
         * Null means the next loadAllCreditCategories rebuilds it from preferences. Being a
         * LinkedHashMap, it keeps the order of the stored list, with defaults ahead of user-added
         * entries after migration.
         */
        var categoryMap : LinkedHashMap<String, CreditCategoryInfo>? = null
        /**
         * Builds a new list of 13 built-in categories on each call, so callers may append to it.
         * Every id starts with walnut_, which is how migration tells built-ins from user-created
         * entries.
         */
        fun getDefaultCategories(): ArrayList<CreditCategoryInfo> {
            val defCategories = ArrayList<CreditCategoryInfo>()
            val creditCategoryInfo: CreditCategoryInfo.Companion = CreditCategoryInfo.Companion
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_salary","Salary",1,true))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_interest","Interest",1,true))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_business","Business",1,true))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_bank_deposit","Bank Deposit",1,true))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_credit","Credit",1,false))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_account_transfer","A/C Transfer",1,false))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_refund","Refund",1,false))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_rewards","Rewards",1,false))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_bill_payment","Bill Payment",1,false))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_recharge","Recharge",1,false))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_investment_returns","Investment",1,false))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_reimbursement","Reimbursement",1,false))
            defCategories.add(creditCategoryInfo.getCategoryItem("walnut_loan_disbursal","Loan",1,false))
            return defCategories
        }

        /**
         * Migrates the stored credit categories to the default set, keeping user created ones
         * @param context
         * @param backupCategories
         */
        fun migrateCreditCategories(context : Context, backupCategories : String?) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            AppLogger.debug("CreditCategoryRepository", "Updated V1 Flag " + sp.getBoolean("Pref-CreditCategoriesUpdatedV1", false) + " SavedFlag " + sp.getBoolean("Pref-CreditCategoriesSaved", false))
            // The body runs only until Pref-CreditCategoriesUpdatedV1 is set at the end, so later
            // calls skip straight to clearing the cache.
            if (!sp.getBoolean("Pref-CreditCategoriesUpdatedV1", false)) {
                // An existing stored list is merged, not replaced. Example: stored [walnut_salary,
                // walnut_refund, Gym] becomes the 13 current defaults followed by Gym, so old
                // names and colors of stored built-ins are dropped.
                if (sp.getBoolean("Pref-CreditCategoriesSaved", false)) {
                    // means its existing user with credit categories
                    val jsonString = sp.getString("Pref-UserCreatedCreditCategories", Gson().toJson(java.util.ArrayList<CreditCategoryInfo>()))
                    val existingCategories: java.util.ArrayList<CreditCategoryInfo> = Gson().fromJson(jsonString, object : TypeToken<java.util.ArrayList<CreditCategoryInfo>?>() {}.type)
                    AppLogger.debug("CreditCategoryRepository", "existingCategories $existingCategories")
                    for (debitCategoryInfo in existingCategories) {
                        AppLogger.debug("CreditCategoryRepository", "category [" + debitCategoryInfo.category +"] name ["+debitCategoryInfo.categoryName+"] isIncome "+ debitCategoryInfo.isIncome)
                    }
                    val userCreatedCategories = ArrayList<CreditCategoryInfo>()
                    for(catInfo in existingCategories) {
                        // Added categories use their name as id, so a user category whose name
                        // begins with walnut_ counts as built-in here and is not kept.
                        if(!catInfo.category.startsWith("walnut_")) {
                            userCreatedCategories.add(catInfo)
                        }
                    }
                    AppLogger.debug("CreditCategoryRepository", "userCreatedCategories $userCreatedCategories")
                    for (debitCategoryInfo in userCreatedCategories) {
                        AppLogger.debug("CreditCategoryRepository", "category [" + debitCategoryInfo.category +"] name ["+debitCategoryInfo.categoryName+"] isIncome "+ debitCategoryInfo.isIncome)
                    }

                    // Defaults go first and user entries after; this order becomes the map's
                    // iteration order.
                    val defaultCategories = getDefaultCategories()
                    if(!userCreatedCategories.isEmpty()) {
                        defaultCategories.addAll(userCreatedCategories)
                    }
                    AppLogger.debug("CreditCategoryRepository", "Final list of categories being updated $defaultCategories")
                    sp.edit().putString("Pref-UserCreatedCreditCategories", Gson().toJson(defaultCategories)).apply()
                } else {
                    // No saved credit categories yet: restore the backup or store the defaults
                    if(backupCategories != null) {
                        // The backup string is stored as given, without parsing.
                        AppLogger.debug("CreditCategoryRepository", "restoring categories $backupCategories")
                        sp.edit().putString("Pref-UserCreatedCreditCategories", backupCategories).apply()
                    } else {
                        val defaultCategories = getDefaultCategories()
                        AppLogger.debug("CreditCategoryRepository", "storing new categories $defaultCategories")
                        for (debitCategoryInfo in defaultCategories) {
                            AppLogger.debug("CreditCategoryRepository", "category [" + debitCategoryInfo.category +"] name ["+debitCategoryInfo.categoryName+"] isIncome "+ debitCategoryInfo.isIncome)
                        }
                        sp.edit().putString("Pref-UserCreatedCreditCategories", Gson().toJson(defaultCategories)).apply()
                    }
                    // Set in both branches, after the list write, so that a list now counts as
                    // saved.
                    TextUtils2.putPref(sp, "Pref-CreditCategoriesSaved", true)
                }
                TextUtils2.putPref(sp, "Pref-CreditCategoriesUpdatedV1", true)
            }

            // clear cache to refresh the category map
            synchronized(lock) {
                // This runs on every call. loadAllCreditCategories calls this method first, so
                // each load rebuilds the map from preferences.
                categoryMap = null;
            }
        }

          /* Adds a new Credit category to Pref */
         @JvmStatic
         fun addNewCreditCategoryToPref(color : Int, context:Context, catName: String,income : Boolean) : CreditCategoryInfo {
            // An empty name is rejected with a bare RuntimeException before anything is read or
            // written.
            if (TextUtils.isEmpty(catName))
                throw RuntimeException()
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // If the key is missing, the serialized empty list is parsed instead, giving an empty
            // list.
            var jsonString = sp.getString("Pref-UserCreatedCreditCategories", Gson().toJson(java.util.ArrayList<CreditCategoryInfo>()))
            var existingCategories = Gson().fromJson<java.util.ArrayList<CreditCategoryInfo>>(jsonString,
                object : TypeToken<java.util.ArrayList<CreditCategoryInfo?>?>() {}.type
            )
             var mediatorColor = CategoryInfoBase.getMediatorCategoryColor(color)
            // The name doubles as the id, so the duplicate check below compares by name. Adding
            // "Gym" twice returns the first stored entry, reports an exception and writes nothing.
            val uuid: String = catName
            val creditCategoryInfo = CreditCategoryInfo(uuid, catName, color, 2, income,mediatorColor)
            for(debitCategoryInfo in existingCategories) {
                if(debitCategoryInfo.category == catName) {
                    val e = RuntimeException("Already Added Category Getting Added Again $catName "+debitCategoryInfo.category)
                    e.printStackTrace()
                    AppLogger.reportException(e)
                    // The returned duplicate is the copy parsed from preferences; its color is not
                    // passed through getMappedColor and it is not put into the cache.
                    return debitCategoryInfo
                }
            }
            existingCategories.add(creditCategoryInfo)
            jsonString = Gson().toJson(existingCategories)
            sp.edit().putString("Pref-UserCreatedCreditCategories", jsonString).apply()
            // This runs after serializing, so the stored JSON keeps the color as passed in, while
            // the returned and cached object carries the mapped one.
            creditCategoryInfo.color = CategoryInfoBase.getMappedColor(context, color)
             synchronized(lock) {
                 // Requires a loaded cache. With categoryMap null, the !! throws, though the
                 // preference write above has already happened.
                 categoryMap!!.put(catName, creditCategoryInfo)
             }
            return creditCategoryInfo
         }

        @JvmStatic
        fun removeCreditCategoryFromPref(context: Application, categoryInfo: CreditCategoryInfo): Unit {
            if (TextUtils.isEmpty(categoryInfo.categoryName))
                throw RuntimeException()
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            var jsonString = sp.getString("Pref-UserCreatedCreditCategories", Gson().toJson(java.util.ArrayList<CreditCategoryInfo>()))
            var existingCategories = Gson().fromJson<java.util.ArrayList<CreditCategoryInfo>>(jsonString,
                object : TypeToken<java.util.ArrayList<CreditCategoryInfo?>?>() {}.type
            )
            // The found element is taken from the list itself, so remove() drops exactly that
            // element.
            val categoryInfo = existingCategories.firstOrNull { creditCategoryInfo ->
                (creditCategoryInfo.category == categoryInfo.category && creditCategoryInfo.categoryName == categoryInfo.categoryName)
            }
            if (categoryInfo != null) {
                existingCategories.remove(categoryInfo)
            }
            jsonString = Gson().toJson(existingCategories)
            sp.edit().putString("Pref-UserCreatedCreditCategories", jsonString).apply()
            // clear cache to refresh the category map
            synchronized(lock) {
                categoryMap = null;
            }
            // Reloading right away leaves a non-null cache, which addNewCreditCategoryToPref
            // relies on.
            loadAllCreditCategories(context)
            return
        }

        @JvmStatic
        fun updateCreditCategoryToPref(context: ContextWrapper, categoryInfo: CreditCategoryInfo): Unit {
            if (TextUtils.isEmpty(categoryInfo.categoryName))
                throw RuntimeException()
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            var jsonString = sp.getString("Pref-UserCreatedCreditCategories", Gson().toJson(java.util.ArrayList<CreditCategoryInfo>()))
            var existingCategories = Gson().fromJson<java.util.ArrayList<CreditCategoryInfo>>(jsonString,
                object : TypeToken<java.util.ArrayList<CreditCategoryInfo?>?>() {}.type
            )
            for (DebitCategoryInfo in existingCategories) {
                AppLogger.info("CreditCategoryRepository", "Credit case DebitCategoryInfo " + categoryInfo.category + " Name " + categoryInfo.categoryName)
                if (DebitCategoryInfo.category == categoryInfo.category) {
                    // The id is the match key and stays as it is; the name, the light-theme color
                    // and the income flag change.
                    DebitCategoryInfo.categoryName = categoryInfo.categoryName
                    // The light-theme color is what loadAllCreditCategories later turns into the
                    // display color, so this value decides what the reloaded entry shows.
                    DebitCategoryInfo.colorForLightTheme = CategoryInfoBase.getMediatorCategoryColor(categoryInfo.color)
                    DebitCategoryInfo.isIncome = categoryInfo.isIncome
                    break
                }
            }
            jsonString = Gson().toJson(existingCategories)
            sp.edit().putString("Pref-UserCreatedCreditCategories", jsonString).apply()
            // clear cache to refresh the category map
            synchronized(lock) {
                categoryMap = null;
            }
            loadAllCreditCategories(context)
        }

        /* Loads all Credit Categories from Pref */
        @Synchronized
        @JvmStatic
        fun loadAllCreditCategories(context: Context): LinkedHashMap<String, CreditCategoryInfo> {
            // Returns the cached map itself, not a copy, so changes a caller makes to it alter the
            // cache.
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            migrateCreditCategories(context, null)

            synchronized(lock) {
                // Drops the cache when the cached walnut_credit color no longer equals its own
                // result from getMappedColor for this context. The rebuild below then maps every
                // color again.
                categoryMap?.let {
                    val creditOthersCategory = (categoryMap!!.get("walnut_credit") as CreditCategoryInfo?)
                    if(creditOthersCategory != null) {
                        if(creditOthersCategory.color != CategoryInfoBase.getMappedColor(context, creditOthersCategory!!.color)) {
                            categoryMap = null
                        }
                    }
                }

                if(categoryMap == null) {
                    categoryMap = LinkedHashMap();
                    var jsonString = sp.getString("Pref-UserCreatedCreditCategories", Gson().toJson(java.util.ArrayList<CreditCategoryInfo>()))
                    var customCategoryArray = Gson().fromJson<java.util.ArrayList<CreditCategoryInfo>>(jsonString,
                        object : TypeToken<java.util.ArrayList<CreditCategoryInfo?>?>() {}.type
                    )
                    for (debitCategoryInfo in customCategoryArray) {
                        // Entries with a zero light-theme color are left out of the map. Looking
                        // one up hits the fallback in getCategoryForTransaction, where
                        // addNewCreditCategoryToPref finds it by id in preferences and returns the
                        // stored copy.
                        if(debitCategoryInfo.colorForLightTheme != 0) {
                            // The deserialized color is overwritten with one derived from
                            // colorForLightTheme through the context.
                            debitCategoryInfo.color = com.evdevio.walnut.app.components.CategoryInfoBase.getMappedColor(context, debitCategoryInfo.colorForLightTheme)
                            categoryMap!!.put(debitCategoryInfo.category, debitCategoryInfo)
                        }
                    }
                }
            }
            // Read outside lock, after the block above has left it non-null.
            return categoryMap!!
        }

        /* Maps a transaction's credit category to its CreditCategoryInfo. "other" or empty categories map to the credit category, missing ones are added */
        @Synchronized
        fun getCategoryForTransaction(
            context: Context,
            txn: Transaction?,
            transactionCategory : String?,
        ): CreditCategoryInfo {
            // Gets the Map of categories in the app
            val loadedMap = loadAllCreditCategories(context)
            if (categoryMap == null) {
                throw RuntimeException("Credit Category Info Map Empty")
            } else {
                // "other", null and empty all resolve to walnut_credit; any other string is used
                // as the map key unchanged.
                val category = override(transactionCategory, txn)
                var CategoryInfobase = loadedMap[category]
                // For an unknown key, the method logs the map, the stored JSON and the
                // transaction, reports an exception, then adds the key as a new category with
                // income true and a randomly picked color.
                if (CategoryInfobase == null) {
                    /* Fallback: add the missing category with a random color */
                    val randomColor: Int = CategoryInfoBase.getMappedColor(
                        context,
                        CategoryInfoBase.mediatorCategoryColors[Random()
                            .nextInt(CategoryInfoBase.mediatorCategoryColors.size)]
                    )
                    val pref = PreferenceManager.getDefaultSharedPreferences(context)
                    var json = pref.getString(
                        "Pref-UserCreatedCreditCategories",
                        Gson().toJson(java.util.ArrayList<CreditCategoryInfo>())
                    )
                    AppLogger.debug("CreditCategoryRepository","Currently categoryMapContains following values size: ${loadedMap.size} sp saved string[$json]")
                    for (entryset in loadedMap.entries) {
                        AppLogger.debug("CreditCategoryRepository", "category [" + entryset.key + "] name ["+entryset.value.categoryName+"] isIncome "+ entryset.value.isIncome)
                    }
                    if (txn != null) {
                        AppLogger.debug("CreditCategoryRepository","Transaction which caused this uuid[${txn.uuid}] category [${txn.txnCategories}] sender[${txn.number}] TxnDate [${txn.txnDate}")
                    }
                    val throwable =
                        RuntimeException("Adding category from missed corner case [$transactionCategory]")
                    throwable.printStackTrace()
                    AppLogger.reportException(throwable)
                    // The name passed is the same string as category, and the name becomes the id.
                    // Example: "cashback" is missing, so an entry with id and name "cashback" is
                    // stored and cached, and the next lookup of "cashback" finds it in the map.
                    CategoryInfobase = addNewCreditCategoryToPref(randomColor, context, (if(transactionCategory == "other" || transactionCategory.isNullOrEmpty()) "walnut_credit" else category) , true)
                }
                return CategoryInfobase
            }
        }

        private fun override(
            transactionCategory: String?,
            txn: Transaction?
        ): String {
            // txn is not consulted; the result depends on the string alone.
            if (transactionCategory == "other" || transactionCategory.isNullOrEmpty()) return "walnut_credit"
            else return transactionCategory
        }

        /**
         * Keeps the user's correction of a credit: for its pos (lower case), the category and
         * place name chosen instead of the ones it had, with the message it was read from.
         */
        @JvmStatic
        fun saveUserCorrection(
            pos: String?, originalCategory: String?, category: String?, originalPlaceName: String?,
            placeName: String?, sender: String?, body: String?, context: Context
        ) {
            // Without a pos nothing is saved.
            if (pos.isNullOrEmpty()) return
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val corrections: java.util.LinkedHashMap<String, Map<String, String?>> = Gson().fromJson(
                sp.getString("Pref-CreditCategoryCorrections", "{}"),
                object : TypeToken<java.util.LinkedHashMap<String, Map<String, String?>>>() {}.type
            )
            // Keys are lower-cased, so a later correction for "ShopX" replaces an earlier one for
            // "shopx". All six values are stored as given, nulls included.
            corrections[pos.lowercase()] = mapOf(
                "originalCategory" to originalCategory, "category" to category,
                "originalPlaceName" to originalPlaceName, "placeName" to placeName,
                "sender" to sender, "body" to body
            )
            sp.edit().putString("Pref-CreditCategoryCorrections", Gson().toJson(corrections)).apply()
        }

        /* Looks up the credit category info for the given category */
        @Synchronized
        @JvmStatic
        fun getCategoryInfo(context: Context, category: String?) : CreditCategoryInfo {
            // Same lookup as for a transaction, so an unknown category is added to preferences and
            // the cache as a side effect.
            return getCategoryForTransaction(context, null, category)
        }
    }
}
