/*
 * Drives a screen for choosing, creating and deleting transaction categories, working on either
 * credit or debit categories depending on a flag from the saved state. loadCategories reads every
 * category from the matching repository into AddEditCategoriesState, and handleViewEvent turns
 * each AddEditCategoriesEvent into a state change, an effect, or both. The editor fields
 * isNewCategory, editingCategoryId, editingCategoryName and isEditorVisible are set together by
 * several events. Saving a category checks for duplicates, creates it, selects it and then
 * reloads, in that order.
 */
package com.evdevio.walnut.app.pfm.addEditCategories

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.preferences.category.CategoryPrefActivity
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.DebitCategoryRepository
import com.evdevio.walnut.app.base.BaseViewModel

class AddEditCategoriesVM(
    private val app: Application,
    savedStateHandle: SavedStateHandle
) : BaseViewModel<AddEditCategoriesState, AddEditCategoriesEffect, AddEditCategoriesEvent>(app) {

    /**
     * This is a var because a successful save replaces it with the new category's id; without the
     * extra it starts as "".
     */
    private var selectedCategoryId = savedStateHandle.get<String>("Selected_category_id") ?: ""
    /**
     * Without the extra, the screen works on debit categories.
     */
    private val isCreditCategory = savedStateHandle.get<Boolean>("Is_credit_category") ?: false

    init {
        setState(AddEditCategoriesState())
        // Runs synchronously after the default state is set, so the first state already holds the
        // loaded categories.
        loadCategories(selectedCategoryId)
    }

    /**
     * The selected id is stored as given and is not checked against the loaded categories.
     */
    fun loadCategories(selectedId: String) {
        if (isCreditCategory) {
            // Only the credit branch splits categories by isIncome; every category goes into
            // exactly one of the two lists.
            val incomeCategories = ArrayList<CreditCategoryInfo>()
            val expenseCategories = ArrayList<CreditCategoryInfo>()
            val categories: MutableMap<String, CreditCategoryInfo> =
                CreditCategoryRepository.loadAllCreditCategories(app)
            for (entry in categories.entries) {
                if (entry.value.isIncome) incomeCategories.add(entry.value)
                else expenseCategories.add(entry.value)
            }
            setState(
                getState().copy(
                    categories = categories.values.toList(),
                    incomeCategories = incomeCategories,
                    expenseCategories = expenseCategories,
                    selectedCategory = selectedId,
                    isCreditCategory = true
                )
            )
        } else {
            // The debit branch leaves incomeCategories and expenseCategories as they already were
            // in the state, since copy keeps every field it does not set.
            val categories =
                DebitCategoryRepository
                    .getInstance()
                    .loadAllDebitCategories(app)

            setState(
                getState().copy(
                    categories = categories.values.toList(),
                    selectedCategory = selectedId,
                    isCreditCategory = false
                )
            )
        }
    }

    fun handleViewEvent(viewEvent: AddEditCategoriesEvent) {
        // Reload keeps the current selection, while CategoryClicked selects a category and opens
        // the editor with its editing fields cleared.
        when (viewEvent) {
            is AddEditCategoriesEvent.Reload -> loadCategories(getState().selectedCategory)

            is AddEditCategoriesEvent.CategoryClicked -> setState(
                getState().copy(
                    selectedCategory = viewEvent.category.category,
                    isNewCategory = false,
                    editingCategoryId = "",
                    editingCategoryName = "",
                    isEditorVisible = true
                )
            )

            is AddEditCategoriesEvent.EditCustomCategory -> {
                val category = viewEvent.category
                // Categories that are not custom are ignored, so the state stays the same.
                if (category.isCustomCategory()) {
                    setState(
                        getState().copy(
                            isNewCategory = false,
                            editingCategoryId = category.category,
                            editingCategoryName = category.categoryName
                        )
                    )
                }
            }

            AddEditCategoriesEvent.ConfirmSelection -> {
                // Finds the full category object for the selected id so the navigation effect can
                // return it.
                val selected = getState().categories.first {
                    it.category == getState().selectedCategory
                }
                sendEffect(
                    AddEditCategoriesEffect.NavigateBack(selected)
                )
            }

            AddEditCategoriesEvent.AddNewCategory -> {
                // The first argument is the negation of the state's credit flag, so a credit
                // screen passes false.
                val intent = CategoryPrefActivity.IntentFactory.newIntent(
                    !getState().isCreditCategory,
                    app
                )

                sendEffect(AddEditCategoriesEffect.NavigateToPrefs(intent))
            }

            AddEditCategoriesEvent.StartNewCategory -> {
                setState(
                    getState().copy(
                        isNewCategory = true,
                        editingCategoryId = "",
                        isEditorVisible = false
                    )
                )
            }

            AddEditCategoriesEvent.ShowEditor -> setState(
                getState().copy(isNewCategory = false, isEditorVisible = true)
            )

            is AddEditCategoriesEvent.SaveCategory -> {
                // The categories are read again from the repository instead of from the state, so
                // the duplicate check also sees categories added since the last load.
                val existingCategories =
                    if (isCreditCategory) CreditCategoryRepository.loadAllCreditCategories(app)
                    else DebitCategoryRepository.getInstance().loadAllDebitCategories(app)

                // A name counts as a duplicate if it matches any display name ignoring case, or if
                // it is itself a key in the map. For example, an existing "Food" blocks "food".
                val exists = existingCategories.values.any {
                    it.categoryName.equals(viewEvent.name, ignoreCase = true)
                } || existingCategories[viewEvent.name] != null

                if (exists) {
                    sendEffect(
                        AddEditCategoriesEffect.ShowToast(
                            app.getString(R.string.category_already_exist)
                        )
                    )
                    // Returning here means nothing is created, the state is unchanged and onSaved
                    // is not called.
                    return
                }

                val created =
                    if (isCreditCategory) {
                        // The credit and debit repositories take the icon index, application and
                        // name in different orders; only the credit one also takes isCredit.
                        CreditCategoryRepository.addNewCreditCategoryToPref(
                            viewEvent.iconIndex,
                            app,
                            viewEvent.name,
                            viewEvent.isCredit
                        )
                    }
                    else {
                        DebitCategoryRepository
                            .getInstance()
                            .addNewDebitCategoryToPref(
                                app,
                                viewEvent.iconIndex,
                                viewEvent.name
                            )
                    }

                // The field is updated as well, so the new id is remembered in the view model
                // beyond this one state.
                selectedCategoryId = created.category

                setState(
                    getState().copy(
                        selectedCategory = selectedCategoryId,
                        isNewCategory = false,
                        isEditorVisible = true
                    )
                )

                // The reload runs after the selection is set, so the new category appears in
                // categories while staying selected.
                loadCategories(getState().selectedCategory)

                // onSaved runs last, after the state already holds the reloaded list that includes
                // the new category.
                viewEvent.onSaved()
            }

            AddEditCategoriesEvent.OpenNewCategoryEditor -> setState(
                getState().copy(
                    editingCategoryId = "",
                    editingCategoryName = "",
                    isEditorVisible = true
                )
            )

            AddEditCategoriesEvent.RequestDelete -> {
                // editingCategoryId must match a loaded category; after CategoryClicked or
                // StartNewCategory it is "", and then no dialog is shown.
                val category = getState().categories.firstOrNull {
                    it.category == getState().editingCategoryId
                } ?: return
                sendEffect(
                    AddEditCategoriesEffect.ShowDeleteDialog(category)
                )
            }
        }
    }
}
