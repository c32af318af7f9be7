/*
 * Builds and drives the introductory screen of the loan registration flow. GetView inflates the
 * layout once and caches its widgets. OnShow then fills the header, the maximum amount, the
 * promotion and the sub-texts from the shared LOCStrings values, and sets the parent's action
 * button. OnAction records a stats hit and may advance and persist the loan status. It then sets
 * the join flag, starts a background sync of the application, and hands control back to the
 * parent. saveState and restoreState keep only whether the view was built, so a restore rebuilds
 * it through GetView.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.StringAdapter;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;

public class LOCIntroView implements LOCRegistrationViewInterface {
    private static final String TAG = LOCIntroView.class.getSimpleName();;

    private Context mContext = null;
    private LoanApplication mLoanApplication = null;
    private LOCRegistrationParentInterface mParent = null;

    private FrameLayout mRootView = null;
    private TextView mHeader = null, mPromotion = null;
    private TextView mText1 = null, mText2 = null, mText3 = null;
    /**
     * Currency formatter taken from the app in GetView; OnShow uses it for the maximum amount, so
     * it stays null until the view is built.
     */
    private NumberFormat nf;

    private TextView mTncView, mFaqView;

    private LinearListView mTextList = null;
    private TextView mAmount = null;
    private RelativeLayout mRvPromotion = null;

    private LayoutInflater mInflater = null;

    public LOCIntroView(Context context, LoanApplication loanApplication, LOCRegistrationParentInterface parent) {
        mContext = context;
        mLoanApplication = loanApplication;
        mParent = parent;
    }

    @Override
    public View GetView() {
        // Builds the layout only on the first call and returns the same cached instance
        // afterwards; OnShow relies on this having run, because every widget field and nf are
        // assigned only here.
        if(mRootView == null) {
            nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
            mInflater = LayoutInflater.from(mContext);
            // Inflated with a null parent, so whoever calls GetView must attach the returned view
            // itself.
            mRootView = (FrameLayout)mInflater.inflate(R.layout.fragment_loc_intro_layout, null);
            mRootView.setTag("Intro");
            mHeader = (TextView)mRootView.findViewById(R.id.loc_intro_header);

            mTncView = (TextView)mRootView.findViewById(R.id.loc_view_tnc);
            mFaqView = (TextView)mRootView.findViewById(R.id.loc_faqs);

            mTextList = (LinearListView)mRootView.findViewById(R.id.loc_intro_list);
            mText1 = (TextView)mRootView.findViewById(R.id.loc_intro_text1);
            mText2 = (TextView)mRootView.findViewById(R.id.loc_intro_text2);
            mText3 = (TextView)mRootView.findViewById(R.id.loc_intro_text3);
            mAmount = (TextView)mRootView.findViewById(R.id.loc_offer_amount);
            mRvPromotion = (RelativeLayout)mRootView.findViewById(R.id.rv_promotion);
            mPromotion = (TextView)mRootView.findViewById(R.id.loc_intro_promotion);

            mTncView.setOnClickListener(mTncClickListener);
            mFaqView.setOnClickListener(mFaqClickListener);
        }

        return mRootView;
    }

    /**
     * Field initializers run before the constructor body, but the listener reads mContext only at
     * click time, by which point it is set.
     */
    private View.OnClickListener mTncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mContext.startActivity(LOCInformationActivity.launchLOCTNCIntent(mContext));
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mContext.startActivity(LOCInformationActivity.launchLOCFAQIntent(mContext));
        }
    };

    @Override
    public void OnShow() {
        // The action button is always enabled here; its label depends on the status: 1 gives GET
        // STARTED, any other value gives CONTINUE.
        mParent.EnableActionText(true);
        if(mLoanApplication.getStatus() == 1) {
            mParent.ShowActionText(true, "GET STARTED");
        } else {
            mParent.ShowActionText(true, "CONTINUE");
        }

        // Values are read from the shared LOCStrings instance on every show, so changed values
        // appear on the next OnShow.
        LOCStrings locStrings = LOCStrings.getInstance(mContext);

        // A non-empty header is parsed as HTML and given LinkMovementMethod so its links respond
        // to taps; otherwise the bundled string resource is shown as plain text.
        if(!TextUtils.isEmpty(locStrings.mOfferIntroHeader)) {
            mHeader.setMovementMethod(LinkMovementMethod.getInstance());
            mHeader.setText(Html.fromHtml(locStrings.mOfferIntroHeader), TextView.BufferType.SPANNABLE);
        } else {
            mHeader.setText(mContext.getResources().getString(R.string.loc_offer_intro_header));
        }

        // Only a positive maximum is written; null or zero leaves the amount text as the layout or
        // an earlier show set it. For example, 50000 is rendered through nf, the app's currency
        // format.
        if(locStrings.mLOCMaxAmount != null && locStrings.mLOCMaxAmount > 0)
            mAmount.setText(nf.format(locStrings.mLOCMaxAmount));

        // The promotion block appears only with non-empty text and is hidden otherwise, so a
        // promotion removed between shows disappears.
        if(locStrings.mLOCPromotion != null && !TextUtils.isEmpty(locStrings.mLOCPromotion)) {
            mPromotion.setText(locStrings.mLOCPromotion);
            mRvPromotion.setVisibility(View.VISIBLE);
        } else {
            mRvPromotion.setVisibility(View.GONE);
        }

        // A non-empty list takes priority: each entry becomes a row from item_loc_intro_text via
        // StringAdapter, and the three fixed text fields are hidden.
        if(locStrings.mOfferSubTextList != null && locStrings.mOfferSubTextList.size() > 0) {
            StringAdapter stringAdapter = new StringAdapter(mContext, R.layout.item_loc_intro_text, locStrings.mOfferSubTextList);
            mTextList.setAdapter(stringAdapter);

            mTextList.setVisibility(View.VISIBLE);
            mText1.setVisibility(View.GONE);
            mText2.setVisibility(View.GONE);
            mText3.setVisibility(View.GONE);
        } else {
            // Without a list, each fixed field is filled from its HTML text when non-empty; an
            // empty text leaves that field's visibility as the layout or an earlier show left it.
            mTextList.setVisibility(View.GONE);

            if (locStrings.mOfferSubText1 != null && !TextUtils.isEmpty(locStrings.mOfferSubText1)) {
                mText1.setMovementMethod(LinkMovementMethod.getInstance());
                mText1.setText(Html.fromHtml(locStrings.mOfferSubText1), TextView.BufferType.SPANNABLE);
                mText1.setVisibility(View.VISIBLE);
            }

            if (locStrings.mOfferSubText2 != null && !TextUtils.isEmpty(locStrings.mOfferSubText2)) {
                mText2.setMovementMethod(LinkMovementMethod.getInstance());
                mText2.setText(Html.fromHtml(locStrings.mOfferSubText2), TextView.BufferType.SPANNABLE);
                mText2.setVisibility(View.VISIBLE);
            }

            if (locStrings.mOfferSubText3 != null && !TextUtils.isEmpty(locStrings.mOfferSubText3)) {
                mText3.setMovementMethod(LinkMovementMethod.getInstance());
                mText3.setText(Html.fromHtml(locStrings.mOfferSubText3), TextView.BufferType.SPANNABLE);
                mText3.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void OnRefresh(LoanApplication loanApplication, Intent i) {
        // Only swaps the application object; the widgets reflect it on the next OnShow, and
        // OnAction then reads the new status.
        mLoanApplication = loanApplication;
    }

    @Override
    public void OnAction() {
        // The stats hit is sent on every tap, whatever the status.
        WalnutApp.getInstance().sendAppStatsHit("LOCGetStartedClicked");

        // Statuses 1 and 2 become 3 and are written to the database before the sync below is
        // started; any other status is left unchanged.
        if(mLoanApplication.getStatus() == 1 || mLoanApplication.getStatus() == 2) {
            //Mark the offer as started and save it
            mLoanApplication.setStatus(3);
            WalnutApp.getInstance().getDbHelper().updateLoanStatus(mLoanApplication);
        }

        // The join flag and the sync run on every tap, after which the parent moves the flow on.
        LOCUtil.setOfferJoinFlag(mContext, true);
        LOCService.startServiceToSyncLoanApplication(mContext, TAG);

        mParent.OnActionDone();
    }

    @Override
    public void OnHide() {

    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void saveState(Bundle outState) {
        // Stores only whether the view was built, under the TAG key; widget contents need no
        // saving because OnShow fills them again.
        if(mRootView != null)
            outState.putBoolean(TAG, true);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // getBoolean yields false when the key is missing, so a view that was never built stays
        // unbuilt after a restore.
        if(savedInstanceState.getBoolean(TAG))
            GetView();
    }
}
