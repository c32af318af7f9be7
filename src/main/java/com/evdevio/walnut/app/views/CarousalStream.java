/*
 * Implements a horizontal carousel view by inflating a PagerContainer that holds a
 * CustomViewPager. setAdapter turns each item of an ArrayAdapter into a page view and stores it in
 * a list that backs a SimplePagerAdapter. A DataSetObserver on the ArrayAdapter rebuilds every
 * page whenever the adapter reports a change. Height and side padding come from XML attributes at
 * construction and can be changed later.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;

import java.util.ArrayList;

public class CarousalStream extends FrameLayout {
    private CustomViewPager mViewPager;
    private SimplePagerAdapter mPagerAdapter;
    private ArrayAdapter mViewAdapter;
    private PagerContainer mPagerContainer;
    /**
     * Holds the page views. The same list instance is handed to SimplePagerAdapter, so clearing
     * and refilling it here changes what the pager shows once notifyDataSetChanged runs.
     */
    private ArrayList<View> mViews;

    private float mHeight = 0, mPadding = 0;

    private Context mContext;

    public CarousalStream(Context context) {
        this(context, null);
    }

    public CarousalStream(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarousalStream(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.Info, defStyle, 0);
        try {
            // Index 0 of the styleable is the pager height and index 1 the horizontal padding. The
            // finally block makes recycle run even if reading fails.
            mHeight = a.getDimension(0, Util.dpToPx(context, 0));
            mPadding = a.getDimension(1, Util.dpToPx(context, 0));
        } finally {
            a.recycle();
        }

        if (isInEditMode()) {
            // Nothing to do
        }
        inflateView();
    }

    private void inflateView() {
        // The view is inflated with a null root and added as a child afterwards. The pager's
        // layout params come from its own parent inside the inflated layout, which is why they can
        // be edited before addView.
        mPagerContainer = (PagerContainer) LayoutInflater.from(mContext).inflate(R.layout.l_pager, null);
        mViewPager = (CustomViewPager) mPagerContainer.findViewById(R.id.l_pager_viewpager);

        // A height of 0, the value when the attribute is absent, keeps the layout's own pager
        // height.
        if (mHeight > 0) {
            ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
            lp.height = (int) mHeight;
            mViewPager.setLayoutParams(lp);
            mViewPager.invalidate();
        }

        addView(mPagerContainer);

        if (mPadding > 0) {
            mPagerContainer.setPadding((int) mPadding, 0, (int) mPadding, 0);
        }

        mViewPager.setPageMargin((int) Util.dpToPx(mContext, 10));
        mViewPager.setOffscreenPageLimit(2);

        mViews = new ArrayList<>();
        mPagerAdapter = new SimplePagerAdapter(mViews);
        mViewPager.setAdapter(mPagerAdapter);
        // The listener field is already set here because field initializers run right after the
        // superclass constructor returns, before init is called.
        mViewPager.addOnPageChangeListener(mPageChangeListener);
    }

    /**
     * Takes a single value and applies it to both left and right padding, setting top and bottom
     * to 0.
     */
    public void setPadding(int px) {
        mPadding = px;
        mPagerContainer.setPadding((int) mPadding, 0, (int) mPadding, 0);
    }

    public void setHeight(int px) {
        // Precondition: the view must already carry LinearLayout.LayoutParams, so it must sit in a
        // LinearLayout, or the cast throws.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        lp.height = px;
        setLayoutParams(lp);
        invalidate();
    }

    public void setAdapter(ArrayAdapter adapter) {
        // Unregisters from the old adapter first so that its later changes no longer rebuild these
        // pages. The new adapter must be non-null, because setupViews calls it at once.
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mObserver);
        }
        mViewAdapter = adapter;
        setupViews();
        mViewAdapter.registerDataSetObserver(mObserver);
        // Reports page 0 as selected right after the pages are rebuilt.
        mPageChangeListener.onPageSelected(0);
    }

    private void setupViews() {
        int size = mViewAdapter.getCount();
        mViews.clear();

        for (int i = 0; i < size; ++i) {
            // Passes a null convertView, so the adapter builds a fresh view for each position;
            // five items give five new views on every rebuild.
            mViews.add(mViewAdapter.getView(i, null, mViewPager));
        }
        mPagerAdapter.notifyDataSetChanged();
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            Log.d("asd", "Observer called");
            // Rebuilds every page, not just the changed ones, each time the adapter notifies.
            setupViews();
        }
    };
}
