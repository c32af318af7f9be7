// Stand-in for roughike BottomBar's BottomBarTab: one tab of the bar (icon, title) with a badge.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends FrameLayout {

    private final TextView mBadge;
    private final GradientDrawable mBadgeBackground = new GradientDrawable();

    BottomBarTab(Context context, int id, CharSequence title, Drawable icon) {
        super(context);
        setId(id);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            int size = dp(24);
            content.addView(iconView, new LinearLayout.LayoutParams(size, size));
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setGravity(Gravity.CENTER);
        content.addView(titleView);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mBadgeBackground.setShape(GradientDrawable.OVAL);
        mBadgeBackground.setColor(Color.RED);
        mBadge = new TextView(context);
        mBadge.setBackground(mBadgeBackground);
        mBadge.setTextColor(Color.WHITE);
        mBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        mBadge.setGravity(Gravity.CENTER);
        mBadge.setMinWidth(dp(8));
        mBadge.setMinHeight(dp(8));
        mBadge.setVisibility(View.GONE);
        addView(mBadge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setBadgeBackgroundColor(int color) {
        mBadgeBackground.setColor(color);
    }

    /** A positive count shows the number, 0 shows a plain dot and a negative count hides the badge. */
    public void setBadgeCount(int count) {
        // The library's BottomBarTab removes the badge for a count of 0 as well as for negative
        // counts, so it shows no dot for 0.
        if (count < 0) {
            removeBadge();
            return;
        }
        mBadge.setText(count > 0 ? String.valueOf(count) : "");
        mBadge.setVisibility(View.VISIBLE);
    }

    /** As {@link #setBadgeCount(int)}; the badge is never animated here. */
    public void setBadgeCount(int count, boolean animate) {
        setBadgeCount(count);
    }

    public void removeBadge() {
        mBadge.setText("");
        mBadge.setVisibility(View.GONE);
    }
}
