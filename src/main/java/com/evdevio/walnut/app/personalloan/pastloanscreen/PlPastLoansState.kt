package com.evdevio.walnut.app.personalloan.pastloanscreen

import android.app.Activity
import android.content.Intent
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheSummaryItem
import com.evdevio.walnut.app.personalloan.loandetailscreen.PlLoanDetailsActivity

/** The closed loans, newest first; null when the loan has no tranches. */
data class PlPastLoansState(val pastLoans: List<PlTrancheSummaryItem?>? = null)

sealed class PlPastLoansEffect {
    data class OpenScreen(val intent: Intent, val requestCode: Int = -1) : PlPastLoansEffect()
}

/** The past loans screen sends its view model nothing. */
sealed class PlPastLoansEvent

/**
 * A tranche's status as a code: 1 being processed, 2 running (disbursed), 3 closed, 0 unknown.
 */
fun getTrancheStatusCode(trancheStatus: String): Int = when (trancheStatus.uppercase()) {
    "PENDING", "IN_PROGRESS" -> 1
    "ACTIVE", "DISBURSED" -> 2
    "CLOSED" -> 3
    else -> 0
}

/** Opens a past loan's details, as a closed loan. */
class PastLoanClickListener(private val activity: Activity) : (PlTrancheSummaryItem) -> Unit {
    override fun invoke(tranche: PlTrancheSummaryItem) {
        val intent = PlLoanDetailsActivity.IntentFactory.createIntent(activity.application, tranche.appId, tranche.trancheId)
            .putExtra("isForPastLoan", true)
        activity.startActivity(intent)
    }
}
