/*
 * Declares reads and writes for cached pay-later tranche details and apps; PayLaterDaoImpl
 * implements it with flows that re-emit when their tables change.
 */
package com.evdevio.walnut.app.room.dao

import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp
import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterTrancheDetailsItem
import kotlinx.coroutines.flow.Flow

/** The pay-later tables (pay_later_*) of WalnutRoomDatabase (its getSummaryDao). */
interface MerchantCacheDao {
    /**
     * Emits null while no tranche with that id is stored.
     */
    fun getTrancheDetailsFlow(trancheId: String): Flow<PayLaterTrancheDetailsItem?>

    fun saveTrancheDetails(trancheDetails: PayLaterTrancheDetailsItem)

    /** The stored pay-later apps (pay_later_apps). */
    fun getApps(): Flow<List<PayLaterApp>>

    /** Replaces the stored pay-later apps with these. */
    fun saveApps(apps: List<PayLaterApp>)
}
