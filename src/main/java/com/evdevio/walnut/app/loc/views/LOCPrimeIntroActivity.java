/*
 * Presents the Prime credit-line introduction and lets the user register interest through the
 * action container. The visibility of the thank-you message acts as the click state: while it is
 * hidden, a tap sends interest through LOCApi.showLOCInterest, and success sets
 * "Pref-LoanInterestShown" and opens LOCPrimeIntroInfoActivity with request code 4518. While it is
 * visible, a tap opens that screen directly unless "Pref-LoanPANShared" is set. A RESULT_OK from
 * that screen, or both preferences being set at creation, greys out the button and shows the
 * message. Text comes from LOCStrings with hard-coded fallbacks.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.StringAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;

import java.util.Calendar;

public class LOCPrimeIntroActivity extends AppCompatActivity {

    private static final String TAG = "LOCPrimeIntroActivity";

    private TextView mAction;
    private TextView mFaq;
    private TextView mTnc;
    private ScrollView mScrollView;
    private FrameLayout mActionContainer;
    private TextView mInterestedMsg;
    private LinearListView mListView;
    private ImageButton mHome;
    private ProgressBar mActionProgress;

    // SP
    private SharedPreferences mSp;
    private String mActionStr;
    private TextView mIntroTitleTV;

    private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener mTncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(LOCInformationActivity.launchLOCTNCIntent(LOCPrimeIntroActivity.this));
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(LOCInformationActivity.launchLOCFAQIntent(LOCPrimeIntroActivity.this));
        }
    };

    /**
     * Reads mActionStr and mSp, which onCreate sets before any click can happen.
     */
    private View.OnClickListener mInterestedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // For the no-offer card flow, sends an analytics hit with the days remaining in the
            // card's display window. If daysBetween gives 3 and the stored window is 7, the hit
            // carries 3; if it gives 10 with a window of 7, or 0, nothing is sent.
            if(TextUtils.equals(mActionStr, "LOCNoOfferCard") && LOCUtil.isShowNoOfferCard(LOCPrimeIntroActivity.this)){
                Calendar showAfter = Calendar.getInstance();
                // The default of -1 marks an unset end date, which the positive check below skips.
                long timeInMillis = mSp.getLong("Pref-ShowNoOfferCardTillDate", -1L);
                if(timeInMillis > 0){
                    showAfter.setTimeInMillis(timeInMillis);
                    int daysLeft = Util.DateTimeUtil.daysBetween(Calendar.getInstance(), showAfter);
                    int totalDays = mSp.getInt("Pref-ShowNoOfferCardForDays", 0);
                    Log.e(TAG, "LoanSpendsLayout daysLeft "+daysLeft+" totalDays "+totalDays);
                    if(daysLeft > 0 && totalDays > 0 && daysLeft <= totalDays){
                        WalnutApp.getInstance().sendAppStatsHit("NewUserInterestedClicked", "DaysLeft", daysLeft);
                    }
                }
            }

            // The container is disabled and the spinner shown until the callback re-enables them,
            // so a disabled view ignores further taps while a request is pending.
            if(mInterestedMsg.getVisibility() == View.GONE){
                mActionProgress.setVisibility(View.VISIBLE);
                mActionContainer.setEnabled(false);

                LOCApi.showLOCInterest(LOCPrimeIntroActivity.this, null, new LOCApi.OnCompleteListenerHelper() {
                    @Override
                    public void OnComplete(int code, Object objectOrMsg) {
                        mActionProgress.setVisibility(View.GONE);
                        mActionContainer.setEnabled(true);
                        // Code 0 means success; any other code shows a network toast and leaves
                        // the preference unset, so the next tap sends the request again.
                        if(code == 0){
                            PreferenceManager.getDefaultSharedPreferences(LOCPrimeIntroActivity.this).edit()
                                    .putBoolean("Pref-LoanInterestShown", true).apply();
                            startActivityForResult(LOCPrimeIntroInfoActivity.launchIntent(LOCPrimeIntroActivity.this, mActionStr), 4518);
                        }
                        else {
                            Toast.makeText(LOCPrimeIntroActivity.this, "Please check your network settings and try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else if(!PreferenceManager.getDefaultSharedPreferences(LOCPrimeIntroActivity.this).getBoolean("Pref-LoanPANShared", false)){
                startActivityForResult(LOCPrimeIntroInfoActivity.launchIntent(LOCPrimeIntroActivity.this, mActionStr), 4518);
            }
        }
    };

    public static Intent launchIntent(Context packageContext) {
        return new Intent(packageContext, LOCPrimeIntroActivity.class);
    }

    /**
     * The action, such as "LOCNoOfferCard", travels as the intent action rather than as an extra,
     * and onCreate reads it with getAction().
     */
    public static Intent launchIntent(Context packageContext, String action) {
        Intent newIntent = new Intent(packageContext, LOCPrimeIntroActivity.class);
        newIntent.setAction(action);
        return newIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_prime_intro);

        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        // A recreated activity takes the action from onSaveInstanceState, because getIntent()
        // would return the original intent either way.
        if(savedInstanceState == null){
            mActionStr = getIntent().getAction();
        }
        else {
            mActionStr = savedInstanceState.getString("action");
        }

        LinearLayout headerInsetPadding = (LinearLayout) findViewById(R.id.header_inset_padding);
        FrameLayout actionInsetPadding = (FrameLayout) findViewById(R.id.action_inset_padding);
        Util.adjustCutoutDisplayFromParent(headerInsetPadding, actionInsetPadding);

        mHome = (ImageButton) findViewById(R.id.home);
        mHome.setOnClickListener(mHomeClickListener);

        mIntroTitleTV = (TextView) findViewById(R.id.intro_title);

        mAction = (TextView) findViewById(R.id.action_msg_tv);

        mFaq = (TextView) findViewById(R.id.faq);
        mFaq.setOnClickListener(mFaqClickListener);

        mTnc = (TextView) findViewById(R.id.tnc);
        mTnc.setOnClickListener(mTncClickListener);

        mScrollView = (ScrollView) findViewById(R.id.intro_scrollview);
        mInterestedMsg = (TextView) findViewById(R.id.interested_msg_tv);
        mListView = (LinearListView) findViewById(R.id.bullets);
        mActionProgress = (ProgressBar) findViewById(R.id.action_progress);
        Drawable mDrawable = mActionProgress.getIndeterminateDrawable();
        // Tints the indeterminate spinner white so it shows on the action container.
        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

        mActionContainer = (FrameLayout) findViewById(R.id.action_container);
        mActionContainer.setOnClickListener(mInterestedClickListener);

        // Both preferences set disables the button and shows the message; interest shown without a
        // PAN leaves both as laid out; no interest yet enables the button and hides the message.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Pref-LoanInterestShown", false)){
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Pref-LoanPANShared", false)){
                enableInterestedButton(false);
                mInterestedMsg.setVisibility(View.VISIBLE);
            }
        }
        else {
            enableInterestedButton(true);
            mInterestedMsg.setVisibility(View.GONE);
        }

        LOCStrings locStrings = LOCStrings.getInstance(this);

        mScrollView.setVisibility(View.VISIBLE);

        // Server text may hold HTML links, so link movement is enabled only for it; the fallback
        // is plain text.
        if(!TextUtils.isEmpty(locStrings.mOfferInterested)){
            mInterestedMsg.setMovementMethod(LinkMovementMethod.getInstance());
            mInterestedMsg.setText(Html.fromHtml(locStrings.mOfferInterested), TextView.BufferType.SPANNABLE);
        }
        else {
            mInterestedMsg.setText("Thank you for your interest. Keep using Walnut, and you will be eligible for Prime soon");
        }

        // The bullet list gets an adapter only when LOCStrings has at least one item; otherwise it
        // stays empty.
        if(locStrings.mOfferPreviewSubTextList != null && locStrings.mOfferPreviewSubTextList.size() > 0){
            StringAdapter adapter = new StringAdapter(this, R.layout.list_item_string, locStrings.mOfferPreviewSubTextList);
            mListView.setAdapter(adapter);
        }

        if(!TextUtils.isEmpty(locStrings.mLOCInterestedTitle)){
            mIntroTitleTV.setMovementMethod(LinkMovementMethod.getInstance());
            mIntroTitleTV.setText(Html.fromHtml(locStrings.mLOCInterestedTitle), TextView.BufferType.SPANNABLE);
        }
        else{
            mIntroTitleTV.setText("Khushiyon ka ATM - get a FREE credit line with Prime");
        }

        Tracker tracker = ((WalnutApp) getApplication()).getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            // 4518 matches both startActivityForResult calls in the click listener; any result
            // other than RESULT_OK leaves the button and message unchanged.
            case 4518:
                if(resultCode == Activity.RESULT_OK){
                    enableInterestedButton(false);
                    mInterestedMsg.setVisibility(View.VISIBLE);
                }
                break;
            default:
                Log.i(TAG, getString(R.string.loc_res_defalut, requestCode));
        }
    }

    /**
     * Disabling also drops alpha to 0.4, so the disabled state is visible as well as blocking
     * clicks.
     */
    public void enableInterestedButton(boolean isTrue) {
        if (isTrue) {
            mActionContainer.setAlpha(1);
            mActionContainer.setEnabled(true);
        } else {
            mActionContainer.setAlpha(0.4f);
            mActionContainer.setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only the action is saved, because onCreate rebuilds the button and message state from the
     * shared preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "------ onSaveInstanceState -------");
        outState.putString("action", mActionStr);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
