package com.evdevio.walnut.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.NewTxnAdapterRecycler;
import com.evdevio.walnut.app.components.TabData;
import com.jakewharton.rxbinding2.view.RxView;

/**
 * Month navigation footer with links to the tabs before and after the selected month.
 */
class TxnListActivity$8 implements NewTxnAdapterRecycler.FooterViewCreator {

    private LinearLayout mPrevMonthContainer, mNextMonthContainer;
    private TextView mPrevMonth, mNextMonth;
    final TxnListActivity activity;

    TxnListActivity$8(TxnListActivity activity) {
        this.activity = activity;
    }

    @Override
    public View getView(ViewGroup footer) {
        // The footer view is kept on the activity. It is inflated and its click handlers
        // subscribed only on the first call, and later calls return the same view.
        if(activity.mSpendViewMonthNavFooter == null) {
            activity.mSpendViewMonthNavFooter = activity.getLayoutInflater().inflate(R.layout.spend_fragment_month_navigation, footer, false);
            mPrevMonthContainer = activity.mSpendViewMonthNavFooter.findViewById(R.id.left);
            mNextMonthContainer = activity.mSpendViewMonthNavFooter.findViewById(R.id.right);
            mPrevMonth = activity.mSpendViewMonthNavFooter.findViewById(R.id.left_txt);
            mNextMonth = activity.mSpendViewMonthNavFooter.findViewById(R.id.right_txt);

            RxView.clicks(mPrevMonthContainer).subscribe(o -> {
                // The tag holds the neighbouring tab's start time as a Long. A missing or non-Long
                // tag makes the click a no-op, as does finding no tab with that start time.
                if (mPrevMonth.getTag() != null && mPrevMonth.getTag() instanceof Long) {
                    long prevTabTime = (long) mPrevMonth.getTag();
                    if (activity.mMonthSelectorTabData != null) {
                        for (TabData tabData : activity.mMonthSelectorTabData) {
                            if (tabData.startTime == prevTabTime) {
                                tabData.tab.select();
                                break;
                            }
                        }
                    }
                }
            });

            // Same lookup as the previous-month button, using the next tab's start time.
            RxView.clicks(mNextMonthContainer).subscribe(o -> {
                if (mNextMonth.getTag() != null && mNextMonth.getTag() instanceof Long) {
                    long nextTabTime = (long) mNextMonth.getTag();
                    if (activity.mMonthSelectorTabData != null) {
                        for (TabData tabData : activity.mMonthSelectorTabData) {
                            if (tabData.startTime == nextTabTime) {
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
        // Expects getView to have run, since it uses the footer and the views cached there. The
        // active tab is the one whose start time equals mStartCal exactly. If none matches, the
        // footer is hidden.
        TabData activeTabData = null;
        if(activity.mMonthSelectorTabData!=null) {
            for (TabData tabData : activity.mMonthSelectorTabData) {
                if (tabData.startTime == activity.mStartCal.getTimeInMillis()) {
                    activeTabData = tabData;
                    break;
                }
            }
        }
        if(activeTabData!=null) {
            activity.mSpendViewMonthNavFooter.setVisibility(View.VISIBLE);
            int activeTabDataPos = activity.mMonthSelectorTabData.indexOf(activeTabData);
            // Example: with three tabs and the active one at index 0, only the next link shows. At
            // index 2, only the previous link shows.
            if(activeTabDataPos>0) {
                mPrevMonthContainer.setVisibility(View.VISIBLE);
                mPrevMonth.setText(activity.mMonthSelectorTabData.get(activeTabDataPos - 1).title);
                mPrevMonth.setTag(activity.mMonthSelectorTabData.get(activeTabDataPos - 1).startTime);
            } else
                mPrevMonthContainer.setVisibility(View.GONE);

            if(activeTabDataPos<activity.mMonthSelectorTabData.size() - 1) {
                mNextMonthContainer.setVisibility(View.VISIBLE);
                mNextMonth.setText(activity.mMonthSelectorTabData.get(activeTabDataPos + 1).title);
                mNextMonth.setTag(activity.mMonthSelectorTabData.get(activeTabDataPos + 1).startTime);
            } else
                mNextMonthContainer.setVisibility(View.GONE);

            // With neither link visible the shadow background is removed.
            if (mPrevMonthContainer.getVisibility() == View.GONE && mNextMonthContainer.getVisibility() == View.GONE) {
                activity.mSpendViewMonthNavFooter.setBackgroundResource(0);
            } else {
                activity.mSpendViewMonthNavFooter.setBackgroundResource(R.drawable.txn_floating_bar_shadow);
            }
        } else {
            activity.mSpendViewMonthNavFooter.setVisibility(View.GONE);
        }
    }
}
