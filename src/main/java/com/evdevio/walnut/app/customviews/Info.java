/*
 * Builds a notice panel from XML attributes: an optional icon, title, message, sub-message and up
 * to two action buttons, inflated from one layout and added as a child. The constructor reads the
 * styled attributes and binds the seven child views. It then shows each part only when its
 * attribute was given and hides it otherwise. Afterwards, the setters change the action text and
 * sub-message, and the click listeners report which button was pressed through one callback
 * carrying an InfoAction value.
 */
package com.evdevio.walnut.app.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ga.InfoBinding;

import java.util.Objects;

import p3.TintCompat;

import t3.TintUtils;

import km.ViewBindings;

public class Info extends FrameLayout {

    /**
     * -1 marks an unset icon or tint. Because getColor returns a packed ARGB int, an explicit
     * opaque white (0xFFFFFFFF) also equals -1 and is treated as no tint.
     */
    public int iconRes, iconTint;
    /**
     * Raw attribute strings; null means the attribute was absent from the XML.
     */
    public String title, message, action, action2, subMessage;

    /**
     * Set only once the constructor finds every required child view; all later methods dereference
     * it without a check.
     */
    public InfoBinding binding;

    public Info(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // The array must be recycled, so the finally block runs even if a lookup throws.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Info, 0, 0);
        try {
            iconRes = ta.getResourceId(R.styleable.Info_info_icon, -1);
            iconTint = ta.getColor(R.styleable.Info_info_iconTint, -1);
            title = ta.getString(R.styleable.Info_info_title);
            message = ta.getString(R.styleable.Info_info_message);
            subMessage = ta.getString(R.styleable.Info_info_sub_message);
            action = ta.getString(R.styleable.Info_info_action);
            action2 = ta.getString(R.styleable.Info_info_action2);
        } finally {
            ta.recycle();
        }

        // Inflated without a parent and attached only by the addView at the end of the
        // constructor; the cast below requires the layout's root to be a LinearLayout.
        View root = LayoutInflater.from(context).inflate(R.layout.info_layout, null, false);
        // Look up the views in layout order; id holds the first one that is missing
        int id = R.id.ILAction;
        Button actionButton = (Button) ViewBindings.findChildViewById(root, id);
        if (actionButton != null) {
            id = R.id.ILAction2;
            Button action2Button = (Button) ViewBindings.findChildViewById(root, id);
            if (action2Button != null) {
                id = R.id.ILActionContainer;
                if (ViewBindings.findChildViewById(root, id) != null) {
                    id = R.id.ILIcon;
                    ImageView iconView = (ImageView) ViewBindings.findChildViewById(root, id);
                    if (iconView != null) {
                        id = R.id.ILMessage;
                        TextView messageView = (TextView) ViewBindings.findChildViewById(root, id);
                        if (messageView != null) {
                            id = R.id.ILSubMessage;
                            TextView subMessageView = (TextView) ViewBindings.findChildViewById(root, id);
                            if (subMessageView != null) {
                                id = R.id.ILTitle;
                                TextView titleView = (TextView) ViewBindings.findChildViewById(root, id);
                                if (titleView != null) {
                                    // Reached only when all seven lookups succeed; any failure
                                    // leaves binding null.
                                    binding = new InfoBinding((LinearLayout) root, actionButton, action2Button,
                                            iconView, messageView, subMessageView, titleView);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (binding == null) {
            // id still names the lookup that failed, so the exception names the view the layout
            // lacks.
            String resourceName = root.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // Title, message and both actions are hidden only when null, so an empty string still
        // shows an empty view. The sub-message below instead uses TextUtils.isEmpty.
        if (title != null) {
            binding.title.setText(title);
            binding.title.setVisibility(VISIBLE);
        } else {
            binding.title.setVisibility(GONE);
        }

        if (message != null) {
            binding.message.setText(message);
            binding.message.setVisibility(VISIBLE);
        } else {
            binding.message.setVisibility(GONE);
        }

        if (action != null) {
            binding.action.setText(action);
            binding.action.setVisibility(VISIBLE);
        } else {
            binding.action.setVisibility(GONE);
        }

        if (action2 != null) {
            binding.action2.setText(action2);
            binding.action2.setVisibility(VISIBLE);
        } else {
            binding.action2.setVisibility(GONE);
        }

        // The tint is applied only together with an icon; an icon without a tint attribute keeps
        // its own colours.
        if (iconRes != -1) {
            binding.icon.setImageResource(iconRes);
            binding.icon.setVisibility(VISIBLE);
            if (iconTint != -1) {
                TintUtils.setImageTint(binding.icon, ColorStateList.valueOf(iconTint));
            }
        } else {
            binding.icon.setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(subMessage)) {
            binding.subMessage.setText(subMessage);
            binding.subMessage.setVisibility(VISIBLE);
        } else {
            binding.subMessage.setVisibility(GONE);
        }
        addView(binding.root);
    }

    /**
     * Unlike the constructor, an empty string hides the button here; the field keeps whatever was
     * passed, including null or empty.
     */
    public void setActionText(String text) {
        action = text;

        if (!TextUtils.isEmpty(text)) {
            binding.action.setVisibility(VISIBLE);
            binding.action.setText(action);
        } else {
            binding.action.setVisibility(GONE);
        }
    }

    /**
     * Null is rejected at registration instead of on click. The lambda tags the click with
     * ACTION2, so one listener can serve both buttons.
     */
    public void setOnAction2ClickListener(ActionListener listener) {
        Objects.requireNonNull(listener);
        binding.action2.setOnClickListener(v -> listener.onAction(v, InfoAction.ACTION2));
    }

    public void setOnActionClickListener(ActionListener listener) {
        Objects.requireNonNull(listener);
        binding.action.setOnClickListener(v -> listener.onAction(v, InfoAction.ACTION));
    }

    /**
     * Only the first action button is tinted; action2 keeps its background.
     */
    public void setButtonBackgroundColor(int color) {
        TintCompat.setBackgroundTint(binding.action, ColorStateList.valueOf(color));
    }

    /**
     * The field stores the plain-text form without spans, while the view receives the Spanned
     * itself so its styling is kept. A null argument throws at toString.
     */
    public void setSpannedSubMessage(Spanned text) {
        subMessage = text.toString();
        if (!TextUtils.isEmpty(subMessage)) {
            binding.subMessage.setVisibility(VISIBLE);
            binding.subMessage.setText(text);
        } else {
            binding.subMessage.setVisibility(GONE);
        }
    }

    /**
     * Same visibility rule as the spanned setter: null or empty hides the view.
     */
    public void setSubMessage(String message) {
        subMessage = message;
        if (!TextUtils.isEmpty(subMessage)) {
            binding.subMessage.setVisibility(VISIBLE);
            binding.subMessage.setText(subMessage);
        } else {
            binding.subMessage.setVisibility(GONE);
        }
    }

    public void setSubMessageClickAction(OnClickListener onClickListener) {
        binding.subMessage.setOnClickListener(onClickListener);
    }

    /**
     * Tells an ActionListener which of the two buttons was clicked.
     */
    public enum InfoAction {
        ACTION, ACTION2;
    }

    public interface ActionListener {
        void onAction(View v, InfoAction infoAction);
    }
}
