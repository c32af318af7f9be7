/*
 * Shows the bank details for paying a line-of-credit drawdown by transfer, either as a prepayment
 * of the whole drawdown or as one EMI. The launch intent carries a drawdown UUID, an optional EMI
 * UUID and a mode string, "forPrePay" or "forPayEmi". onCreate reads these from the intent or
 * saved state and loads the drawdown and EMI from the local database. In prepay mode it summarizes
 * unpaid EMIs and asks the server through LOCApi.checkPrePayment whether prepayment is allowed;
 * the callback fills the screen through setupViews, which then calls setUpCommonViews. In EMI mode
 * onCreate works out the EMI's position in due-date order and calls setUpCommonViews directly.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDownPrepayment;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class LOCDrawDownPrePaymentActivity extends AppCompatActivity {
    private static final String TAG = LOCDrawDownPrePaymentActivity.class.getSimpleName();
    private String mDrawdownUUID;
    private String mEmiUUID;
    /**
     * Mode string. onCreate replaces this initial value with the intent extra or the saved value,
     * so if neither holds it the field becomes null and neither mode branch in onCreate runs.
     */
    private String mAccountDetailFor = "forPrePay";
    private LoanDrawDown mLoanDrawDown;
    private LoanEMI mLoanEMI;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mBeneficiaryName;
    private TextView mBeneficiaryAccountNo;
    private TextView mBeneficiaryAccountType;
    private TextView mBeneficiaryBank;
    private TextView mBeneficiaryIFSC;
    private TextView mPendingAmount;
    private TextView mClosingDate;
    private TextView mPrePaymentMessage;
    private TextView mHelpView;
    private TextView mPendingEMITV;
    private TextView mCurrentEMITV;
    private TextView mEmiAmountTV;
    private TextView mEmiNumberTV;
    private TextView mFaqView;
    private TextView mPendingEMIs;
    private TextView mCurrentEMI;
    private LinearLayout mTopContainer;
    private LinearLayout mBeneficiaryContainer;
    private LinearLayout mEmiDetailsContainerLL;
    private ProgressBar mProgress;
    /**
     * One-based position of the selected EMI among valid entries sorted by due date, counting only
     * entries whose isEmi() is true; it stays 0 when no entry matches mEmiUUID.
     */
    private int mEmiNumber;
    /**
     * Currency formatter from the application, used for the prepayment amount and the per-period
     * EMI amount.
     */
    private NumberFormat nf;

    /**
     * The extra keys here must match those read in onCreate and written in onSaveInstanceState;
     * renaming one means changing all three.
     */
    public static Intent launchIntent(Context context, String accountDetailsFor, String drawdownUUID, String emiUUID) {
        Intent intent = new Intent(context, LOCDrawDownPrePaymentActivity.class);
        intent.putExtra("DrawdownUUID", drawdownUUID);
        intent.putExtra("uuid", emiUUID);
        intent.putExtra("accountDetailsFor", accountDetailsFor);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_drawdown_prepayment);

        // On first launch the values come from the intent; on recreation they come from the bundle
        // filled by onSaveInstanceState under the same keys.
        if (savedInstanceState == null) {
            mDrawdownUUID = getIntent().getStringExtra("DrawdownUUID");
            mEmiUUID = getIntent().getStringExtra("uuid");
            mAccountDetailFor = getIntent().getStringExtra("accountDetailsFor");
        }
        else {
            mDrawdownUUID = savedInstanceState.getString("DrawdownUUID");
            mEmiUUID = savedInstanceState.getString("uuid");
            mAccountDetailFor = savedInstanceState.getString("accountDetailsFor");
        }

        FrameLayout mainLayout = findViewById(R.id.cl_main);
        LinearLayout appBar = findViewById(R.id.appBar);
        Util.adjustCutoutDisplay(appBar);
        Util.adjustCutoutDisplay((LinearLayout) findViewById(R.id.cl_top_bar));
        Util.adjustCutoutDisplay((ImageView) findViewById(R.id.icon));
        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(mHomeClickListener);

        DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        mTitle = findViewById(R.id.tv_title);
        mSubTitle = findViewById(R.id.tv_top_msg2);
        mBeneficiaryContainer = findViewById(R.id.layout_bank_details);
        mBeneficiaryName = findViewById(R.id.tv_bank_name);
        mBeneficiaryAccountNo = findViewById(R.id.tv_bank_account_no);
        mBeneficiaryAccountType = findViewById(R.id.tv_bank_account_type);
        mBeneficiaryBank = findViewById(R.id.tv_ifsc_bank);
        mBeneficiaryIFSC = findViewById(R.id.tv_ifsc_code);
        mClosingDate = findViewById(R.id.closing_date);
        mProgress = findViewById(R.id.pb_check_eligibility);
        // Tints the indeterminate spinner with the transfer progress colour.
        mProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.fileTransferProgressColor), PorterDuff.Mode.SRC_ATOP);
        mFaqView = findViewById(R.id.tv_faq);
        mHelpView = findViewById(R.id.tv_help);
        mFaqView.setOnClickListener(mFaqClickListener);
        mHelpView.setOnClickListener(mSupportEmailClickListener);
        mTopContainer = findViewById(R.id.layout_top_msg);
        mPendingAmount = findViewById(R.id.tv_due_amount);
        mPendingEMIs = findViewById(R.id.tv_pending_emis_value);
        mCurrentEMI = findViewById(R.id.tv_current_emi_value);
        mPendingEMITV = findViewById(R.id.tv_pending_emis);
        mCurrentEMITV = findViewById(R.id.tv_current_emi);
        mPrePaymentMessage = findViewById(R.id.tv_eligibility_msg);
        mEmiAmountTV = findViewById(R.id.tv_amount_to_pay);
        mEmiNumberTV = findViewById(R.id.cl_emi_no);
        mEmiDetailsContainerLL = findViewById(R.id.layout_emi_details);

        // The EMI is looked up only when a UUID was passed; otherwise mLoanEMI stays null and
        // setUpCommonViews hides the EMI amount.
        mLoanDrawDown = dbHelper.getDrawDownByUUID(mDrawdownUUID);
        if(mEmiUUID != null) {
            mLoanEMI = dbHelper.getLoanEmiByUUID(mEmiUUID);
        }
        if (mLoanDrawDown != null) {
            if (TextUtils.equals(mAccountDetailFor, "forPrePay")) {

                mEmiDetailsContainerLL.setVisibility(View.GONE);
                double pendingDue = 0.0;
                int totalEMI = 0;
                int currentEMI = 0;
                // Counts valid, non-prepayment EMIs into totalEMI and the unpaid ones into
                // currentEMI. pendingDue is overwritten on each unpaid EMI, so it holds the amount
                // of the last unpaid one in list order. For example, 6 such EMIs with 2 paid show
                // "4/6".
                for (LoanEMI emi : mLoanDrawDown.getLoanEmiList()) {
                    if(!emi.isInvalid() && !emi.isPrePayment()) {
                        if(!emi.isPaid()) {
                            currentEMI ++;
                            pendingDue = emi.getAmount();
                        }
                        totalEMI ++;
                    }
                }
                // A one-time payment has no instalment schedule, so the count rows and their
                // divider are hidden.
                if (mLoanDrawDown.isOneTimePayment()) {
                    mPendingEMIs.setVisibility(View.GONE);
                    mCurrentEMI.setVisibility(View.GONE);
                    mPendingEMITV.setVisibility(View.GONE);
                    mCurrentEMITV.setVisibility(View.GONE);
                    findViewById(R.id.divider).setVisibility(View.GONE);
                }
                else {
                    mPendingEMIs.setVisibility(View.VISIBLE);
                    mCurrentEMI.setVisibility(View.VISIBLE);
                    mPendingEMITV.setVisibility(View.VISIBLE);
                    mCurrentEMITV.setVisibility(View.VISIBLE);
                    findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    mPendingEMIs.setText(currentEMI + "/" + totalEMI);
                    // An empty tenure type or "months" gives a "/m" suffix and "days" gives "/d";
                    // any other value leaves the current EMI text as the layout set it.
                    if(TextUtils.isEmpty(mLoanDrawDown.getTenureType()) || (mLoanDrawDown.getTenureType() != null && mLoanDrawDown.getTenureType().equals("months"))) {
                        mCurrentEMI.setText(nf.format(pendingDue) + "/m");
                    }
                    else if (mLoanDrawDown.getTenureType() != null && mLoanDrawDown.getTenureType().equals("days")){
                        mCurrentEMI.setText(nf.format(pendingDue) + "/d");
                    }
                }
                // The remaining prepayment fields are filled asynchronously when the server
                // replies.
                fetchPrePaymentDetails();
            } else if (TextUtils.equals(mAccountDetailFor, "forPayEmi")) {
                ArrayList<LoanEMI> emiList = mLoanDrawDown.getLoanEmiList();
                // Sorts the drawdown's own list in place by due date so that the counter below
                // follows payment order.
                Collections.sort(emiList, (lhs, rhs) -> {
                    // Sort by due date
                    Long lhsDueDate = lhs.getDueDate();
                    Long rhsDueDate = rhs.getDueDate();
                    return lhsDueDate.compareTo(rhsDueDate);
                });
                if (emiList != null && !emiList.isEmpty()) {
                    int counter = 1;
                    for (LoanEMI emi : emiList) {
                        // Invalid entries neither match nor advance the counter.
                        if (emi.isInvalid()) {
                            continue;
                        }

                        if (TextUtils.equals(emi.getUUID(), mEmiUUID)) {
                            mEmiNumber = counter;
                        }

                        // Only EMI entries advance the counter, so other entries between them do
                        // not shift the numbering. For example, with valid entries [EMI A, non-EMI
                        // P, EMI B], B gets number 2.
                        if (emi.isEmi()) {
                            counter++;
                        }
                    }
                }
                setUpCommonViews();
            }
        } else {
            // Without a drawdown only a toast appears and the views keep their layout defaults.
            Toast.makeText(this, "Could not find loan DrawDown", Toast.LENGTH_SHORT).show();
        }
        // The screen view is reported whether or not the drawdown was found.
        Tracker tracker = ((WalnutApp) getApplication()).getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Listener fields are assigned when the activity is constructed, so they are already set when
     * onCreate attaches them.
     */
    private View.OnClickListener mHomeClickListener = view -> LOCDrawDownPrePaymentActivity.this.onBackPressed();

    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LOCUtil.launchLOCDrawdownEmailIntent(LOCDrawDownPrePaymentActivity.this, mLoanDrawDown);
        }
    };

    private View.OnClickListener mFaqClickListener = view -> LOCDrawDownPrePaymentActivity.this.startActivity(LOCInformationActivity.launchLOCFAQIntent(LOCDrawDownPrePaymentActivity.this));

    /**
     * Prepayment counts as allowed only when the flag is non-null and true and an amount is
     * present. Then it shows the amount, today's date, the message at 14sp and the beneficiary
     * block. Otherwise only the message is shown, at 16sp, with the beneficiary and top containers
     * hidden.
     */
    private void setupViews(WalnutMDrawDownPrepayment prepayment) {
        if (prepayment.getPrepaymentAllowed() != null && prepayment.getPrepaymentAllowed() && prepayment.getPrepaymentAmount() != null) {
            mPendingAmount.setText(nf.format(prepayment.getPrepaymentAmount()));
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // Builds the day and short month name from the current time, joined by an apostrophe;
            // on the fifth of March in an English locale this gives "5'Mar".
            String dateStr = now.get(Calendar.DAY_OF_MONTH)
                    + "'" + now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            // One-time payments read "paid by" the date, and instalment drawdowns read "paid on"
            // it.
            if (mLoanDrawDown.isOneTimePayment()) {
                mClosingDate.setText("(If paid by " + dateStr + ")");
            } else {
                mClosingDate.setText("(If paid on " + dateStr + ")");
            }
            mPrePaymentMessage.setTextColor(ContextCompat.getColor(this, R.color.mainTextColor));
            mPrePaymentMessage.setText(prepayment.getMessage());
            mPrePaymentMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            setUpCommonViews();
        } else {
            mPrePaymentMessage.setText(prepayment.getMessage());
            mPrePaymentMessage.setTextColor(ContextCompat.getColor(this, R.color.mainTextColor));
            mPrePaymentMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mBeneficiaryContainer.setVisibility(View.GONE);
            mTopContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the title, subtitle and beneficiary rows for the current mode. It is reached from
     * setupViews when prepayment is allowed, or from onCreate in EMI mode, and both paths run only
     * after mLoanDrawDown was found non-null.
     */
    private void setUpCommonViews() {
        mBeneficiaryContainer.setVisibility(View.VISIBLE);
        // Needed so that links inside the HTML subtitle respond to taps.
        mSubTitle.setMovementMethod(LinkMovementMethod.getInstance());
        if (TextUtils.equals(mAccountDetailFor, "forPrePay")) {
            mSubTitle.setText(Html.fromHtml(LOCStrings.getInstance(this).mPrepayBeneficiaryTitle), TextView.BufferType.SPANNABLE);
            mTitle.setText("Pre-payment Details");
            mTopContainer.setVisibility(View.VISIBLE);
            mEmiDetailsContainerLL.setVisibility(View.GONE);
        } else if (TextUtils.equals(mAccountDetailFor, "forPayEmi")) {
            mTopContainer.setVisibility(View.GONE);
            mEmiDetailsContainerLL.setVisibility(View.VISIBLE);
            mTitle.setText("EMI Payment Details");
            // Falls back to a fixed instruction when no EMI beneficiary title string is available.
            if (!TextUtils.isEmpty(LOCStrings.getInstance(this).mPayEmiBeneficiaryTitle)) {
                mSubTitle.setText(Html.fromHtml(LOCStrings.getInstance(this).mPayEmiBeneficiaryTitle), TextView.BufferType.SPANNABLE);
            } else {
                mSubTitle.setText("To make your EMI payment, please transfer money by NEFT/IMPS to the following account");
            }
            // EMI mode makes no network call, so the spinner is hidden here.
            mProgress.setVisibility(View.GONE);
            if (mLoanEMI != null) {
                mEmiAmountTV.setVisibility(View.VISIBLE);
                // Shows the EMI's raw amount after a rupee sign rather than formatting it with nf.
                mEmiAmountTV.setText(String.format("\u20b9 %s", mLoanEMI.getAmount()));
            } else {
                mEmiAmountTV.setVisibility(View.GONE);
            }
            // Formats mEmiNumber as computed in onCreate, so it shows 0 when the EMI was not
            // found.
            mEmiNumberTV.setText(LOCUtil.getEMINumberWithSuffix(mEmiNumber));
        }
        mBeneficiaryName.setText("Beneficiary Name: " + mLoanDrawDown.getPrePaymentName());
        mBeneficiaryAccountNo.setText("Account No: " + mLoanDrawDown.getPrePaymentAccNo());

        // The account type row appears only when the drawdown has a non-empty type.
        if(!TextUtils.isEmpty(mLoanDrawDown.getPrePaymentAccType())) {
            mBeneficiaryAccountType.setVisibility(View.VISIBLE);
            mBeneficiaryAccountType.setText("A/C Type: " + mLoanDrawDown.getPrePaymentAccType());
        } else {
            mBeneficiaryAccountType.setVisibility(View.GONE);
        }

        mBeneficiaryBank.setText("Bank: " + mLoanDrawDown.getPrePaymentBank());
        mBeneficiaryIFSC.setText("IFSC: " + mLoanDrawDown.getPrePaymentIFSC());
    }

    /**
     * Shows the spinner and a placeholder message, then asks the server about prepayment for this
     * drawdown. A result of 0 is treated as success, with the data cast to
     * WalnutMDrawDownPrepayment and passed to setupViews. Any other result hides both containers
     * and shows a network message.
     */
    private void fetchPrePaymentDetails() {
        mProgress.setVisibility(View.VISIBLE);
        mPrePaymentMessage.setText("Fetching information");
        LOCApi.checkPrePayment(this, mLoanDrawDown, new LOCApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int result, Object data) {
                // INVISIBLE rather than GONE keeps the spinner's space in the layout.
                mProgress.setVisibility(View.INVISIBLE);
                if (result == 0) {
                    WalnutMDrawDownPrepayment prepayment = (WalnutMDrawDownPrepayment)data;
                    setupViews(prepayment);
                } else {
                    mTopContainer.setVisibility(View.GONE);
                    mBeneficiaryContainer.setVisibility(View.GONE);
                    mPrePaymentMessage.setText("Please check your network settings and retry after sometime");
                }
            }
        });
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
     * Saves the three values under the same keys that onCreate reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "------ onSaveInstanceState -------");
        outState.putString("DrawdownUUID", mDrawdownUUID);
        outState.putString("uuid", mEmiUUID);
        outState.putString("accountDetailsFor", mAccountDetailFor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
