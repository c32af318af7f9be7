/*
 * Pages a fixed list of views, each view being its own page key. The default getItemPosition keeps
 * existing pages in place, so notifying the adapter only affects page positions not shown before.
 */
package com.evdevio.walnut.app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages made of ready views, one a page; the list is the caller's, and pages added to it show
 * once the adapter is told.
 */
class TabPagerAdapter(private val pages: List<View>) : PagerAdapter() {

    override fun getCount(): Int = pages.size

    override fun isViewFromObject(view: View, page: Any): Boolean = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A view still attached elsewhere is detached first, because addView throws for a view
        // that already has a parent.
        val page = pages[position]
        (page.parent as? ViewGroup)?.removeView(page)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }
}
