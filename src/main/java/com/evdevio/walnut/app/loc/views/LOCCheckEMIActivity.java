/*
 * Lets the user enter a draw-down amount for a loan application and fetches EMI options for it
 * from the server. onCreate picks the application by the uuid from the intent or saved state,
 * falling back to the most recent one in the local database, and finishes if none is found. A text
 * watcher keeps the typed amount within the credit limit and shows the calculate link only for
 * amounts in range. The calculate handler, also triggered by the keyboard's Done action, validates
 * the amount, calls LOCApi.EmiCalculator and passes the response to showCalculatedEmis, which adds
 * one row per EMI option. The action container, which acts as back, stays disabled from setup
 * until a calculation completes.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMCalEMI;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEMICalculator;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.ArrayList;

public class LOCCheckEMIActivity extends AppCompatActivity {
    private static final String TAG = LOCCheckEMIActivity.class.getSimpleName();

    private ImageButton mHome;
    private EditText mLoanAmountET;
    private TextView mLOCLimitTV;
    private TextView mCheckEmiTV;
    private View mAmountContainer;
    private View mActionContainer;
    private ProgressBar mAmountProgress;
    private InputMethodManager mInputMethodManager;
    private LoanApplication mLoanApplication;
    private TextView mEmiTitle;
    private TextView mFirstEmiTitle;
    private LinearLayout mEmiTenureContainer;
    private LinearLayout mEmiTenureParentContainer;

    /**
     * Currency formatter used for the limit range, EMI amounts and total payable.
     */
    private NumberFormat nf;
    private String mUUID;
    /**
     * Written by both the text watcher and the calculate handler; this value is sent to the API
     * and the stats hit.
     */
    private long mAmount = 0;

    /**
     * The caller's origin, passed unchanged into the analytics stats hit and kept across
     * recreation through saved state.
     */
    private String GA_Origin = null;

    /**
     * The uuid may be null or empty; onCreate then uses the most recent loan application instead.
     */
    public static Intent launchIntent(Context context, String uuid, String Origin) {
        Intent intent = new Intent(context, LOCCheckEMIActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("Origin", Origin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loc_check_emi_activity);

        // After recreation, saved state takes precedence over the intent extras. Both keys are
        // written back in onSaveInstanceState.
        if (savedInstanceState == null) {
            mUUID = getIntent().getStringExtra("uuid");
            GA_Origin = getIntent().getStringExtra("Origin");
        }
        else {
            mUUID = savedInstanceState.getString("uuid");
            GA_Origin = savedInstanceState.getString("Origin");
        }

        if (!TextUtils.isEmpty(mUUID))
            mLoanApplication = WalnutApp.getInstance().getDbHelper().getLoanApplicationByUUID(mUUID);
        else
            mLoanApplication = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();

        Util.adjustCutoutDisplay((LinearLayout)findViewById(R.id.loc_check_emi_toolbar));
        Util.adjustCutoutDisplay((ImageView)findViewById(R.id.loc_check_emi_img));

        mHome = (ImageButton) findViewById(R.id.loc_check_emi_home);
        mHome.setOnClickListener(mHomeClickListener);

        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mAmountContainer = findViewById(R.id.loc_check_emi_amount_container);
        // Tapping anywhere in the container focuses the amount field, moves the cursor to the end
        // and opens the keyboard.
        mAmountContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoanAmountET.performClick();
                mLoanAmountET.requestFocus();
                mLoanAmountET.setSelection(mLoanAmountET.length());
                mInputMethodManager.showSoftInput(mLoanAmountET, 0);
            }
        });

        mLoanAmountET = (EditText)findViewById(R.id.loc_check_emi_amount_et);
        mLoanAmountET.addTextChangedListener(new ValueChangeListener(mLoanAmountET));
        mLoanAmountET.setOnEditorActionListener(mAmountEditorActionListener);

        mAmountProgress = (ProgressBar) findViewById(R.id.loc_check_emi_amount_progress);
        Drawable d = mAmountProgress.getIndeterminateDrawable();
        d.setColorFilter(ContextCompat.getColor(this, R.color.lending_blue), PorterDuff.Mode.SRC_ATOP);

        mActionContainer = findViewById(R.id.loc_check_emi_action_container);
        // Behaves like the home button, but only after enableActionText(true) has enabled it.
        mActionContainer.setOnClickListener(mHomeClickListener);

        mLOCLimitTV = (TextView)findViewById(R.id.loc_check_emi_loc_limit);
        mCheckEmiTV = (TextView)findViewById(R.id.loc_check_emi_emi_calculate);
        mCheckEmiTV.setOnClickListener(mEmiCalculatorClickListener);
        mEmiTenureParentContainer = (LinearLayout) findViewById(R.id.loc_check_emi_emi_tenure_parent_container);
        mEmiTenureContainer = (LinearLayout) findViewById(R.id.loc_check_emi_emi_tenure_container);
        mEmiTitle = (TextView) findViewById(R.id.loc_check_emi_emi_title);
        mFirstEmiTitle = (TextView) findViewById(R.id.loc_check_emi_first_emi_title);

        // Every later step reads limits from the application, so without one the activity shows a
        // toast and finishes.
        if (mLoanApplication != null)
            setupViews();
        else {
            Toast.makeText(this, "Loan application not found", Toast.LENGTH_SHORT).show();
            finish();
        }

        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "------ onSaveInstanceState -------");
        outState.putString("uuid", mUUID);
        outState.putString("Origin", GA_Origin);
    }

    /**
     * Keeps the text from before each edit so an amount over the limit can be rolled back.
     */
    private class ValueChangeListener implements TextWatcher {
        EditText editText;
        String beforeString;

        public ValueChangeListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int i2, int i3) {
            beforeString = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int i1, int i2) {
            // Commas are stripped so formatted text parses. Empty, non-numeric or int-overflowing
            // text leaves amt at 0; for example, "" gives 0, which hides the calculate link.
            int amt = 0;
            try {
                amt = Integer.parseInt(s.toString().replace(",", ""));
            }
            catch (NumberFormatException e) {
                Log.d(TAG, "Invalid number " + s);
            }

            // Revert to the previous text when the entered amount exceeds the limit
            if (amt > mLoanApplication.getAmount()) {
                try {
                    amt = Integer.parseInt(beforeString.replace(",", ""));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Invalid number " + s);
                }

                // Example: with a limit of 50000, typing a 0 after "6000" gives 60000, so the
                // field is reset to "6000" with the cursor at the end. This setText runs this
                // watcher again with the restored text.
                mLoanAmountET.setText(String.valueOf(amt));
                mLoanAmountET.setSelection(mLoanAmountET.getText().length());
            }

            mAmount = amt;

            // Any edit hides the previous EMI rows so they never appear next to a different
            // amount. With a minimum of 1000 and a limit of 50000, 500 hides the link and 2000
            // shows it.
            if (mAmount >= mLoanApplication.getMinDrawDownAmount() && mAmount <= mLoanApplication.getAmount()) {
                mCheckEmiTV.setVisibility(View.VISIBLE);
                mEmiTenureParentContainer.setVisibility(View.GONE);
            } else {
                mCheckEmiTV.setVisibility(View.GONE);
                mEmiTenureParentContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    private View.OnClickListener mHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    private TextView.OnEditorActionListener mAmountEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent key) {
            // Done runs the calculate handler with a null view, which that handler never reads.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mEmiCalculatorClickListener.onClick(null);
                return true;
            }

            return false;
        }
    };

    private View.OnClickListener mEmiCalculatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Parses the field again instead of relying on mAmount. Text that fails to parse
            // leaves 0 and then goes through the same bounds checks.
            String amount = mLoanAmountET.getText().toString();
            if (amount == null || TextUtils.isEmpty(amount))
                return;

            mAmount = 0;
            try {
                mAmount = Long.parseLong(amount);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Each bound sets an error on the field and returns before any network call or UI
            // change.
            if (mAmount < mLoanApplication.getMinDrawDownAmount()) {
                mLoanAmountET.setError("Amount can't be lesser than " + mLoanApplication.getMinDrawDownAmount());
                return;
            }

            if (mAmount > mLoanApplication.getAmount()) {
                mLoanAmountET.setError("Amount can't be greater than " + mLoanApplication.getAmount());
                return;
            }

            // Before the request, the keyboard is hidden, the spinner shown, the back action
            // disabled and old rows and titles cleared, so stale results never show during
            // loading.
            mInputMethodManager.hideSoftInputFromWindow(mLoanAmountET.getApplicationWindowToken(), 0);
            mAmountProgress.setVisibility(View.VISIBLE);
            enableActionText(false);

            mEmiTenureParentContainer.setVisibility(View.GONE);
            mEmiTitle.setVisibility(View.INVISIBLE);
            mFirstEmiTitle.setVisibility(View.INVISIBLE);

            mEmiTenureContainer.removeAllViews();
            WalnutApp.getInstance().sendAppStatsHit("LOCEmiCalculation", GA_Origin, mAmount);

            LOCApi.EmiCalculator(LOCCheckEMIActivity.this, mAmount, TAG, new LOCApi.OnCompleteListenerHelper() {
                @Override
                public void OnComplete(int status, Object obj) {
                    Log.d(TAG, "EmiCalc " + status + " data " + obj);
                    mAmountProgress.setVisibility(View.INVISIBLE);
                    enableActionText(true);
                    if (status == 0 && obj != null) {
                        mCheckEmiTV.setVisibility(View.GONE);
                        WalnutMEMICalculator emiCalculatorResponse = (WalnutMEMICalculator) obj;
                        showCalculatedEmis(emiCalculatorResponse);
                    } else {
                        Toast.makeText(LOCCheckEMIActivity.this, "Please check your network settings and retry", Toast.LENGTH_SHORT).show();
                        mCheckEmiTV.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * With no options, the response message is shown as the title instead. If that message is also
     * empty, nothing is shown, and the section stays hidden from when the request started.
     */
    private void showCalculatedEmis(WalnutMEMICalculator emiCalculatorResponse) {
        ArrayList<WalnutMCalEMI> emis = (ArrayList<WalnutMCalEMI>) emiCalculatorResponse.getEmis();

        if (emis != null && emis.size() > 0) {
            mEmiTenureParentContainer.setVisibility(View.VISIBLE);
            mEmiTenureContainer.removeAllViews();
            mEmiTitle.setText("EMI Tenure");
            mEmiTitle.setVisibility(View.VISIBLE);

            mFirstEmiTitle.setVisibility(View.VISIBLE);

            for (WalnutMCalEMI emi : emis) {
                View emiView = getLayoutInflater().inflate(R.layout.loc_emi_view, null);
                RadioButton emiCB = (RadioButton)emiView.findViewById(R.id.loc_emi_cb);
                ImageView emiInfoIV = (ImageView)emiView.findViewById(R.id.loc_emi_info);
                TextView monthsTV = (TextView)emiView.findViewById(R.id.loc_emi_months);
                TextView totalPayableTV = (TextView)emiView.findViewById(R.id.loc_emi_total_payable);

                String mTitle = null;
                String mTenure = null;
                // The tenure label prefers months, then days. Months 1 gives " 1 month"; months 0
                // with days 15 gives " 15 days". If both are 0, the radio keeps its layout text.
                if (emi.getMonths().longValue() != 0) {
                    if (emi.getMonths().longValue() == 1)
                        mTenure = " " + emi.getMonths() + " month";
                    else
                        mTenure = " " + emi.getMonths() + " months";

                    emiCB.setText(mTenure);
                } else if (emi.getDays().longValue() != 0) {
                    if (emi.getDays().longValue() == 1)
                        mTenure = " " + emi.getDays() + " day";
                    else
                        mTenure = " " + emi.getDays() + " days";

                    emiCB.setText(mTenure);
                }

                // The total is the amount times the months, with 0 months counted as 1. An amount
                // of 2000 over 6 months shows 12000; a day-based option of 5000 shows 5000.
                if (emi.getInterestFree())
                    totalPayableTV.setText("0% interest rate");
                else
                    totalPayableTV.setText("Total Payable " + nf.format((emi.getMonths().longValue() != 0 ? emi.getMonths().longValue() : 1) * emi.getAmount().longValue()));

                // A one-time payment shows the bare amount; other options add " / month".
                if (emi.getIsOneTimePayment()) {
                    mTitle = nf.format(emi.getAmount());
                } else {
                    mTitle = nf.format(emi.getAmount()) + " / month";
                }

                monthsTV.setText(mTitle);
                // A null availability counts as unavailable, so the row is dimmed to half opacity
                // and its radio disabled.
                if (emi.getAvailable() == null || !emi.getAvailable()) {
                    emiView.setEnabled(false);
                    emiView.setAlpha(0.5f);
                    emiCB.setEnabled(false);
                }
                emiInfoIV.setVisibility(View.VISIBLE);

                emiCB.setButtonDrawable(R.drawable.radio_button_selector);
                emiCB.setChecked(false);
                // The tag keeps the EMI object on its row so it can be read back from the view.
                emiView.setTag(emi);
                // Inserting at index 0 places each new row above the earlier ones, so rows appear
                // in reverse of the server's order.
                mEmiTenureContainer.addView(emiView, 0);
            }
        } else {
            if (!TextUtils.isEmpty(emiCalculatorResponse.getMessage())) {
                mEmiTenureParentContainer.setVisibility(View.VISIBLE);
                mEmiTenureContainer.removeAllViews();
                mEmiTitle.setText(emiCalculatorResponse.getMessage());
                mEmiTitle.setVisibility(View.VISIBLE);
                mFirstEmiTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the keyboard on the amount field and shows the allowed range as "min - limit" in
     * currency format. The back action starts disabled.
     */
    private void setupViews() {
        mLoanAmountET.requestFocus();
        mInputMethodManager.showSoftInput(mLoanAmountET, 0);

        mLOCLimitTV.setText(nf.format(mLoanApplication.getMinDrawDownAmount()) + " - " + nf.format(mLoanApplication.getAmount()));

        enableActionText(false);
    }

    /**
     * Disabled means 40% opacity and no clicks; enabled means full opacity and clickable.
     */
    public void enableActionText(boolean enable) {
        if (enable) {
            mActionContainer.setAlpha(1.0f);
            mActionContainer.setEnabled(true);
        }
        else {
            mActionContainer.setAlpha(0.4f);
            mActionContainer.setEnabled(false);
        }
    }
}
