package com.evdevio.walnut.app.pfm.preferences.category

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.CategoryInfoBase

/**
 * Category rows: each name on a swatch of its colour, with colour, edit and delete buttons when the
 * rows are the preferences' own ([layoutRes] null), or the name alone when the caller gives a
 * layout (picking a category). The list is the caller's and is changed in place.
 */
class CategoryPrefAdapter(
    private val categories: List<CategoryInfoBase>,
    private val callbacks: CategoryActionCallbacks,
    private val layoutRes: Int?
) : RecyclerView.Adapter<CategoryPrefAdapter.CategoryHolder>() {

    interface CategoryActionCallbacks {
        fun onDeleteClick(categoryInfo: CategoryInfoBase)

        fun onEditClick(categoryInfo: CategoryInfoBase)

        fun onItemClick(categoryInfo: CategoryInfoBase)

        fun onColorClick(categoryInfo: CategoryInfoBase)
    }

    class CategoryHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvCategoryName)
        val color: ImageView? = view.findViewById(R.id.ivCategoryColor)
        val edit: View? = view.findViewById(R.id.ivCategoryEdit)
        val delete: View? = view.findViewById(R.id.ivCategoryDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder =
        CategoryHolder(LayoutInflater.from(parent.context).inflate(layoutRes ?: R.layout.item_category_pref, parent, false))

    override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
        val category = categories[position]
        holder.name.text = category.categoryName
        holder.color?.setColorFilter(category.color)
        holder.itemView.setOnClickListener { callbacks.onItemClick(category) }
        holder.color?.setOnClickListener { callbacks.onColorClick(category) }
        holder.edit?.setOnClickListener { callbacks.onEditClick(category) }
        // Only a custom category's name can change; the program's own keep theirs.
        holder.edit?.visibility = if (category.isCustomCategory()) View.VISIBLE else View.GONE
        holder.delete?.setOnClickListener { callbacks.onDeleteClick(category) }
    }

    override fun getItemCount(): Int = categories.size
}
