/*
 * Shows the stored terms of one loan application, found by the UUID it was launched with. onCreate
 * reads that UUID from the launch intent or from saved state and loads the application from
 * DBHelper; if none is found the activity finishes. Otherwise it fills in the name, address,
 * top-up limit, EMI tenure, interest rate, photo and lending-partner branding. Click listeners
 * open the FAQ, terms, top-ups, EMI check and a support email. onSaveInstanceState stores the UUID
 * so that a recreated activity reloads the same application.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.StorageManager;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.UnknownHostException;
import java.text.NumberFormat;

public class LOCTermsActivity extends AppCompatActivity {

    /**
     * Used as the log tag, as the analytics screen name, and as the source value passed to the EMI
     * check screen.
     */
    private static final String TAG = LOCTermsActivity.class.getSimpleName();

    private DBHelper mDBHelper;
    private LoanApplication mLoanApplication;
    /**
     * Key for the database lookup; it is saved and restored under "uuid", the same key
     * launchIntent uses, so both paths in onCreate read it the same way.
     */
    private String mUUID;
    /**
     * Currency formatter from the application object, used to show the top-up limit.
     */
    private NumberFormat nf;
    private ImageButton mHome;

    private TextView mName;
    private TextView mAddress;
    private TextView mTopUpLimit;
    private TextView mEMITenure;
    private TextView mInterestRate;
    private TextView mLendingPartnerTV;
    private TextView mNeedHelp, mFaq, mTnc, mYourTopups;

    private TextView mCheckEMI;

    private ImageView mPhoto;
    private ImageView mLendingPartnerIV;

    /**
     * Set to the logo bitmap once Glide delivers it; it stays null while the load is pending or if
     * it fails.
     */
    private Bitmap imageBitmap = null;

    /**
     * Puts the UUID under "uuid", which onCreate reads only when there is no saved instance state.
     */
    public static Intent launchIntent(Context context, String uuid) {
        Intent intent = new Intent(context, LOCTermsActivity.class);
        intent.putExtra("uuid", uuid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loc_terms);

        // Status bar colouring needs API 21 or later, and the translucent flag is cleared so that
        // the set colour can show.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.state_bar_yellow));
        }

        // After recreation the saved state is used instead of the original intent.
        if (savedInstanceState == null) {
            mUUID = getIntent().getStringExtra("uuid");
        } else {
            mUUID = savedInstanceState.getString("uuid");
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        // If no application matches the UUID, finish() is called, but onCreate carries on, so the
        // analytics screen view below is still sent.
        mLoanApplication = mDBHelper.getLoanApplicationByUUID(mUUID);
        if(mLoanApplication != null) {
            mHome = (ImageButton) findViewById(R.id.home);
            mHome.setOnClickListener(mHomeClickListener);

            mName = findViewById(R.id.name);
            mAddress = findViewById(R.id.address);
            mTopUpLimit = findViewById(R.id.top_up_limit);
            mEMITenure = findViewById(R.id.emi_tenure);
            mInterestRate = findViewById(R.id.interest_rate);
            mLendingPartnerTV = findViewById(R.id.lending_partner_name);

            mNeedHelp = findViewById(R.id.need_help);
            mNeedHelp.setOnClickListener(mSupportEmailClickListener);
            mFaq = findViewById(R.id.faq);
            mFaq.setOnClickListener(mFaqClickListener);

            mTnc = findViewById(R.id.T_C);
            mTnc.setVisibility(View.VISIBLE);
            mTnc.setOnClickListener(mTncClickListener);

            mYourTopups = findViewById(R.id.your_topups);
            // The top-ups link is hidden when there are no successful drawdowns; its listener is
            // attached either way.
            if(mDBHelper.getAllSuccessfulDrawDown().isEmpty()) {
                mYourTopups.setVisibility(View.GONE);
            }
            mYourTopups.setOnClickListener(mYourTopupsClickListener);

            mPhoto = findViewById(R.id.photo);
            mLendingPartnerIV = findViewById(R.id.lending_partner_icon);

            mCheckEMI = findViewById(R.id.check_emi_cta);
            mCheckEMI.setOnClickListener(mCheckEMIListener);
            // The EMI button is only made visible here; when drawdown is not allowed it keeps the
            // visibility set in the layout.
            if(mLoanApplication.isDrawDownAllowed()) {
                mCheckEMI.setVisibility(View.VISIBLE);
            }

            setupLendingPartnerLogo();

            // The photo is drawn, with rounded corners, only when a local copy exists; otherwise
            // the layout's default image stays.
            if (LoanApplication.existsLocally(mLoanApplication.getUserPhoto())) {
                Bitmap b = StorageManager.getImageBitmap(mLoanApplication.getUserPhoto().getLocalUrl());
                mPhoto.setImageDrawable(Util.BitmapUtil.getRoundedCornerBitmap(b, getResources()));
            }

            mName.setText(mLoanApplication.getName());
            // A missing or empty address leaves the field at its layout text.
            if(mLoanApplication.getCurrentAddress()!=null && !TextUtils.isEmpty(mLoanApplication.getCurrentAddress().getCompleteAddress()))
                mAddress.setText(mLoanApplication.getCurrentAddress().getCompleteAddress());
            mTopUpLimit.setText(nf.format(mLoanApplication.getAmount()));

            // The tenure text comes from LOCStrings, with a fixed fallback when that string is
            // empty.
            if(!TextUtils.isEmpty(LOCStrings.getInstance(this).mLOCEmiTenure))
                mEMITenure.setText(LOCStrings.getInstance(this).mLOCEmiTenure);
            else
                mEMITenure.setText("3/6/12 months");

            mInterestRate.setText(mLoanApplication.getInterestRate());
        }
        else
            finish();

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * A logo URL takes priority and is loaded remotely. Without one, a name equal to "incred"
     * (ignoring case) shows a bundled drawable, and any other name is shown as text. If both URL
     * and name are empty, neither view is changed.
     */
    private void setupLendingPartnerLogo() {
        if(!TextUtils.isEmpty(mLoanApplication.getNBFCLogoURL()))
            loadImage();
        else if(!TextUtils.isEmpty(mLoanApplication.getNBFCName())) {
            if(mLoanApplication.getNBFCName().equalsIgnoreCase("incred")) {
                mLendingPartnerTV.setVisibility(View.GONE);
                mLendingPartnerIV.setImageResource(R.drawable.logo_incred);
                mLendingPartnerIV.setVisibility(View.VISIBLE);
            }
            else {
                mLendingPartnerTV.setText(mLoanApplication.getNBFCName());
                mLendingPartnerTV.setVisibility(View.VISIBLE);
                mLendingPartnerIV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the logo as a bitmap into the partner image view; DiskCacheStrategy.ALL caches both
     * the downloaded source and the resized result, so a later visit can skip the network.
     */
    private void loadImage() {

        String logoImageUrl = mLoanApplication.getNBFCLogoURL();
        Log.d(TAG,"NBFC logo URL "+logoImageUrl);

        Glide.with(this)
                .load(logoImageUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // An UnknownHostException, as when there is no network, is ignored:
                        // nothing is logged and the name text is not shown.
                        if(e != null && e instanceof UnknownHostException) {}
                        else
                        {
                            Runtime runtime = Runtime.getRuntime();
                            Log.i(TAG, " Error ", e);
                            // The percentage is totalMemory * 100 / maxMemory in integer maths;
                            // for example 64 MB used of a 256 MB maximum logs 25 %.
                            Log.e(TAG, "Memory used " + runtime.totalMemory() + " in bytes, Max heap size available " + runtime.maxMemory() + " in bytes " + ((runtime.totalMemory() * 100) / runtime.maxMemory()) + " %");

                            Log.logCrashlyticsException(e);

                            // On any other failure the partner name is shown as text in place of
                            // the image.
                            mLendingPartnerTV.setText(mLoanApplication.getNBFCName());
                            mLendingPartnerTV.setVisibility(View.VISIBLE);
                            mLendingPartnerIV.setVisibility(View.GONE);
                        }
                        // Returning false leaves failure handling to Glide's default for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false below lets Glide put the bitmap into mLendingPartnerIV
                        // itself; this callback only switches which view is visible.
                        imageBitmap = resource;
                        mLendingPartnerTV.setVisibility(View.GONE);
                        mLendingPartnerIV.setVisibility(View.VISIBLE);

                        return false;
                    }
                })
                .into(mLendingPartnerIV);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "------ onSaveInstanceState -------");
        // Stored so that onCreate can reload the same application after the activity is recreated.
        outState.putString("uuid", mUUID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The home button acts like the back button.
            onBackPressed();
        }
    };

    private View.OnClickListener mTncClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            startActivity(LOCInformationActivity.launchLOCTNCIntent(LOCTermsActivity.this));
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            startActivity(LOCInformationActivity.launchLOCFAQIntent(LOCTermsActivity.this));
        }
    };

    private View.OnClickListener mYourTopupsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the top-ups list, passing null as its second argument.
            startActivity(LOCTopupsActivity.launchIntent(LOCTermsActivity.this, null));
        }
    };

    private View.OnClickListener mCheckEMIListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Passes this application's UUID and TAG, so the EMI screen receives this screen's
            // name as its source.
            startActivity(LOCCheckEMIActivity.launchIntent(LOCTermsActivity.this, mLoanApplication.getUUID(), TAG));
        }
    };

    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ACTION_SENDTO with a bare "mailto:" URI targets email apps; the recipient comes from
            // a string resource.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.loc_support_email)});

            // The selected account name is the first value passed into the email template.
            String deviceVersion = WalnutApp.getInstance().getCredentials().getSelectedAccountName();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LOCTermsActivity.this);
            // Joins a fixed prefix, the stored rules version (-1 if unset) and the database
            // version; for example, rules 12 and database 30 give the prefix followed by "12d30".
            String appVersion = "5.2.8v417r" + pref.getInt("Pref-RulesVersion", -1)
                    + "d" + DBHelper.getDatabaseVersion();
            String sdkVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
            String manufacturer = Build.MANUFACTURER + " " + Build.MODEL;
            // This is null if the device UUID preference was never written.
            String uuid = pref.getString("Pref-Device-Uuid", null);
            String loansession = mLoanApplication.getUUID();

            // The template takes six values, in this order: account name, app version, OS version,
            // device, device UUID and loan application UUID.
            String messageBody = getString(R.string.loc_support_email_template, deviceVersion, appVersion, sdkVersion, manufacturer, uuid, loansession);
            emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Walnut Prime Query");
            Toast.makeText(LOCTermsActivity.this, "Email Walnut Support", Toast.LENGTH_SHORT).show();
            // Without this check, startActivity would throw ActivityNotFoundException on a device
            // with no email app; the toast above is shown in either case.
            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        }
    };

}
