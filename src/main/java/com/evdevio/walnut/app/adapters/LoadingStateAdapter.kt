/*
 * Paging passes its load state to this footer. Each bind chooses which of the two views shows and
 * routes a tap on the retry text to the constructor's callback.
 */
package com.evdevio.walnut.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R

/** The footer of a paged list: a spinner while the next page loads, a retry when it failed. */
class LoadingStateAdapter(private val retry: () -> Unit) : LoadStateAdapter<LoadingStateAdapter.FooterHolder>() {

    class FooterHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.pbLoadState)
        val retry: TextView = view.findViewById(R.id.tvLoadStateRetry)
    }

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState) =
        FooterHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_load_state, parent, false))

    override fun onBindViewHolder(holder: FooterHolder, loadState: LoadState) {
        // LoadStateAdapter shows an item by default only for Loading or Error, so exactly one of
        // the two views is visible.
        holder.progress.isVisible = loadState is LoadState.Loading
        holder.retry.isVisible = loadState is LoadState.Error
        // The listener is set again on every bind and always calls the same retry lambda.
        holder.retry.setOnClickListener { retry() }
    }
}
