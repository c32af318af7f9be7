/*
 * One RecyclerView adapter shows a list of strings, one per row, in the item_credit_line layout
 * through EmiAdapter's line holder. The two subclasses only give the header and advantage lists
 * their own types.
 */
package com.evdevio.walnut.app.upswingfdui.featurelanding

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.adapters.EmiAdapter

/** Lines of text of the FD landing page, one row each; the title column holds the line. */
open class TextLinesAdapter : RecyclerView.Adapter<EmiAdapter.LineHolder>() {

    /**
     * The adapter keeps its own copy, so later changes to the caller's list do not show until
     * setData runs again.
     */
    private val lines = mutableListOf<String>()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: List<String>?) {
        lines.clear()
        lines.addAll(data.orEmpty())
        notifyDataSetChanged()
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EmiAdapter.LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credit_line, parent, false))

    override fun onBindViewHolder(holder: EmiAdapter.LineHolder, position: Int) {
        holder.title.text = lines[position]
    }

    /**
     * The count matches the copied list, so positions in onBindViewHolder stay within it.
     */
    override fun getItemCount() = lines.size
}

/** The landing page's header lines. */
class FeatureLandingHeaderAdapter : TextLinesAdapter()

/** The advantages of a fixed deposit, as the landing page lists them. */
class FdAdvantagesAdapter : TextLinesAdapter()
