/*
 * Runs the screen where a user picks how much to draw from a credit line and over what tenure. The
 * amount typed into a field is checked against a minimum and against the smaller of the available
 * amount and any draw-down limit. It is then sent to LOCApi.EmiCalculator, and the returned plans
 * are shown as selectable tenure rows. Three pieces of state tie the flow together: mAmount is the
 * typed amount, mLoanDrawDown's amount is the last one that calculated successfully, and
 * mSelectedTenureView is the chosen row. OnAction commits the chosen plan into mLoanDrawDown only
 * when the two amounts match and a row is selected; otherwise it recalculates first.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serves one step of the draw-down flow through LOCDrawDownViewInterface. GetView supplies the
 * layout, OnShow refreshes it, OnAction validates and commits, and OnHide drops focus and the
 * keyboard.
 */
public class LOCDAmountView implements LOCDrawDownViewInterface
{
    private static final String TAG = LOCDAmountView.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mInflater;
    private LoanApplication mLoanApplication;
    private LoanDrawDown mLoanDrawDown;
    private LOCRegistrationParentInterface mParent;
    private SharedPreferences sharedPreferences;
    private NumberFormat nf;
    private FrameLayout mRootView;
    private InputMethodManager mInputMethodManager;

    private View mAmountContainer;

    private TextView mFaqView;
    private TextView mHelpView;

    private TextView mHeaderTV;
    private EditText mLoanAmountET;
    private ProgressBar mAmountProgress;
    private ImageView mLOCLimitInfoIV;
    private TextView mLOCLimitTV;
    private TextView mCheckEmiTV;

    private LinearLayout mEmiTenureParentContainer;
    private LinearLayout mEmiTenureContainer;
    private TextView mEmiTitle;
    private EditText mTopupNameET;

    /**
     * Parsed value of the amount field. When it differs from mLoanDrawDown.getAmount(), the tenure
     * rows on screen belong to an older amount and must be recalculated.
     */
    private long mAmount;
    /**
     * Row whose tag is the chosen WalnutMCalEMI. It stays null until an available row is tapped
     * and is reset after every successful calculation, so a selection never outlives the amount it
     * was computed for.
     */
    private View mSelectedTenureView;
    boolean isAmountUpdated;

    public LOCDAmountView(Context context, LoanApplication loanApplication, LoanDrawDown loanDrawDown, LOCRegistrationParentInterface parent)
    {
        isAmountUpdated=false;
        mAmount = 0;
        mSelectedTenureView = null;

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mLoanApplication = loanApplication;
        mLoanDrawDown = loanDrawDown;
        mParent = parent;

        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        mInputMethodManager= (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Inflated without a parent; the caller attaches it via GetView.
        mRootView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.loc_amount_screen, null);
        mTopupNameET = (EditText)mRootView.findViewById(R.id.loc_draw_down_name_tv);
        mAmountContainer=mRootView.findViewById(R.id.loc_amount_container);
        mHeaderTV = (TextView)mRootView.findViewById(R.id.loc_amount_message_tv);

        // Tapping anywhere in the amount block moves focus to the amount field, puts the cursor at
        // the end and opens the keyboard. The listener reads mLoanAmountET only when clicked, by
        // which time the next lines have assigned it.
        mAmountContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mLoanAmountET.performClick();
                mLoanAmountET.requestFocus();
                mLoanAmountET.setSelection(mLoanAmountET.length());
                mInputMethodManager.showSoftInput(mLoanAmountET, 0);
            }
        });
        mLoanAmountET = (EditText)mRootView.findViewById(R.id.loc_amount_et);
        // On every keystroke the watcher clamps the value to the allowed maximum and switches
        // between the Check EMI link and the tenure list.
        mLoanAmountET.addTextChangedListener(new ValueChangeListener(mLoanAmountET));
        mLoanAmountET.setOnEditorActionListener(mAmountEditorActionListener);
        mAmountProgress = (ProgressBar)mRootView.findViewById(R.id.amount_progressbar);
        // Tints the spinner shown while EMIs are being calculated.
        mAmountProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorWalnutGreen), PorterDuff.Mode.SRC_ATOP);
        mLOCLimitInfoIV = (ImageView)mRootView.findViewById(R.id.loc_amount_help_iv);

        mLOCLimitInfoIV.setOnClickListener(v -> {
            showLOCLimitAlertDialog();
        });

        mLOCLimitTV = (TextView)mRootView.findViewById(R.id.loc_amount_subheading_tv);
        mCheckEmiTV = (TextView)mRootView.findViewById(R.id.loc_check_emi_tv);
        mCheckEmiTV.setOnClickListener(mEmiCalculatorClickListener);
        mFaqView = (TextView)mRootView.findViewById(R.id.faqTv);
        mHelpView = (TextView)mRootView.findViewById(R.id.helpTv);
        mFaqView.setOnClickListener(mFaqClickListener);
        mHelpView.setOnClickListener(mSupportEmailClickListener);

        mEmiTenureParentContainer = (LinearLayout)mRootView.findViewById(R.id.loc_emi_tenure_parent);
        mEmiTenureContainer = (LinearLayout)mRootView.findViewById(R.id.loc_emi_tenure_container);

        mEmiTitle = (TextView)mRootView.findViewById(R.id.loc_emi_tenure_title);
        View topupNameLayout=mRootView.findViewById(R.id.loc_draw_down_name_layout);
        // Touches on this view are re-sent to the name layout. Returning true consumes them, so
        // the view's own touch handling does not run.
        mRootView.findViewById(R.id.loc_ot_nsv).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                topupNameLayout.dispatchTouchEvent(event);
                return true;
            }
        });

        // The name field cannot be edited here; setupViews fills it from the draw-down. OnAction
        // still refuses an empty name.
        mTopupNameET.setFocusable(false);
        mTopupNameET.setFocusableInTouchMode(false);
        mTopupNameET.setEnabled(false);

        // setupViews puts any existing draw-down amount into the field, and the calculator then
        // runs at once so the tenure rows appear without a tap.
        setupViews();
        if(mLoanDrawDown.getAmount() != 0)
            mEmiCalculatorClickListener.onClick(null);
    }


    /**
     * Shows the draw-down limit explanation from LOCStrings, or an empty message when none is
     * configured.
     */
    private void showLOCLimitAlertDialog() {
        String message="";

        if(!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mDrawDownLimitMessage))
            message = LOCStrings.getInstance(mContext).mDrawDownLimitMessage;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        alertDialog.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        // The context is cast to Activity. The dialog is shown only if that activity is not
        // finishing, and the keyboard is hidden first so it does not cover the dialog.
        if(!((Activity)mContext).isFinishing()) {
            mInputMethodManager.hideSoftInputFromWindow(mLoanAmountET.getApplicationWindowToken(), 0);
            alertDialog.show();
        }
    }

    /**
     * Pressing Done on the keyboard runs the same validation and calculation as tapping Check EMI;
     * other actions are left to the default handling.
     */
    private TextView.OnEditorActionListener mAmountEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyevent)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                mEmiCalculatorClickListener.onClick(null);
                return true;
            }
            return false;
        }
    };

    /**
     * Validates the field and requests EMI plans. On success it records the amount in
     * mLoanDrawDown, clears the selection and draws the rows; on failure it shows a toast and
     * brings back the Check EMI link. It is also called directly with a null view from OnShow,
     * OnAction and the constructor.
     */
    private View.OnClickListener mEmiCalculatorClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String amountStr = mLoanAmountET.getText().toString();
            if(amountStr != null && !TextUtils.isEmpty(amountStr))
            {
                // Reset before parsing, so text that cannot be parsed leaves 0. The minimum check
                // below then rejects it whenever the minimum is above zero.
                mAmount = 0;
                try
                {
                    mAmount = Long.parseLong(amountStr);
                }
                catch(NumberFormatException e)
                {
                    e.printStackTrace();
                }

                if(mAmount < mLoanApplication.getMinDrawDownAmount()) {
                    mLoanAmountET.setError("Amount can't be lesser than " + mLoanApplication.getMinDrawDownAmount());
                    return;
                }

                // The ceiling is the draw-down limit when that limit is set (non-zero) and below
                // the available amount, else the available amount. With available 50000: limit
                // 20000 gives 20000, limit 0 gives 50000, limit 80000 gives 50000.
                long allowedDrawdown=mLoanApplication.getAvailableAmount();
                if(mLoanApplication.getDrawDownAmountLimit()!=0&&mLoanApplication.getDrawDownAmountLimit()<mLoanApplication.getAvailableAmount())
                    allowedDrawdown=mLoanApplication.getDrawDownAmountLimit();

                if(mAmount > allowedDrawdown) {
                    mLoanAmountET.setError("Amount can't be greater than " + allowedDrawdown);
                    return;
                }

                // The keyboard is hidden, the spinner shown and the old rows removed before the
                // asynchronous call, so tenures for a previous amount cannot be tapped while the
                // request is pending.
                mInputMethodManager.hideSoftInputFromWindow(mLoanAmountET.getApplicationWindowToken(), 0);

                mAmountProgress.setVisibility(View.VISIBLE);
                mEmiTenureParentContainer.setVisibility(View.GONE);
                mEmiTitle.setVisibility(View.INVISIBLE);
                mEmiTenureContainer.removeAllViews();

                WalnutApp.getInstance().sendAppStatsHit("LOCEmiCalculation", TAG, mAmount);
                LOCApi.EmiCalculator(mContext, mAmount, TAG,new LOCApi.OnCompleteListenerHelper() {
                    @Override
                    public void OnComplete(int error, Object data)
                    {
                        Log.d(TAG, "EmiCalc " + error + " data " + data);
                        mAmountProgress.setVisibility(View.INVISIBLE);

                        if(error == 0 && data != null)
                        {
                            mCheckEmiTV.setVisibility(View.GONE);
                            // Storing the amount here marks it as calculated. The watcher, OnShow
                            // and OnAction compare mAmount with this value to decide whether rows
                            // are current.
                            mLoanDrawDown.setAmount(mAmount);
                            mSelectedTenureView = null;
                            WalnutMEMICalculator walnutMEMICalculator = (WalnutMEMICalculator)data;
                            showCalculatedEmis(walnutMEMICalculator);
                        }
                        else
                        {
                            Toast.makeText(mContext, "Please check your network settings and retry",Toast.LENGTH_SHORT).show();
                            mCheckEmiTV.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        }
    };

    /**
     * Builds one row per returned plan. When the list is null or empty, the server message, if
     * any, is shown in the title slot instead.
     */
    private void showCalculatedEmis(WalnutMEMICalculator walnutMEMICalculator) {
        ArrayList<WalnutMCalEMI> calEMIs = (ArrayList<WalnutMCalEMI>) walnutMEMICalculator.getEmis();
        if(calEMIs != null && calEMIs.size() > 0)
        {
            mEmiTenureParentContainer.setVisibility(View.VISIBLE);
            mEmiTenureContainer.removeAllViews();
            mEmiTitle.setText("Select Tenure");
            mEmiTitle.setVisibility(View.VISIBLE);

            for(WalnutMCalEMI calEMI : calEMIs)
            {
                // Each row's radio label shows months when non-zero, else days, with singular or
                // plural wording; if both are zero the layout's default text stays.
                View emiView = mInflater.inflate(R.layout.loc_emi_list_item, null);

                RadioButton tenureRB = (RadioButton)emiView.findViewById(R.id.rb_loc_emi_title);
                TextView emiAmountTV = (TextView)emiView.findViewById(R.id.loc_emi_amount);
                TextView totalAmountTV = (TextView)emiView.findViewById(R.id.loc_total_amount);
                TextView messageTV  =   (TextView) emiView.findViewById(R.id.loc_emi_msg);
                TextView EMIDateTV  =   (TextView) emiView.findViewById(R.id.loc_emi_date_tv);

                EMIDateTV.setVisibility(View.GONE);

                if(calEMI.getMonths() != 0)
                {
                    if(calEMI.getMonths()==1)
                        tenureRB.setText(" "+calEMI.getMonths() + " month");
                    else
                        tenureRB.setText(" "+calEMI.getMonths() + " months");
                }
                else if(calEMI.getDays() != 0)
                {
                    if(calEMI.getDays()==1)
                        tenureRB.setText(" "+calEMI.getDays() + " day");
                    else
                        tenureRB.setText(" "+calEMI.getDays() + " days");
                }

                // The first-EMI date text is filled only for instalment plans. The row keeps it
                // hidden, and mEmiRadioClickListener shows it once the row is selected and the
                // text is non-empty.
                if(!calEMI.getIsOneTimePayment())
                {
                    Calendar firstEMIcalendar = Calendar.getInstance();
                    firstEMIcalendar.setTimeInMillis(walnutMEMICalculator.getFirstEmiDate() / 1000);
                    EMIDateTV.setText("1st EMI - " + Util.DateTimeUtil.getDayNumberWithSuffix(firstEMIcalendar.get(Calendar.DAY_OF_MONTH))
                            + " " + firstEMIcalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
                }

                if(calEMI.getInterestFree())
                {
                    totalAmountTV.setText("0% interest rate");
                }
                else
                {
                    // Total is months times the per-instalment amount; for example, 6 months at
                    // 3400 gives 20400 before currency formatting. Interest-free rows show a fixed
                    // label instead.
                    totalAmountTV.setText("Total Payable "+nf.format(calEMI.getMonths() * calEMI.getAmount()));
                }

                // One-time plans show the bare amount; others append a per-month suffix.
                if(calEMI.getIsOneTimePayment())
                {
                    emiAmountTV.setText(nf.format(calEMI.getAmount()));
                }
                else
                {
                    emiAmountTV.setText(nf.format(calEMI.getAmount())+ " / month");
                }

                // Rows whose availability is null or false are disabled and drawn at half opacity.
                // Their click handler also returns early.
                if(calEMI.getAvailable()==null||!calEMI.getAvailable())
                {
                    emiView.setEnabled(false);
                    tenureRB.setEnabled(false);
                    emiView.setAlpha((float) 0.5);
                }

                messageTV.setText(calEMI.getMessage());

                // The tag carries the plan so mEmiRadioClickListener and OnAction can read it back
                // from the row.
                emiView.setTag(calEMI);
                emiView.setOnClickListener(mEmiRadioClickListener);

                // Each row is inserted at index 0, so rows appear in reverse of the server order;
                // plans for 3, 6 and 9 months are listed 9, 6, 3.
                mEmiTenureContainer.addView(emiView,0);

            }
        }
        else if(!TextUtils.isEmpty(walnutMEMICalculator.getMessage()))
        {
            mEmiTenureParentContainer.setVisibility(View.VISIBLE);
            mEmiTenureContainer.removeAllViews();
            mEmiTitle.setText(walnutMEMICalculator.getMessage());
            mEmiTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the rows acting as one radio group: the previously chosen row is unchecked and its
     * message and date hidden before the tapped row is checked.
     */
    private View.OnClickListener mEmiRadioClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Tapping the row that is already selected changes nothing.
            if(mSelectedTenureView != null && mSelectedTenureView == v) // Same tenure selected, no need to do anything
                return;

            if(v.getTag() != null && !((WalnutMCalEMI) v.getTag()).getAvailable()) {
                return;
            }

            if(mSelectedTenureView != null)
            {
                ((RadioButton)mSelectedTenureView.findViewById(R.id.rb_loc_emi_title)).setChecked(false);
                ((TextView)mSelectedTenureView.findViewById(R.id.loc_emi_msg)).setVisibility(View.GONE);
                ((TextView)mSelectedTenureView.findViewById(R.id.loc_emi_date_tv)).setVisibility(View.GONE);
            }

            mSelectedTenureView = v;
            ((RadioButton)mSelectedTenureView.findViewById(R.id.rb_loc_emi_title)).setChecked(true);

            // A row's message and first-EMI date are shown only while it is selected, and only
            // when they have text.
            if(!TextUtils.isEmpty(((WalnutMCalEMI) v.getTag()).getMessage()))
                ((TextView)mSelectedTenureView.findViewById(R.id.loc_emi_msg)).setVisibility(View.VISIBLE);
            else
                ((TextView)mSelectedTenureView.findViewById(R.id.loc_emi_msg)).setVisibility(View.GONE);

            if(TextUtils.isEmpty(((TextView)mSelectedTenureView.findViewById(R.id.loc_emi_date_tv)).getText().toString()))
                ((TextView)mSelectedTenureView.findViewById(R.id.loc_emi_date_tv)).setVisibility(View.GONE);
            else
                ((TextView)mSelectedTenureView.findViewById(R.id.loc_emi_date_tv)).setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener mFaqClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mContext.startActivity(LOCInformationActivity.launchLOCFAQIntent(mContext));
        }
    };

    /**
     * Keeps the typed amount within the allowed ceiling and updates mAmount. It also decides
     * whether the existing tenure rows still apply to the field's value.
     */
    private class ValueChangeListener implements TextWatcher
    {
        EditText editText;
        String beforeString;

        public ValueChangeListener(EditText editText)
        {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // The text before the edit is kept so an over-limit entry can be rolled back to it.
            beforeString= s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            int amount=0;
            try
            {
                // Commas are removed before parsing. Empty or unparsable text leaves amount at 0,
                // which hides both the Check EMI link and the tenures.
                amount = Integer.parseInt(s.toString().replace(",",""));
            }
            catch (NumberFormatException e)
            {
                Log.d(TAG,"Invalid number "+s);
            }

            // Same ceiling rule as the calculator: the draw-down limit applies only when it is
            // non-zero and below the available amount.
            long allowedDrawdown=mLoanApplication.getAvailableAmount();
            if(mLoanApplication.getDrawDownAmountLimit()!=0&&mLoanApplication.getDrawDownAmountLimit()<mLoanApplication.getAvailableAmount())
                allowedDrawdown=mLoanApplication.getDrawDownAmountLimit();


            // An over-limit value is replaced by the previous text. With a ceiling of 20000,
            // typing 200000 after 20000 puts 20000 back. setText re-enters this watcher with the
            // restored value, and the cursor is moved back to the end.
            if(amount>allowedDrawdown)
            {
                try {
                    amount = Integer.parseInt(beforeString.replace(",",""));
                }
                catch (NumberFormatException e)
                {
                    Log.d(TAG,"Invalid number "+s);
                }
                mLoanAmountET.setText(String.valueOf(amount));
                mLoanAmountET.setSelection(mLoanAmountET.getText().length());
            }

            mAmount = amount;

            // Below the minimum, nothing can be calculated, so both the link and the rows are
            // hidden.
            if(mAmount < mLoanApplication.getMinDrawDownAmount()) {
                mCheckEmiTV.setVisibility(View.GONE);
                mEmiTenureParentContainer.setVisibility(View.GONE);
            }
            else
            {
                // A value different from the last calculated amount needs a new calculation.
                // Returning to that exact amount shows the earlier rows again without a new
                // request.
                if(mAmount != mLoanDrawDown.getAmount())
                {
                    mCheckEmiTV.setVisibility(View.VISIBLE);
                    mEmiTenureParentContainer.setVisibility(View.GONE);
                }
                else
                {
                    mCheckEmiTV.setVisibility(View.GONE);
                    mEmiTenureParentContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    /**
     * Returns the inflated layout for the caller to attach.
     */
    public View GetView()
    {
        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {

    }

    /**
     * Refreshes the screen each time it becomes visible. setupViews runs in both branches, and
     * when the draw-down has an amount it rewrites the field through the watcher. A recalculation
     * follows only when the typed amount had drifted from the calculated one.
     */
    @Override
    public void OnShow()
    {
        mTopupNameET.clearFocus();
        if(mAmount != mLoanDrawDown.getAmount())
        {
            setupViews();
            mEmiCalculatorClickListener.onClick(null);
        }
        else
            setupViews();

        // Asks the parent to show the action text labelled WITHDRAW.
        mParent.ShowActionText(true, "WITHDRAW");
    }

    /**
     * Fills the name, the optional header, the amount and the allowed-range label from
     * mLoanDrawDown, mLoanApplication and LOCStrings. With no existing amount, it focuses the
     * field and opens the keyboard instead.
     */
    private void setupViews()
    {
        mTopupNameET.setText(mLoanDrawDown.getName());
        if(!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mOfferDrawDownViewHeader)) {
            mHeaderTV.setVisibility(View.VISIBLE);
            mHeaderTV.setText(LOCStrings.getInstance(mContext).mOfferDrawDownViewHeader);
        }
        else
            mHeaderTV.setVisibility(View.GONE);

        if(mLoanDrawDown.getAmount() != 0)
            mLoanAmountET.setText(String.valueOf(mLoanDrawDown.getAmount()));
        else
        {
            mLoanAmountET.requestFocus();
            mInputMethodManager.showSoftInput(mLoanAmountET,0);
        }

        // The limit info icon is shown only when the draw-down limit is what sets the ceiling.
        long allowedDrawdown=mLoanApplication.getAvailableAmount();
        if(mLoanApplication.getDrawDownAmountLimit()!=0&&mLoanApplication.getDrawDownAmountLimit()<mLoanApplication.getAvailableAmount())
        {
            allowedDrawdown = mLoanApplication.getDrawDownAmountLimit();
            mLOCLimitInfoIV.setVisibility(View.VISIBLE);
        }
        else
            mLOCLimitInfoIV.setVisibility(View.GONE);

        // Range label, such as 1000 and 20000 each formatted by nf and joined by a dash.
        mLOCLimitTV.setText(nf.format(mLoanApplication.getMinDrawDownAmount())+" - "+ nf.format(allowedDrawdown));
    }

    /**
     * Opens the support email through LOCUtil, tagged with the pre_drawdown context.
     */
    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOCUtil.launchLOCEmailIntent(mContext,mLoanApplication,"pre_drawdown");
        }
    };

    /**
     * Commits the draw-down in stages. A name is required. If no tenure list is visible, the
     * calculator runs instead of committing. A visible list needs a selected row and an amount
     * matching the calculated one; only then are the plan's values copied and the parent notified.
     */
    @Override
    public void OnAction()
    {
        Log.d(TAG, " " +mSelectedTenureView);
        // The empty-name case stops here with an error on the field. A changed non-empty name is
        // copied into the draw-down.
        if(TextUtils.isEmpty(mTopupNameET.getText().toString().trim())) {
            mTopupNameET.requestFocus();
            mTopupNameET.setError("What is this for?");
            return;
        }
        else if(!TextUtils.isEmpty(mTopupNameET.getText().toString().trim()) && !TextUtils.equals(mTopupNameET.getText().toString().trim(), mLoanDrawDown.getName()))
            mLoanDrawDown.setName(mTopupNameET.getText().toString().trim());

        if(mEmiTenureParentContainer.getVisibility() != View.VISIBLE)
        {
            mEmiCalculatorClickListener.onClick(null);
        }
        else
        {
            // The list is visible but no row is chosen, so the user is asked to pick one.
            if(mSelectedTenureView == null)
            {
                Toast.makeText(mContext, "Please select a tenure", Toast.LENGTH_SHORT).show();
            }
            else if(mAmount != mLoanDrawDown.getAmount())
            {
                mEmiCalculatorClickListener.onClick(null);
                Toast.makeText(mContext, "Please select a tenure", Toast.LENGTH_SHORT).show();
            }
            else
            {
                WalnutMCalEMI emi = (WalnutMCalEMI)mSelectedTenureView.getTag();
                // Months take priority over days, matching the label drawn for the row.
                if(emi.getMonths() != 0)
                {
                    mLoanDrawDown.setTenure((int)emi.getMonths().longValue());
                    mLoanDrawDown.setTenureType("months");
                }
                else if(emi.getDays() != 0)
                {
                    mLoanDrawDown.setTenure((int)emi.getDays().longValue());
                    mLoanDrawDown.setTenureType("days");
                }

                mLoanDrawDown.setZeroInterestDrawDown(emi.getInterestFree());
                mLoanDrawDown.setOneTimePayment(emi.getIsOneTimePayment());
                // The plan's draw-down message is saved under Pref-DrawDownMessage, or null is
                // written when it is empty, so a message from an earlier plan does not linger.
                if(TextUtils.isEmpty(emi.getMessageDrawdown()))
                    sharedPreferences.edit().putString("Pref-DrawDownMessage", null).apply();
                else
                    sharedPreferences.edit().putString("Pref-DrawDownMessage", emi.getMessageDrawdown()).apply();

                // The amount and per-instalment amount are written last, just before OnActionDone
                // hands control back to the parent.
                mLoanDrawDown.setAmount(mAmount);
                mLoanDrawDown.setEmiAmount(emi.getAmount());
                Log.d(TAG, "mLoanDrawDown " + mLoanDrawDown);
                mParent.OnActionDone();
            }
        }
    }

    /**
     * Clears the name error and removes focus from both fields, closing the keyboard for each so
     * it does not stay open over the next screen.
     */
    @Override
    public void OnHide()
    {
        mTopupNameET.setError(null);
        mTopupNameET.clearFocus();

        mInputMethodManager.hideSoftInputFromWindow(mTopupNameET.getApplicationWindowToken(), 0);

        mLoanAmountET.clearFocus();

        mInputMethodManager.hideSoftInputFromWindow(mLoanAmountET.getApplicationWindowToken(), 0);
    }

    @Override
    public void OnDestroy()
    {

    }

}
