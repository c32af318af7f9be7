/*
 * Builds a screen where the user picks one of eight purposes for a drawdown and names it, then
 * writes both into the LoanDrawDown when the parent fires the action. The constructor inflates the
 * layout and stores each purpose's data (colour, category string, icon view, drawable, prompt,
 * hint) as view tags on its layout, giving all eight layouts the same click listener. That
 * listener reads the tags back to turn the previous choice's icon into a ring and the new one into
 * a filled, scaled icon, then reveals the name field with its keyboard. The parent drives the
 * screen through OnShow, OnAction and OnHide, and OnAction reports success back through
 * OnActionDone.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;

import java.text.NumberFormat;

public class LOCDrawDownView implements LOCDrawDownViewInterface {
    private static final String TAG = LOCDrawDownView.class.getSimpleName();

    private Context mContext;
    private LOCRegistrationParentInterface mParent;
    private LoanApplication mLoanApplication;
    private LoanDrawDown mDrawDown;
    private NumberFormat nf;
    private LayoutInflater mInflater;
    private FrameLayout mRootView;
    private InputMethodManager mInputMethodManager;
    private EditText mTopupNameET;
    private TextView mPurposeTitle;
    private TextView mTitleTV;
    private LinearLayout mTopUpNameContainer;

    /**
     * The currently chosen purpose layout; null until the first tap, and OnAction refuses to
     * proceed while it is null. After that it always holds one of the eight layouts wired in the
     * constructor.
     */
    private LinearLayout mSelectedCategory = null;
    private LinearLayout mGoShoppingLL;
    private LinearLayout mGoOnTripLL;
    private LinearLayout mPayBillsLL;
    private LinearLayout mBikeLL;
    private LinearLayout mHomeLL;
    private LinearLayout mBusinessLL;
    private LinearLayout mEmergencyFundLL;
    private LinearLayout mOtherLL;

    /**
     * The old selection is reset to a ring before the new one is filled, so tapping the already
     * selected purpose ends with it filled rather than ringed.
     */
    private View.OnClickListener mCategoryClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(null != mSelectedCategory) {
                ImageView imageView = (ImageView) mSelectedCategory.getTag(R.id.icon);
                // These casts rely on the constructor having set the icon, colour and drawable
                // tags as an ImageView and two Integers; a missing tag would fail when the null is
                // unboxed.
                int color = (Integer) mSelectedCategory.getTag(R.id.color_key);
                int imageDrawable = (Integer) mSelectedCategory.getTag(R.id.drawable_id);

                setRingDrawable(imageView, color, imageDrawable);
            }

            mSelectedCategory = (LinearLayout)v;
            ImageView imageView = (ImageView) mSelectedCategory.getTag(R.id.icon);
            int color = (Integer) mSelectedCategory.getTag(R.id.color_key);
            int drawable = (Integer) mSelectedCategory.getTag(R.id.drawable_id);
            setFilledDrawable(imageView, color, drawable);

            scaleIconView(imageView);

            // Switching purpose shows that purpose's prompt and hint and empties the name, so a
            // name typed for one purpose is not carried over to another.
            mTopUpNameContainer.setVisibility(View.VISIBLE);
            mPurposeTitle.setText((String) mSelectedCategory.getTag(R.id.purpose));
            mTopupNameET.setHint((String) mSelectedCategory.getTag(R.id.hint));
            mTopupNameET.setText("");
            // Clears any error icon that OnAction placed on the field after an empty submit.
            mTopupNameET.setCompoundDrawables(null,null,null,null);
            mTopupNameET.requestFocus();
            mInputMethodManager.showSoftInput(mTopupNameET, 0);
        }
    };

    /**
     * Tapping the name field removes the error icon and puts the cursor after the existing text
     * before opening the keyboard.
     */
    private View.OnClickListener mNameEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mTopupNameET.setCompoundDrawables(null, null, null, null);
            mTopupNameET.requestFocus();
            mTopupNameET.setSelection(mTopupNameET.length());
            mInputMethodManager.showSoftInput(mTopupNameET, 0);
        }
    };

    /**
     * Only hides the keyboard and ignores its view argument, which is why other code calls it
     * directly with null.
     */
    private View.OnClickListener mNameEditDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mInputMethodManager.hideSoftInputFromWindow(mTopupNameET.getApplicationWindowToken(), 0);
        }
    };

    public LOCDrawDownView(Context context, LoanApplication loanApplication, LoanDrawDown drawDown, LOCRegistrationParentInterface parent) {
        mContext = context;
        mLoanApplication = loanApplication;
        mDrawDown = drawDown;
        mParent = parent;

        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInflater = LayoutInflater.from(mContext);

        // Inflated with no parent, so the returned root is the layout's own top view, which must
        // be a FrameLayout for this cast to hold.
        mRootView = (FrameLayout) mInflater.inflate(R.layout.view_loc_drawdown_reason, null);

        mTopupNameET = (EditText) mRootView.findViewById(R.id.topUpNameET);
        mTopupNameET.setOnClickListener(mNameEditClickListener);


        mTitleTV = (TextView)mRootView.findViewById(R.id.title);

        mPurposeTitle = (TextView) mRootView.findViewById(R.id.purpose_title);

        // The keyboard's Done action drops focus and hides the keyboard, returning true to consume
        // the event; any other action returns false so the default editor handling runs.
        mTopupNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    mTopupNameET.clearFocus();
                    mInputMethodManager.hideSoftInputFromWindow(mTopupNameET.getApplicationWindowToken(), 0);
                    mNameEditDoneClickListener.onClick(null);
                    return true;
                }
                return false;
            }
        });

        final View topupNameLayout = mRootView.findViewById(R.id.topUpNameLayout);
        final View topupNameScrollView = mRootView.findViewById(R.id.topUpNameScrollView);
        // Every touch on the scroll view is forwarded to the name layout and consumed by returning
        // true, so the scroll view never handles the touch itself.
        topupNameScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                topupNameLayout.dispatchTouchEvent(motionEvent);
                return true;
            }
        });

        mTopUpNameContainer = (LinearLayout)mRootView.findViewById(R.id.topup_name_container);

        // Each purpose follows the same pattern: category_key is the value OnAction stores in the
        // drawdown, purpose and hint feed the name prompt, and resetCategory must come after the
        // tags because it reads them to draw the initial ring icon.
        mGoShoppingLL = (LinearLayout) mRootView.findViewById(R.id.goShoppingLayout);
        mGoShoppingLL.setTag(R.id.color_key, ContextCompat.getColor(mContext, R.color.loc_mobile));
        mGoShoppingLL.setTag(R.id.category_key, "Phone/Gadget");
        mGoShoppingLL.setTag(R.id.icon, mRootView.findViewById(R.id.goShoppingIcon));
        mGoShoppingLL.setTag(R.id.drawable_id, R.drawable.ic_mobile);
        mGoShoppingLL.setTag(R.id.purpose, "What gadget will you buy?");
        mGoShoppingLL.setTag(R.id.hint, "eg. iPhone, Laptop, TV");
        mGoShoppingLL.setOnClickListener(mCategoryClickListener);
        resetCategory(mGoShoppingLL);
        mGoOnTripLL = (LinearLayout) mRootView.findViewById(R.id.goOnTripLayout);
        mGoOnTripLL.setTag(R.id.color_key, ContextCompat.getColor(mContext, R.color.loc_travel));
        mGoOnTripLL.setTag(R.id.category_key, "Travel");
        mGoOnTripLL.setTag(R.id.icon, mRootView.findViewById(R.id.goOnTripIcon));
        mGoOnTripLL.setTag(R.id.drawable_id, R.drawable.ic_travel);
        mGoOnTripLL.setTag(R.id.purpose, "Where to?");
        mGoOnTripLL.setTag(R.id.hint, "eg. Goa, Thailand");
        mGoOnTripLL.setOnClickListener(mCategoryClickListener);
        resetCategory(mGoOnTripLL);

        mPayBillsLL = (LinearLayout) mRootView.findViewById(R.id.payBillsLayout);
        mPayBillsLL.setTag(R.id.color_key, ContextCompat.getColor(mContext, R.color.loc_utilities));
        mPayBillsLL.setTag(R.id.category_key, "Pay Bill");
        mPayBillsLL.setTag(R.id.icon, mRootView.findViewById(R.id.payBillIcon));
        mPayBillsLL.setTag(R.id.drawable_id, R.drawable.ic_bills);
        mPayBillsLL.setTag(R.id.purpose, "Which Bill?");
        mPayBillsLL.setTag(R.id.hint, "eg. Credit card, Rent");
        mPayBillsLL.setOnClickListener(mCategoryClickListener);
        resetCategory(mPayBillsLL);
        mBikeLL = (LinearLayout) mRootView.findViewById(R.id.bikeLayout);
        mBikeLL.setTag(R.id.color_key, ContextCompat.getColor(mContext, R.color.loc_bike));
        mBikeLL.setTag(R.id.category_key, "Bike");
        mBikeLL.setTag(R.id.icon, mRootView.findViewById(R.id.bikeIcon));
        mBikeLL.setTag(R.id.drawable_id, R.drawable.ic_bike);
        mBikeLL.setTag(R.id.purpose, "Which Bike?");
        mBikeLL.setTag(R.id.hint, "");
        mBikeLL.setOnClickListener(mCategoryClickListener);
        resetCategory(mBikeLL);

        mHomeLL = (LinearLayout) mRootView.findViewById(R.id.homeLayout);
        mHomeLL.setTag(R.id.color_key, ContextCompat.getColor(mContext, R.color.loc_other));
        mHomeLL.setTag(R.id.category_key, "Home");
        mHomeLL.setTag(R.id.icon, mRootView.findViewById(R.id.homeIcon));
        mHomeLL.setTag(R.id.drawable_id, R.drawable.ic_home);
        mHomeLL.setTag(R.id.purpose, "What will you buy?");
        mHomeLL.setTag(R.id.hint, "eg. Furniture, Air conditioner");
        mHomeLL.setOnClickListener(mCategoryClickListener);
        resetCategory(mHomeLL);
        mBusinessLL = (LinearLayout) mRootView.findViewById(R.id.businessLayout);
        mBusinessLL.setTag(R.id.color_key, ContextCompat.getColor(mContext, R.color.loc_mobile_fr));
        mBusinessLL.setTag(R.id.category_key, "Business");
        mBusinessLL.setTag(R.id.icon, mRootView.findViewById(R.id.businessIcon));
        mBusinessLL.setTag(R.id.drawable_id, R.drawable.ic_business);
        mBusinessLL.setTag(R.id.purpose, "What business are you in?");
        mBusinessLL.setTag(R.id.hint, "");
        mBusinessLL.setOnClickListener(mCategoryClickListener);
        resetCategory(mBusinessLL);

        mEmergencyFundLL = (LinearLayout) mRootView.findViewById(R.id.emergencyFundLayout);
        mEmergencyFundLL.setTag(R.id.color_key, ContextCompat.getColor(mContext, R.color.loc_covers));
        mEmergencyFundLL.setTag(R.id.category_key, "Emergency");
        mEmergencyFundLL.setTag(R.id.icon, mRootView.findViewById(R.id.emergencyFundIcon));
        mEmergencyFundLL.setTag(R.id.drawable_id, R.drawable.ic_alert);
        mEmergencyFundLL.setTag(R.id.purpose, "What kind of emergency?");
        mEmergencyFundLL.setTag(R.id.hint, "eg. Month-end, Repairs");
        mEmergencyFundLL.setOnClickListener(mCategoryClickListener);
        resetCategory(mEmergencyFundLL);

        mOtherLL = (LinearLayout) mRootView.findViewById(R.id.otherLayout);
        mOtherLL.setTag(R.id.color_key, ContextCompat.getColor(mContext, R.color.loc_info));
        mOtherLL.setTag(R.id.category_key, "Other");
        mOtherLL.setTag(R.id.icon, mRootView.findViewById(R.id.otherIcon));
        mOtherLL.setTag(R.id.drawable_id, R.drawable.ic_info);
        mOtherLL.setTag(R.id.purpose, "Please enter the purpose");
        mOtherLL.setTag(R.id.hint, "");
        mOtherLL.setOnClickListener(mCategoryClickListener);
        resetCategory(mOtherLL);

        // The title is replaced only when a configured format exists; otherwise the layout's own
        // text stays. LinkMovementMethod makes links in the HTML text respond to taps.
        String textFormat = LOCStrings.getInstance(mContext).mDrawDownViewTitle;
        if(!TextUtils.isEmpty(textFormat)) {
            mTitleTV.setMovementMethod(LinkMovementMethod.getInstance());
            mTitleTV.setText(Html.fromHtml(textFormat), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Returns the inflated root for the parent to place on screen.
     */
    public View GetView() {
        return mRootView;
    }

    /**
     * Has three outcomes: no purpose chosen shows a toast; a name that trims to empty, such as "
     * ", puts an error icon on the field and focuses it; otherwise the category and name go into
     * the drawdown and the parent is told the step is done.
     */
    public void OnAction() {
        if (mSelectedCategory == null) {
            Toast.makeText(mContext, "Please select a purpose", Toast.LENGTH_SHORT).show();
        } else {
            if (TextUtils.isEmpty(mTopupNameET.getText().toString().trim())) {
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_error);
                // setCompoundDrawables does not size the drawable itself, so its bounds are set to
                // its intrinsic width and height first or the icon would not appear.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                mTopupNameET.setCompoundDrawables(null, null, drawable, null);
                mTopupNameET.requestFocus();
            } else {
                mDrawDown.setCategory(((String) mSelectedCategory.getTag(R.id.category_key)));
                // The name is written only when the trimmed text differs from the stored one; for
                // example, with "Goa" stored, typing " Goa " trims to "Goa" and no setName call is
                // made.
                if(!TextUtils.isEmpty(mTopupNameET.getText().toString().trim()) && !TextUtils.equals(mTopupNameET.getText().toString().trim(), mDrawDown.getName())) {
                    mDrawDown.setName(mTopupNameET.getText().toString().trim());
                }
                mParent.OnActionDone();
            }
        }
    }

    /**
     * Restores a previously stored name into the field, hides the keyboard and asks the parent to
     * label its action button "NEXT". The chosen purpose is not restored here, so
     * mSelectedCategory keeps whatever value it had.
     */
    public void OnShow() {
        if(!TextUtils.isEmpty(mDrawDown.getName())) {
            mTopupNameET.setText(mDrawDown.getName());
        }
        mNameEditDoneClickListener.onClick(null);
        mParent.ShowActionText(true, "NEXT");
    }

    /**
     * Drops focus and hides the keyboard so it does not stay open after the parent moves away from
     * this screen.
     */
    public void OnHide() {
        mTopupNameET.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mTopupNameET.getApplicationWindowToken(), 0);
    }

    public void OnDestroy() {
    }

    /**
     * Builds the filled icon for the selected purpose from its colour and drawable resource
     * through CategoryInfo.
     */
    private void setFilledDrawable(ImageView iconView, int color, int bitmapId) {
        Drawable fillerDrawable = CategoryInfo.getCategoryDrawable(mContext, color, mContext.getResources().getDrawable(bitmapId), false, 0);
        iconView.setImageDrawable(fillerDrawable);
    }

    /**
     * Builds the ring icon used for every purpose that is not selected.
     */
    private void setRingDrawable(ImageView iconView, int color, int bitmapId) {
        Drawable ringDrawable = WalnutResourceFactory.getRingDrawable(mContext, bitmapId, color, false);
        iconView.setImageDrawable(ringDrawable);
    }

    /**
     * Expects the icon, colour and drawable tags already set on the layout, as the constructor
     * does before each call.
     */
    public void resetCategory(LinearLayout category) {
        ImageView imageView = (ImageView) category.getTag(R.id.icon);
        int color = (Integer) category.getTag(R.id.color_key);
        int drawable = (Integer) category.getTag(R.id.drawable_id);

        setRingDrawable(imageView, color, drawable);
    }

    /**
     * Grows the icon from zero to 90% of its size around its centre over 200 ms; clearAnimation
     * first stops any running animation, and setFillAfter keeps the icon at 90% once the animation
     * ends.
     */
    private void scaleIconView(View view) {
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        Animation scaleAnimation = new ScaleAnimation(0.0f, 0.9f, 0.0f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        view.startAnimation(scaleAnimation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
