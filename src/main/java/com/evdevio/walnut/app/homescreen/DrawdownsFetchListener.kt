/*
 * When a LOCApi call completes, records in the home view model whether it succeeded, then hands it
 * the most recent stored loan application.
 */
package com.evdevio.walnut.app.homescreen

import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.loc.components.LOCApi

/**
 * The Walnut Prime draw-downs were fetched (result 0) or not: the home's loan card is worked out
 * again from the stored loan application.
 */
class DrawdownsFetchListener(private val viewModel: HomeFragVM) : LOCApi.OnCompleteListenerHelper() {
    override fun OnComplete(result: Int, data: Any?) {
        // The flag is set before handleWalnutPrimeLoanApp runs, so the card is worked out with
        // this result.
        viewModel.walnutPrimeDrawdownsFetched = result == 0
        viewModel.handleWalnutPrimeLoanApp(WalnutApp.getInstance().dbHelper.mostRecentLoanApplication)
    }
}
