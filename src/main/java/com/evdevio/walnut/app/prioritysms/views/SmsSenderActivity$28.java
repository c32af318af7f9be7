/*
 * Provides and controls the header view of the message list. The header holds a long-press tip, a
 * tap tip, a text label and a container shown while sending is disabled. getView inflates the row
 * and keeps references to its parts, and the other methods work through those references, so
 * getView has to run first. refreshView shows the long-press tip unless its preference was turned
 * off, attaches a swipe-to-dismiss behavior that turns that preference off, and plays a one-time
 * pressed animation on the tip background.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.SmsRecyclerAdapter;
import com.evdevio.walnut.app.views.CustomSwipeDismissBehavior;

import com.evdevio.walnut.app.R;
class SmsSenderActivity$28
implements SmsRecyclerAdapter.HeaderViewCreator {
    private LinearLayout mSendDisableContainer;
    CardView mTipLongPressCV;
    View mTipLongPressBg;
    private CardView mTipTapCV;
    private View mTipTapPressBg;
    private TextView mTipText;
    private View mTipsView;
    final SmsSenderActivity activity;

    SmsSenderActivity$28(SmsSenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public View getView(ViewGroup parent) {
        this.mTipsView = LayoutInflater.from(this.activity).inflate(R.layout.row_tip, parent, false);
        this.mTipLongPressCV = (CardView)this.mTipsView.findViewById(R.id.sms_tip_long_press_cv);
        this.mTipLongPressBg = this.mTipsView.findViewById(R.id.sms_tip_long_press_bg);
        this.mTipTapCV = (CardView)this.mTipsView.findViewById(R.id.sms_tip_tap_cv);
        this.mTipTapPressBg = this.mTipsView.findViewById(R.id.sms_tip_tap_bg);
        this.mSendDisableContainer = (LinearLayout)this.mTipsView.findViewById(R.id.sms_send_disable_container);
        this.mTipText = (TextView)this.mTipsView.findViewById(R.id.tip_text);
        return this.mTipsView;
    }

    @Override
    public void refreshView() {
        this.showSMSLongPressTip();
    }

    @Override
    public void hideTapTip() {
        this.mTipTapCV.setVisibility(View.GONE);
    }

    @Override
    public void hideLongPressTip() {
        this.mTipLongPressCV.setVisibility(View.GONE);
    }

    @Override
    public void showSendDisableContainer(boolean show) {
        if (show) {
            this.mSendDisableContainer.setVisibility(View.VISIBLE);
        } else {
            this.mSendDisableContainer.setVisibility(View.GONE);
        }
        this.activity.mList.scrollToPosition(this.activity.mSmsList.size() - 1);
    }

    private void showSMSLongPressTip() {
        CoordinatorLayout.LayoutParams lp;
        if (this.activity.mSp.getBoolean("Pref-ShowSMSLongPressTip", true)) {
            // mProbabilityType 2 is the value set when the first message is sent to this contact,
            // and it selects the Not Important wording.
            if (this.activity.mProbabilityType == 2) {
                this.mTipText.setText("Long press on an sms to delete or move to Spam/Not Important folder");
            } else {
                this.mTipText.setText("Long press on an sms to delete or move to Spam/Important folder");
            }
            this.mTipLongPressCV.setVisibility(View.VISIBLE);
            // An empty click listener makes the card clickable, so it consumes taps on it.
            this.mTipLongPressCV.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                }
            });
            lp = (CoordinatorLayout.LayoutParams)this.mTipLongPressCV.getLayoutParams();
            lp.setBehavior(null);
            // the tip can be swiped away, after which it is not shown again
            CustomSwipeDismissBehavior behavior = new CustomSwipeDismissBehavior();
            behavior.setSwipeDirection(CustomSwipeDismissBehavior.SWIPE_DIRECTION_ANY);
            behavior.setListener(new CustomSwipeDismissBehavior.OnDismissListener(){

                @Override
                public void onDismiss(View view) {
                    mTipLongPressCV.setVisibility(View.GONE);
                    // Once swiped away, the behavior is detached and the preference is set to
                    // false, so later refreshes skip the whole tip.
                    lp.setBehavior(null);
                    activity.mSp.edit().putBoolean("Pref-ShowSMSLongPressTip", false).apply();
                }

                @Override
                public void onDragStateChanged(int state) {
                }
            });
            lp.setBehavior(behavior);
            this.activity.mList.scrollToPosition(this.activity.mSmsList.size() - 1);
            // A tag on the background records that the pressed animation has already run; while
            // the tag is unset, a listener waits for the view to attach before playing it.
            if (this.mTipLongPressBg != null && !this.activity.isFinishing() && this.mTipLongPressBg.getTag(R.id.sms_tip_long_press_bg) == null) {
                this.mTipLongPressBg.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){

                    @Override
                    public void onViewAttachedToWindow(View view) {
                        // Below Lollipop this does nothing, and the listener stays registered.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mTipLongPressBg.isAttachedToWindow()) {
                            // play the pressed state once to hint at the long press
                            mTipLongPressBg.setPressed(true);
                            mTipLongPressBg.postOnAnimationDelayed(new Runnable(){

                                @Override
                                public void run() {
                                    mTipLongPressBg.setPressed(false);
                                }
                            }, 250);
                            // Setting the tag and removing the listener make the 250 ms pressed
                            // flash run only once for this background view.
                            mTipLongPressBg.setTag(R.id.sms_tip_long_press_bg, Boolean.valueOf(true));
                            mTipLongPressBg.removeOnAttachStateChangeListener(this);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                    }

                });
            }
        }
    }

}
