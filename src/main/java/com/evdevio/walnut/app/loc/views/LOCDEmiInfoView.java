/*
 * Shows one loan drawdown inside an inflated layout and lets the user rename it: its amount, start
 * date, tenure, pending EMI count, most recent EMI date and amount, and a status message. The
 * constructor inflates the layout and wires the listeners, but nothing is filled in until OnShow
 * calls setupViews; OnRefresh swaps in new data and redraws only while the view is showing.
 * Renaming starts from the edit icon or a tap on the field, and ends with the done icon or the
 * keyboard's Done key. Ending copies the name onto mDrawDown, sends it through
 * LOCApi.SetGetDrawDowns, then reloads the drawdown from the database and redraws. OnAction
 * validates the name, syncs any pending change and then tells the parent through OnActionDone.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class LOCDEmiInfoView implements LOCDrawDownViewInterface
{
    private static final String TAG = LOCDEmiInfoView.class.getSimpleName();

    private Context mContext;
    private LoanApplication mLoanApplication;
    private LOCRegistrationParentInterface mParent;
    private NumberFormat nf;

    private InputMethodManager mInputMethodManager;
    private LayoutInflater mInflater;

    private FrameLayout mRootView;

    private TextView mAmountTV;
    private TextView mTopUpAmountTV;
    private TextView mTopUpDateTV;
    private TextView mEmiTenureTV;

    private LinearLayout mPendingEmiContainer;
    private TextView mEmiPending;
    private TextView mEmiDateTV;
    private TextView mEmiMonthTV;
    private TextView mEmiAmountTV;
    private TextView mEmiStatusTV;
    private TextView mDrawDownStatusTV;

    private EditText mTopupNameET;
    private ImageView mTopupNameEditIV;
    private ImageView mTopupNameEditDoneIV;

    private View mEmiDateBg;

    private LinearLayout mBtnContainerLL;
    private TextView mPrePayTV;

    private ProgressBar mUpdateProgress;

    /**
     * True while mDrawDown holds a name change set in OnAction that the server has not yet
     * accepted; getDrawDown only sends the drawdown while this is set and clears it on success.
     */
    private boolean mDrawDownUpdated = false;
    private LoanDrawDown mDrawDown;

    /**
     * Set by OnShow and cleared by OnHide; OnRefresh checks it so hidden views are not redrawn.
     */
    private boolean isShowing = false;

    public LOCDEmiInfoView(Context context, LoanApplication loanApplication,
                           LoanDrawDown loanDrawDown, LOCRegistrationParentInterface parent)
    {
        mContext = context;
        mLoanApplication = loanApplication;
        mDrawDown = loanDrawDown;
        mParent = parent;
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInflater = LayoutInflater.from(mContext);

        // Inflated once with no parent, so whoever calls GetView must attach the root to a
        // container.
        mRootView = (FrameLayout) mInflater.inflate(R.layout.loc_withdrawal_emi_info_compound, null);

        mAmountTV = (TextView) mRootView.findViewById(R.id.loc_drawdown_emi_amount_tv);
        mTopUpAmountTV = (TextView) mRootView.findViewById(R.id.topup_amount);
        mTopUpDateTV = (TextView) mRootView.findViewById(R.id.topup_date);
        mEmiTenureTV = (TextView) mRootView.findViewById(R.id.emi_tenure);

        mPendingEmiContainer = (LinearLayout) mRootView.findViewById(R.id.emi_pending_container_ll);
        mEmiPending = (TextView) mRootView.findViewById(R.id.emi_pending);
        mEmiDateTV = (TextView) mRootView.findViewById(R.id.emi_date_tv);
        mEmiMonthTV = (TextView) mRootView.findViewById(R.id.emi_month_tv);
        mEmiAmountTV = (TextView) mRootView.findViewById(R.id.emi_amount_tv);
        mEmiStatusTV = (TextView) mRootView.findViewById(R.id.emi_status_tv);
        mDrawDownStatusTV = (TextView) mRootView.findViewById(R.id.loc_drawdown_status_tv);

        mTopupNameET = (EditText) mRootView.findViewById(R.id.withdrawal_et);
        // Routes the keyboard's Done key to the same handler as the done icon, passing a null
        // view, and consumes the key; other editor actions fall through.
        mTopupNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mNameEditDoneClickListener.onClick(null);
                    return true;
                }
                return false;
            }
        });
        mTopupNameET.setOnClickListener(mNameEditlickListener);
        // The field starts read-only; only the edit listener makes it focusable, so a tap here
        // fires the click listener instead of opening the keyboard.
        mTopupNameET.setFocusable(false);
        mTopupNameET.setFocusableInTouchMode(false);

        mTopupNameEditIV = (ImageView) mRootView.findViewById(R.id.withdrawal_edit_iv);
        mTopupNameEditIV.setOnClickListener(mNameEditlickListener);

        mTopupNameEditDoneIV = (ImageView) mRootView.findViewById(R.id.withdrawal_edit_done_iv);
        mTopupNameEditDoneIV.setOnClickListener(mNameEditDoneClickListener);

        mEmiDateBg = mRootView.findViewById(R.id.emi_date_bg_fl);

        mBtnContainerLL = (LinearLayout) mRootView.findViewById(R.id.btn_container);
        mBtnContainerLL.setVisibility(View.GONE);

        mPrePayTV = (TextView) mRootView.findViewById(R.id.btn_tertiary);
        mPrePayTV.setVisibility(View.GONE);
        mPrePayTV.setOnClickListener(mPrePayClickListener);

        mUpdateProgress = (ProgressBar) mRootView.findViewById(R.id.drawdown_progress);
        // SRC_ATOP recolours the spinner's indeterminate drawable with colorPrimary.
        mUpdateProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        mRootView.findViewById(R.id.loc_support_email_ll).setOnClickListener(mSupportEmailClickListener);
        mRootView.findViewById(R.id.loc_faq_ll).setOnClickListener(mFaqClickListener);

        final View topupNameLayout = mRootView.findViewById(R.id.withdrawal_name_layout);
        View topupNameBox = mRootView.findViewById(R.id.withdrawal_name_box);

        // Touches on the box are replayed on the name layout, and returning true consumes them so
        // the box itself never handles them.
        topupNameBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Forward touches on the name box to the name layout
                topupNameLayout.dispatchTouchEvent(event);

                return true;
            }
        });
    }

    /**
     * Copies mDrawDown and its most recent EMI into the widgets. It is only called from OnShow,
     * from OnRefresh while showing, and after a successful fetch.
     */
    private void setupViews()
    {
        mAmountTV.setText(nf.format(mDrawDown.getAmount()));
        mTopupNameET.setText(mDrawDown.getName());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mDrawDown.getInitiationTime());
        // Formats the start time as day, short English month and year, for example "5 Mar 2021",
        // regardless of the device locale.
        mTopUpDateTV.setText(calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + calendar.get(Calendar.YEAR));
        // An empty or null tenure type counts as months, and the unit is singular only for a
        // tenure of 1. For example, a tenure of 1 with no type shows "1 month", and 3 with "days"
        // shows "3 days". Any other type leaves the previous text unchanged.
        if(TextUtils.isEmpty(mDrawDown.getTenureType()) || (mDrawDown.getTenureType() != null && mDrawDown.getTenureType().equals("months")))
        {
            if(mDrawDown.getTenure() == 1)
            {
                mEmiTenureTV.setText(mDrawDown.getTenure() + " month");
            }
            else
            {
                mEmiTenureTV.setText(mDrawDown.getTenure() + " months");
            }
        }
        else if(mDrawDown.getTenureType() != null && mDrawDown.getTenureType().equals("days"))
        {
            if(mDrawDown.getTenure() == 1)
            {
                mEmiTenureTV.setText(mDrawDown.getTenure() + " day");
            }
            else
            {
                mEmiTenureTV.setText(mDrawDown.getTenure() + " days");
            }
        }

        if(mDrawDown.isOneTimePayment())
        {
            mPendingEmiContainer.setVisibility(View.GONE);
        }
        else
        {
            mPendingEmiContainer.setVisibility(View.VISIBLE);
            // A count of zero on either side shows "-", so a drawdown with 2 of 6 EMIs unpaid
            // shows "2/6", but 0 unpaid shows "-".
            if(mDrawDown.getUnPaidEmiCount() == 0 || mDrawDown.getTotalEmiCount() == 0)
            {
                mEmiPending.setText("-");
            }
            else
            {
                mEmiPending.setText(mDrawDown.getUnPaidEmiCount() + "/" + mDrawDown.getTotalEmiCount());
            }
        }

        LoanEMI loanEMI = mDrawDown.getMostRecentEMI();
        if(loanEMI != null)
        {
            Calendar emiDateCalendar = Calendar.getInstance();
            emiDateCalendar.setTimeInMillis(loanEMI.getDueDate());
            mEmiMonthTV.setText(emiDateCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
            mEmiDateTV.setText(emiDateCalendar.get(Calendar.DAY_OF_MONTH) + "");
            // The calendar background colour comes from WalnutResourceFactory, keyed by the EMI's
            // id, so each EMI keeps a stable colour between redraws.
            int bgColor = WalnutResourceFactory.getRandomColor(mContext, loanEMI.get_id());
            // Up to Lollipop the drawable is wrapped and tinted through DrawableCompat; mutate()
            // gives this view its own drawable state so the tint does not spread to other users of
            // the same resource. Newer versions tint the existing background with a tint list.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            {
                Drawable wrappedDrawable = DrawableCompat.wrap(mContext.getResources().getDrawable(R.drawable.calendar_round));
                DrawableCompat.setTint(wrappedDrawable.mutate(), bgColor);
                // setBackground exists only from Jelly Bean; older versions need the deprecated
                // setBackgroundDrawable.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    mEmiDateBg.setBackground(wrappedDrawable);
                }
                else
                {
                    mEmiDateBg.setBackgroundDrawable(wrappedDrawable);
                }
            }
            else
            {
                mEmiDateBg.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            }
            mEmiAmountTV.setText("Amount : " + nf.format(loanEMI.getAmount()));
            // The label depends on the payment type and progress: a one-time payment shows "Due
            // Date", and unpaid EMIs equal to the tenure (say 6 of a 6-month tenure) show "First
            // EMI". Anything else shows "Next EMI".
            if(mDrawDown.isOneTimePayment())
            {
                mEmiStatusTV.setText("Due Date");
            }
            else if(mDrawDown.getUnPaidEmiCount() == mDrawDown.getTenure())
            {
                mEmiStatusTV.setText("First EMI");
            }
            else
            {
                mEmiStatusTV.setText("Next EMI");
            }
            // The status line is hidden whenever an EMI exists. The status block below may show it
            // again, but in the no-EMI branch its previous visibility is kept.
            mDrawDownStatusTV.setVisibility(View.INVISIBLE);
        }
        else
        {
            mEmiStatusTV.setText("First EMI");
            mEmiAmountTV.setText("Amount : -");
            mEmiMonthTV.setText("");
            mEmiDateTV.setText("-");

            // With no EMI yet, the colour is keyed by the drawdown's id instead, and the same
            // version-specific tinting follows.
            int bgColor = WalnutResourceFactory.getRandomColor(mContext, mDrawDown.get_id());
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            {
                Drawable wrappedDrawable = DrawableCompat.wrap(mContext.getResources().getDrawable(R.drawable.calendar_round));
                DrawableCompat.setTint(wrappedDrawable.mutate(), bgColor);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    mEmiDateBg.setBackground(wrappedDrawable);
                }
                else
                {
                    mEmiDateBg.setBackgroundDrawable(wrappedDrawable);
                }
            }
            else
            {
                mEmiDateBg.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            }
        }
        // Status codes 2, 4 and 6 relabel the pre-pay button to "OK" and, when a message exists,
        // show it in the error colour, or in green for status 6 only. Status 3 only changes the
        // status title.
        if(mDrawDown.getStatus() == 2 ||
                mDrawDown.getStatus() == 4 ||
                mDrawDown.getStatus() == 6)
        {
            mPrePayTV.setText("OK");
            if(!TextUtils.isEmpty(mDrawDown.getStatusMsg()))
            {
                int color = R.color.colorError;
                if(mDrawDown.getStatus() == 6)
                {
                    color = R.color.success_green;
                }
                mDrawDownStatusTV.setTextColor(ContextCompat.getColor(mContext, color));
                mDrawDownStatusTV.setText(mDrawDown.getStatusMsg());
                mDrawDownStatusTV.setVisibility(View.VISIBLE);
            }
        }
        else if(mDrawDown.getStatus() == 3)
        {
            TextView statusTitle = (TextView) mRootView.findViewById(R.id.loc_drawdown_status_title);
            statusTitle.setText("Transfer successful");
        }
    }

    /**
     * Returns the root built in the constructor; the same instance comes back on every call.
     */
    public View GetView()
    {
        return mRootView;
    }

    @Override
    public void OnAction()
    {
        // An empty or blank name stops the action with an inline error, and the parent is not
        // notified.
        if(TextUtils.isEmpty(mTopupNameET.getText().toString().trim()))
        {
            mTopupNameET.requestFocus();
            mTopupNameET.setError("What is this for?");
            return;
        }
        else if(!TextUtils.isEmpty(mTopupNameET.getText().toString().trim()) && !TextUtils.equals(mTopupNameET.getText().toString().trim(), mDrawDown.getName()))
        {
            mDrawDown.setName(mTopupNameET.getText().toString().trim());
            mDrawDownUpdated = true;
        }
        // With a pending change the parent is only notified from the network callback in
        // getDrawDown; otherwise it is notified straight away.
        if(mDrawDownUpdated)
        {
            getDrawDown();
        }
        else
        {
            mParent.OnActionDone();
        }
        // Runs after both the sync and the direct path, but not when validation returns early.
        WalnutApp.startServiceToSetupAlarms();
    }

    /**
     * Sends the local drawdown only when mDrawDownUpdated is set, and null otherwise. On failure,
     * or when the result object is null, the spinner hides but the flag stays set and the parent
     * is not told, so the next OnAction sends the change again.
     */
    public void getDrawDown()
    {
        mUpdateProgress.setVisibility(View.VISIBLE);
        LOCApi.SetGetDrawDowns(mContext, mDrawDownUpdated ? mDrawDown : null, new LOCApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Object obj) {

                mUpdateProgress.setVisibility(View.INVISIBLE);
                if(status == 0 && obj != null)
                {
                    mDrawDownUpdated = false;
                    mParent.OnActionDone();
                }
            }
        });
    }

    /**
     * Always sends the current drawdown. On success it replaces mDrawDown with the copy stored in
     * the database under the same UUID and redraws, so the widgets show what was saved rather than
     * the local edit.
     */
    private void fetchLoanDrawDown()
    {
        mUpdateProgress.setVisibility(View.VISIBLE);
        LOCApi.SetGetDrawDowns(mContext, mDrawDown, new LOCApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Object obj) {

                mUpdateProgress.setVisibility(View.INVISIBLE);
                if(status == 0)
                {
                    mDrawDown = WalnutApp.getInstance().getDbHelper().getDrawDownByUUID(mDrawDown.getUUID());
                    setupViews();
                }
            }
        });
    }

    /**
     * Only replaces the references; when hidden, the new data is drawn at the next OnShow.
     */
    public void OnRefresh(LoanApplication loanApplication, LoanDrawDown loanDrawDown) {
        mLoanApplication = loanApplication;
        mDrawDown = loanDrawDown;

        if(isShowing)
        {
            setupViews();
        }
    }

    private View.OnClickListener mPrePayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Only statuses 4 and 6 advance, to 5 and 7, before handing control to the parent;
            // every other status gets a toast and stays unchanged.
            if(mDrawDown.getStatus() == 4)
            {
                mDrawDown.setStatus(5);
                mParent.OnActionDone();
            }
            else if(mDrawDown.getStatus() == 6)
            {
                mDrawDown.setStatus(7);
                mParent.OnActionDone();
            }
            else
            {
                Toast.makeText(mContext, "Currently, prepayment is allowed 30 days after withdrawal", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Switches the name into edit mode: it swaps the icons, makes the field focusable, puts the
     * cursor after the last character and asks for the soft keyboard.
     */
    private View.OnClickListener mNameEditlickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            mTopupNameEditDoneIV.setVisibility(View.VISIBLE);
            mTopupNameEditIV.setVisibility(View.GONE);
            mTopupNameET.setFocusable(true);
            mTopupNameET.setFocusableInTouchMode(true);
            mTopupNameET.requestFocus();
            // length() is the text length, so the selection lands just past the last character.
            mTopupNameET.setSelection(mTopupNameET.length());
            mInputMethodManager.showSoftInput(mTopupNameET, 0);
        }
    };

    private View.OnClickListener mNameEditDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // A blank name keeps edit mode open with an error. A non-blank one leaves edit mode,
            // hides the keyboard, stores the trimmed name on mDrawDown and triggers a server
            // fetch.
            if(mTopupNameET.getText().toString().trim().length() > 0)
            {
                mTopupNameET.setError(null);
                mTopupNameEditDoneIV.setVisibility(View.GONE);
                mTopupNameEditIV.setVisibility(View.VISIBLE);
                mTopupNameET.setFocusable(false);
                mTopupNameET.setFocusableInTouchMode(false);
                mTopupNameET.clearFocus();
                mInputMethodManager.hideSoftInputFromWindow(mTopupNameET.getApplicationWindowToken(), 0);

                mDrawDown.setName(mTopupNameET.getText().toString().trim());

                fetchLoanDrawDown();
            }
            else
            {
                mTopupNameET.setError("What is this for?");
                mTopupNameET.requestFocus();
            }
        }
    };

    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Opens LOCUtil's support email for this application, tagged "pre_drawdown".
            LOCUtil.launchLOCEmailIntent(mContext, mLoanApplication, "pre_drawdown");
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            mContext.startActivity(LOCInformationActivity.launchLOCFAQIntent(mContext));
        }
    };

    /**
     * Results from launched activities are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * Views are bound before isShowing is set. Running the done handler with a null view resets
     * the field to read-only; if the name is non-blank this also calls fetchLoanDrawDown, so every
     * show triggers a server round trip.
     */
    @Override
    public void OnShow()
    {
        setupViews();
        mNameEditDoneClickListener.onClick(null);
        // Asks the parent to show its action text as "Done"; that action is then handled by
        // OnAction.
        mParent.ShowActionText(true, "Done");
        isShowing = true;
    }

    /**
     * Clears focus and hides the keyboard so it does not stay open after this view is hidden;
     * later OnRefresh calls no longer redraw.
     */
    @Override
    public void OnHide()
    {
        isShowing = false;
        mTopupNameET.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mTopupNameET.getApplicationWindowToken(), 0);
    }

    /**
     * Nothing to release here; the listeners and views go away with the object.
     */
    @Override
    public void OnDestroy()
    {

    }
}
