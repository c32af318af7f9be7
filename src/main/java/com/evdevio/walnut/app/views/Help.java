/*
 * The setters only record options. show() inflates the layout into the anchor's root view, applies
 * the options once, and moves the card next to the point in a posted callback after layout. mView
 * and mContainer are the state that marks the tip as shown; remove() clears both, so the same Help
 * can be shown again. Options set after show() take effect only at the next show().
 */
package com.evdevio.walnut.app.views;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;

/**
 * A one-time tip: a small card with a message and a button, laid over the screen at a point given
 * in screen pixels. The card sits above or below the point and starts or ends at it; an arrow on
 * its top or bottom edge points at it. Tapping the button runs the action listener, if there is
 * one; tapping the button without one, or anywhere outside the card, dismisses the tip and runs
 * the dismiss listener. dismiss() called by code removes it silently.
 */
public class Help {

    public interface OnActionCompleteListener {
        void onActionComplete();
    }

    /**
     * Used only for its root view and context; the point is not measured from it.
     */
    private final View mAnchor;
    private final int mX;
    private final int mY;
    private final String mMessage;

    private boolean mAbove = true;
    private boolean mAlignStart = true;
    /**
     * When set, the card is centred across the root, and mX and mAlignStart are ignored.
     */
    private boolean mHorizontallyCentered = false;
    private boolean mTopTipEnabled = false;
    private boolean mTipEnabled = false;
    private int mTopCalloutGravity = Gravity.LEFT;
    private int mCalloutGravity = Gravity.LEFT;
    private boolean mNextButtonVisible = true;
    /**
     * 0 keeps the button's label from the layout.
     */
    private int mActionTextResId = 0;
    private View.OnClickListener mActionListener;
    private View.OnClickListener mDismissListener;

    private ViewGroup mContainer;
    private View mView;

    private Help(View anchor, int x, int y, String message) {
        mAnchor = anchor;
        mX = x;
        mY = y;
        mMessage = message;
    }

    public static Help make(View anchor, int x, int y, String message) {
        return new Help(anchor, x, y, message);
    }

    /**
     * above: the card's bottom edge is at the point, else its top edge. alignStart: the card's
     * left edge is at the point, else its right edge.
     */
    public Help setPosition(boolean above, boolean alignStart) {
        mAbove = above;
        mAlignStart = alignStart;
        return this;
    }

    public Help setHorizontallyCentered(boolean centered) {
        mHorizontallyCentered = centered;
        return this;
    }

    public Help setTopTipEnabled(boolean enabled) {
        mTopTipEnabled = enabled;
        return this;
    }

    public Help setTopCalloutGravity(int gravity) {
        mTopCalloutGravity = gravity;
        return this;
    }

    public Help setTipEnabled(boolean enabled) {
        mTipEnabled = enabled;
        return this;
    }

    public Help setCalloutGravity(int gravity) {
        mCalloutGravity = gravity;
        return this;
    }

    public Help setNextButtonVisibility(boolean visible) {
        mNextButtonVisible = visible;
        return this;
    }

    public Help setActionText(int resId) {
        mActionTextResId = resId;
        return this;
    }

    public Help setActionListener(View.OnClickListener listener) {
        mActionListener = listener;
        return this;
    }

    public Help setDismissListener(View.OnClickListener listener) {
        mDismissListener = listener;
        return this;
    }

    public Help show() {
        // A second show() while the tip is visible returns without adding another card.
        if (isShowing()) return this;
        // The cast needs the root to be a ViewGroup; the overlay is added to it filling the whole
        // root.
        mContainer = (ViewGroup) mAnchor.getRootView();
        mView = LayoutInflater.from(mAnchor.getContext()).inflate(R.layout.help_tip, mContainer, false);

        TextView message = (TextView) mView.findViewById(R.id.help_message);
        message.setText(mMessage);

        Button action = (Button) mView.findViewById(R.id.help_action);
        if (mActionTextResId != 0) action.setText(mActionTextResId);
        action.setVisibility(mNextButtonVisible ? View.VISIBLE : View.GONE);
        action.setOnClickListener(v -> {
            if (mActionListener != null) {
                // The tip is removed before the action listener runs, so the listener can show a
                // tip again at once. The dismiss listener is not called on this path.
                remove();
                mActionListener.onClick(v);
            } else {
                userDismiss(v);
            }
        });
        // The overlay fills the root, so any tap it receives dismisses the tip and calls the
        // dismiss listener.
        mView.setOnClickListener(this::userDismiss);

        TextView topTip = (TextView) mView.findViewById(R.id.help_top_tip);
        topTip.setVisibility(mTopTipEnabled ? View.VISIBLE : View.GONE);
        ((LinearLayout.LayoutParams) topTip.getLayoutParams()).gravity = mTopCalloutGravity;
        TextView bottomTip = (TextView) mView.findViewById(R.id.help_bottom_tip);
        bottomTip.setVisibility(mTipEnabled ? View.VISIBLE : View.GONE);
        ((LinearLayout.LayoutParams) bottomTip.getLayoutParams()).gravity = mCalloutGravity;

        final View card = mView.findViewById(R.id.help_card);
        FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) card.getLayoutParams();
        // Either way the card is pinned to the top; TOP|LEFT puts it at the root's origin, so the
        // translations below act as coordinates within the root.
        if (mHorizontallyCentered) {
            cardParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else {
            cardParams.gravity = Gravity.TOP | Gravity.LEFT;
        }
        // INVISIBLE rather than GONE, so the card is still measured and laid out without showing
        // at the corner before it is moved.
        card.setVisibility(View.INVISIBLE);
        mContainer.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The card's size is known only after layout; it is then moved next to the point.
        card.post(() -> {
            if (!mHorizontallyCentered) {
                // Example: with mX 300 and a card 200 wide, start alignment puts the left edge at
                // 300 and end alignment puts it at 100.
                card.setTranslationX(mAlignStart ? mX : mX - card.getWidth());
            }
            // Example: with mY 500 and a card 120 high, above puts the top at 380 and below puts
            // it at 500.
            card.setTranslationY(mAbove ? mY - card.getHeight() : mY);
            card.setVisibility(View.VISIBLE);
        });
        return this;
    }

    private void userDismiss(View v) {
        remove();
        if (mDismissListener != null) {
            mDismissListener.onClick(v);
        }
    }

    private void remove() {
        // Guarded, so dismissing twice, or before show(), does nothing.
        if (mContainer != null && mView != null) {
            mContainer.removeView(mView);
        }
        mView = null;
        mContainer = null;
    }

    public void dismiss() {
        remove();
    }

    public boolean isShowing() {
        // Also false once the overlay has lost its parent by other means, so show() will add it
        // again.
        return mView != null && mView.getParent() != null;
    }
}
