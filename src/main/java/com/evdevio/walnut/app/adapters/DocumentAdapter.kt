/*
 * Binds each document into the same line layout and holder as EmiAdapter, with the name as title
 * and a download or downloading label as value. The download state is a set of positions that
 * dialogHelper updates, and each update rebinds only that row.
 */
package com.evdevio.walnut.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.personalloan.loandetailscreen.GeneratedDocumentItem

/**
 * A personal loan's documents. A tap hands the document's id, its URL (null until known) and its
 * position to onDocumentClicked; dialogHelper marks a row whose download started.
 */
class DocumentAdapter(private val onDocumentClicked: (String, String?, Int) -> Unit) :
    RecyclerView.Adapter<EmiAdapter.LineHolder>() {

    val items = mutableListOf<GeneratedDocumentItem>()
    /**
     * Keyed by adapter position, not document id, so a mark follows a position rather than a
     * document if items is reordered.
     */
    private val downloading = mutableSetOf<Int>()

    val dialogHelper = DownloadStateHelper()

    inner class DownloadStateHelper {
        /** Shows the row at position as downloading (state 1) or not; message is not shown. */
        fun show(position: Int, state: Int, message: String?) {
            // Adding a marked position or removing an unmarked one changes nothing, and any state
            // other than 1 clears the mark.
            if (state == 1) downloading.add(position) else downloading.remove(position)
            notifyItemChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EmiAdapter.LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credit_line, parent, false))

    override fun onBindViewHolder(holder: EmiAdapter.LineHolder, position: Int) {
        val document = items[position]
        holder.title.text = document.documentName
        holder.value.setText(if (position in downloading) R.string.pl_downloading else R.string.pl_download)
        holder.itemView.setOnClickListener {
            // The position is read at tap time, so it follows the holder's current place; it is
            // NO_POSITION while the row is being removed.
            onDocumentClicked(document.documentId, document.documentUrl, holder.bindingAdapterPosition)
        }
    }

    override fun getItemCount() = items.size
}
