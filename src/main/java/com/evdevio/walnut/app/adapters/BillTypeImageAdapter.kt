/*
 * Builds every spinner row, whether closed or dropped down, by inflating a fresh row layout and
 * filling it from the same position in the name and icon lists. convertView is ignored, so each
 * call inflates anew.
 */
package com.evdevio.walnut.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.WalnutResourceFactory

/**
 * Spinner adapter for the kinds of reminder: each row is an icon on a puck of [color] beside its
 * name, in [textColor], the icon tinted [iconTint]. The name and icon lists are the caller's and
 * are changed in place.
 */
class BillTypeImageAdapter(
    context: Context,
    private val names: List<String>,
    private val imageResIds: List<Int>,
    private val color: Int
) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names) {

    /**
     * Zero means unset, so the row keeps the layout's own text color; any other value overrides
     * it.
     */
    var textColor: Int = 0
    /**
     * Same zero rule: 0 leaves the puck untinted, and any other color is applied as a color filter
     * over the whole icon.
     */
    var iconTint: Int = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = row(position, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = row(position, parent)

    private fun row(position: Int, parent: ViewGroup): View {
        val item = LayoutInflater.from(context).inflate(R.layout.image_spinner_row, parent, false)
        val text = item.findViewById<TextView>(R.id.extra_text_view)
        text.text = names[position]
        if (textColor != 0) text.setTextColor(textColor)
        val icon = item.findViewById<ImageView>(R.id.icon)
        // The icon list may be shorter than the name list, and rows past its end show text only;
        // for example, three names and two ids leave the third row without an icon.
        val resId = imageResIds.getOrNull(position)
        if (resId == null) {
            icon.visibility = View.GONE
        } else {
            icon.setImageDrawable(WalnutResourceFactory.getFilledDrawablePuck(context, resId, color))
            if (iconTint != 0) icon.setColorFilter(iconTint)
        }
        return item
    }
}
