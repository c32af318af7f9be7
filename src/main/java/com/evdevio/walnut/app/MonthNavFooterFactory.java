/*
 * Builds and updates a footer for TagTxnListActivity's month list that offers jumps to the
 * neighbouring months. getView inflates the footer once, caches it in the activity's
 * mSpendViewMonthNavFooter field and wires the two buttons. refreshView then finds the tab whose
 * startTime equals the activity's mStartCal and fills the buttons from the tabs on either side of
 * it. refreshView reads the footer view and the button fields that getView sets up, so getView
 * must run first. A button click selects the matching tab in mMonthSelectorTabData.
 */
package com.evdevio.walnut.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.NewTxnAdapterRecycler;
import com.evdevio.walnut.app.components.TabData;
import com.jakewharton.rxbinding2.view.RxView;

import java.util.Iterator;

class MonthNavFooterFactory implements NewTxnAdapterRecycler.FooterViewCreator {
    final TagTxnListActivity activity;
    MonthNavFooterFactory(TagTxnListActivity activity){
        this.activity = activity;
    }
    @Override
    public View getView(ViewGroup parent) {
        // The footer is created only once per activity. Later calls return the cached view, and
        // the button fields below keep pointing at its children.
        if(activity.mSpendViewMonthNavFooter == null) {
            activity.mSpendViewMonthNavFooter = activity.getLayoutInflater().inflate(R.layout.spend_view_month_nav_footer, parent, false);
            mPrevMonthContainer = (LinearLayout) activity.mSpendViewMonthNavFooter.findViewById(R.id.previous_month_botton);
            mNextMonthContainer = (LinearLayout) activity.mSpendViewMonthNavFooter.findViewById(R.id.next_month_botton);
            mPrevMonth = (TextView) activity.mSpendViewMonthNavFooter.findViewById(R.id.previous_month);
            mNextMonth = (TextView) activity.mSpendViewMonthNavFooter.findViewById(R.id.next_month);
            // Each button carries the start time of its target month in the TextView tag, set by
            // refreshView. The click looks up the tab with that start time and selects it, so the
            // month switch goes through the tab's own selection handling. Clicks before
            // refreshView has set a Long tag do nothing.
            RxView.clicks(mPrevMonthContainer).subscribe(o -> {
                if(mPrevMonth.getTag() != null && mPrevMonth.getTag() instanceof Long) {
                    Long startTime = (Long) mPrevMonth.getTag();
                    if(activity.mMonthSelectorTabData != null){
                        for (TabData tabData: activity.mMonthSelectorTabData) {
                            if(tabData.startTime == startTime){
                                tabData.tab.select();
                                break;
                            }
                        }
                    }
                }
            });
            RxView.clicks(mNextMonthContainer).subscribe(o -> {
                if(mNextMonth.getTag() != null && mNextMonth.getTag() instanceof Long) {
                    Long startTime = (Long) mNextMonth.getTag();
                    if(activity.mMonthSelectorTabData != null){
                        for (TabData tabData: activity.mMonthSelectorTabData) {
                            if(tabData.startTime == startTime){
                                tabData.tab.select();
                                break;
                            }
                        }
                    }
                }
            });

        }
        return activity.mSpendViewMonthNavFooter;
    }

    @Override
    public void refreshView() {
        Iterator<TabData> iterator;
        TabData mCurTabData = null;
        if(activity.mMonthSelectorTabData != null)
            iterator = activity.mMonthSelectorTabData.iterator();
        else
            iterator = null;

        while (iterator != null && iterator.hasNext()){
            TabData data = iterator.next();
            // The current month is the tab whose startTime equals mStartCal exactly. If no tab
            // matches, the whole footer is hidden.
            if(data.startTime == activity.mStartCal.getTimeInMillis()){
                mCurTabData = data;
                break;
            }
        }
        if(mCurTabData != null){
            activity.mSpendViewMonthNavFooter.setVisibility(View.VISIBLE);
            int curTabIndex = activity.mMonthSelectorTabData.indexOf(mCurTabData);
            // Example with three tabs: at index 0 only next is shown (tab 1), at index 2 only
            // previous is shown (tab 1), and at index 1 both show. The title goes on screen, and
            // startTime goes into the tag read by the click handlers.
            if(curTabIndex > 0){
                mPrevMonthContainer.setVisibility(View.VISIBLE);
                mPrevMonth.setText(activity.mMonthSelectorTabData.get(curTabIndex - 1).title);
                mPrevMonth.setTag(activity.mMonthSelectorTabData.get(curTabIndex - 1).startTime);
            }else {
                mPrevMonthContainer.setVisibility(View.GONE);
            }
            if(curTabIndex < activity.mMonthSelectorTabData.size() - 1){
                mNextMonthContainer.setVisibility(View.VISIBLE);
                mNextMonth.setText(activity.mMonthSelectorTabData.get(curTabIndex + 1).title);
                mNextMonth.setTag(activity.mMonthSelectorTabData.get(curTabIndex + 1).startTime);
            } else {
                mNextMonthContainer.setVisibility(View.GONE);
            }

            // With a single tab both buttons are hidden. The background is then removed, leaving a
            // blank but visible footer.
            if(mPrevMonthContainer.getVisibility() == View.GONE && mNextMonthContainer.getVisibility() == View.GONE){
                activity.mSpendViewMonthNavFooter.setBackgroundResource(0);
            } else {
                activity.mSpendViewMonthNavFooter.setBackgroundResource(R.drawable.walnut_dismiss_button);
            }

        } else {
            activity.mSpendViewMonthNavFooter.setVisibility(View.GONE);
        }
    }

    /**
     * These are set only on the first getView call, and refreshView relies on them.
     */
    private LinearLayout mPrevMonthContainer, mNextMonthContainer;
    private TextView mPrevMonth, mNextMonth;

}
