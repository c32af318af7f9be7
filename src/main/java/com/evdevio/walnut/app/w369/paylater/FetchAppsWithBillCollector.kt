/*
 * Turns each loading, success or error result of a pay-later apps fetch into a new view-model
 * state. Along the way it hands the result's app list to processApps and sets the bill-fetching
 * and apps-loading flags. The two constructor flags decide what a success without a stored
 * last-success time shows and whether loading is displayed.
 */
package com.evdevio.walnut.app.w369.paylater

import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp
import com.evdevio.walnut.app.utility.Resource

class FetchAppsWithBillCollector(
    private val vm: PayLaterFragVM,
    private val showBanner: Boolean,
    private val showProgress: Boolean
) {
    suspend operator fun invoke(result: Resource<Pair<Map<String, PayLaterApp>, List<PayLaterApp>>>) {
        when (result) {
            is Resource.Error -> {
                PayLaterFragVM.processApps(vm, result.data?.second)
                vm.updateState(
                    vm.state.copy(content = vm.state.content.copy(isWalavaniaFetchingBill = false))
                )
            }
            is Resource.Success -> {
                // Success processes the apps only when a last-success time is already stored;
                // otherwise the list is left untouched and the bill-fetching flag follows
                // showBanner.
                val newState = if (vm.prefs.contains("Prefs-User-app-last-success-time")) {
                    PayLaterFragVM.processApps(vm, result.data?.second)
                    vm.state.copy(content = vm.state.content.copy(isWalavaniaFetchingBill = false))
                } else {
                    vm.state.copy(content = vm.state.content.copy(isWalavaniaFetchingBill = showBanner))
                }
                vm.updateState(newState)
            }
            is Resource.Loading -> {
                PayLaterFragVM.processApps(vm, result.data?.second)
                vm.updateState(
                    if (showProgress) {
                        vm.state.copy(
                            content = vm.state.content.copy(
                                isAppsLoading = true,
                                isWalavaniaFetchingBill = false
                            )
                        )
                    } else {
                        vm.state.copy(content = vm.state.content.copy(isWalavaniaFetchingBill = false))
                    }
                )
            }
        }
    }
}
