/*
 * Loading starts at construction. The state begins with the apps loading, and two config fetches
 * run side by side in viewModelScope. Once both are done, the pay-later apps are collected from
 * the repository. Each emission goes through a FetchAppsWithBillCollector, and processApps is the
 * step that writes the apps into the state.
 */
package com.evdevio.walnut.app.w369.paylater

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.repository.AmazonRepository
import com.evdevio.walnut.app.repository.PayLaterRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The pay-later tab's view model: refreshes the W369 and Amazon card configs, then loads the
 * pay-later apps with their bills into its state.
 */
class PayLaterFragVM(
    application: Application,
    val prefs: SharedPreferences,
    val amazonRepository: AmazonRepository,
    private val payLaterRepository: PayLaterRepository
) : BaseViewModel<PayLaterViewState, Unit, Unit>(application) {

    val appContext: Context get() = getApplication()

    init {
        // Set before the coroutine starts, so the first state observed is the loading one.
        setState(PayLaterViewState(PayLaterContentState()))
        viewModelScope.launch {
            // Both config requests are started before either is awaited; the apps are fetched after.
            val configJob = launch { ConfigFetchTask()(this) }
            val amazonConfig = async { AmazonConfigFetcher(this@PayLaterFragVM)(this) }
            // Both are awaited so the apps are fetched only after both configs. A failure in
            // either cancels this block, and the apps are then not fetched.
            configJob.join()
            amazonConfig.await()
            fetchAppsWithBill(showBanner = true, showProgress = false)
        }
    }

    private suspend fun fetchAppsWithBill(showBanner: Boolean, showProgress: Boolean) {
        val collector = FetchAppsWithBillCollector(this, showBanner, showProgress)
        payLaterRepository.getAppsWithBill().collect { collector(it) }
    }

    companion object {
        /** Puts the apps with a bill into the state; the apps are loaded. */
        @JvmStatic
        fun processApps(vm: PayLaterFragVM, appsWithBill: List<PayLaterApp>?) {
            // A null list becomes empty, so loading still ends when nothing came back.
            vm.updateState(vm.state.copy(content = vm.state.content.copy(
                appsWithBill = appsWithBill.orEmpty(), isAppsLoading = false)))
        }
    }
}
