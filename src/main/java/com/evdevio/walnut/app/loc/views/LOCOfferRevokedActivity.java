/*
 * Shows a screen saying either that a loan offer was revoked or that no offer exists yet, chosen
 * by the "action" extra. Callers build the intent with one of the two static factories: one
 * carries a uuid, the other an action. onCreate restores uuid and action from the intent or from
 * saved state, loads the loan application, and fills header and footer from LOCStrings. Tapping
 * home or the action container closes the screen, and in the revoke case it first writes offer
 * status 6 and starts a sync.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LOCOfferRevokedActivity extends AppCompatActivity {

    private static final String TAG = "LOCOfferRevokedActivity";

    private String mUUID;
    private LoanApplication mLoanApplication;
    private String mAction;

    private TextView mHeader;
    private TextView mFooter;

    private ImageButton mHome;
    private View mActionContainer;

    /**
     * Builds the revoke-case intent; mAction stays null, so the home click later records the
     * status change on this application.
     */
    public static Intent launchIntent(Context context, String uuid) {
        Intent newIntent = new Intent(context, LOCOfferRevokedActivity.class);
        newIntent.putExtra("uuid", uuid);
        return newIntent;
    }

    /**
     * Builds the no-offer intent without a uuid, so onCreate falls back to the most recent
     * application, which may be absent.
     */
    public static Intent launchIntentForNoOffer(Context context, String action){
        Intent newIntent = new Intent(context, LOCOfferRevokedActivity.class);
        newIntent.putExtra("action", action);
        return newIntent;
    }

    private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the revoke flow, with no action, writes status 6 to the database and starts a
            // sync; the no-offer flow just closes.
            if(TextUtils.isEmpty(mAction)) {
                mLoanApplication.setOfferStatus(6);
                WalnutApp.getInstance().getDbHelper().updateOfferStatus(mLoanApplication);
                LOCService.startServiceToSyncLoanApplication(LOCOfferRevokedActivity.this, TAG);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_offer_revoked);

        // A fresh launch reads the extras; a recreated activity reads the values
        // onSaveInstanceState stored under the same keys.
        if(savedInstanceState == null){
            mUUID = getIntent().getStringExtra("uuid");
            mAction = getIntent().getStringExtra("action");
        }
        else {
            mUUID = savedInstanceState.getString("uuid");
            mAction = savedInstanceState.getString("action");
        }

        // A missing or empty uuid, as in the no-offer intent, falls back to the most recent
        // application, which may be null.
        if(!TextUtils.isEmpty(mUUID))
            mLoanApplication = WalnutApp.getInstance().getDbHelper().getLoanApplicationByUUID(mUUID);
        else {
           mLoanApplication = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();
        }

        FrameLayout headerInsetPadding = (FrameLayout) findViewById(R.id.header_inset_padding);
        FrameLayout actionInsetPadding = (FrameLayout) findViewById(R.id.action_inset_padding);
        Util.adjustCutoutDisplayFromParent(headerInsetPadding, actionInsetPadding);

        mHome = (ImageButton)findViewById(R.id.home);
        mHome.setOnClickListener(mHomeClickListener);

        mActionContainer = findViewById(R.id.action_container);
        mActionContainer.setOnClickListener(mHomeClickListener);

        mHeader = (TextView)findViewById(R.id.header);
        mFooter = (TextView)findViewById(R.id.footer);

        // A null application ends the screen only outside the "NoOfferAction" flow; finish() does
        // not return, so the tracker hit below is still sent.
        if(mLoanApplication == null && !TextUtils.equals(mAction, "NoOfferAction")) {
            Toast.makeText(this, "Loan application not found", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            setupViews();
        }

        Tracker tracker = ((WalnutApp) getApplication()).getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "------ onSaveInstanceState -------");
        outState.putString("uuid", mUUID);
        outState.putString("action", mAction);
    }

    private void setupViews(){
        // Link movement makes anchors in the HTML header and footer clickable.
        mHeader.setMovementMethod(LinkMovementMethod.getInstance());
        mFooter.setMovementMethod(LinkMovementMethod.getInstance());

        // No-offer text prefers the LOCStrings values and falls back to bundled resources when
        // they are empty; the revoke text has no such fallback.
        if(TextUtils.equals(mAction, "NoOfferAction")){
            String header = LOCStrings.getInstance(this).mOfferCountdownHeader;
            String footer = LOCStrings.getInstance(this).mOfferCountdownFooter;
            header = (TextUtils.isEmpty(header)) ? getString(R.string.loc_offer_countdown): header;
            footer = (TextUtils.isEmpty(footer)) ? getString(R.string.loc_offer_countdown_drops) : footer;

            mHeader.setText(Html.fromHtml(header),
                    TextView.BufferType.SPANNABLE);

            mFooter.setText(Html.fromHtml(footer),
                    TextView.BufferType.SPANNABLE);
        }
        else {
            mHeader.setText(Html.fromHtml(LOCStrings.getInstance(this).mRevokeHeader),
                    TextView.BufferType.SPANNABLE);

            mFooter.setText(Html.fromHtml(LOCStrings.getInstance(this).mRevokeFooter),
                    TextView.BufferType.SPANNABLE);
        }
    }

}
