package com.evdevio.walnut.app.pfm.preferences.category

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.AndroidViewModel
import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.DebitCategoryRepository
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The spend or credit categories of the preferences: each action changes them where they are kept
 * and publishes the list again through [viewState].
 */
class CategoryPrefViewModel(application: Application) : AndroidViewModel(application) {

    private val states = BehaviorSubject.create<CategoryPrefState>()
    private var isSpendCategory = true

    val viewState: Observable<CategoryPrefState> = states

    /** The list follows where the categories are kept: one added on the add screen shows on return. */
    private val storeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "Pref-UserCreatedCategories" || key == "Pref-UserCreatedCreditCategories") states.onNext(CategoryPrefState(load()))
    }

    init {
        PreferenceManager.getDefaultSharedPreferences(application).registerOnSharedPreferenceChangeListener(storeListener)
    }

    override fun onCleared() {
        PreferenceManager.getDefaultSharedPreferences(getApplication()).unregisterOnSharedPreferenceChangeListener(storeListener)
    }

    fun dispatch(action: CategoryPrefAction) {
        val app = getApplication<Application>()
        when (action) {
            is CategoryPrefAction.LoadCategoriesAction -> isSpendCategory = action.isSpendCategory
            is CategoryPrefAction.DeleteCategoryAction -> {
                val category = action.categoryInfo
                if (category is CreditCategoryInfo) {
                    CreditCategoryRepository.removeCreditCategoryFromPref(app, category)
                } else {
                    DebitCategoryRepository.getInstance().removeCategory(app, category.category)
                }
                // Spends of a deleted category count as uncategorised from now on.
                WalnutApp.getInstance().dbHelper.updateTransactionCategoryDeleted(category.category)
            }
            is CategoryPrefAction.ModifyCategoryAction -> {
                update(action.categoryId) { it.color = action.color; it.categoryName = action.categoryName }
                // A spend category's name is its key where it is kept: the spends take the new one.
                if (isSpendCategory && DebitCategoryRepository.getInstance().renameCategory(app, action.categoryId, action.categoryName)) {
                    WalnutApp.getInstance().dbHelper.transactionTable.updateTransactionCategoryRenamed(action.categoryId, action.categoryName)
                }
            }
            is CategoryPrefAction.UpdateCategoryColorAction -> update(action.categoryId) { it.color = action.color }
        }
        states.onNext(CategoryPrefState(load()))
    }

    private fun load(): List<CategoryInfoBase> {
        val app = getApplication<Application>()
        return if (isSpendCategory) DebitCategoryRepository.getInstance().loadAllDebitCategories(app).values.toList()
        else CreditCategoryRepository.loadAllCreditCategories(app).values.toList()
    }

    private fun update(categoryId: String, change: (CategoryInfoBase) -> Unit) {
        val app = getApplication<Application>()
        if (isSpendCategory) {
            val categories = DebitCategoryRepository.getInstance().getCategoryMap(app)
            categories[categoryId]?.let(change)
            DebitCategoryRepository.getInstance().saveCategoryMap(app, categories)
        } else {
            CreditCategoryRepository.loadAllCreditCategories(app)[categoryId]?.let {
                change(it)
                CreditCategoryRepository.updateCreditCategoryToPref(app, it)
            }
        }
    }
}
