/*
 * Defines the trends chart screen's immutable state, the one action its view model sends, the
 * intents the screen sends back, and three callbacks for the income unlock. The success and cancel
 * callbacks post an ActivityResult for request code 4600 to TrendsActVM.onViewEvent, so they share
 * the path of a PIN screen result; the failure callback only records a state. Bars are
 * MPAndroidChart data sets, and the budget chart is a Vico composed entry model.
 */
package com.evdevio.walnut.app.pfm.chartscreen

import android.app.Activity
import android.content.Intent
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.FeatureFlags
import com.evdevio.walnut.app.components.SpendBarData
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.utility.LoadState
import com.github.mikephil.charting.data.BarDataSet
import com.patrykandpatrick.vico.core.chart.composed.ComposedChartEntryModel
import com.patrykandpatrick.vico.core.entry.ChartEntryModel

/**
 * The trends chart: the accounts and filters to pick from, the bars of the chosen period (spends
 * and income), the selected bar's texts, and the budget line.
 */
data class TrendsViewState(
    val loadState: LoadState,
    val accounts: List<Account>,
    val accountFilterText: String,
    val allCategories: List<CategoryInfoBase>,
    val categoryText: String,
    val account: Account?,
    val selectedAccount: Account?,
    val spendData: List<SpendBarData>,
    val xValues: List<String>,
    val spendDataSet: BarDataSet?,
    val incomeDataSet: BarDataSet?,
    val selectedIndex: Int,
    val resultIntent: Intent?,
    val spendsText: String,
    val incomeText: String,
    val showSpends: Boolean,
    val showIncome: Boolean,
    val atmOnly: Boolean,
    val accountName: String,
    val incomeLocked: Boolean,
    val totalAmount: Double,
    val tagText: String,
    val noData: Boolean,
    val showChart: Boolean,
    val barLabel: String,
    val dateRangeText: String,
    val summaryText: String,
    val categories: List<CategoryInfoBase>,
    val tags: List<Tag>,
    val budgetBarChanged: Boolean,
    val budgetChartModel: ComposedChartEntryModel<ChartEntryModel>?,
    val periodTitle: String,
    val pendingCategories: List<CategoryInfoBase>,
    val pendingTags: List<Tag>,
    val highlightedBarIndex: Int?,
    val showBudgetSetup: Boolean,
    val budget: Int,
    val budgetText: String,
    val showBudget: Boolean,
    val budgetLabel: String?,
    val budgetProgress: Float,
    val budgetMessage: String?,
    val budgetExceeded: Boolean
)

/** What the trends view model asks of its screen. */
sealed class TrendsAction {
    /**
     * requestCode returns in ActivityResult so the view model can tell which screen answered.
     */
    data class NavigateToActivity(val intent: Intent, val requestCode: Int) : TrendsAction()
}

/** What the trends screen tells its view model. */
sealed class TrendsIntent {
    object Reload : TrendsIntent()
    /**
     * Carries the tapped bar's data, whereas BarClicked carries only its x index.
     */
    data class SpendBarSelected(val barData: SpendBarData) : TrendsIntent()
    data class PeriodSelected(val period: TrendsActVM.ChartPeriod) : TrendsIntent()
    data class AccountSelected(val account: Account?) : TrendsIntent()
    data class CategoryToggled(val category: CategoryInfoBase) : TrendsIntent()
    object ClearSelections : TrendsIntent()
    data class TagToggled(val tag: Tag) : TrendsIntent()
    object ResetFilters : TrendsIntent()
    object AllAccountsSelected : TrendsIntent()
    /**
     * Passes on an activity's result; the unlock callbacks below post it too, with no data.
     */
    data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?) : TrendsIntent()
    data class ShowIncome(val activity: Activity) : TrendsIntent()
    object HideIncome : TrendsIntent()
    object BudgetClicked : TrendsIntent()
    data class BarClicked(val xValue: Int) : TrendsIntent()
}

/** The income unlock succeeded: income shows, as after the PIN screen's OK (request 4600). */
class IncomeUnlockedCallback(private val viewModel: TrendsActVM) : () -> Unit {
    /**
     * Posts RESULT_OK with null data, so code reading this result's data must allow for null.
     */
    override fun invoke() = viewModel.onViewEvent(TrendsIntent.ActivityResult(4600, Activity.RESULT_OK, null))
}

/** The income unlock failed: income stays hidden. */
class IncomeUnlockFailedCallback(private val viewModel: TrendsActVM) : () -> Unit {
    /**
     * Unlike the other two, this posts nothing to the view model; it only records unlock state 1
     * through FeatureFlags.
     */
    override fun invoke() = FeatureFlags.setIncomeUnlockState(1)
}

/** The income unlock was cancelled: income stays hidden, as after the PIN screen's cancel. */
class IncomeUnlockCancelledCallback(private val viewModel: TrendsActVM) : () -> Unit {
    /**
     * RESULT_CANCELED takes the same ActivityResult path as a cancelled PIN screen.
     */
    override fun invoke() = viewModel.onViewEvent(TrendsIntent.ActivityResult(4600, Activity.RESULT_CANCELED, null))
}

/** The trends bars' look: their amounts drawn over them. */
internal fun BarDataSet.applyBarStyle() = setDrawValues(true)
