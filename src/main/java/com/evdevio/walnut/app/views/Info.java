/*
 * A card-style FrameLayout that shows a title, message, optional sub-message, icon, header image
 * and action button. Its content comes from styled XML attributes read in init and is later
 * changed through setters. init reads the attributes into the string, id and color fields, then
 * inflateView builds the child views from them and hides the parts that have no content. After
 * construction the setters update both the cached field and the matching child view. The title and
 * message setters can optionally fade the old text out and the new text in.
 */
package com.evdevio.walnut.app.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

/**
 * The constructors chain down to the three-argument one, so init runs exactly once per instance,
 * whichever constructor the framework or caller uses.
 */
public class Info extends FrameLayout
{
	/**
	 * Root of the inflated info_view layout. It is the single child added to this FrameLayout.
	 */
	private View mView;
	private TextView mAction, mTitle, mMessage, mSubMessage;
	private ImageView mIcon, mBackgroundImage;

	private CardView mButtonBackground;
	/**
	 * These cache the last text given for each part. Only the String setters refresh them, and
	 * inflateView reads them once to fill the views.
	 */
	private String mTitleStr, mSubMessageStr, mMessageStr, mActionStr;
	/**
	 * mBackgroundImageResId uses -1 to mean that no header image was given.
	 */
	private int mIconResId, mBackgroundImageResId;
	private int mIconBgColor;
	private Drawable mIconDrawable = null;

	public interface OnActionClickListener
	{
		public void OnActionClick(View v);
	}

	public Info(@NonNull Context context)
	{
		this(context, null);
	}

	public Info(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public Info(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr)
	{
		// Resolves the Info attributes against the XML set and the default style attribute. The
		// TypedArray must be recycled, so the reads sit inside try/finally.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Info, defStyleAttr, 0);
		try
		{
			// If no icon attribute is set, a default info icon resource is used, so mIconResId
			// always holds some drawable id.
			mIconResId = a.getResourceId(R.styleable.Info_info_icon, R.drawable.ic_info_default);
			// Color.WHITE is 0xFFFFFFFF, which is -1 as an int. With no color attribute, or an
			// explicit opaque white, inflateView therefore takes the plain-resource branch.
			mIconBgColor = a.getColor(R.styleable.Info_info_icon_bg_color, Color.WHITE);
			mTitleStr = a.getString(R.styleable.Info_info_title);
			mMessageStr = a.getString(R.styleable.Info_info_message);
			mSubMessageStr = a.getString(R.styleable.Info_info_sub_message);
			mActionStr = a.getString(R.styleable.Info_info_action);
			// A -1 fallback marks the header image as absent. inflateView tests for this to hide
			// the ImageView.
			mBackgroundImageResId = a.getResourceId(R.styleable.Info_info_background, -1);
		}
		finally
		{
			a.recycle();
		}

		isInEditMode();

		inflateView(context);
	}

	private void inflateView(Context context)
	{
		// The layout is inflated with no parent and attached later by addView, which passes no
		// params. FrameLayout's default layout params (match_parent both ways) therefore apply to
		// it.
		mView = LayoutInflater.from(context).inflate(R.layout.info_view, null);

		mTitle = (TextView) mView.findViewById(R.id.info_title);
		mMessage = (TextView) mView.findViewById(R.id.info_message);
		mSubMessage = (TextView) mView.findViewById(R.id.info_sub_message);
		mAction = (Button) mView.findViewById(R.id.action_button);
		mIcon = (ImageView) mView.findViewById(R.id.info_image);
		mBackgroundImage = (ImageView) mView.findViewById(R.id.info_header_image);
		mButtonBackground = (CardView) mView.findViewById(R.id.button_frame);

		mTitle.setText(mTitleStr);
		mMessage.setText(mMessageStr);

		// Only an absent action attribute hides the button. The whole CardView frame is hidden,
		// not just the Button, so no empty card is left behind.
		if (mActionStr != null)
		{
			mAction.setText(mActionStr);
		}
		else
		{
			mButtonBackground.setVisibility(GONE);
		}
		// Any color other than -1 (white) wraps the icon in a filled drawable of that color.
		// Otherwise the raw resource is shown. For example, a red color gives a filled red icon,
		// while the default white gives the unmodified icon.
		if (mIconBgColor != -1)
		{
			mIconDrawable = WalnutResourceFactory.getFilledDrawable(context, mIconResId, mIconBgColor);
			mIcon.setImageDrawable(mIconDrawable);
		}
		else
		{
			mIcon.setImageResource(mIconResId);
		}

		if (mBackgroundImageResId != -1)
		{
			mBackgroundImage.setImageResource(mBackgroundImageResId);
		}
		else
		{
			mBackgroundImage.setVisibility(GONE);
		}

		// TextUtils.isEmpty treats both null and "" as empty, so a missing or blank sub-message
		// collapses its view with GONE rather than leaving an empty gap.
		if (!TextUtils.isEmpty(mSubMessageStr))
			mSubMessage.setText(mSubMessageStr);
		else
			mSubMessage.setVisibility(GONE);

		addView(mView);
	}
	
	/**
	 * Wraps the caller's listener in a View.OnClickListener on the action button. Each call
	 * replaces the previous listener.
	 */
	public void SetOnActionClickListener(final OnActionClickListener listener)
	{
		if (mAction != null)
		{
			mAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					listener.OnActionClick(v);
				}
			});
		}
	}

	/**
	 * With animation, the title fades to 0 over 300 ms, gets its new text when the fade ends, then
	 * fades back to 1. The listener is cleared on the fade-in because a ViewPropertyAnimator keeps
	 * its listener across animations. Leaving it set would call onAnimationEnd again and restart
	 * the cycle. mTitleStr changes immediately, about 300 ms before the visible text does.
	 */
	public void setTitle(final String title, boolean animationNeeded)
	{
		mTitleStr = title;
		if (animationNeeded)
		{
			mTitle.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mTitle.setText(title);
					mTitle.animate().alpha(1f).setDuration(300).setListener(null);
				}
			});
		}
		else
		{
			mTitle.setText(title);
		}
	}

	public void setSubMessageClickAction(OnClickListener listener)
	{
		mSubMessage.setOnClickListener(listener);
	}

	/**
	 * Hides the sub-message for null or empty text. It also makes the view visible again, since
	 * inflateView or an earlier call may have set it to GONE.
	 */
	public void setSubMessage(String message)
	{
		mSubMessageStr = message;

		if (!TextUtils.isEmpty(mSubMessageStr))
		{
			mSubMessage.setVisibility(VISIBLE);
			mSubMessage.setText(mSubMessageStr);
		}
		else
		{
			mSubMessage.setVisibility(GONE);
		}
	}

	/**
	 * Uses toString only for the emptiness check and the cached field. It passes the Spanned
	 * itself to setText, so the spans (links, styles) are kept.
	 */
	public void setSpannedSubMessage(Spanned message)
	{
		mSubMessageStr = message.toString();

		if (!TextUtils.isEmpty(mSubMessageStr))
		{
			mSubMessage.setVisibility(VISIBLE);
			mSubMessage.setText(message);
		}
		else
		{
			mSubMessage.setVisibility(GONE);
		}
	}

	public void setMessage(final String message, boolean animationNeeded)
	{
		mMessageStr = message;
		if (animationNeeded)
		{
			mMessage.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mMessage.setText(message);
					mMessage.animate().alpha(1f).setDuration(300).setListener(null);
				}
			});
		}
		else
		{
			mMessage.setText(message);
		}
	}

	/**
	 * Same fade-out, swap, fade-in sequence as the String overload, but it keeps the spans and
	 * leaves mMessageStr unchanged.
	 */
	public void setMessage(final SpannableString message, boolean animationNeeded)
	{
		if (animationNeeded)
		{
			mMessage.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mMessage.setText(message);
					mMessage.animate().alpha(1f).setDuration(300).setListener(null);
				}
			});
		}
		else
		{
			mMessage.setText(message);
		}
	}

	/**
	 * Unlike the constructor path, which hides the button only for null, this hides the button
	 * frame for both null and "". It shows the frame again for non-empty text.
	 */
	public void setActionText(String actionText)
	{
		mActionStr = actionText;
		if (!TextUtils.isEmpty(mActionStr))
		{
			mButtonBackground.setVisibility(View.VISIBLE);
			mAction.setText(mActionStr);
		}
		else
			mButtonBackground.setVisibility(View.GONE);
	}

	/**
	 * Colors the CardView that frames the action button, not the Button itself.
	 */
	public void setButtonBackgroundColor(int color)
	{
		mButtonBackground.setCardBackgroundColor(color);
	}
}
