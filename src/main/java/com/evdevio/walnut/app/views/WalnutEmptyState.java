/*
 * A frame layout showing an empty-state panel: an icon, an optional message and an optional
 * background image. The panel is set from XML attributes and can be changed at runtime. init reads
 * the attributes, then inflateView inflates the panel, applies them and adds it as a child. The
 * public setters later update the same message and icon views, and can fade the message out and
 * back in.
 */
package com.evdevio.walnut.app.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

public class WalnutEmptyState extends FrameLayout {

    private Context mContext;
    private View mView;
    private ImageView mIcon;
    private ImageView mBackgroundImage;
    private TextView mMessage;
    private String mMessageStr;
    private int mIconResId;
    private int mBackgroundImageResId;
    private boolean mTint;

    public WalnutEmptyState(Context context) {
        this(context, null);
    }

    public WalnutEmptyState(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WalnutEmptyState(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Defaults: icon ic_19_sync_week, no message, -1 for no background, and a tinted icon.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WalnutEmptyState, defStyleAttr, 0);
        try {
            mIconResId = a.getResourceId(R.styleable.WalnutEmptyState_empty_state_icon, R.drawable.ic_19_sync_week);
            mMessageStr = a.getString(R.styleable.WalnutEmptyState_empty_state_message);
            mBackgroundImageResId = a.getResourceId(R.styleable.WalnutEmptyState_empty_state_background, -1);
            mTint = a.getBoolean(R.styleable.WalnutEmptyState_empty_state_icon_tint, true);
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            a.recycle();
        }
        // Must be set before inflateView, because setImage uses mContext to tint the icon.
        mContext = context;
        inflateView(context);
    }

    private void inflateView(Context context) {

        // Inflated without a root and then added with addView, so the panel takes the
        // FrameLayout's default layout params.
        mView = LayoutInflater.from(context).inflate(R.layout.walnut_home_empty_state, null);
        mMessage = mView.findViewById(R.id.emptyDescription);
        mIcon = mView.findViewById(R.id.emptyIcon);
        mBackgroundImage = mView.findViewById(R.id.background);
        if (!TextUtils.isEmpty(mMessageStr)) {
            mMessage.setVisibility(VISIBLE);
            mMessage.setText(mMessageStr);
        } else {
            mMessage.setVisibility(GONE);
        }
        // -1 means no background attribute was given, and the image view is hidden. Otherwise the
        // view's background is cleared and the image is shown as its content.
        if (mBackgroundImageResId != -1) {
            mBackgroundImage.setBackgroundDrawable(null);
            mBackgroundImage.setImageResource(mBackgroundImageResId);
        } else {
            mBackgroundImage.setVisibility(GONE);
        }
        // -1 skips setting the icon, leaving the image view as the layout defines it.
        if (mIconResId != -1)
            setImage(mIconResId, mTint);
        addView(mView);
    }

    public void setMessage(final String message, boolean withAnimation) {
        if (!TextUtils.isEmpty(message)) {
            mMessageStr = message;
            mMessage.setVisibility(VISIBLE);
            // Fades the text to alpha 0 over 300 ms, swaps the text, then fades back in over 300
            // ms. Clearing the listener stops the swap from running again when later animations on
            // the view end.
            if (withAnimation)
                mMessage.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mMessage.setText(message);
                        mMessage.animate().alpha(1f).setDuration(300).setListener(null);
                    }
                });
            else
                mMessage.setText(message);
        } else {
            // A null or empty message clears the stored string and hides the message view.
            mMessageStr = null;
            mMessage.setVisibility(GONE);
        }
    }

    public void setSpannableMessage(final SpannableString message, boolean withAnimation) {
        // Same fade-and-swap as setMessage, but mMessageStr is left as it was.
        if (!TextUtils.isEmpty(message)) {
            mMessage.setVisibility(VISIBLE);
            if (withAnimation)
                mMessage.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mMessage.setText(message);
                        mMessage.animate().alpha(1f).setDuration(300).setListener(null);
                    }
                });
            else
                mMessage.setText(message);
        } else {
            mMessage.setVisibility(GONE);
        }
    }

    public void setMessageSize(float size) {
        // The size is read in scaled pixels (sp).
        mMessage.setTextSize(size);
    }

    public void setImage(int iconResId) {
        // Tinted by default.
        setImage(iconResId, true);
    }

    public void setImage(int iconResId, boolean isTinted) {
        // Tinted icons are tinted with warm_grey through WalnutResourceFactory; untinted icons
        // show the drawable unchanged.
        if (isTinted)
            mIcon.setImageDrawable(WalnutResourceFactory.getTintedDrawable(mContext, iconResId, getResources().getColor(R.color.warm_grey)));
        else
            mIcon.setImageResource(iconResId);
    }
}
