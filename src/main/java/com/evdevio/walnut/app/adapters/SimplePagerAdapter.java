/*
 * Feeds a ViewPager from views built up front, one view per page; the adapter never creates views
 * itself. instantiateItem and destroyItem only attach and detach views from the list, and each
 * view is its own page key. getItemPosition looks that key up in the current list, so pages keep
 * or change their place when the list is edited.
 */
package com.evdevio.walnut.app.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages a list of views built beforehand. The list is shared with the caller, who may add or
 * remove views and then call notifyDataSetChanged. A view whose tag is a String gives its page
 * title.
 */
public class SimplePagerAdapter extends PagerAdapter {

    private ArrayList<View> mViews;

    public SimplePagerAdapter(ArrayList<View> views) {
        mViews = views;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // A view may still sit in the pager from an earlier position after the list changed.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Adding a view that still has a parent would throw, which is why the detach step above
        // must come first.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view from the pager; it stays in mViews and is attached again if its
        // page comes back.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Views removed from the list are dropped from the pager, the others keep their place.
        int position = mViews.indexOf(object);
        // Example: with views [A, B, C] and B removed, A reports 0 and stays, C reports 1 and
        // moves, and B gets POSITION_NONE and is destroyed.
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Object tag = mViews.get(position).getTag();
        // A page whose view has no String tag gets a null title.
        return tag instanceof String ? (String) tag : null;
    }
}
