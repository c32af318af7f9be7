/*
 * Declares storage for one personal-loan application, its tranche summaries and per-tranche
 * details, with both observed and one-shot reads; PersonalLoanDaoImpl implements it.
 */
package com.evdevio.walnut.app.room.dao

import com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetails
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetailsAndTheirTranches
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheDetailsItem
import kotlinx.coroutines.flow.Flow

/** The personal loan: its application (pl_app_details), its tranches (pl_all_tranche_summary, pl_tranche_details). */
interface PersonalLoanDao {
    /** The stored application with its tranches; null while none is stored. */
    fun getAppDetailsAndTranches(): Flow<PlAppDetailsAndTheirTranches?>

    /**
     * One-shot read on the caller's thread; null when no application row exists.
     */
    fun getAppDetails(): PlAppDetails?

    /** Replaces the stored application and its tranche list with these. */
    fun saveAppDetails(appDetails: PlAppDetails)

    /**
     * Emits null while no details for that tranche are stored.
     */
    fun getTrancheDetailsFlow(trancheId: String): Flow<PlTrancheDetailsItem?>

    fun getAllTrancheDetails(): List<PlTrancheDetailsItem>

    fun saveTrancheDetails(trancheDetails: PlTrancheDetailsItem)
}
