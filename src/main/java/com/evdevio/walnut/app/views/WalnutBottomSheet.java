/*
 * Overlays a caller-supplied view on the nearest suitable ancestor of an anchor view and slides it
 * in and out. make inflates the sheet layout, nests the content in its inner container and picks
 * the parent by walking up from the anchor. onShow attaches the sheet, makes the outer container
 * dismiss on tap if cancelable, and starts the slide-in after the first layout pass. dismiss
 * either removes the sheet at once or removes it when the slide-out animation ends, and mIsShowing
 * follows these steps. setCancelable takes effect only if called before onShow, because the tap
 * listener is installed there.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evdevio.walnut.app.R;

public class WalnutBottomSheet {

    private LinearLayout mWalnutBottomSheet;
    private ViewGroup mParent;
    private Context mContext;
    private LinearLayout mMainContainer;
    private LinearLayout mContainer;
    private boolean mIsShowing = false;
    private boolean mIsCancelable = false;

    private WalnutBottomSheet(View anchor, View content) {
        mParent = findSuitableParent(anchor);
        // The sheet is inflated with the context of the chosen parent.
        mContext = mParent.getContext();
        // Inflated without a root, so the parent's default layout params apply when onShow adds
        // the sheet.
        mWalnutBottomSheet = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.walnut_bottom_sheet, null);
        mMainContainer = mWalnutBottomSheet.findViewById(R.id.walnutBottomSheet);
        mContainer = mWalnutBottomSheet.findViewById(R.id.walnutBottomSheetContainer);
        mContainer.addView(content);
    }

    public static WalnutBottomSheet make(View anchor, View content) {
        return new WalnutBottomSheet(anchor, content);
    }

    public WalnutBottomSheet onShow() {
        mIsShowing = true;
        // Added as the last child, so it draws above the parent's other children.
        mParent.addView(mWalnutBottomSheet);
        mWalnutBottomSheet.requestLayout();
        if (mIsCancelable) {
            mMainContainer.setOnClickListener(mCancelClickListener);
        }
        // The container has no size until it has been laid out, so the slide-in waits for the
        // first global layout. The listener removes itself so the slide-in runs only once.
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older versions only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                animateIn(mContainer);
            }
        });
        return this;
    }

    public void dismiss(boolean withAnimation) {
        if (mParent != null && mWalnutBottomSheet != null) {
            if (withAnimation) {
                // Removal and the flag reset wait for the animation to end, so isShowing stays
                // true for those 400 ms.
                animateOut(mContainer);
            } else {
                mParent.removeView(mWalnutBottomSheet);
                mIsShowing = false;
            }
        } else {
            // With nothing attached, only the flag is reset.
            mIsShowing = false;
        }
    }

    private void animateOut(View target) {
        Animation animationOut = AnimationUtils.loadAnimation(target.getContext(), R.anim.walnut_slide_bottom_to_top);
        animationOut.setInterpolator(new FastOutSlowInInterpolator());
        // This 400 ms duration overrides any duration set in the animation resource.
        animationOut.setDuration(400);
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mParent.removeView(mWalnutBottomSheet);
                mIsShowing = false;
            }
        });
        target.startAnimation(animationOut);
    }

    private void animateIn(View target) {
        Animation slideIn = AnimationUtils.loadAnimation(target.getContext(), R.anim.walnut_slide_top_to_bottom);
        slideIn.setDuration(400);
        slideIn.setInterpolator(new FastOutSlowInInterpolator());
        target.startAnimation(slideIn);
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public WalnutBottomSheet setCancelable(boolean isCancelable) {
        mIsCancelable = isCancelable;
        return this;
    }

    /**
     * A tap on the outer container dismisses the sheet with animation.
     */
    private View.OnClickListener mCancelClickListener =
            view -> dismiss(true);

    /**
     * Walks up from the view, returning the first CoordinatorLayout, or the FrameLayout with id
     * android.R.id.content if that comes first. Any other FrameLayout overwrites the fallback, so
     * the outermost one passed is returned if the walk ends. The result is null if neither kind of
     * layout is found. Example: anchor inside FrameLayout A inside FrameLayout B, with no content
     * view above, returns B.
     */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }

            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                // The walk ends when the parent is not a View, as at the top of the hierarchy.
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }
}
