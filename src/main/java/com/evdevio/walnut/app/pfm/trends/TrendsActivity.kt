/*
 * Shows spending trends on a Compose screen: a period selector, an MPAndroidChart bar chart of
 * spends and optionally income, a summary of the selected bar, toggles for spends, income and
 * budget, a Vico chart of the bars against a budget line, and a collapsible filter panel. All
 * content comes from TrendsActVM as TrendsViewState, and every tap goes back to it as a
 * TrendsIntent, so the composables only render and forward. Navigation effects are started for
 * result. Their results return through onActivityResult to the view model, which may then set a
 * resultIntent that this activity passes up as RESULT_OK.
 */
package com.evdevio.walnut.app.pfm.trends

import android.app.Activity
import android.content.Intent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.preference.PreferenceManager
import com.evdevio.walnut.app.base.ModernBaseActivity
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.chartscreen.TrendsAction
import com.evdevio.walnut.app.pfm.chartscreen.TrendsActVM
import com.evdevio.walnut.app.pfm.chartscreen.TrendsIntent
import com.evdevio.walnut.app.pfm.chartscreen.TrendsViewState
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.Highlight
import com.patrykandpatrick.vico.compose.axis.horizontal.rememberBottomAxis
import com.patrykandpatrick.vico.compose.axis.vertical.rememberStartAxis
import com.patrykandpatrick.vico.compose.chart.Chart
import com.patrykandpatrick.vico.compose.chart.column.columnChart
import com.patrykandpatrick.vico.compose.chart.line.lineChart
import com.patrykandpatrick.vico.compose.component.lineComponent
import com.patrykandpatrick.vico.core.axis.AxisPosition
import com.patrykandpatrick.vico.core.axis.formatter.AxisValueFormatter
import com.patrykandpatrick.vico.core.chart.composed.plus
import com.patrykandpatrick.vico.core.chart.values.ChartValues

/**
 * The trends chart: the bars of the chosen period with the selected bar's amounts, the account,
 * category and tag filters, spends and income, and the budget line over the bars.
 */
class TrendsActivity : ModernBaseActivity<TrendsViewState, TrendsAction, TrendsIntent, TrendsActVM>() {

    // Hilt does not run here: the view model gets what it would have injected from this factory.
    override val viewModel: TrendsActVM by viewModels {
        // viewModels creates the view model once for this activity and keeps it across
        // configuration changes. The initializer runs only on that first creation, with the
        // default shared preferences and the database instance.
        viewModelFactory {
            initializer {
                TrendsActVM(
                    application, PreferenceManager.getDefaultSharedPreferences(application),
                    WalnutDatabase.getInstance(application)
                )
            }
        }
    }

    @Composable
    override fun ComposeViewState(viewState: TrendsViewState) {
        // Every NavigateToActivity effect is started for result, so its outcome reaches the view
        // model through onActivityResult at the bottom of the class.
        CollectViewEffects { action ->
            when (action) {
                is TrendsAction.NavigateToActivity -> startActivityForResult(action.intent, action.requestCode)
            }
        }
        // A reload asked for by a list opened from here goes back to the screen that opened this one.
        LaunchedEffect(viewState.resultIntent) {
            // Runs again whenever resultIntent changes. A null intent leaves any result already
            // set in place.
            viewState.resultIntent?.let { setResult(Activity.RESULT_OK, it) }
        }
        // This is a plain remember, not a saved one, so the filter panel starts closed and closes
        // again when the activity is recreated.
        var showFilters by remember { mutableStateOf(false) }

        Scaffold(topBar = { TopAppBar(title = { Text(viewState.accountName) }) }) { padding ->
            Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
                PeriodRow(viewState)
                SpendBars(viewState)
                SelectedBar(viewState)
                Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Choice(stringResource(R.string.trends_spends), viewState.showSpends) {
                        viewModel.onViewEvent(TrendsIntent.HideIncome)
                    }
                    // The income flag counts only while incomeLocked is false, the same test that
                    // SpendBars and SelectedBar apply before showing income.
                    Choice(stringResource(R.string.Income), viewState.showIncome && !viewState.incomeLocked) {
                        viewModel.onViewEvent(TrendsIntent.ShowIncome(this@TrendsActivity))
                    }
                    // With a budget of 0 the label offers to set one. Otherwise it reads the
                    // monthly budget label, a space, then budgetText.
                    Choice(
                        if (viewState.budget == 0) stringResource(R.string.set_budget)
                        else stringResource(R.string.monthly_budget) + " " + viewState.budgetText,
                        viewState.showBudget
                    ) { viewModel.onViewEvent(TrendsIntent.BudgetClicked) }
                }
                BudgetChart(viewState)
                // Joins the filter title with the category and tag texts, dropping any that are
                // empty. With categoryText set and tagText empty, it reads title · category. A tap
                // opens or closes the panel.
                Text(
                    listOf(stringResource(R.string.filter_title), viewState.categoryText, viewState.tagText)
                        .filter { it.isNotEmpty() }.joinToString(" · "),
                    Modifier.fillMaxWidth().clickable { showFilters = !showFilters }.padding(8.dp)
                )
                if (showFilters) Filters(viewState)
            }
        }
    }

    @Composable
    private fun PeriodRow(viewState: TrendsViewState) {
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each label is resolved and compared with periodTitle as a string. The view model
            // must set periodTitle to exactly one of these four resolved strings for any choice to
            // show bold.
            listOf(
                R.string.by_day to TrendsActVM.ChartPeriod.Day, R.string.by_week to TrendsActVM.ChartPeriod.Week,
                R.string.by_month to TrendsActVM.ChartPeriod.Month, R.string.by_quarter to TrendsActVM.ChartPeriod.Quarter
            ).forEach { (label, period) ->
                val title = stringResource(label)
                Choice(title, title == viewState.periodTitle) {
                    viewModel.onViewEvent(TrendsIntent.PeriodSelected(period))
                }
            }
        }
    }

    /** The bars on the chart the view model fills; a tapped bar becomes the selected one. */
    @Composable
    private fun SpendBars(viewState: TrendsViewState) {
        // factory runs once, when the chart is created. update runs on every recomposition and
        // replaces the data with the latest viewState. The spends set is added before income, so
        // data set 0 is spends while spends show, and income otherwise. The highlight on set 0
        // follows whichever set comes first, and with both hidden BarData holds no sets.
        AndroidView(
            factory = { context ->
                BarChart(context).apply {
                    setDescription("")
                    legend.setEnabled(false)
                    // The listener is created once inside factory, so it reads viewModel.viewState
                    // live. A captured viewState would stay at its first value.
                    setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                        // e.xIndex is the tapped bar's position among the x values, and it is sent
                        // as the new selected index.
                        override fun onValueSelected(e: Entry, dataSetIndex: Int, h: Highlight) =
                            viewModel.onViewEvent(TrendsIntent.BarClicked(e.xIndex))

                        // One bar stays selected: a tap beside the bars puts the highlight back.
                        override fun onNothingSelected() = highlightValue(viewModel.viewState.selectedIndex, 0)
                    })
                }
            },
            modifier = Modifier.fillMaxWidth().height(200.dp),
            update = { chart ->
                val sets = ArrayList<BarDataSet>()
                if (viewState.showSpends) viewState.spendDataSet?.let { sets.add(it) }
                if (viewState.showIncome && !viewState.incomeLocked) viewState.incomeDataSet?.let { sets.add(it) }
                chart.setData(BarData(viewState.xValues, sets))
                chart.highlightValue(viewState.selectedIndex, 0)
            }
        )
    }

    /** The selected bar's period and amounts; a tap lists its transactions. */
    @Composable
    private fun SelectedBar(viewState: TrendsViewState) {
        // getOrNull gives null when selectedIndex is past the end of spendData, for example index
        // 5 with three bars. That disables the click, so no SpendBarSelected is sent.
        val bar = viewState.spendData.getOrNull(viewState.selectedIndex)
        Column(Modifier.fillMaxWidth().clickable(enabled = bar != null) {
            bar?.let { viewModel.onViewEvent(TrendsIntent.SpendBarSelected(it)) }
        }.padding(8.dp)) {
            Text(viewState.barLabel)
            Text(viewState.spendsText, fontWeight = FontWeight.Bold)
            if (viewState.showIncome && !viewState.incomeLocked) Text(viewState.incomeText)
        }
    }

    /** The bars against the budget line, while the budget shows. */
    @Composable
    private fun BudgetChart(viewState: TrendsViewState) {
        // Draws nothing unless the budget is shown and the view model has built a model. All three
        // layers below take their data from that one model.
        val model = viewState.budgetChartModel
        if (!viewState.showBudget || model == null) return
        // Spend columns are 8dp thick and income columns 4dp, each drawn in its selected-bar
        // colour.
        val spends = columnChart(columns = listOf(lineComponent(colorResource(R.color.chart_spends_selected), 8.dp)))
        val income = columnChart(columns = listOf(lineComponent(colorResource(R.color.chart_income_selected), 4.dp)))
        val budget = lineChart()
        // The formatter is rebuilt only when xValues changes. Each bottom-axis value is truncated
        // to an index into xValues: 2.0 shows xValues[2], and an index outside the list shows an
        // empty label.
        val labels = remember(viewState.xValues) {
            object : AxisValueFormatter<AxisPosition.Horizontal.Bottom> {
                override fun formatValue(value: Float, chartValues: ChartValues) =
                    viewState.xValues.getOrElse(value.toInt()) { "" }
            }
        }
        // plus combines the three charts into one that shares both axes. The combined chart is
        // remembered as long as the three parts stay the same.
        Chart(
            chart = remember(spends, income, budget) { spends + income + budget },
            model = model,
            modifier = Modifier.fillMaxWidth().height(160.dp),
            startAxis = rememberStartAxis(),
            bottomAxis = rememberBottomAxis(valueFormatter = labels)
        )
    }

    /** The accounts, categories and tags to chart; categories and tags count once applied. */
    @Composable
    private fun Filters(viewState: TrendsViewState) {
        // Tags are read from the database when the panel enters composition and are kept while it
        // stays open. Closing and reopening the panel reads them again.
        val tags = remember { WalnutDatabase.getInstance(this).getAllTags() }
        Column(Modifier.padding(8.dp)) {
            Text(stringResource(R.string.accounts_label), fontWeight = FontWeight.Bold)
            // An account counts as selected when its display name equals accountName, the same
            // text the top bar shows.
            viewState.accounts.forEach { account ->
                Choice(account.displayFullName, account.displayFullName == viewState.accountName) {
                    viewModel.onViewEvent(TrendsIntent.AccountSelected(account))
                }
            }
            Text(stringResource(R.string.categories_label), fontWeight = FontWeight.Bold)
            viewState.allCategories.forEach { category ->
                CheckRow(category.categoryName, viewState.pendingCategories.any { it.category == category.category }) {
                    viewModel.onViewEvent(TrendsIntent.CategoryToggled(category))
                }
            }
            Text(stringResource(R.string.tags_label), fontWeight = FontWeight.Bold)
            tags.forEach { tag ->
                CheckRow(tag.tag, viewState.pendingTags.any { it._id == tag._id }) {
                    viewModel.onViewEvent(TrendsIntent.TagToggled(tag))
                }
            }
            Row {
                TextButton(onClick = { viewModel.onViewEvent(TrendsIntent.AllAccountsSelected) }) {
                    Text(stringResource(R.string.clear))
                }
                TextButton(onClick = { viewModel.onViewEvent(TrendsIntent.ResetFilters) }) {
                    Text(stringResource(R.string.apply))
                }
            }
        }
    }

    /**
     * Selection is shown by font weight alone: bold when selected, normal otherwise.
     */
    @Composable
    private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) {
        Text(
            text, Modifier.clickable(onClick = onClick).padding(4.dp),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }

    @Composable
    private fun CheckRow(text: String, checked: Boolean, onClick: () -> Unit) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
            // With onCheckedChange null, the box itself takes no clicks. The row's clickable
            // handles every tap, so each tap sends its toggle only once.
            Checkbox(checked = checked, onCheckedChange = null)
            Text(text, Modifier.padding(start = 8.dp))
        }
    }

    /**
     * super runs first, then the view model receives the result of whatever it started through
     * NavigateToActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.onViewEvent(TrendsIntent.ActivityResult(requestCode, resultCode, data))
    }
}
