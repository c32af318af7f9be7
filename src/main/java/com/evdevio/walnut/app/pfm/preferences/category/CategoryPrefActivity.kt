/*
 * Shows the spend or credit category list, chosen by the "SpendCategory" extra, and lets the user
 * delete, rename or recolour each entry. The view model's state stream is observed on the main
 * thread and copied into the categories list that the adapter reads, after which the adapter
 * redraws. Adapter callbacks open dialogs whose results are dispatched to the view model as
 * actions. The initial load is dispatched at the end of onCreate, once the state subscription is
 * in place. One flag lets only one category dialog open at a time.
 */
package com.evdevio.walnut.app.pfm.preferences.category

import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.dialogs.ColorDialogs
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.databinding.ActivityAppPrefCategoriesBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import com.evdevio.walnut.app.utility.AppLogger

class CategoryPrefActivity : AppCompatActivity() {

    private val TAG = "CategoryPrefActivity"

    /**
     * viewModels() scopes the view model to this activity, so it survives configuration changes
     * while the activity's subscription is rebuilt.
     */
    private val viewModel: CategoryPrefViewModel by viewModels()

    /**
     * Holds the viewState subscription so onDestroy can end it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Lazy, so inflation happens on first use in onCreate, when layoutInflater is ready.
     */
    private val binding: ActivityAppPrefCategoriesBinding by lazy { ActivityAppPrefCategoriesBinding.inflate(layoutInflater) }

    private lateinit var categoryPrefAdapter: CategoryPrefAdapter

    /**
     * This same instance is handed to the adapter, so each render clears and refills it rather
     * than replacing it.
     */
    private val categories = ArrayList<CategoryInfoBase>()

    /**
     * Gate so only one category dialog is open at a time. It is cleared on open and set back by
     * the delete dialog's buttons, the edit dialog's dismiss or the colour dialog's showing.
     */
    private var isActionAllowed: Boolean = true
    /**
     * Picks the toolbar title and the load action, and is passed on to the add, edit and colour
     * screens.
     */
    private var isSpendCategory: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        AppLogger.log(TAG, "onCreate() called with: savedInstanceState = $savedInstanceState")

        // A missing extra counts as a spend list.
        isSpendCategory = intent.getBooleanExtra("SpendCategory", true)

        window.apply {
            // The translucent-status flag must be cleared for statusBarColor to take effect.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            statusBarColor = ContextCompat.getColor(this@CategoryPrefActivity, R.color.profile_layout_top)
        }

        if (isSpendCategory)
            binding.tvToolbarTitle.text = getString(R.string.pref_category_title)
        else
            binding.tvToolbarTitle.text = getString(R.string.pref_credit_category)

        binding.ivBack.setOnClickListener { finish() }

        categoryPrefAdapter = CategoryPrefAdapter(categories, actionCallbacks, null)

        binding.rvCategories.apply {
            layoutManager = LinearLayoutManager(this@CategoryPrefActivity)
            adapter = categoryPrefAdapter
            addOnScrollListener(scrollListener)
        }

        // Passes the same extra on, so a category added from here is of the type being shown.
        binding.fab.setOnClickListener {
            val intent = Intent(this@CategoryPrefActivity, ModifyPrefCategoryActivity::class.java)
            intent.putExtra("SpendCategory", isSpendCategory)
            startActivity(intent)
        }

        // Work is subscribed on the io scheduler, but results are delivered on the main thread,
        // where the list and adapter may be touched.
        viewModel.viewState
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                AppLogger.logState(TAG, "Render :: $it")
                // Each state carries the full list, so the old contents are dropped and every row
                // is redrawn.
                categories.clear()
                categories.addAll(it.categories)
                categoryPrefAdapter.notifyDataSetChanged();
            }.let {
                disposables.add(it)
            }

        // For example, an intent with SpendCategory false makes this load the credit categories.
        viewModel.dispatch(CategoryPrefAction.LoadCategoriesAction(isSpendCategory))
    }

    /**
     * A negative dy means the list moved toward its top. The isShown checks keep show and hide
     * from being called again on every scroll step.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Show the button when scrolling up, hide it when scrolling down
            if (dy < 0 && !binding.fab.isShown)
                binding.fab.show()
            else if (dy > 0 && binding.fab.isShown)
                binding.fab.hide()
        }
    }

    private val actionCallbacks = object : CategoryPrefAdapter.CategoryActionCallbacks {
        override fun onDeleteClick(categoryInfo: CategoryInfoBase) {
            if (isActionAllowed) {
                isActionAllowed = false
                AppLogger.log(TAG, "showCategoryDeleteDialog() called with: categoryInfo = $categoryInfo")
                val dialogBuilder = AlertDialog.Builder(this@CategoryPrefActivity, R.style.AppCompatAlertDialogStyle_AndroidX)
                // The dialog can only close through its buttons, and either button re-enables
                // actions.
                dialogBuilder.setCancelable(false)
                dialogBuilder.setMessage(getString(R.string.pref_category_delete, categoryInfo.categoryName))
                // Deletion is only dispatched here; the row disappears when the view model emits
                // the next state.
                dialogBuilder.setPositiveButton(R.string.delete,
                    CategoryDeleteDialog@ { _, _ ->
                        AppLogger.log(TAG, "deleteCategory() called with: categoryInfo = $categoryInfo")
                        isActionAllowed = true
                        viewModel.dispatch(CategoryPrefAction.DeleteCategoryAction(categoryInfo))
                    })
                dialogBuilder.setNegativeButton(R.string.cancel) { _, _ ->
                    isActionAllowed = true
                }
                dialogBuilder.show()
            }
        }

        override fun onEditClick(categoryInfo: CategoryInfoBase) {
            if (isActionAllowed) {
                isActionAllowed = false
                AppLogger.log(TAG, "showCategoryEditDialog() called with: categoryInfo = $categoryInfo")
                // The dialog starts with the category's current colour.
                val editCategoryDialog = CategoryEditDialog(
                    this@CategoryPrefActivity, categoryInfo, categoryInfo.color, isSpendCategory,
                    object : CategoryEditDialog.ModifyCategoryListener {
                        override fun onModifyCategoryComplete(
                            color: Int,
                            categoryName: String,
                            addAsKeyword: Boolean
                        ) {
                            // The category field identifies which entry changes. The gate stays
                            // closed here; it reopens in the dismiss listener below.
                            viewModel.dispatch(
                                CategoryPrefAction.ModifyCategoryAction(
                                    categoryInfo.category, categoryName, color, addAsKeyword
                                )
                            )
                        }
                    })
                editCategoryDialog.show()
                // The edit dialog's dismissal is the only place this callback reopens the gate.
                editCategoryDialog.dialog.setOnDismissListener {
                    AppLogger.log(TAG, "showCategoryEditDialog() onDismiss() called with: $it")
                    isActionAllowed = true
                }
            }
        }

        // Row taps do nothing on this screen.
        override fun onItemClick(categoryInfo: CategoryInfoBase) {
        }

        override fun onColorClick(categoryInfo: CategoryInfoBase) {
            if (isActionAllowed) {
                isActionAllowed = false
                AppLogger.log(TAG, "changeCategoryColor() called with: categoryInfo = $categoryInfo")
                ColorDialogs.showColorDialog(this@CategoryPrefActivity, categoryInfo, isSpendCategory,
                    object : ColorDialogs.ChooseColorCallback {
                        // This parameter shadows the outer categoryInfo, so the dispatch uses the
                        // category handed back by the colour dialog.
                        override fun colorDialogComplete(color: Int, categoryInfo: CategoryInfoBase) {
                            isActionAllowed = true
                            viewModel.dispatch(CategoryPrefAction.UpdateCategoryColorAction(
                                categoryInfo.category, color
                            ))
                        }
                    })
                // The colour dialog reports no cancel; it is modal, so actions open again once it shows.
                isActionAllowed = true
            }
        }
    }

    companion object {
        const val DEFAULT_ZERO = 0
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the state subscription, so no render reaches the adapter after the activity is
        // gone.
        disposables.dispose()
        AppLogger.log(TAG, "onDestroy() called")
    }

    /**
     * Builds the intent that onCreate reads. For example, newIntent(false, ctx) opens the credit
     * category list.
     */
    object IntentFactory {
        fun newIntent(
            isSpendCategory: Boolean,
            context: ContextWrapper
        ) = Intent(context, CategoryPrefActivity::class.java).apply {
            putExtra("SpendCategory", isSpendCategory)
        }
    }
}
