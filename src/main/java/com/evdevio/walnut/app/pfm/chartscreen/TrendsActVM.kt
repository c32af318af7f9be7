/*
 * Computes the data behind a spending trends screen and handles that screen's UI events. It groups
 * transaction history into consecutive day, week, month or quarter windows, sums spends and income
 * for each window, and publishes bar data sets and a combined budget chart model in the view
 * state. The constructor seeds the view state and then calls loadAccounts. loadAccounts sets the
 * date range and account list, switches the period to Month and runs refreshChart and then
 * updateBudget. Category and tag choices are staged in pendingCategories and pendingTags and reach
 * the chart only after refreshFilterSummary applies them. updateBudget reads the spendData that
 * refreshChart wrote, so it must run after refreshChart whenever the windows change.
 */
package com.evdevio.walnut.app.pfm.chartscreen

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.core.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.evdevio.walnut.app.pfm.IncomeValueFormatter
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.SpendBarData
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.ChartListActivity
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.SpendValueFormatter
import com.evdevio.walnut.app.pfm.budget.BudgetCategoryActivity
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.patrykandpatrick.vico.core.entry.ChartEntryModelProducer
import com.patrykandpatrick.vico.core.entry.FloatEntry
import com.patrykandpatrick.vico.core.entry.composed.plus
import com.patrykandpatrick.vico.core.entry.entryOf
import com.evdevio.walnut.app.utility.LoadState
import com.evdevio.walnut.app.utility.TextUtils2.isNotNullOrEmpty
import com.evdevio.walnut.app.utility.removeDecimalPoint
import com.evdevio.walnut.app.utility.AppUtils.CalendarHelper.setEndOfDay
import com.evdevio.walnut.app.utility.AppUtils.CalendarHelper.setStartOfDay
import com.evdevio.walnut.app.components.FeatureFlags
import com.evdevio.walnut.app.utility.AmountFormatter
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.base.BaseViewModel
import java.text.NumberFormat
import java.util.Calendar
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Keeps all chart state in the inherited view state and sends navigation as TrendsAction effects.
 * SharedPreferences supplies the budget limit under "Pref-Credit-Limit" and per-account bill cycle
 * days, and the database supplies every spend and income sum. onViewEvent is the single entry
 * point for UI intents, while refreshChart and updateBudget rebuild what the chart shows.
 */
class TrendsActVM(
    private val app: Application,
    private val sp: SharedPreferences,
    private val dbHelper: WalnutDatabase
) : BaseViewModel<TrendsViewState, TrendsAction, TrendsIntent>(app) {

    private val logTag = "TrendsActVM"
    /**
     * Starts as Day so that the first loadAccounts sees a different period, switches to Month and
     * draws the first chart. Only loadAccounts and the PeriodSelected intent change it.
     */
    var period: ChartPeriod = ChartPeriod.Day
        private set

    private val localBroadcastManager = LocalBroadcastManager.getInstance(app)
    /**
     * Captured once when the view model is created, so "today" for bar selection and the Day range
     * stays fixed for this instance's lifetime.
     */
    private val now: Calendar = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY }
    /**
     * Together with endCal, holds the full range set by loadAccounts: from the start of the day of
     * the first transaction to the end of today. refreshChart works on copies, so these fields are
     * not moved by a redraw.
     */
    private val startCal = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY }
    private val endCal = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY }
    /**
     * Queried once, on the first loadAccounts. refreshChart clones it before aligning it to bill
     * cycles, so the cached Calendar keeps its value.
     */
    val firstTxnDate: Calendar by lazy { dbHelper.getFirstTransactionDate() }

    val amountFormatter: AmountFormatter =
        AmountFormatter(NumberFormatUtils.getAmountFormat(getApplication<Application>()))
    /**
     * Plain number format, used for the budget text and the income text. Spend text uses
     * currencyFormat instead.
     */
    val nf: NumberFormat by lazy { NumberFormatUtils.getNumberFormat(getApplication<Application>()) }
    /**
     * Staging map behind pendingCategories, keyed by each entry's category value. Toggling the
     * same key twice removes it. Insertion order is kept, so the pending list shows categories in
     * the order they were picked.
     */
    private val selectedCategories: LinkedHashMap<Any, CategoryInfoBase> = LinkedHashMap()
    /**
     * Staging map behind pendingTags, keyed by the tag's _id, not by its tag text.
     */
    private val selectedTags: LinkedHashMap<Int, Tag> = LinkedHashMap()
    private val currencyFormat: NumberFormat by lazy {
        NumberFormatUtils.getCurrencyFormat(getApplication<Application>())
    }

    /**
     * Maps the applied categories to their category values for the database filters. Null or empty
     * input gives null, not an empty list, and the database calls receive that null as-is. For
     * example, two entries with category values 5 and 9 give [5, 9].
     */
    private fun extractCategories(categories: List<CategoryInfoBase>?): List<Any>? {
        if (isNotNullOrEmpty(categories)) {
            val categoryIds: MutableList<Any> = ArrayList()
            for (info in categories!!) {
                categoryIds.add(info.category)
            }
            return categoryIds
        }
        return null
    }

    /**
     * Like extractCategories, but collects each Tag's tag field (the same field shown as the tag's
     * text in refreshFilterSummary), not its _id.
     */
    private fun extractTags(tags: List<Tag>?): List<Any>? {
        if (isNotNullOrEmpty(tags)) {
            val tagIds: MutableList<Any> = ArrayList()
            for (tag in tags!!) {
                tagIds.add(tag.tag)
            }
            return tagIds
        }
        return null
    }

    // Entry producers for the spends, income and budget lines of the budget chart
    private val spendsSeries = ChartEntryModelProducer()
    private val incomeSeries = ChartEntryModelProducer()
    private val budgetSeries = ChartEntryModelProducer()

    /**
     * Only the first refreshChart checks whether every window is zero. If so, it sets noData and
     * returns before publishing data sets. Later calls always publish.
     */
    private var firstLoad: Boolean = true

    /**
     * Both actions lead to refreshIncomeVisibility, which can only unhide income and never hides
     * it. The receiver is registered in init and unregistered in onCleared.
     */
    private val settingsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("walnut.app.WALNUT_SECURITY_CHANGED" == intent.action) {
                refreshIncomeVisibility()
            } else if ("walnut.app.WALNUT_HIDE_INCOME" == intent.action) {
                refreshIncomeVisibility()
            }
        }
    }

    /**
     * The view state must exist before loadAccounts, because loadAccounts builds its state with
     * viewState.copy. The positional arguments follow TrendsViewState's constructor order. The
     * stored budget, its nf text and budget != 0 are passed together, so a zero limit starts with
     * the budget line hidden.
     */
    init {
        val budget = sp.getInt("Pref-Credit-Limit", 0)
        val allAccounts = app.getString(R.string.all_accounts)
        val byMonth = app.getString(R.string.by_month)
        val budgetText = nf.format(budget)
        updateViewState(
            TrendsViewState(
                LoadState.Loading, ArrayList(), "", emptyList(), "", null, null,
                ArrayList<SpendBarData>(), ArrayList<String>(), null, null, -1, null, "", "", true, false, false,
                allAccounts, true, 0.0, "", false, true, "", "", "", emptyList(), emptyList(), false, null,
                byMonth, emptyList(), emptyList(), null, false, budget, budgetText, budget != 0, null, 0.0f,
                null, false
            )
        )
        // Registered with the LocalBroadcastManager, so only broadcasts sent through that
        // in-process manager reach settingsReceiver.
        val filter = IntentFilter()
        filter.addAction("walnut.app.WALNUT_SECURITY_CHANGED")
        filter.addAction("walnut.app.WALNUT_HIDE_INCOME")
        localBroadcastManager.registerReceiver(settingsReceiver, filter)
        // Runs the account and category queries directly on the thread that creates the view
        // model, then draws the first Month chart.
        loadAccounts()
    }

    /**
     * Applies the staged filters: the pending category and tag lists become the categories and
     * tags that refreshChart filters by, and the summary texts are rebuilt from them. The chosen
     * account is resolved the same way. This method redraws the chart but does not rebuild the
     * budget model, so callers follow it with updateBudget.
     */
    fun refreshFilterSummary() {
        // Type 0 is the "all accounts" placeholder that loadAccounts adds, so choosing it leaves
        // account null and the chart covers every account.
        val acc = if (viewState.selectedAccount != null && viewState.selectedAccount!!.type != 0)
            viewState.selectedAccount else null
        val accName = if (acc == null) app.getString(R.string.all_accounts) else acc.displayFullName

        val finalAmount = viewState.pendingCategories
        val category = viewState.pendingCategories
        var categoryStr = ""
        // One category shows its own name. Three categories show R.string.no_categories formatted
        // with the count 3. An empty list leaves the text empty. Tags below follow the same rule.
        if (isNotNullOrEmpty(category)) {
            categoryStr = if (category!!.size == 1) category[0].categoryName
                            else app.getString(R.string.no_categories, category.size)
        }

        val finalAmount1 = viewState.pendingTags
        val tag = viewState.pendingTags
        var tagStr = ""
        if (isNotNullOrEmpty(tag)) {
            tagStr = if (tag!!.size == 1) tag[0].tag
                     else app.getString(R.string.no_tags, tag.size)
        }

        // The applied lists are the same list objects as the pending ones. Later toggles replace
        // the pending lists with new lists, so this copy is not changed by them.
        val newViewState = viewState.copy(
            categories = finalAmount,
            categoryText = categoryStr,
            tags = finalAmount1,
            tagText = tagStr,
            account = acc,
            accountName = accName
        )
        updateViewState(newViewState)

        refreshChart()
    }

    /**
     * Fills the summary texts for one bar. Accounts of type 3 get a day and short-month range such
     * as "5 Jan - 4 Feb"; others get the month-year text of both ends. The key is the bar's own
     * label in both cases.
     */
    fun onSpendBarSelected(data: SpendBarData) {
        val startCal = Calendar.getInstance()
        startCal.timeInMillis = data.startPoint
        val endCal = Calendar.getInstance()
        endCal.timeInMillis = data.endPoint
        val key: String
        val title: String
        val acc = viewState.account
        if (acc != null && acc.type == 3) {
            key = data.key
            title = (startCal[Calendar.DAY_OF_MONTH].toString() + " " + AppUtils.getShortMonthName(startCal)
                    + " - " + endCal[Calendar.DAY_OF_MONTH] + " " + AppUtils.getShortMonthName(endCal))
        } else {
            key = data.key
            title = AppUtils.getMonthYearText(startCal) + " - " + AppUtils.getMonthYearText(endCal)
        }
        // Spends use the currency format. An exact zero has its decimal part stripped by
        // removeDecimalPoint. Income uses the plain number format.
        var spends = currencyFormat.format(data.amount)
        if (data.amount == 0.0) {
            spends = spends.removeDecimalPoint()
        }
        val income = nf.format(data.income)
        val newViewState = viewState.copy(
            selectedIndex = data.barIndex,
            spendsText = spends,
            incomeText = income,
            barLabel = key,
            dateRangeText = title,
            highlightedBarIndex = data.barIndex
        )
        updateViewState(newViewState)
    }

    /**
     * Resets the full date range, reloads the account list and the category list, and publishes
     * them. The chart is redrawn only when the period is not already Month. So a Reload while on
     * Month refreshes the lists and the range but keeps the old bars.
     */
    fun loadAccounts() {
        val firstTxnMillis = firstTxnDate.timeInMillis
        startCal.timeInMillis = firstTxnMillis
        setStartOfDay(startCal)
        val nowMillis = now.timeInMillis
        endCal.timeInMillis = nowMillis
        setEndOfDay(endCal)
        val aDB = WalnutDatabase.getInstance(getApplication<Application>())
        // Fetches only accounts whose type is in this fixed list.
        val updatedAcctList = aDB.getAccounts(intArrayOf(3, 1, 2, 7, 17, 18, 26))

        // Sorted accounts by name alphabetical ascending order
        updatedAcctList.sortWith(Comparator<Account> { first, second ->
            val id1 = first.name.orEmpty().uppercase()
            // Names are upper-cased before comparing, so the order ignores case. A null name
            // compares as an empty string and sorts first.
            val id2 = second.name.orEmpty().uppercase()
            id1.compareTo(id2)
        })
        for (account in updatedAcctList) {
            if (account.type == 3) {
                // The bill cycle day is stored in preferences under name + "-" + pan, and 1 is
                // used when nothing is stored.
                val billCycleDayPrefsKey = account.name + "-" + account.pan
                account.billCycleDay = sp.getInt(billCycleDayPrefsKey, 1)
            }
        }
        // Inserted after sorting so that the type 0 "all accounts" entry stays at index 0.
        updatedAcctList.add(0, Account(app.getString(R.string.all_accounts), "", 0))

        val newViewState = viewState.copy(
            accounts = updatedAcctList,
            allCategories = dbHelper.getAllCategories()
        )
        updateViewState(newViewState)

        if (period != ChartPeriod.Month) {
            period = ChartPeriod.Month
            refreshChart()
            updateBudget(true)
        }
    }

    /**
     * Routes every UI intent. Each branch changes the view state and decides on its own whether
     * the bars (refreshChart) or the budget model (updateBudget) need rebuilding. Several branches
     * only stage changes for a later refreshFilterSummary.
     */
    fun onViewEvent(event: TrendsIntent) {
        when (event) {
            TrendsIntent.Reload -> loadAccounts()
            is TrendsIntent.SpendBarSelected -> {
                // Opens the transaction list for the tapped bar's time window with the applied
                // account, categories and tags. The result returns through ActivityResult with
                // request code 4448.
                val dataSelected = event.barData
                // -1 is passed as AccountID when no single account is applied.
                var acctId = -1
                val categories = ArrayList<Any>()
                val tags = ArrayList<Any>()
                if (viewState.categories.isNotEmpty()) {
                    for (categoryInfo in viewState.categories) {
                        categories.add(categoryInfo.category)
                    }
                }
                if (viewState.tags.isNotEmpty()) {
                    for (tag in viewState.tags) {
                        tags.add(tag.tag)
                    }
                }
                val acc = viewState.account
                if (acc != null) acctId = acc._id
                // The flag is 1 for spends only, 0 when spends and income are both shown, and 2
                // for income only. ATM-only keeps 1. For example, showSpends true with showIncome
                // false picks the expense types and flag 1.
                var creditDebitFlag = 1
                val allTypes: IntArray =
                    if (viewState.atmOnly) Transaction.getAllATMTypes()
                    else if (viewState.showSpends && viewState.showIncome) {
                        creditDebitFlag = 0
                        Transaction.getAllTypesIncludingCredit()
                    } else if (viewState.showSpends)
                        Transaction.getAllExpenseTypes()
                    else {
                        creditDebitFlag = 2
                        Transaction.getCreditType()
                    }
                val newIntent = Intent(getApplication<Application>(), ChartListActivity::class.java)
                newIntent.putExtra("AccountID", acctId)
                newIntent.putExtra("StartPoint", dataSelected.startPoint)
                newIntent.putExtra("EndPoint", dataSelected.endPoint)
                newIntent.putExtra("Title", viewState.accountName)
                newIntent.putExtra("SubTitle", viewState.barLabel)
                newIntent.putExtra("Value", categories)
                newIntent.putExtra("TagValue", tags)
                newIntent.putExtra("type", allTypes)
                newIntent.putExtra("CreditDebitFlag", creditDebitFlag)
                // Request code 4448: transaction list of a bar
                sendEffect(TrendsAction.NavigateToActivity(newIntent, 4448))
            }

            is TrendsIntent.PeriodSelected -> {
                // Selecting the current period again does nothing. Otherwise the windows are
                // rebuilt, then the budget model is rebuilt with the bar-changed flag set.
                val period = event.period
                if (this.period != period) {
                    this.period = period
                    refreshChart()
                    updateBudget(true)
                }
            }

            is TrendsIntent.AccountSelected -> {
                // Stores the selection, then applies it through refreshFilterSummary. That call
                // also applies any categories and tags staged so far.
                val newState = viewState.copy(
                    selectedAccount = event.account
                )
                updateViewState(newState)

                refreshFilterSummary()
                updateBudget(true)
            }

            is TrendsIntent.CategoryToggled -> {
                // Only stages the choice and leaves the chart unchanged. Adding a category
                // switches atmOnly off; removing one leaves atmOnly as it is.
                val category = event.category
                val newState =
                    if (selectedCategories[category.category] != null) {
                        selectedCategories.remove(category.category)
                        viewState.copy(
                            pendingCategories = selectedCategories.values.toList()
                        )
                    } else {
                        selectedCategories[category.category] = category
                        viewState.copy(
                            pendingCategories = selectedCategories.values.toList(),
                            atmOnly = false
                        )
                    }
                updateViewState(newState)
            }

            is TrendsIntent.ClearSelections -> {
                // Flips atmOnly instead of setting it, clears only the pending categories and
                // turns spends on. The applied categories and tags stay in place. The bars are not
                // recomputed; updateBudget redraws the budget model from the existing spendData.
                val newState = viewState.copy(
                    showSpends = true,
                    pendingCategories = ArrayList(),
                    atmOnly = !viewState.atmOnly
                )
                updateViewState(newState)
                selectedCategories.clear()
                updateBudget(true)
            }

            is TrendsIntent.TagToggled -> {
                // Only stages the tag, keyed by _id. Toggling an already staged tag removes it.
                val tag = event.tag
                val newState =
                    if (selectedTags[tag._id] != null) {
                        selectedTags.remove(tag._id)
                        viewState.copy(
                            pendingTags = selectedTags.values.toList()
                        )
                    } else {
                        selectedTags[tag._id] = tag
                        viewState.copy(
                            pendingTags = selectedTags.values.toList()
                        )
                    }
                updateViewState(newState)
            }

            // Re-applies the staged account, categories and tags, then rebuilds the budget model
            // from the new bars.
            TrendsIntent.ResetFilters -> {
                refreshFilterSummary()
                updateBudget(true)
            }

            TrendsIntent.AllAccountsSelected -> {
                // Clears applied and staged filters and both staging maps, but does not redraw.
                // The bars change on the next refreshFilterSummary or ResetFilters.
                val newViewState = viewState.copy(
                    categories = ArrayList(),
                    categoryText = "",
                    tags = ArrayList(),
                    tagText = "",
                    account = null,
                    selectedAccount = null,
                    accountName = app.getString(R.string.all_accounts),
                    pendingCategories = ArrayList(),
                    pendingTags = ArrayList(),
                    atmOnly = false
                )
                selectedCategories.clear()
                selectedTags.clear()
                updateViewState(newViewState)
            }

            is TrendsIntent.ActivityResult -> {
                val requestCode = event.requestCode
                val resultCode = event.resultCode
                val data = event.data
                // 4448: transaction list, 4600: PIN to show income, 4806: set budget
                when (requestCode) {
                    // Only an OK result whose action is "ReloadData" triggers a redraw. That
                    // action is also forwarded through resultIntent in the view state.
                    4448 -> if (resultCode == Activity.RESULT_OK) {
                        if (data?.action != null) {
                            if (TextUtils.equals(data.action, "ReloadData")) {
                                val newViewState = viewState.copy(
                                    resultIntent = Intent("ReloadData")
                                )
                                updateViewState(newViewState)
                                refreshChart()
                            }
                        }
                    }

                    // The unlock state is set before refreshIncomeVisibility so that its check
                    // reads the new state. The budget model is rebuilt so its income series
                    // matches.
                    4600 -> if (resultCode == Activity.RESULT_OK) {
                        FeatureFlags.setIncomeUnlockState(2)
                        refreshIncomeVisibility()
                        updateBudget(false)
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        FeatureFlags.setIncomeUnlockState(1)
                    }

                    // Runs for any result code: re-reads the stored limit and shows the budget
                    // line, even when the limit is still 0.
                    4806 -> {
                        val limit: Int = sp.getInt("Pref-Credit-Limit", 0)
                        val newState = viewState.copy(
                            budget = limit,
                            budgetText = nf.format(limit),
                            showBudget = true
                        )
                        updateViewState(newState)
                        updateBudget(false)
                    }
                }
            }

            is TrendsIntent.ShowIncome -> {
                // When a PIN and income hiding are both enabled, income is shown only through the
                // PIN flow. If income is locked, the unlock state is set to 3 and an unlock screen
                // is requested with code 4600. Otherwise showIncome is toggled, and spends stay on
                // if they were on or take the old income value. For example, spends off and income
                // on becomes spends on and income off, so both are never off together.
                val flagRegistry = FeatureFlags
                val activity = event.activity
                if (flagRegistry.isPinEnabled(activity) && flagRegistry.isIncomeHidingEnabled()) {
                    if (flagRegistry.isPinEnabled(activity) && flagRegistry.isIncomeHidingEnabled()
                        && flagRegistry.isIncomeLocked()
                    ) {
                        flagRegistry.setIncomeUnlockState(3)
                        // Uses the system security prompt with callbacks that hold this view model
                        // where AppUtils reports support, and a PIN entry screen otherwise. A null
                        // intent sends no effect.
                        val intent =
                            if (AppUtils.isSecurityPromptSupported())
                                flagRegistry.createUnlockIntent(
                                    activity, app.getString(R.string.enter_pin_to_show_income),
                                    IncomeUnlockedCallback(this),
                                    IncomeUnlockFailedCallback(this),
                                    IncomeUnlockCancelledCallback(this)
                                )
                            else
                                FeatureFlags.createPinIntent(
                                    getApplication<Application>(), app.getString(R.string.enter_pin_to_show_income)
                                )
                        if (intent != null) {
                            sendEffect(TrendsAction.NavigateToActivity(intent, 4600))
                        }
                    }
                } else {
                    val newState = viewState.copy(
                        showSpends = if (viewState.showSpends) true else viewState.showIncome,
                        showIncome = !viewState.showIncome
                    )
                    updateViewState(newState)
                    updateBudget(false)
                }
            }

            is TrendsIntent.HideIncome -> {
                // Acts only when a PIN or income hiding is off. It flips showSpends, and income is
                // switched on whenever spends were on. For example, both on becomes spends off and
                // income on, so at least one series stays visible. The budget model is not rebuilt
                // here.
                if (!FeatureFlags.isPinEnabled(null)
                    || !FeatureFlags.isIncomeHidingEnabled()
                ) {
                    val newState = viewState.copy(
                        showSpends = !viewState.showSpends,
                        showIncome = if (viewState.showIncome) true else viewState.showSpends
                    )
                    updateViewState(newState)
                }
            }

            // With no stored limit, this opens the budget setup screen under code 4806. Otherwise
            // it toggles the budget line and rebuilds the model without the bar-changed flag.
            TrendsIntent.BudgetClicked -> {
                if (viewState.budget == 0) {
                    val newIntent = Intent(app, BudgetCategoryActivity::class.java)
                    sendEffect(TrendsAction.NavigateToActivity(newIntent, 4806))
                } else {
                    val newState = viewState.copy(
                        showBudget = !viewState.showBudget
                    )
                    updateViewState(newState)
                    updateBudget(false)
                }
            }

            is TrendsIntent.BarClicked -> {
                // xValue must lie in 0 until spendData.size, because spendData and xValues are
                // filled in parallel with one entry per bar. The texts use the unscaled sums from
                // spendData, not the compressed bar heights, and the date range text is left
                // unchanged.
                val data = viewState.spendData[event.xValue]
                val incomeData =
                    viewState.spendData.map { it.income }
                val amountData =
                    viewState.spendData.map { it.amount }
                val spends = currencyFormat.format(amountData[event.xValue])
                val income = nf.format(incomeData[event.xValue])
                val title = viewState.xValues[event.xValue]
                val newViewState = viewState.copy(
                    selectedIndex = event.xValue,
                    spendsText = if (amountData[event.xValue] == 0.0) spends.removeDecimalPoint() else spends,
                    incomeText = income,
                    barLabel = title,
                    highlightedBarIndex = data.barIndex
                )
                updateViewState(newViewState)
            }
        }
    }

    /**
     * Unregisters the receiver that init registered, so broadcasts stop reaching this view model
     * after it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        localBroadcastManager.unregisterReceiver(settingsReceiver)
    }

    /**
     * Shows income again when no PIN is set or income has been unlocked.
     */
    fun refreshIncomeVisibility() {
        // Sets only incomeLocked false and showIncome true; nothing here hides income. The budget
        // model's income series keeps its old values until the next updateBudget.
        if (!FeatureFlags.isPinEnabled(getApplication<Application>()) || FeatureFlags.isIncomeUnlocked()) {
            val newViewState = viewState.copy(
                incomeLocked = false,
                showIncome = true
            )
            updateViewState(newViewState)
        }
    }

    /**
     * Rebuilds every bar for the current period, account and filters. It picks a range and a bar
     * count, then walks consecutive windows that start 1 ms after the previous one ends. For each
     * window it runs one or two database sums and builds a label. It picks the bar that contains
     * now, compresses outliers in the bar heights only, and publishes the data sets. Finally it
     * selects today's bar through onSpendBarSelected.
     */
    fun refreshChart() {
        val dataSet = ArrayList<SpendBarData>()
        val xLabelData = ArrayList<String>()
        val spendList = ArrayList<BarEntry>()
        val incomeList = ArrayList<BarEntry>()
        // Local copies of the stored range, adjusted below per period so the stored fields stay
        // unchanged.
        var startCal: Calendar = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY }
        val endCal = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY }
        startCal.timeInMillis = this.startCal.timeInMillis
        endCal.timeInMillis = this.endCal.timeInMillis
        AppLogger.log(
            logTag,
            "mStartCal " + this.startCal.time + " mEndCal " + this.endCal.time
        )
        AppLogger.log(logTag, "viewState.account " + viewState.account)

        // Without an applied account, acctId is -1 and hasAccount is false, and the sums cover all
        // accounts.
        val hasAccount = viewState.account != null
        val acctId = if (hasAccount) viewState.account!!._id else -1

        var xAxisLength: Int
        // Accounts of type 3 run from the first transaction aligned to its bill cycle start up to
        // today's bill cycle end. Every branch replaces the local start with a fresh clone, so the
        // day-of-month set on it just below does not survive.
        if (viewState.account != null && viewState.account!!.type == 3) {
            val billCycleDay = viewState.account!!.billCycleDay
            AppLogger.log(logTag, "billing cycle day  " + billCycleDay)
            startCal[Calendar.DAY_OF_MONTH] = now[Calendar.DAY_OF_MONTH]
            endCal[Calendar.DAY_OF_MONTH] = now[Calendar.DAY_OF_MONTH]
            if (period == ChartPeriod.Month) {
                startCal = firstTxnDate.clone() as Calendar
                AppUtils.setToBillCycleStart(startCal, billCycleDay)
                AppUtils.setToBillCycleEnd(endCal, billCycleDay)
                xAxisLength = AppUtils.getBillCycleCount(startCal, endCal)
                updateViewState(viewState.copy(periodTitle = app.getString(R.string.by_month)))
            } else if (period == ChartPeriod.Quarter) {
                startCal = firstTxnDate.clone() as Calendar
                AppUtils.setToBillCycleStart(startCal, billCycleDay)
                AppUtils.setToBillCycleEnd(endCal, billCycleDay)
                // Quarter bars cover three months each and round up. For example, 7 months give
                // ceil(7 / 3.0) = 3 bars.
                xAxisLength = ceil(AppUtils.getMonthCount(startCal, endCal) / 3.0).toInt()
                updateViewState(viewState.copy(periodTitle = app.getString(R.string.by_quarter)))
            } else if (period == ChartPeriod.Week) {
                startCal = firstTxnDate.clone() as Calendar
                AppUtils.setToBillCycleStart(startCal, billCycleDay)
                AppUtils.setToBillCycleEnd(endCal, billCycleDay)
                xAxisLength = AppUtils.getWeekCount(startCal, endCal)
                updateViewState(viewState.copy(periodTitle = app.getString(R.string.by_week)))
            } else {
                startCal = firstTxnDate.clone() as Calendar
                AppUtils.setToBillCycleStart(startCal, billCycleDay)
                AppUtils.setToBillCycleEnd(endCal, billCycleDay)
                xAxisLength = AppUtils.getDayCount(startCal, endCal)
                updateViewState(viewState.copy(periodTitle = app.getString(R.string.by_day)))
            }
        } else {
            // Other accounts run from the start of the first transaction's month to the end of the
            // current month. Week, Month and Quarter all count from those two ends.
            if (period == ChartPeriod.Month) {
                AppUtils.setToStartOfMonth(startCal)
                AppUtils.setToEndOfMonth(endCal)
                xAxisLength = AppUtils.getMonthCount(startCal, endCal)
                updateViewState(viewState.copy(periodTitle = app.getString(R.string.by_month)))
            } else if (period == ChartPeriod.Quarter) {
                AppUtils.setToStartOfMonth(startCal)
                AppUtils.setToEndOfMonth(endCal)
                xAxisLength = ceil(AppUtils.getMonthCount(startCal, endCal) / 3.0).toInt()
                // Keeps at least one quarter bar when the month count gives 0.
                if (xAxisLength == 0) {
                    xAxisLength = 1
                }
                updateViewState(viewState.copy(periodTitle = app.getString(R.string.by_quarter)))
            } else if (period == ChartPeriod.Week) {
                AppUtils.setToStartOfMonth(startCal)
                AppUtils.setToEndOfMonth(endCal)
                xAxisLength = AppUtils.getWeekCount(startCal, endCal)
                updateViewState(viewState.copy(periodTitle = app.getString(R.string.by_week)))
            } else {
                // Day mode ignores the first transaction date. It starts three months before now
                // at the start of that day and runs to the end of the current month. For example,
                // 15 May gives 15 Feb 00:00 to the end of 31 May.
                startCal.timeInMillis = now.timeInMillis
                startCal.add(Calendar.MONTH, -3)
                setStartOfDay(startCal)
                AppUtils.setToEndOfMonth(endCal)
                xAxisLength = AppUtils.getDayCount(startCal, endCal)
                updateViewState(viewState.copy(periodTitle = app.getString(R.string.by_day)))
            }
        }

        // The account filter passed to the spend sums: null for all accounts, or a single id.
        val feeds = if (acctId != -1) intArrayOf(acctId) else null

        // The first window starts at the range start. Its end starts at the same instant and is
        // then pushed to the end of the first period.
        val newXAxisStartCal = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY }
        newXAxisStartCal.timeInMillis = startCal.timeInMillis
        val newXAxisEndCal = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY }
        newXAxisEndCal.timeInMillis = startCal.timeInMillis
        if (viewState.account != null && viewState.account!!.type == 3) {
            if (period != ChartPeriod.Day) {
                if (period == ChartPeriod.Week) {
                    // Moves to the Monday of the same week (firstDayOfWeek is MONDAY), adds a week
                    // and steps back one day, so the first window ends on a Sunday. It may start
                    // mid-week.
                    newXAxisEndCal[Calendar.DAY_OF_WEEK] = newXAxisEndCal.firstDayOfWeek
                    newXAxisEndCal.add(Calendar.WEEK_OF_YEAR, 1)
                    newXAxisEndCal.add(Calendar.DAY_OF_YEAR, -1)
                } else if (period == ChartPeriod.Month) {
                    AppUtils.setToBillCycleEnd(newXAxisEndCal, viewState.account!!.billCycleDay)
                } else if (period == ChartPeriod.Quarter) {
                    // The first quarter of a type 3 account ends at the bill cycle end two months
                    // on, so it covers three cycles.
                    newXAxisEndCal.add(Calendar.MONTH, 2)
                    AppUtils.setToBillCycleEnd(newXAxisEndCal, viewState.account!!.billCycleDay)
                }
            }
        } else {
            if (period != ChartPeriod.Day) {
                if (period == ChartPeriod.Week) {
                    newXAxisEndCal[Calendar.DAY_OF_WEEK] = newXAxisEndCal.firstDayOfWeek
                    newXAxisEndCal.add(Calendar.WEEK_OF_YEAR, 1)
                    newXAxisEndCal.add(Calendar.DAY_OF_YEAR, -1)
                } else if (period == ChartPeriod.Month) {
                    // The range start is the first of a month, so adding one month and stepping
                    // back a day gives that month's last day. For example, 1 Mar gives 31 Mar; the
                    // quarter case below gives 31 May.
                    newXAxisEndCal.add(Calendar.MONTH, 1)
                    newXAxisEndCal.add(Calendar.DAY_OF_YEAR, -1)
                } else if (period == ChartPeriod.Quarter) {
                    newXAxisEndCal.add(Calendar.MONTH, 3)
                    newXAxisEndCal.add(Calendar.DAY_OF_YEAR, -1)
                }
            }
        }
        // Moved to the end of that day so the window includes its whole last day. In Day mode this
        // makes the first window exactly one day.
        AppUtils.setToEndOfDay(newXAxisEndCal)

        // Spend and income of each bar sit side by side at 2i and 2i+1. This array is used only
        // for the mean and deviation below.
        val dataSetArray = DoubleArray(xAxisLength * 2)

        // Stays true until a window containing now is found. If none is found, the last bar is
        // selected after the loop.
        var noData = true
        var index = 0
        var todaysBarData: SpendBarData? = null
        var todaysBarIndex = -1
        while (index < xAxisLength) {
            AppLogger.log(
                logTag,
                "Start " + newXAxisStartCal.time + " end " + newXAxisEndCal.time
            )
            val data = SpendBarData()
            // Without category, tag or ATM filters, spends and income use the plain sums.
            // Otherwise the filtered spend sum receives the applied category and tag lists.
            if (viewState.categories.size <= 0 &&
                viewState.tags.size <= 0 &&
                !viewState.atmOnly
            ) {
                data.amount = dbHelper.getSpendAmount(
                    feeds,
                    Transaction.getAllExpenseTypes(),
                    newXAxisStartCal.time,
                    newXAxisEndCal.time,
                    hasAccount
                )
                data.income = dbHelper.getIncomeAmount(
                    acctId,
                    newXAxisStartCal.timeInMillis,
                    newXAxisEndCal.timeInMillis,
                    null,
                    null,
                    hasAccount,
                    false,
                    false
                )
            } else {
                // In ATM-only mode a fixed pair of codes goes to the filtered spend sum. Income is
                // not queried and keeps the value SpendBarData starts with.
                val categories = if (viewState.atmOnly) intArrayOf(15, 3) else null
                data.amount = dbHelper.getFilteredSpendAmount(
                    feeds,
                    categories,
                    newXAxisStartCal.time,
                    newXAxisEndCal.time,
                    extractCategories(viewState.categories),
                    extractTags(viewState.tags),
                    hasAccount
                )
                if (!viewState.atmOnly) {
                    data.income = dbHelper.getIncomeAmount(
                        acctId, newXAxisStartCal.timeInMillis, newXAxisEndCal.timeInMillis,
                        extractCategories(
                            viewState.categories
                        ),
                        extractTags(viewState.tags),
                        hasAccount,
                        false,
                        false
                    )
                }
            }
            // Negative sums are clamped to 0, so no bar or scaling input falls below the axis.
            if (data.amount < 0.0) {
                data.amount = 0.0
            }
            if (data.income < 0.0) {
                data.income = 0.0
            }
            // millis and endPoint both hold the window end, and startPoint holds its start. The
            // transaction list intent uses these same two bounds.
            data.millis = newXAxisEndCal.timeInMillis
            data.endPoint = newXAxisEndCal.timeInMillis
            data.startPoint = newXAxisStartCal.timeInMillis
            data.barIndex = index
            // Labels may contain line breaks. For example, in Day mode a label is "5 Mar", and in
            // Week mode a type 3 account gets "4-10 " plus a newline and "Mar". Month and Quarter
            // labels for type 3 accounts show day and month at both ends of the bill cycle window.
            if (viewState.account != null && viewState.account!!.type == 3) {
                if (period == ChartPeriod.Day) {
                    data.key =
                        newXAxisEndCal[Calendar.DAY_OF_MONTH].toString() + " " + AppUtils.getShortMonthName(
                            newXAxisEndCal
                        )
                } else if (period == ChartPeriod.Week) {
                    data.key =
                        newXAxisStartCal[Calendar.DAY_OF_MONTH].toString() + "-" + newXAxisEndCal[Calendar.DAY_OF_MONTH] + " " + "\n" + AppUtils.getShortMonthName(
                            newXAxisEndCal
                        )
                } else if (period == ChartPeriod.Month) {
                    data.key =
                        newXAxisStartCal[Calendar.DAY_OF_MONTH].toString() + " " + AppUtils.getShortMonthName(
                            newXAxisStartCal
                        ) + " - \n" + newXAxisEndCal[Calendar.DAY_OF_MONTH] + " " + AppUtils.getShortMonthName(
                            newXAxisEndCal
                        )
                } else if (period == ChartPeriod.Quarter) {
                    data.key =
                        newXAxisStartCal[Calendar.DAY_OF_MONTH].toString() + " " + AppUtils.getShortMonthName(
                            newXAxisStartCal
                        ) + " - \n" + newXAxisEndCal[Calendar.DAY_OF_MONTH] + " " + AppUtils.getShortMonthName(
                            newXAxisEndCal
                        )
                }
            } else {
                if (period == ChartPeriod.Day) {
                    data.key =
                        newXAxisEndCal[Calendar.DAY_OF_MONTH].toString() + " " + AppUtils.getShortMonthName(
                            newXAxisEndCal
                        )
                } else if (period == ChartPeriod.Week) {
                    data.key =
                        newXAxisStartCal[Calendar.DAY_OF_MONTH].toString() + "-" + newXAxisEndCal[Calendar.DAY_OF_MONTH] + " " + "\n" + AppUtils.getMonthYearText(
                            newXAxisEndCal
                        )
                } else if (period == ChartPeriod.Month) {
                    // Other accounts label a Month bar with the month-year text of its end, and a
                    // Quarter bar with its first and last month.
                    data.key = AppUtils.getMonthYearText(newXAxisEndCal)
                } else if (period == ChartPeriod.Quarter) {
                    data.key =
                        AppUtils.getMonthYearText(newXAxisStartCal) + "-\n" + AppUtils.getMonthYearText(
                            newXAxisEndCal
                        )
                }
            }
            AppLogger.log(
                logTag,
                "key " + data.key + " millis " + data.millis + " amount " + data.amount + " index " + data.barIndex
            )
            // The label, both entries and the data object share the same index, which is how
            // BarClicked's xValue reaches all of them.
            xLabelData.add(data.key)
            spendList.add(BarEntry(data.amount.toFloat(), index, data))
            incomeList.add(BarEntry(data.income.toFloat(), index, data))

            // The bar for today is the one whose start is strictly before now and whose end is at
            // or after now.
            if (newXAxisStartCal.timeInMillis < now.timeInMillis &&
                newXAxisEndCal.timeInMillis >= now.timeInMillis
            ) {
                todaysBarData = data
                todaysBarIndex = index
                noData = false
            }

            dataSetArray[index * 2] = data.amount
            dataSetArray[index * 2 + 1] = data.income
            dataSet.add(data)

            // The next window starts 1 ms after this one ends, so windows never overlap or leave a
            // gap. Type 3 month and quarter ends snap to the bill cycle end.
            if (viewState.account != null && viewState.account!!.type == 3) {
                newXAxisStartCal.timeInMillis = newXAxisEndCal.timeInMillis
                newXAxisStartCal.add(Calendar.MILLISECOND, 1)
                if (period == ChartPeriod.Day) {
                    newXAxisEndCal.add(Calendar.DAY_OF_YEAR, 1)
                } else if (period == ChartPeriod.Week) {
                    newXAxisEndCal.add(Calendar.WEEK_OF_YEAR, 1)
                } else if (period == ChartPeriod.Month) {
                    newXAxisEndCal.add(Calendar.MONTH, 1)
                    AppUtils.setToBillCycleEnd(newXAxisEndCal, viewState.account!!.billCycleDay)
                } else if (period == ChartPeriod.Quarter) {
                    newXAxisEndCal.add(Calendar.MONTH, 3)
                    AppUtils.setToBillCycleEnd(newXAxisEndCal, viewState.account!!.billCycleDay)
                }
                AppUtils.setToEndOfDay(newXAxisEndCal)
            } else {
                newXAxisStartCal.timeInMillis = newXAxisEndCal.timeInMillis
                newXAxisStartCal.add(Calendar.MILLISECOND, 1)
                if (period == ChartPeriod.Day) {
                    newXAxisEndCal.add(Calendar.DAY_OF_YEAR, 1)
                } else if (period == ChartPeriod.Week) {
                    newXAxisEndCal.add(Calendar.WEEK_OF_YEAR, 1)
                } else if (period == ChartPeriod.Month) {
                    newXAxisEndCal.add(Calendar.MONTH, 1)
                    AppUtils.setToEndOfMonth(newXAxisEndCal)
                } else if (period == ChartPeriod.Quarter) {
                    newXAxisEndCal.add(Calendar.MONTH, 3)
                    AppUtils.setToEndOfMonth(newXAxisEndCal)
                }
                AppUtils.setToEndOfDay(newXAxisEndCal)
                // For other accounts the last window is clipped to the range end. For example, in
                // Week mode, when the month ends on a Wednesday the last bar ends that Wednesday.
                if (newXAxisEndCal.timeInMillis > endCal.timeInMillis) {
                    newXAxisEndCal.timeInMillis = endCal.timeInMillis
                }
            }
            index++
        }

        // With no window containing now, the last bar becomes the selected one.
        if (noData && spendList.size > 0) {
            todaysBarData = dataSet[dataSet.size - 1]
            todaysBarIndex = dataSet.size - 1
        }
        // Bars above mean + one standard deviation are compressed so that outliers don't flatten the rest
        val meanSpend = dataSetArray.average()
        var varianceSpend = 0.0
        for (k in dataSetArray.indices) {
            val stdDeviation = dataSetArray[k] - meanSpend
            varianceSpend += stdDeviation * stdDeviation
        }
        // The threshold is the mean plus one population standard deviation over all spend and
        // income values. For example, spends 10, 10, 100 with zero income give a mean of 20 and a
        // deviation of about 36.06, so the threshold is about 56.06.
        val maxSpends = meanSpend + 1 * sqrt(varianceSpend / dataSetArray.size)
        var needToScale = false
        var maxValue = 0f
        for (entry in spendList) {
            if (entry.`val` > maxSpends) {
                needToScale = true
            }
            if (entry.`val` > maxValue) {
                maxValue = entry.`val`
            }
        }
        for (entry in incomeList) {
            if (entry.`val` > maxSpends) {
                needToScale = true
            }
            if (entry.`val` > maxValue) {
                maxValue = entry.`val`
            }
        }
        // Positive whenever scaling is needed, because maxValue then exceeds the threshold, so the
        // division below never divides by zero.
        val maxYValue: Double = maxValue - maxSpends
        // Values above threshold t are mapped linearly into t to 1.2t, and the largest value lands
        // exactly on 1.2t. In the example above, 100 becomes about 67.27. Only the BarEntry
        // heights change; the SpendBarData sums keep their true values.
        if (needToScale) {
            for (entry in spendList) {
                if (entry.`val` > maxSpends) {
                    entry.`val` = ((entry.`val` - maxSpends) * 20 / maxYValue * maxSpends / 100 + maxSpends).toFloat()
                }
            }
            for (entry in incomeList) {
                if (entry.`val` > maxSpends) {
                    entry.`val` = ((entry.`val` - maxSpends) * 20 / maxYValue * maxSpends / 100 + maxSpends).toFloat()
                }
            }
        }

        // Spend bars have no gap between them, and their value labels are formatted by
        // SpendValueFormatter, which receives this view model.
        val spendSet = BarDataSet(spendList, "").apply {
            setColor(ContextCompat.getColor(getApplication<Application>(), R.color.chart_spends_selected))
            setBarShadowColor(ContextCompat.getColor(getApplication<Application>(), R.color.transparent))
            setValueTextColor(ContextCompat.getColor(getApplication<Application>(), R.color.chart_spends_text_color))
            setHighLightColor(ContextCompat.getColor(getApplication<Application>(), R.color.chart_spends_selected))
            applyBarStyle()
            setBarSpacePercent(0F)
            setValueFormatter(SpendValueFormatter(this@TrendsActVM))
        }

        val incomeSet = BarDataSet(incomeList, "").apply {
            setColor(ContextCompat.getColor(getApplication<Application>(), R.color.chart_income_selected))
            setBarShadowColor(ContextCompat.getColor(getApplication<Application>(), R.color.transparent))
            setValueTextColor(ContextCompat.getColor(getApplication<Application>(), R.color.chart_income_text_color))
            setHighLightColor(ContextCompat.getColor(getApplication<Application>(), R.color.chart_income_selected))
            applyBarStyle()
            setBarSpacePercent(0F)
            setValueFormatter(IncomeValueFormatter(this@TrendsActVM))
        }
        // Only on the first load with every window at zero, the screen gets the labels and noData,
        // and the method returns. loadState then stays at its previous value, and no data sets or
        // selection are published.
        if (firstLoad) {
            firstLoad = false
            var hasData = false
            for (data in dataSet) {
                if (data.amount != 0.0 || data.income != 0.0) {
                    hasData = true
                    break
                }
            }
            if (!hasData) {
                val newViewState = viewState.copy(
                    xValues = xLabelData,
                    noData = true
                )
                updateViewState(newViewState)
                return
            }
        }
        // Marks loading done, publishes the bars and selects today's bar. onSpendBarSelected runs
        // afterwards because it reads the account from the updated state and fills the summary
        // texts.
        val newViewState = viewState.copy(
            loadState = LoadState.Loaded,
            spendData = dataSet,
            xValues = xLabelData,
            spendDataSet = spendSet,
            incomeDataSet = incomeSet,
            selectedIndex = todaysBarIndex,
            incomeLocked = FeatureFlags.isPinEnabled(getApplication<Application>()) && FeatureFlags.isIncomeHidingEnabled()
        )
        updateViewState(newViewState)
        todaysBarData?.let { onSpendBarSelected(it) }
    }

    /**
     * Builds the budget chart model from viewState.spendData, which holds the true, unscaled sums:
     * one point per bar for spends, income and the budget line. Income points are 0 while income
     * is locked or hidden. Budget points are 0 while the line is hidden. In Quarter mode the limit
     * is tripled, for example 5000 becomes 15000, and that tripled value is also written to budget
     * and budgetText.
     */
    fun updateBudget(hasBudgetBarChanged: Boolean) {
        val spendData: MutableList<FloatEntry> = ArrayList()
        val incomeData: MutableList<FloatEntry> = ArrayList()
        val budgetData: MutableList<FloatEntry> = ArrayList()
        val isQuarter = period == ChartPeriod.Quarter
        val budget =
            if (isQuarter) sp.getInt("Pref-Credit-Limit", 0) * 3
            else sp.getInt("Pref-Credit-Limit", 0)
        var hideIncome = true
        if (!viewState.incomeLocked && viewState.showIncome) {
            hideIncome = false
        }
        for (data in viewState.spendData) {
            spendData.add(entryOf(data.barIndex, data.amount))
            incomeData.add(entryOf(data.barIndex, if (hideIncome) 0 else data.income))
            budgetData.add(entryOf(data.barIndex, if (!viewState.showBudget) 0 else budget))
        }
        // Each producer is refilled before requireModel, so the combined model matches the bars
        // that refreshChart published last.
        spendsSeries.setEntries(spendData)
        incomeSeries.setEntries(incomeData)
        budgetSeries.setEntries(budgetData)
        val newViewState = viewState.copy(
            budgetChartModel = spendsSeries.requireModel() + incomeSeries.requireModel() + budgetSeries.requireModel(),
            budget = budget,
            budgetText = nf.format(budget),
            budgetBarChanged = hasBudgetBarChanged
        )
        updateViewState(newViewState)
    }

    /**
     * The four chart groupings. Each is a singleton object, so the == and != checks throughout
     * compare identity.
     */
    sealed class ChartPeriod {
        object Day : ChartPeriod()
        object Week : ChartPeriod()
        object Month : ChartPeriod()
        object Quarter : ChartPeriod()
    }
}
