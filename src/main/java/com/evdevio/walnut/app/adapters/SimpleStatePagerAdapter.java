/*
 * Turns a list of registration entries, each owning one View, into ViewPager pages.
 * instantiateItem attaches an entry's view and returns that same view as the page key.
 * isViewFromObject matches keys by identity, and getItemPosition maps a key back to its list
 * index. Page state for every entry is written into, and read back from, one shared Bundle.
 */
package com.evdevio.walnut.app.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.loc.views.LOCRegistrationViewInterface;

import java.util.ArrayList;

public class SimpleStatePagerAdapter extends PagerAdapter {

	private static final String TAG = com.evdevio.walnut.app.adapters.SimpleStatePagerAdapter.class.getSimpleName();

	/**
	 * Held by reference, not copied, so the caller's list decides getCount and which view each
	 * position yields.
	 */
	private ArrayList<LOCRegistrationViewInterface> mViewsObjects;

	public SimpleStatePagerAdapter(ArrayList<LOCRegistrationViewInterface> views) {

		mViewsObjects = views;
		Log.d(TAG, "Created of size: " + views.size());

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewPager viewPager = (ViewPager)container;
		Log.i(TAG, "GetView called for position " + position);
		View view = mViewsObjects.get(position).GetView();
		viewPager.addView(view);

		return view;
	}

	@Override
	public String getPageTitle(int position) {
		if (mViewsObjects.get(position).GetView().getTag() instanceof String) {
			return (String) mViewsObjects.get(position).GetView().getTag();
		}
		return null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view by position rather than through the passed key, which is the same view
		// object returned by instantiateItem.
		container.removeView(mViewsObjects.get(position).GetView());
	}

	@Override
	public int getCount() {
		return mViewsObjects.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// A view present reports the position of the entry it belongs to
		for (LOCRegistrationViewInterface locrvi : mViewsObjects) {
			if (locrvi.GetView() == object) {
				return mViewsObjects.indexOf(locrvi);
			}
		}
		// A key whose view belongs to no entry yields POSITION_NONE, which tells the pager to drop
		// that page.
		return POSITION_NONE;
	}

	@Override
	public Parcelable saveState() {
		Bundle savedBundle = new Bundle();
		// All entries write into the same Bundle, so each entry's keys must differ from every
		// other entry's.
		for (int i = 0; i < mViewsObjects.size(); i++) {
			mViewsObjects.get(i).saveState(savedBundle);
		}
		return savedBundle;
	}

	@Override
	public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		if (parcelable != null) {
			Bundle bundle = (Bundle) parcelable;
			// The class loader is set before any entry reads, so Parcelable values inside the
			// Bundle can be rebuilt with the app's classes.
			bundle.setClassLoader(classLoader);
			for (int i = 0; i < mViewsObjects.size(); i++) {
				mViewsObjects.get(i).restoreState(bundle);
			}
		}
	}
}
