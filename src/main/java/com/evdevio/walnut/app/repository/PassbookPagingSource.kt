/*
 * Feeds the personal-loan passbook to the Paging library, using the server's string offset as the
 * key. Pages only go forward, and any exception becomes an error result.
 */
package com.evdevio.walnut.app.repository

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.evdevio.walnut.app.apimodels.personalLoan.database.PlPassBookDetails

/** The personal loan's passbook, page by page; the server's offset leads to the next page. */
class PassbookPagingSource(private val repository: PersonalLoanRepository) : PagingSource<String, PlPassBookDetails>() {

    override suspend fun load(params: LoadParams<String>): LoadResult<String, PlPassBookDetails> = try {
        val page = repository.getPassbook(params.key)
        val items = page.passbookDetails.orEmpty()
        // Paging stops when the offset is missing or empty, when the page came back empty, or when
        // the offset equals the current key, which would otherwise load the same page again and
        // again.
        LoadResult.Page(items, null, page.offset?.takeIf { it.isNotEmpty() && items.isNotEmpty() && it != params.key })
    } catch (e: Exception) {
        LoadResult.Error(e)
    }

    /**
     * Returning null makes a refresh start again from the first page.
     */
    override fun getRefreshKey(state: PagingState<String, PlPassBookDetails>): String? = null
}
