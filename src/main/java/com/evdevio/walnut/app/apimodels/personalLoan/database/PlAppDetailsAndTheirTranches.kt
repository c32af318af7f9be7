package com.evdevio.walnut.app.apimodels.personalLoan.database

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Room fills allTranches with every tranche whose loan_account_id matches the embedded appDetails
 * row.
 */
data class PlAppDetailsAndTheirTranches(
    @Embedded
    val appDetails: PlAppDetails,
    @Relation(parentColumn = "loan_account_id", entityColumn = "loan_account_id")
    val allTranches:List<PlTrancheSummaryItem>
)
