/*
 * Serves the personal loan by saving API replies into the core DAO and emitting from DAO flows.
 * Fetches run inside the flows before their first emission, and only when forced or when nothing
 * is stored. The one-shot calls for documents and the passbook take the app id from the stored
 * application, and fetch and store the application first when none is stored. loanStatus derives
 * its figures from the stored tranches. A single instance per process is built from the
 * application context.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.apimodels.personalLoan.PassBookBody
import com.evdevio.walnut.app.apimodels.personalLoan.PlConfigEmiStatus
import com.evdevio.walnut.app.apimodels.personalLoan.PlLoanAccountDetails
import com.evdevio.walnut.app.apimodels.personalLoan.PlLoanStatus
import com.evdevio.walnut.app.apimodels.personalLoan.PlPassBook
import com.evdevio.walnut.app.apimodels.personalLoan.PlRegistrationUrlRequest
import com.evdevio.walnut.app.apimodels.personalLoan.PlRegistrationUrls
import com.evdevio.walnut.app.apimodels.personalLoan.TrancheDetailsRequest
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetails
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlAppDetailsAndTheirTranches
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlTrancheDetailsItem
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.room.WalnutRoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The personal loan: fetched from the Axio API into WalnutRoomDatabase (its getCoreDao), and read
 * back from there, so a screen keeps showing the stored loan and follows each later save.
 */
class PersonalLoanRepository private constructor(context: Context) {

    private val api = AxioApiFactory.create(context)
    private val dao = WalnutRoomDatabase.getInstance(context).getCoreDao()

    /** The loan application with its tranches, fetched first when [forceFetch] or nothing is stored. */
    fun getPlAppDetailsAndTranches(forceFetch: Boolean): Flow<PlAppDetailsAndTheirTranches> = flow {
        // The fetch runs when the flow is collected, before anything is emitted. If it throws, the
        // flow fails without emitting. filterNotNull drops null values from the DAO flow, so
        // collectors only ever see a stored application.
        if (forceFetch || dao.getAppDetails() == null) fetchAppDetails()
        emitAll(dao.getAppDetailsAndTranches().filterNotNull())
    }

    /**
     * A tranche's details, fetched first when nothing is stored for it or [fetchLatest] asks for the
     * latest of a running loan (a past loan's details no longer change).
     */
    fun trancheDetails(isPastLoan: Boolean, fetchLatest: Boolean, trancheId: String, appId: String): Flow<PlTrancheDetailsItem> = flow {
        val stored = dao.getAllTrancheDetails().any { it.trancheID == trancheId }
        // Example: a stored tranche of a running loan with fetchLatest true is fetched again. A
        // stored past-loan tranche is never fetched again, even with fetchLatest. A tranche that
        // is not stored is always fetched.
        if (!stored || (fetchLatest && !isPastLoan)) {
            dao.saveTrancheDetails(api.getPlTrancheDetails(TrancheDetailsRequest(appId, trancheId)).response)
        }
        emitAll(dao.getTrancheDetailsFlow(trancheId).filterNotNull())
    }

    /**
     * Asks the server for the download link of a stored tranche's document and stores it with the
     * document, so the tranche's flow brings it to the screen; null when no stored tranche has it.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun fetchDocumentUrl(documentId: String, position: Int): String? = withContext(Dispatchers.IO) {
        // Scans all stored tranches for the first one whose generated documents list this id. If
        // none matches, null is returned without any network call.
        val tranche = dao.getAllTrancheDetails().firstOrNull { t -> t.generatedDocuments.orEmpty().any { it.documentId == documentId } }
            ?: return@withContext null
        // The id comes from the stored application, or from a fresh fetch, which also stores it.
        val appId = dao.getAppDetails()?.appId ?: fetchAppDetails().appId
        val link = api.getPlDocDownloadLink(appId, documentId, tranche.trancheID).response.documentLink
        // Only the matching document's download URL changes; the rest of the tranche is saved as
        // stored. The list cannot be null here, because a tranche with a null list could not match
        // above.
        dao.saveTrancheDetails(tranche.copy(generatedDocuments = tranche.generatedDocuments!!.map {
            if (it.documentId == documentId) it.copy(documentDownloadUrl = link) else it
        }))
        link
    }

    /** The colours the server gives each EMI status. */
    suspend fun getEmiStatusList(): List<PlConfigEmiStatus> = api.getPlConfig().response.disbursedConfig.configEmiState

    /** One page of the loan's passbook, from [offset] (null: the first page). */
    suspend fun getPassbook(offset: String?): PlPassBook = withContext(Dispatchers.IO) {
        // Same app-id lookup as fetchDocumentUrl: stored first, fetched and stored when missing.
        val appId = dao.getAppDetails()?.appId ?: fetchAppDetails().appId
        api.getPassbook(PassBookBody(appId, offset)).response
    }

    /**
     * The loan's standing from the stored loan: its sanctioned amount, the principal outstanding of
     * its running tranches (what pre-closing takes) and their EMIs past their date and not paid.
     */
    fun loanStatus(forceFetch: Boolean): Flow<PlLoanStatus> = getPlAppDetailsAndTranches(forceFetch).map { app ->
        val running = dao.getAllTrancheDetails().filter { it.loanOpen }
        // Example: running tranches with 40,000 and 10,000 outstanding give 50,000. Two EMIs of
        // 5,000 dated before now, one marked "paid" and one not, give 5,000 overdue, because the
        // status check ignores case.
        val now = System.currentTimeMillis()
        PlLoanStatus(
            app.appDetails.loanAmount ?: 0f,
            PlLoanAccountDetails(
                running.sumOf { it.principalOutstanding.toDouble() },
                running.flatMap { it.emiDetailsList }
                    .filter { it.emiDate < now && !it.emiStatus.equals("PAID", ignoreCase = true) }
                    .sumOf { it.emiAmount.toDouble() }
            )
        )
    }

    /** The loan application as the server has it now (day zero: before any tranche); null when it can't be had. */
    suspend fun fetchDayZeroLoanApp(): PlAppDetails? = withContext(Dispatchers.IO) { runCatching { fetchAppDetails() }.getOrNull() }

    /**
     * Every fetch of the application is saved before it is returned, so the stored copy is
     * replaced each time.
     */
    private suspend fun fetchAppDetails(): PlAppDetails = api.getPlAppDetails().response.also { dao.saveAppDetails(it) }

    /** The page to apply for the loan (a top-up of it when [isTopup]) on, and the page that ends it. */
    suspend fun getRegistrationUrls(isTopup: Boolean): PlRegistrationUrls =
        api.getPlRegistrationUrls(PlRegistrationUrlRequest(if (isTopup) "topup" else "new")).response

    companion object {
        @Volatile
        private var instance: PersonalLoanRepository? = null

        @JvmStatic
        fun getInstance(context: Context): PersonalLoanRepository =
            instance ?: synchronized(this) {
                instance ?: PersonalLoanRepository(context.applicationContext).also { instance = it }
            }
    }
}
