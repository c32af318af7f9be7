/*
 * Builds an empty-state panel from XML attributes: a background image, an icon and a message,
 * inflated from one layout and added as a child. The constructor reads the attributes and binds
 * the three child views. It shows the message only when it is non-empty and the background only
 * when one was given, then sets the icon. setIcon either tints the drawable with a fixed colour
 * resource or shows it unchanged; the constructor and setImage both go through it. setMessage
 * applies the same rule as the constructor: an empty message is hidden.
 */
package com.evdevio.walnut.app.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.evdevio.walnut.app.utility.AppUtils;

import ga.EmptyStateBinding;

import km.ViewBindings;

import g3.DrawableCompat;

public class WalnutEmptyState extends FrameLayout {

    /**
     * backgroundRes is -1 when no background was given; iconRes falls back to a built-in info icon
     * when its attribute is unset.
     */
    public int iconRes, backgroundRes;
    /**
     * Defaults to true, so icons are tinted unless the XML turns it off.
     */
    public boolean iconTint;

    public EmptyStateBinding binding;

    public String message;

    public WalnutEmptyState(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WalnutEmptyState, 0, 0);
        try {
            iconRes = ta.getResourceId(R.styleable.WalnutEmptyState_empty_state_icon, R.drawable.ic_action_info_outline_blue);
            message = ta.getString(R.styleable.WalnutEmptyState_empty_state_message);
            backgroundRes = ta.getResourceId(R.styleable.WalnutEmptyState_empty_state_background, -1);
            iconTint = ta.getBoolean(R.styleable.WalnutEmptyState_empty_state_icon_tint, true);
        } finally {
            ta.recycle();
        }

        // Inflated without a parent and attached by the final addView; the layout's root must be a
        // LinearLayout for the cast.
        View root = LayoutInflater.from(context).inflate(R.layout.empty_state_layout, null, false);
        // Look up the views in layout order; id holds the first one that is missing
        int id = R.id.ILBackground;
        ImageView backgroundView = (ImageView) ViewBindings.findChildViewById(root, id);
        if (backgroundView != null) {
            id = R.id.ILIcon;
            ImageView iconView = (ImageView) ViewBindings.findChildViewById(root, id);
            if (iconView != null) {
                id = R.id.ILMessage;
                TextView messageView = (TextView) ViewBindings.findChildViewById(root, id);
                if (messageView != null) {
                    binding = new EmptyStateBinding((LinearLayout) root, backgroundView, iconView, messageView);
                }
            }
        }
        if (binding == null) {
            // id still names the lookup that failed, so the message names the missing view.
            String resourceName = root.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // Null and empty strings both hide the message.
        binding.message.setVisibility(!TextUtils.isEmpty(message) ? VISIBLE : GONE);
        if (!TextUtils.isEmpty(message)) {
            binding.message.setText(message);
        }

        if (backgroundRes != -1) {
            // Any background drawable is cleared so only the image resource shows; in a dark theme
            // the image drops to a quarter opacity.
            binding.background.setBackgroundDrawable(null);
            binding.background.setImageResource(backgroundRes);
            if (AppUtils.isDarkTheme(context))
                binding.background.setAlpha(0.25f);
        } else {
            binding.background.setVisibility(GONE);
        }

        // Because iconRes has a default resource, this runs unless the attribute resolves to -1.
        if (iconRes != -1) {
            setIcon(iconRes, iconTint);
        }
        addView(binding.root);
    }

    public void setImage(@DrawableRes int resId) {
        setIcon(resId, true);
    }

    /**
     * The drawable is mutated before tinting so the colour changes only this instance, not the
     * state shared with other drawables of the same resource.
     */
    public final void setIcon(@DrawableRes int resId, boolean tint) {
        if (tint) {
            ImageView icon = binding.icon;
            Context context = binding.root.getContext();
            int color = getResources().getColor(R.color.empty_state_icon_color);
            Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(resId));
            DrawableCompat.TintHelper.setTint(drawable.mutate(), color);
            icon.setImageDrawable(drawable);
        } else {
            binding.icon.setImageResource(resId);
        }
    }

    /**
     * size is in scaled pixels, the unit TextView.setTextSize(float) uses.
     */
    public void setMessageSize(float size) {
        binding.message.setTextSize(size);
    }

    /**
     * An empty string is stored as null, so after this call message is either null or non-empty.
     */
    public final void setMessage(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            this.message = msg;
            binding.message.setVisibility(VISIBLE);
            binding.message.setText(message);
        } else {
            this.message = null;
            binding.message.setVisibility(GONE);
        }
    }
}
