package com.evdevio.walnut.app.pfm.preferences.tag

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.Tag

/**
 * One row a tag, "#name"; a tap renames it, a long press deletes it. The list is the caller's and
 * is changed in place.
 */
class TagsAdapter(
    private val tags: List<Tag>,
    private val listener: TagClickListener
) : RecyclerView.Adapter<TagsAdapter.TagHolder>() {

    interface TagClickListener {
        fun onTagClick(tag: Tag)

        fun onTagLongClick(tag: Tag)
    }

    class TagHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvTagName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagHolder =
        TagHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tag_pref, parent, false))

    override fun onBindViewHolder(holder: TagHolder, position: Int) {
        val tag = tags[position]
        holder.name.text = "#" + tag.tag
        holder.itemView.setOnClickListener { listener.onTagClick(tag) }
        holder.itemView.setOnLongClickListener {
            listener.onTagLongClick(tag)
            true
        }
    }

    override fun getItemCount(): Int = tags.size
}
