// Stand-in for roughike BottomBar (v2 API, with the fork's FAB listener): a row of tabs read from
// the xml resource named by the layout attribute bb_tabXmlResource (no namespace, or app:), each
// <tab> (or menu <item>) with id, title and icon. Taps select tabs and call the listeners.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private static final String TAG = "BottomBar";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private final List<BottomBarTab> mTabs = new ArrayList<>();
    private int mCurrentTabPosition;
    private OnTabSelectListener mOnTabSelectListener;
    private OnTabReselectListener mOnTabReselectListener;
    private TextView mFab;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        int tabXml = 0;
        if (attrs != null) {
            tabXml = attrs.getAttributeResourceValue(null, "bb_tabXmlResource", 0);
            if (tabXml == 0) {
                tabXml = attrs.getAttributeResourceValue(APP_NS, "bb_tabXmlResource", 0);
            }
        }
        if (tabXml != 0) {
            addTabsFromXml(tabXml);
        }
        updateSelectedTab();
    }

    private void addTabsFromXml(int xmlRes) {
        try (XmlResourceParser parser = getResources().getXml(xmlRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG
                        || !("tab".equals(parser.getName()) || "item".equals(parser.getName()))) {
                    continue;
                }
                int id = getResourceAttribute(parser, "id");
                int titleRes = getResourceAttribute(parser, "title");
                int iconRes = getResourceAttribute(parser, "icon");
                CharSequence title = titleRes != 0 ? getResources().getText(titleRes) : getStringAttribute(parser, "title");
                Drawable icon = iconRes != 0 ? getResources().getDrawable(iconRes, getContext().getTheme()) : null;
                addTab(new BottomBarTab(getContext(), id != 0 ? id : View.generateViewId(), title, icon));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the tabs of resource " + xmlRes, e);
        }
    }

    private static int getResourceAttribute(XmlResourceParser parser, String name) {
        int value = parser.getAttributeResourceValue(null, name, 0);
        return value != 0 ? value : parser.getAttributeResourceValue(ANDROID_NS, name, 0);
    }

    private static String getStringAttribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : parser.getAttributeValue(ANDROID_NS, name);
    }

    private void addTab(BottomBarTab tab) {
        final int position = mTabs.size();
        mTabs.add(tab);
        tab.setOnClickListener(v -> selectTabAtPosition(position, true));
        addView(tab, position, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void updateSelectedTab() {
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setSelected(i == mCurrentTabPosition);
            // Only the alpha marks the selected tab here; the library also tints each tab's icon
            // and title with its active and inactive tab colours.
            mTabs.get(i).setAlpha(i == mCurrentTabPosition ? 1f : 0.6f);
        }
    }

    /**
     * The listener is called on every later change of tab; with shouldFireInitially it is also
     * called at once for the tab selected now.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener, boolean shouldFireInitially) {
        mOnTabSelectListener = listener;
        if (listener != null && shouldFireInitially && mCurrentTabPosition < mTabs.size()) {
            listener.onTabSelected(mTabs.get(mCurrentTabPosition).getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        mOnTabReselectListener = listener;
    }

    /** Shows a round "+" button at the end of the bar; a tap on it calls the listener. */
    public void setOnFabSelectedListener(View.OnClickListener listener) {
        if (mFab == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.rgb(0, 150, 136));
            mFab = new TextView(getContext());
            mFab.setText("+");
            mFab.setTextColor(Color.WHITE);
            mFab.setTextSize(24);
            mFab.setGravity(Gravity.CENTER);
            mFab.setBackground(circle);
            addView(mFab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        mFab.setOnClickListener(listener);
    }

    /** Selects the tab at the position without calling any listener. */
    public void setDefaultTabPosition(int position) {
        if (position < 0 || (!mTabs.isEmpty() && position >= mTabs.size())) {
            return;
        }
        mCurrentTabPosition = position;
        updateSelectedTab();
    }

    public int getCurrentTabPosition() {
        return mCurrentTabPosition;
    }

    public void selectTabAtPosition(int position) {
        selectTabAtPosition(position, false);
    }

    /**
     * Selects the tab at the position and tells the select listener, or the reselect listener
     * when it was selected already. Positions outside the tabs are ignored.
     */
    public void selectTabAtPosition(int position, boolean animate) {
        // Out-of-range positions are ignored here, whereas the library's BottomBar throws
        // IndexOutOfBoundsException for them.
        if (position < 0 || position >= mTabs.size()) {
            return;
        }
        boolean reselected = position == mCurrentTabPosition;
        mCurrentTabPosition = position;
        // The tab changes at once whatever animate says; the library animates the change when
        // asked.
        updateSelectedTab();
        int tabId = mTabs.get(position).getId();
        if (reselected) {
            if (mOnTabReselectListener != null) {
                mOnTabReselectListener.onTabReSelected(tabId);
            }
        } else if (mOnTabSelectListener != null) {
            mOnTabSelectListener.onTabSelected(tabId);
        }
    }

    /** The tab with the given id, or null when the bar has none. */
    public BottomBarTab getTabWithId(int tabId) {
        for (BottomBarTab tab : mTabs) {
            if (tab.getId() == tabId) {
                return tab;
            }
        }
        return null;
    }
}
