/*
 * Each listener holds the activity it acts on. One finishes it; the other starts
 * SearchMerchantsActivity on top of it, leaving the current screen in the back stack.
 */
package com.evdevio.walnut.app.w369.allmerchantscreen

import android.app.Activity
import android.view.View
import com.evdevio.walnut.app.w369.searchmerchants.SearchMerchantsActivity

/** The screen's back arrow: closes it. */
class BackClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View) = activity.finish()
}

/** The screen's search box: opens the merchant search. */
class SearchClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View) = activity.startActivity(android.content.Intent(activity, SearchMerchantsActivity::class.java))
}
