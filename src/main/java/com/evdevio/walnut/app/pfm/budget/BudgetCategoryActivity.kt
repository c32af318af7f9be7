/*
 * Shows a budget amount editor and a list of category budgets, forwards clicks and amount changes
 * to BudgetCategoryVM as BudgetCategoryViewEvent values, and redraws from each
 * BudgetCategoryViewState. A typed amount travels from AmountTextWatcher into the amount field's
 * tag and on to the view model, and the save button later reads the number back from that tag.
 * Effects from the view model either open a dialog for adding categories or finish the screen with
 * a reload result.
 */
package com.evdevio.walnut.app.pfm.budget

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.components.CategoryBudget
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.preferences.category.CategoryPrefAdapter
import com.evdevio.walnut.app.databinding.ActivityBudgetCategoryBinding
import com.evdevio.walnut.app.databinding.DialogAddCategoryBinding
import com.evdevio.walnut.app.base.BaseActivity

class BudgetCategoryActivity : BaseActivity<Any, Any>()  {

    companion object {
        const val INITIAL_INDEX = 0
    }

    lateinit var binding: ActivityBudgetCategoryBinding
    /**
     * Renames the JVM getter of this property, which would otherwise be getViewModel() and clash
     * with the override below.
     */
    @get:JvmName("viewModelDelegate")
    private val viewModel by viewModels<BudgetCategoryVM>()
    override fun getViewModel() = viewModel

    lateinit var watcher: AmountTextWatcher

    override fun showViewEffect(viewEffect: Any) {
        when (viewEffect) {
            is BudgetCategoryViewEffect.ShowAddCategoryDialog -> {
                val dialogBinding = DialogAddCategoryBinding.inflate(layoutInflater)
                AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).apply {
                    setView(dialogBinding.root)
                    // show() returns the created dialog, so inside run this refers to it; the
                    // helper receives both the dialog and the activity.
                    show().run {
                        dialogBinding.rvAddNewCategory.adapter = CategoryPrefAdapter(
                            viewEffect.categories,
                            BudgetCategoryDialogHelper(this, this@BudgetCategoryActivity),
                            R.layout.adapter_new_category
                        )
                    }
                }
            }
            is BudgetCategoryViewEffect.ReloadData -> {
                // Reports success with a ReloadData intent before closing, for the calling screen
                // to read as its result.
                setResult(RESULT_OK, Intent("ReloadData"))
                finish()
            }
        }
    }

    private val categoryAdapter = CategoryBudgetAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBudgetCategoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        AppLogger.debug("BudgetCategoryActivity", "onCreate() called with: savedInstanceState = $savedInstanceState")

        // The watcher must exist before the first renderViewState, which detaches and reattaches
        // it.
        watcher = AmountTextWatcher()
        binding.rvCategoryList.adapter = categoryAdapter

        binding.flBack.setOnClickListener {
            onBackPressed()
        }

        binding.tvSetNow.setOnClickListener {
            viewModel.onViewEvent(BudgetCategoryViewEvent.AddCategory)
        }

        binding.etAmount.setOnEditorActionListener(AmountEditorActionListener(this))

        watcher.amountChangeListener = object : AmountChangeListener {
                override fun onAmountChanged(amount: Int) {
                    // Keeping the number in the tag lets the save button read it without parsing
                    // the displayed text.
                    binding.etAmount.tag = amount
                    viewModel.onViewEvent(BudgetCategoryViewEvent.AmountChanged(amount.toString(), true))
                }
            }

        binding.ivEditClose.setOnClickListener {
            binding.etAmount.setText("")
            viewModel.onViewEvent(BudgetCategoryViewEvent.AmountChanged("", false))
        }

        binding.btnSaveNow.setOnClickListener {
            // The tag holds an Int, so 1500 becomes "1500" and then 1500.0; a null tag turns into
            // the text null and falls back to 0.0.
            viewModel.onViewEvent(BudgetCategoryViewEvent.SaveBudget(binding.etAmount.tag.toString().toDoubleOrNull() ?: 0.0))
        }

        binding.etAmount.onFocusChangeListener = AmountFocusChangeListener(this)

        categoryAdapter.categoryBudgetListener = object : CategoryBudgetListener{
            override fun onAddCategory() {
                viewModel.onViewEvent(BudgetCategoryViewEvent.AddCategory)
            }

            override fun onCategoryBudgetClicked(categoryBudget: CategoryBudget) {
                viewModel.onViewEvent(BudgetCategoryViewEvent.CategoryBudgetClicked(categoryBudget))
            }

            override fun onCategoryBudgetRemoved(categoryBudget: CategoryBudget) {
                viewModel.onViewEvent(BudgetCategoryViewEvent.CategoryBudgetRemoved(categoryBudget))
            }
        }
    }

    override fun renderViewState(viewState: Any) {
        viewState as BudgetCategoryViewState
        binding.apply {
            // An amount that is not a whole number counts as 0
            val amount = viewState.amount.toIntOrNull() ?: 0
            etAmount.tag = amount
            // Detached while the text is set from the state so it doesn't echo back as a user edit
            etAmount.removeTextChangedListener(watcher)
            tvSetNow.text = viewState.setNowText
            tvSetNow.setTextColor(ContextCompat.getColor(this@BudgetCategoryActivity, viewState.setNowColor))
            tvSetNow.visibility = viewState.setNowVisibility
            editBudgetLayout.visibility = viewState.editBudgetVisibility

            // The list is refreshed on every render, including renders caused only by amount
            // changes.
            categoryAdapter.updateList(viewState.categoryBudgets)
            etAmount.setText(viewState.amountText)
            // Moves the cursor to the end of the replaced text so typing continues after the last
            // character.
            etAmount.setSelection(etAmount.length())
            etAmount.addTextChangedListener(watcher)
        }
    }

    override fun onStop() {
        super.onStop()
        viewModel.onViewEvent(BudgetCategoryViewEvent.Stopped)
    }

    override fun onBackPressed() {
        // The view model receives Back before super closes the screen.
        viewModel.onViewEvent(BudgetCategoryViewEvent.Back)
        super.onBackPressed()
    }
}
