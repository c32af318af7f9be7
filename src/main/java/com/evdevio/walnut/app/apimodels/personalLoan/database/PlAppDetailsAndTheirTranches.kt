package com.evdevio.walnut.app.apimodels.personalLoan.database

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Room fills allTranches with every tranche whose appId matches the embedded appDetails
 * row.
 */
data class PlAppDetailsAndTheirTranches(
    @Embedded
    val appDetails: PlAppDetails,
    @Relation(parentColumn = "appId", entityColumn = "appId")
    val allTranches:List<PlTrancheSummaryItem>
)
