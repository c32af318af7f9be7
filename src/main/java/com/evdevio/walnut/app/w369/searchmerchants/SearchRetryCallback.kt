/*
 * retry() asks the paging adapter to repeat its failed load; any other error closes the activity
 * through finish().
 */
package com.evdevio.walnut.app.w369.searchmerchants

import android.app.Activity
import androidx.paging.PagingDataAdapter

/** The action of a merchant list's error view: try the load again when offline, else go back. */
class SearchRetryCallback(
    private val adapter: PagingDataAdapter<*, *>,
    private val activity: Activity
) : (Boolean) -> Unit {
    override fun invoke(isNoInternet: Boolean) = if (isNoInternet) adapter.retry() else activity.finish()
}
