/*
 * Builds one summary card for a single merchant and lets the user rate that merchant's transaction
 * with one of three experience icons. The constructor inflates the card and wires the card-level
 * click. getMerchantView then looks up the child views, keeps several of them in fields, fills the
 * texts according to a numeric key and sets the category icon. The rating listeners depend on
 * those fields, so getMerchantView must run before any icon is tapped. A rating ORs a bit into the
 * transaction's flags, saves the flags through DBHelper, and then setRateView redraws the icons
 * and collapses the picker row with a height animation.
 */
package com.evdevio.walnut.app.views.summary;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.summary.SummaryActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;

import java.text.NumberFormat;

public class MerchantView {

    private static final String TAG = "MerchantView";
    private SummaryActivity.MerchantInfo mMerchantInfo;
    private LinearLayout experienceLL;
    private View.OnClickListener mOnMerchantClickListener;
    private RelativeLayout userExperienceRL;
    private ImageView loveExperienceIV;
    private ImageView happyExperienceIV;
    private ImageView sadExperienceIV;
    private ImageView userExperienceIV;
    private LinearLayout mTopMerchantCV;
    private SummaryActivity mActivity;
    private Button mShareTopMerchantBtn;
    private ImageView merchantMedal;
    private TextView merchantVisits;
    private LinearLayout merchantFooter;
    private View.OnClickListener mShareClickListener;
    private NumberFormat nf;
    /**
     * Stays 0 until getMerchantView sets it to 40dp; the toggle listener and setRateView use it as
     * the expanded height of the picker row.
     */
    private int experienceContainerHeight=0;
    /**
     * Passed as the origin label of every stats hit sent when a rating is chosen.
     */
    private String GAOrigin;

    public MerchantView(SummaryActivity activity, SummaryActivity.MerchantInfo info, String GAOrigin, View.OnClickListener onMerchantClickListener){
        mActivity = activity;
        mMerchantInfo = info;
        mOnMerchantClickListener = onMerchantClickListener;
        // Used only by the key-3 branch, to format the total spend.
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        this.GAOrigin = GAOrigin;
        init();
    }

    private  void init(){
        // Inflated with a null parent, so the caller must add the returned view to a container.
        // The tag carries the merchant info, so a shared click listener can tell which merchant's
        // card was tapped.
        mTopMerchantCV = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.merchant_card, null);
        mTopMerchantCV.setTag(mMerchantInfo);
        mTopMerchantCV.setOnClickListener(mOnMerchantClickListener);
    }

    public void setShareClickListener(View.OnClickListener listener){
        mShareClickListener = listener;
    }

    /**
     * Same result as getMerchantView; both return the one card inflated in init.
     */
    public View getMerchantCard(int merchantKey) {
        return getMerchantView(merchantKey);
    }

    /**
     * Each call repeats the lookups on the same inflated card and overwrites the fields. Calling
     * it again with another key reconfigures that same view rather than making a new one.
     */
    public View getMerchantView(int merchantKey) {
        TextView merchantStatus = (TextView) mTopMerchantCV.findViewById(R.id.merchantStatus);
        mShareTopMerchantBtn = (Button) mTopMerchantCV.findViewById(R.id.shareMerchantButton);
        TextView merchantName = (TextView) mTopMerchantCV.findViewById(R.id.merchantName);
        merchantVisits = (TextView) mTopMerchantCV.findViewById(R.id.merchantVisits);
        TextView merchantSpend = (TextView) mTopMerchantCV.findViewById(R.id.merchantSpend);
        merchantMedal = (ImageView) mTopMerchantCV.findViewById(R.id.merchantMedal);
        Button merchantDetails = (Button) mTopMerchantCV.findViewById(R.id.allMerchantTransactionsButton);
        experienceLL = (LinearLayout) mTopMerchantCV.findViewById(R.id.user_experience_ll);
        experienceContainerHeight = (int)Util.dpToPx(mActivity, 40);
        userExperienceRL = (RelativeLayout) mTopMerchantCV.findViewById(R.id.experienceRL);
        userExperienceRL.setOnClickListener(mUserExperienceClickListener);
        userExperienceIV = (ImageView) mTopMerchantCV.findViewById(R.id.experienceIV);
        loveExperienceIV = (ImageView) mTopMerchantCV.findViewById(R.id.love_experience);
        loveExperienceIV.setTag(mMerchantInfo);
        loveExperienceIV.setOnClickListener(mLoveExperienceClickListener);
        happyExperienceIV = (ImageView) mTopMerchantCV.findViewById(R.id.happy_experience);
        happyExperienceIV.setTag(mMerchantInfo);
        happyExperienceIV.setOnClickListener(mHappyExperienceClickListener);
        sadExperienceIV = (ImageView) mTopMerchantCV.findViewById(R.id.sad_experience);
        sadExperienceIV.setTag(mMerchantInfo);
        sadExperienceIV.setOnClickListener(mSadExperienceClickListener);

        RelativeLayout merchantLL = (RelativeLayout) mTopMerchantCV.findViewById(R.id.merchantTagRL);
        mShareTopMerchantBtn.setTag(mMerchantInfo);
        // mShareClickListener is read at this point, so setShareClickListener has to be called
        // before this method for the button to get it; a later call does not reach the button.
        mShareTopMerchantBtn.setOnClickListener(mShareClickListener);
        merchantDetails.setTag(mMerchantInfo);
        merchantDetails.setOnClickListener(mOnMerchantClickListener);
        merchantFooter = (LinearLayout) mTopMerchantCV.findViewById(R.id.merchantFooter);
        int visits = mMerchantInfo.getVisitsCount();
        merchantName.setText(Util.toCamelCase(mMerchantInfo.getMerchant()));
        // Traced: 1 visit gives "1 Visit", 3 gives "3 Visits", and 0 gives "0 Visit" because 0 > 1
        // is false. The view is hidden on the next line for every key.
        merchantSpend.setText(visits + ((visits > 1) ? " Visits":" Visit"));
        merchantSpend.setVisibility(View.GONE);
        // 2: new merchant, 1: frequent merchant, 3: biggest spend
        if(merchantKey == 2){
            // Only the new-merchant card calls setRateView while it is being built, so only this
            // card shows the picker or the current rating at once. For keys 1 and 3 the experience
            // views keep their layout defaults. Any other key leaves the status and visit texts as
            // the layout sets them.
            merchantStatus.setText("New Visit");
            setRateView(false);
            merchantSpend.setVisibility(View.GONE);
            merchantDetails.setVisibility(View.INVISIBLE);
        }else if(merchantKey == 1){
            merchantStatus.setText("Favorite ");
            merchantVisits.setText(mMerchantInfo.getVisitsCount() + " visits so far");
        }else if(merchantKey == 3){
            merchantStatus.setText("Favorite ");
            merchantSpend.setText(nf.format(mMerchantInfo.getTotalSpends()));
            // setRateView overwrites this text whenever a rating is drawn.
            merchantVisits.setText(mMerchantInfo.getVisitsCount() + " visits in last 30 days");
        }
        CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(mActivity, mMerchantInfo.getTxn().getTxnCategories());
        // The copy is typed from isCustomCategory, so the icon is drawn as a user or a built-in
        // category to match the original.
        int type = (categoryInfo.isCustomCategory()) ? CategoryInfo.TYPE_USER_CATEGORY : CategoryInfo.TYPE_WALNUT_CATEGORY;
        CategoryInfo categoryInfoNew = new CategoryInfo(categoryInfo.getCategory(),categoryInfo.getCategoryName(),categoryInfo.getColor(), type);
        Drawable categoryIcon = categoryInfoNew.getDrawableFilledWithPadding(mActivity, 0);
        merchantMedal.setImageDrawable(categoryIcon);
        return mTopMerchantCV;
    }

    private View.OnClickListener mLoveExperienceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tapping the rating that is already selected returns early, so the flags, the
            // database row and the stats hit are left unchanged.
            if (mMerchantInfo.getTxn().isRateLoved())
                return;
            // The three rating listeners differ only in this value and the guard above: 2048, 4096
            // and 8192 are single, separate bits (2^11, 2^12, 2^13).
            int flag = 2048;
            updateUserExperience(flag);
            // Runs after the flags are saved, so the redraw reads the new rating and collapses the
            // picker with animation.
            setRateView(true);
            WalnutApp.getInstance().sendAppStatsHit(GAOrigin, "UserExperienceSelected", 0L);
        }
    };

    private View.OnClickListener mHappyExperienceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mMerchantInfo.getTxn().isRateHappy())
                return;
            int flag = 4096;
            updateUserExperience(flag);
            setRateView(true);
            WalnutApp.getInstance().sendAppStatsHit(GAOrigin, "UserExperienceSelected", 0L);
        }
    };

    private View.OnClickListener mSadExperienceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mMerchantInfo.getTxn().isRateSad())
                return;
            int flag = 8192;
            updateUserExperience(flag);
            setRateView(true);
            WalnutApp.getInstance().sendAppStatsHit(GAOrigin, "UserExperienceSelected", 0L);
        }
    };

    private View.OnClickListener mUserExperienceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles the picker between 0 and its full height; when it is INVISIBLE, neither
            // branch runs and the tap does nothing.
            if(experienceLL.getVisibility() == View.GONE){
                scaleExperienceView(0,experienceContainerHeight,experienceLL);
            }else if(experienceLL.getVisibility() == View.VISIBLE){
                scaleExperienceView(experienceContainerHeight,0, experienceLL);
            }
        }
    };
    
    private void setRateView(boolean animate){
        Transaction tr = mMerchantInfo.getTxn();
        // All three icons are reset to inactive first, so only the current rating stays
        // highlighted after a change.
        loveExperienceIV.setImageResource(R.drawable.insightsview_love_inactive);
        sadExperienceIV.setImageResource(R.drawable.insightsview_sad_inactive);
        happyExperienceIV.setImageResource(R.drawable.insightsview_happy_inactive);
        merchantFooter.setVisibility(View.VISIBLE);
        userExperienceRL.setVisibility(View.VISIBLE);
        // Checked in the order loved, happy, sad, so if more than one rating bit is set, the
        // earlier one wins.
        if(tr.isRateLoved()){
            merchantVisits.setText("Loved it!");
            userExperienceIV.setImageResource(R.drawable.insightsview_love_active);
            loveExperienceIV.setImageResource(R.drawable.insightsview_love_active);
            merchantFooter.setVisibility(View.VISIBLE);
            scaleIconView(userExperienceIV);
            if (animate)
                scaleExperienceView(experienceContainerHeight, 0, experienceLL);
            else experienceLL.setVisibility(View.GONE);
        }else if(tr.isRateHappy()){
            merchantVisits.setText("Decent!");
            userExperienceIV.setImageResource(R.drawable.insightsview_happy_active);
            happyExperienceIV.setImageResource(R.drawable.insightsview_happy_active);
            // Only the happy and sad branches show the share button; the loved branch leaves its
            // visibility as it was.
            mShareTopMerchantBtn.setVisibility(View.VISIBLE);
            merchantFooter.setVisibility(View.VISIBLE);
            scaleIconView(userExperienceIV);
            if (animate)
                scaleExperienceView(experienceContainerHeight, 0, experienceLL);
            else experienceLL.setVisibility(View.GONE);
        }else if(tr.isRateSad()){
            merchantVisits.setText("Sad!");
            userExperienceIV.setImageResource(R.drawable.insightsview_sad_active);
            sadExperienceIV.setImageResource(R.drawable.insightsview_sad_active);
            merchantFooter.setVisibility(View.VISIBLE);
            mShareTopMerchantBtn.setVisibility(View.VISIBLE);
            scaleIconView(userExperienceIV);
            if (animate)
                scaleExperienceView(experienceContainerHeight, 0, experienceLL);
            else experienceLL.setVisibility(View.GONE);
        }else{
            // No rating yet: the picker is shown open, and the summary icon and footer are hidden
            // until a rating is chosen.
            merchantVisits.setText("How was your experience?");
            experienceLL.setVisibility(View.VISIBLE);
            userExperienceRL.setVisibility(View.GONE);
            merchantFooter.setVisibility(View.GONE);
        }
    }

    private void scaleExperienceView(final int original, final int target, final View view){
        // Animates the layout height from original to target over 200 ms at a linear pace; for
        // example, 0 to the 40dp height expands the row.
        ValueAnimator animation = ValueAnimator.ofInt(original, target).setDuration(200);
        animation.setInterpolator(new LinearInterpolator());
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = val;
                // The new height takes effect only after a layout pass, so one is requested on
                // each frame.
                view.requestLayout();
            }
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // An expanding row must be visible before it grows from 0, or its frames would not
                // be seen.
                if (original == 0) experienceLL.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A collapse ends as GONE so the row takes no space. A cancelled animation skips
                // this step, because onAnimationCancel is empty.
                if (target == 0) experienceLL.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animation.start();
    }

    private void scaleIconView(View view){
        // Stops any earlier scale on the view, so a rating change restarts the pop from zero.
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        // Grows from 0 to 90% around the view's centre; fillAfter keeps it at 0.9 after the 200 ms
        // end instead of snapping back to full size.
        ScaleAnimation scale = new ScaleAnimation(0 , (float) 0.9, 0, (float) 0.9, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        scale.setDuration(200);
        scale.setFillAfter(true);
        view.startAnimation(scale);
    }

    private void updateUserExperience(int flag){
        Transaction tr = mMerchantInfo.getTxn();
        // Read before the flags change, so the share prompt below fires only when the transaction
        // had no rating before.
        boolean isRated = tr.isRated();
        // The reset runs before the new bit is ORed in. For example, if 1 remains after the reset
        // and 4096 is chosen, the stored flags become 4097.
        tr.resetRateFlag();
        flag = flag | tr.getFlags();
        tr.setFlags(flag);
        DBHelper dbHelper = DBHelper.getInstance(mActivity);
        ContentValues values = new ContentValues();
        // Only the flags column is written for this transaction.
        values.put("flags", tr.getFlags());
        dbHelper.updateTransaction(tr, values);

        if(!isRated){
            // Triggers the share listener as if the button were tapped. This happens before the
            // caller's setRateView redraw.
            mShareTopMerchantBtn.performClick();
        }
    }

}
