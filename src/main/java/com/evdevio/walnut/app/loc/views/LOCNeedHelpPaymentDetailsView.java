/*
 * Runs a form page of the line-of-credit help flow where the user reports a repayment: which
 * withdrawal, payment mode, account paid to, reference number, amount, date and remark. The parent
 * drives it through OnShow, OnAction and OnHide. OnShow binds the views and loads ongoing
 * withdrawals from DBHelper; the expand buttons and list item clicks fill the withdrawal and mode
 * titles, and a date dialog stores the chosen day in the date field's tag. OnAction validates the
 * fields in order, and submitPaymentDetails sends a repayment request on an IO thread. Back on the
 * main thread it either records the acknowledgement number in LOCNeedHelpActivity and calls
 * OnActionDone, or switches the action to RETRY.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMAcknowledgementNumber;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocRepaymentDetails;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCNeedHelpInterface;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.google.api.client.util.DateTime;
import com.linearlistview.LinearListView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

class LOCNeedHelpPaymentDetailsView implements LOCNeedHelpInterface
{
    Context mContext;
    private FrameLayout mRootView;
    private LOCRegistrationParentInterface mParent;
    /**
     * True between OnShow and OnHide; setupViews does nothing while it is false, and a finished
     * submission only advances the flow if the page is still showing.
     */
    private boolean isShowing = false;

    private FrameLayout mProgressContainerFL;
    /**
     * Sections below each selector row; they are hidden while the matching list is expanded so the
     * list appears in their place, and shown again when it collapses.
     */
    private LinearLayout mContainerBelowDrawDownLL,mContainerBelowModeLL;
    /**
     * Its text is the displayed d/m/yyyy date, used only for validation; its tag holds the chosen
     * day in milliseconds, which is what the request sends.
     */
    EditText mPaymentDate;
    FrameLayout mDateContainerFL;

    /**
     * Empty text means nothing is selected; the withdrawal title's tag is the selected index into
     * mOnGoingDrawDown.
     */
    private TextView mDrawDownTitle,mPaymentModeTitle;

    private LinearListView mDrawDownListView,mPaymentModeListView;
    /**
     * Each button's tag is a Boolean recording whether its list is expanded; setupViews sets both
     * to false before any click can read them.
     */
    private ImageButton mDrawDownExpandBtn,mPaymentModeExpandBtn;

    /**
     * Withdrawals loaded from DBHelper on each show; the title list below holds their names in the
     * same order and is nulled on reload so it is rebuilt lazily.
     */
    private ArrayList<LoanDrawDown> mOnGoingDrawDown;
    private ArrayList<String> mDrawDownTitleList;

    private InputMethodManager mInputMethodManager;
    private ArrayList<String> mPaymentModeList;
    private EditText mAccountNoPaidTo,mTxnReferenceNo,mAmountPaid,mRemarkET;

    /**
     * Inflates the layout without a parent. setupViews is called here while isShowing is still
     * false, so no view fields are bound until OnShow runs.
     */
    public LOCNeedHelpPaymentDetailsView(Activity context, LOCRegistrationParentInterface parent)
    {
        mContext = context;
        mParent = parent;
        mRootView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.activity_loc_need_help_payments_details,null);
        setupViews();
    }

    public View GetView() {
        return mRootView;
    }

    @Override
    public void OnDestroy(){

    }

    /**
     * Sets isShowing before setupViews, since setupViews only binds views when it is true; every
     * show therefore clears both selections and reloads withdrawals from the database.
     */
    @Override
    public void OnShow() {
        isShowing = true;
        mParent.ShowActionText(true,"SUBMIT");
        setupViews();
    }

    /**
     * Resets the form for the next visit: clears every text field, re-enables the parent's action
     * that a submission may have disabled, collapses both lists and hides the keyboard. It uses
     * views bound by setupViews, so it relies on OnShow having run first.
     */
    @Override
    public void OnHide()
    {
        isShowing = false;
        mTxnReferenceNo.setText(null);
        mAmountPaid.setText(null);
        mPaymentDate.setText(null);
        mRemarkET.setText(null);
        mAccountNoPaidTo.setText(null);
        mParent.EnableActionText(true);

        // Restores the collapsed layout; the expand button tags are reset to false by setupViews
        // on the next show.
        mDrawDownListView.setVisibility(View.GONE);
        mContainerBelowDrawDownLL.setVisibility(View.VISIBLE);
        mPaymentModeListView.setVisibility(View.GONE);
        mContainerBelowModeLL.setVisibility(View.VISIBLE);

        // Focus is cleared and the keyboard dismissed for each field in turn, since any of them
        // may hold focus.
        mAccountNoPaidTo.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mAccountNoPaidTo.getApplicationWindowToken(), 0);

        mTxnReferenceNo.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mTxnReferenceNo.getApplicationWindowToken(), 0);

        mAmountPaid.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mAmountPaid.getApplicationWindowToken(), 0);

        mRemarkET.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mRemarkET.getApplicationWindowToken(), 0);
    }

    /**
     * Checks fields in screen order and toasts only the first empty one; for example, with a
     * withdrawal chosen but no payment mode it stops at the payment mode message and sends
     * nothing. The date check relies on the text, which onDateSet only sets together with the
     * millisecond tag.
     */
    @Override
    public void OnAction()
    {
        // With no ongoing withdrawals this title is never set, so submission always stops here.
        if(TextUtils.isEmpty(mDrawDownTitle.getText().toString())) {
            Toast.makeText(mContext, "Please select withdrawal.", Toast.LENGTH_SHORT).show();
            return;
        }else if(TextUtils.isEmpty(mPaymentModeTitle.getText().toString())){
            Toast.makeText(mContext, "Please select payment mode.", Toast.LENGTH_SHORT).show();
            return;
        }else if(TextUtils.isEmpty(mAccountNoPaidTo.getText().toString())){
            Toast.makeText(mContext, "Please enter account no.", Toast.LENGTH_SHORT).show();
            return;
        }else if(TextUtils.isEmpty(mTxnReferenceNo.getText().toString())){
            Toast.makeText(mContext, "Please enter reference no.", Toast.LENGTH_SHORT).show();
            return;
        }else if(TextUtils.isEmpty(mAmountPaid.getText().toString())){
            Toast.makeText(mContext, "Please enter amount", Toast.LENGTH_SHORT).show();
            return;
        }else if(TextUtils.isEmpty(mPaymentDate.getText().toString())){
            Toast.makeText(mContext, "Please enter payment date", Toast.LENGTH_SHORT).show();
            return;
        }
        submitPaymentDetails();
    }



    /**
     * Binds all views and listeners, resets both selections and reloads ongoing withdrawals; it
     * runs only while isShowing is true and is repeated on each OnShow.
     */
    private void setupViews() {
        if(isShowing) {
            mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            final TextView titleTV = (TextView) mRootView.findViewById(R.id.tv_title);
            mDateContainerFL = (FrameLayout)mRootView. findViewById(R.id.date_container_fl);

            mDateContainerFL.setOnClickListener(mEditDateTimeClickListener);
            mPaymentDate = (EditText) mRootView.findViewById(R.id.et_payment_date);
            mPaymentDate.setOnClickListener(mEditDateTimeClickListener);
            mPaymentModeListView = (LinearListView) mRootView.findViewById(R.id.payment_mode_listview);
            mPaymentModeExpandBtn = (ImageButton) mRootView.findViewById(R.id.payment_mode_expand_btn);
            mPaymentModeTitle = (TextView) mRootView.findViewById(R.id.tv_payment_mode_title);
            mDrawDownListView = (LinearListView) mRootView.findViewById(R.id.draw_down_listview);
            mDrawDownExpandBtn = (ImageButton) mRootView.findViewById(R.id.draw_down_expand_btn);
            mDrawDownTitle = (TextView) mRootView.findViewById(R.id.tv_draw_down_title);
            mRemarkET = (EditText) mRootView.findViewById(R.id.et_emi_remark);

            final LinearLayout paymentMode = (LinearLayout) mRootView.findViewById(R.id.ll_payment_mode_row);
            final LinearLayout drawDownRowLL = (LinearLayout) mRootView.findViewById(R.id.ll_draw_down_row);

            mContainerBelowDrawDownLL = (LinearLayout) mRootView.findViewById(R.id.container_below_draw_down);
            mContainerBelowModeLL = (LinearLayout) mRootView.findViewById(R.id.container_below_mode_lll);

            final LinearLayout drawDownListRowLL = (LinearLayout) mRootView.findViewById(R.id.draw_down_list_row);
            mProgressContainerFL = (FrameLayout) mRootView.findViewById(R.id.progressContainerFL);
            mProgressContainerFL.setVisibility(View.GONE);
            // Swallow clicks while the progress overlay is shown
            mProgressContainerFL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });


            // Both lists start collapsed; the click listeners cast these tags to boolean, so they
            // must be set before any row can be tapped.
            mPaymentModeExpandBtn.setTag(false);
            mDrawDownExpandBtn.setTag(false);
            mAccountNoPaidTo = (EditText) mRootView.findViewById(R.id.account_no_paid_to);
            mTxnReferenceNo = (EditText) mRootView.findViewById(R.id.et_txn_ref_no);
            mAmountPaid = (EditText) mRootView.findViewById(R.id.amount_paid);


            TextView emiRemarkTV = (TextView) mRootView.findViewById(R.id.emi_remark_tv);

            // Empty titles mean not selected, which OnAction checks.
            mPaymentModeTitle.setText(null);
            mDrawDownTitle.setText(null);

            mOnGoingDrawDown = DBHelper.getInstance(mContext).getOnGoingDrawDown(null);
            // Forces showDrawDownListView to rebuild its names from the freshly loaded
            // withdrawals.
            mDrawDownTitleList = null;

            // Zero withdrawals hide the selector; more than one makes the row tappable to pick
            // from a list; exactly one is preselected with tag 0, so no list is opened and submit
            // uses index 0. The single case leaves the list row's visibility as it is.
            if (mOnGoingDrawDown == null || mOnGoingDrawDown.isEmpty()) {
                drawDownListRowLL.setVisibility(View.GONE);
            } else {

                if (mOnGoingDrawDown.size() > 1) {
                    drawDownListRowLL.setVisibility(View.VISIBLE);
                    drawDownRowLL.setOnClickListener(mDrawDownListClickListener);
                }else{
                    mDrawDownTitle.setText(mOnGoingDrawDown.get(0).getName());
                    mDrawDownTitle.setTag(0);
                }


            }

            // The heading follows the option chosen earlier in LOCNeedHelpActivity; for any other
            // value the heading is left unchanged.
            if(TextUtils.equals("emi_paid",LOCNeedHelpActivity.userEmailOptionSelection)){
                titleTV.setText("EMI Payment Details");
            }else if(TextUtils.equals("pre_payment",LOCNeedHelpActivity.userEmailOptionSelection)){
                titleTV.setText("Prepayment Details");
            }
            paymentMode.setOnClickListener(mPaymentModeListClickListener);

        }
    }

    /**
     * Opens a date picker for the payment date. The container and the field are disabled while the
     * dialog is up so a second tap cannot open another, and re-enabled on dismiss whether or not a
     * date was set.
     */
    private View.OnClickListener mEditDateTimeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            mDateContainerFL.setEnabled(false);
            mPaymentDate.setEnabled(false);
            final Calendar currentDate = Calendar.getInstance();
            final int currentYear = currentDate.get(Calendar.YEAR);
            final int currentMonth = currentDate.get(Calendar.MONTH);
            final int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);

            final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, com.evdevio.walnut.app.components.Util.getLocDatePickerDialogTheme(), new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    // DatePicker months are zero-based, so monthOfYear 2 with day 5 shows as 5/3
                    // followed by the year.
                    mPaymentDate.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);

                    // The tag, not the text, is what submitPaymentDetails sends: a fresh Calendar
                    // set to the chosen day and passed through
                    // Util.DateTimeUtil.setTimeToBeginningOfDay.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.YEAR, year);
                    com.evdevio.walnut.app.components.Util.DateTimeUtil.setTimeToBeginningOfDay(calendar);
                    mPaymentDate.setTag(calendar.getTimeInMillis());
                }
            }, currentYear, currentMonth, currentDay);

            DatePicker datePicker = datePickerDialog.getDatePicker();
            // Lower bound is month 0 of year 2000 on today's calendar, passed through
            // setTimeToBeginningOfMonth; the upper bound is the current moment, so future days
            // cannot be picked.
            Calendar askedDateCal = Calendar.getInstance();
            askedDateCal.set(Calendar.MONTH,0);
            askedDateCal.set(Calendar.YEAR,2000);

            Util.DateTimeUtil.setTimeToBeginningOfMonth(askedDateCal);
            datePicker.setMinDate(askedDateCal.getTimeInMillis());
            datePicker.setMaxDate(currentDate.getTimeInMillis());
            // Dialog buttons exist only once the dialog is shown, so they are tinted in the show
            // callback.
            datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext,R.color.loc_highlight_color));
                    datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext,R.color.loc_highlight_color));
                }
            });
            datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDateContainerFL.setEnabled(true);
                    mPaymentDate.setEnabled(true);
                }
            });

            datePickerDialog.show();
        }
    };

    /**
     * Fills the fixed mode list on first use and keeps it for the life of the view; a new adapter
     * is set each time the list opens, and a clicked position indexes straight into
     * mPaymentModeList.
     */
    private void showPaymentModeListView()
    {

        if(mPaymentModeList == null) {

            mPaymentModeList = new ArrayList<>();
            mPaymentModeList.add("NEFT");
            mPaymentModeList.add("IMPS");
            mPaymentModeList.add("NACH");
            mPaymentModeList.add("Gateway");
            mPaymentModeList.add("UPI");
            mPaymentModeList.add("Cash");
            mPaymentModeList.add("Other");

        }
        ArrayAdapter<String> paymentModeAdapter = new ArrayAdapter<>(mContext,R.layout.loc_list_single_item,mPaymentModeList);
        mPaymentModeListView.setOnItemClickListener(mPaymentModeListOnItemClickListener);
        mPaymentModeListView.setAdapter(paymentModeAdapter);
        mPaymentModeListView.setVisibility(View.VISIBLE);

    }

    /**
     * Names are added only when there is more than one withdrawal, matching setupViews, which only
     * makes the row clickable in that case; with zero the list stays empty.
     */
    private void showDrawDownListView()
    {
        // Built once per load of the withdrawals and then reused. Entries are added in the same order as mOnGoingDrawDown, so
        // a list position is also an index into it.
        if(mDrawDownTitleList == null) {
            mDrawDownTitleList = new ArrayList<>();
            if (mOnGoingDrawDown == null || mOnGoingDrawDown.isEmpty()) {
            } else {
                if(mOnGoingDrawDown.size() > 1) {
                    for(LoanDrawDown loanDrawDown : mOnGoingDrawDown){
                        mDrawDownTitleList.add(loanDrawDown.getName());
                    }
                }
            }
        }

        // A new adapter each time the list opens; its positions are what the item click stores as
        // the title's tag.
        ArrayAdapter<String> drawDownAdapter = new ArrayAdapter<>(mContext,R.layout.loc_list_single_item,mDrawDownTitleList);
        mDrawDownListView.setOnItemClickListener(mDrawDownListOnItemClickListener);
        mDrawDownListView.setAdapter(drawDownAdapter);

        mDrawDownListView.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the mode list using the button's Boolean tag: when open it rotates the arrow to 90,
     * hides the list and shows the section below; when closed it rotates to 270, hides that
     * section and shows the list. The tag is flipped first, so afterwards it describes the state
     * after this click.
     */
    private View.OnClickListener mPaymentModeListClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            boolean isListShowing = (boolean) mPaymentModeExpandBtn.getTag();
            mPaymentModeExpandBtn.setTag(!isListShowing);
            ViewPropertyAnimator viewPropertyAnimator = mPaymentModeExpandBtn.animate();

            if (isListShowing) {
                viewPropertyAnimator.rotation(90);
                mPaymentModeListView.setVisibility(View.GONE);
                mContainerBelowModeLL.setVisibility(View.VISIBLE);
            } else {
                viewPropertyAnimator.rotation(270);
                mContainerBelowModeLL.setVisibility(View.GONE);
                showPaymentModeListView();
            }
        }
    };

    /**
     * Same toggle as for payment modes, applied to the withdrawal list; it is only attached when
     * more than one withdrawal was loaded.
     */
    private View.OnClickListener mDrawDownListClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            boolean isListShowing = (boolean) mDrawDownExpandBtn.getTag();
            mDrawDownExpandBtn.setTag(!isListShowing);
            ViewPropertyAnimator viewPropertyAnimator = mDrawDownExpandBtn.animate();

            if (isListShowing) {
                viewPropertyAnimator.rotation(90);
                mDrawDownListView.setVisibility(View.GONE);
                mContainerBelowDrawDownLL.setVisibility(View.VISIBLE);

            } else {
                viewPropertyAnimator.rotation(270);
                mContainerBelowDrawDownLL.setVisibility(View.GONE);
                showDrawDownListView();
            }
        }
    };

    /**
     * Collapses the list as the toggle would on close, resetting the tag to false so the next row
     * tap reopens it, and shows the chosen mode so OnAction sees a non-empty title.
     */
    private LinearListView.OnItemClickListener mPaymentModeListOnItemClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {
            mPaymentModeListView.setVisibility(View.GONE);
            mPaymentModeExpandBtn.setTag(false);

            ViewPropertyAnimator viewPropertyAnimator = mPaymentModeExpandBtn.animate();
            viewPropertyAnimator.rotation(90);

            mPaymentModeTitle.setVisibility(View.VISIBLE);
            mPaymentModeTitle.setText(mPaymentModeList.get(position));
            mContainerBelowModeLL.setVisibility(View.VISIBLE);
        }
    };

    private LinearListView.OnItemClickListener mDrawDownListOnItemClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {
            mDrawDownListView.setVisibility(View.GONE);
            mDrawDownExpandBtn.setTag(false);

            ViewPropertyAnimator viewPropertyAnimator = mDrawDownExpandBtn.animate();
            viewPropertyAnimator.rotation(90);

            mDrawDownTitle.setVisibility(View.VISIBLE);

            String drawdownTitleString = mDrawDownTitleList.get(position);
            // The position is kept as the tag because submitPaymentDetails turns it back into a
            // withdrawal UUID through mOnGoingDrawDown; the name alone is not used for that.
            mDrawDownTitle.setTag(position);
            mDrawDownTitle.setText(drawdownTitleString);

            mContainerBelowDrawDownLL.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Disables the action and shows the click-swallowing progress overlay before sending, then
     * hands the subscription to the parent's AddToDisposable. The callable runs on an IO thread
     * and its result is handled on the main thread.
     */
    private void submitPaymentDetails()
    {
        mParent.EnableActionText(false);
        mProgressContainerFL.setVisibility(View.VISIBLE);

        mParent.AddToDisposable(

                Observable.fromCallable(
                        new Callable<WalnutMAcknowledgementNumber>() {
                            @Override
                            public WalnutMAcknowledgementNumber call() {
                                WalnutMAcknowledgementNumber result;
                                WalnutMLocRepaymentDetails walnutMLocRepaymentDetails = new WalnutMLocRepaymentDetails();
                                walnutMLocRepaymentDetails.setAccountNumber(mAccountNoPaidTo.getText().toString().trim());
                                String amountString = mAmountPaid.getText().toString().trim();
                                // Text that Double.valueOf cannot parse, such as a lone '.',
                                // throws here; like other non-IO exceptions it reaches the
                                // Throwable consumer below, which shows the retry prompt.
                                walnutMLocRepaymentDetails.setAmount(Double.valueOf(amountString));
                                // Set only by onDateSet; OnAction's date-text check ensures it is
                                // present.
                                long timeInMillis = (Long) mPaymentDate.getTag();
                                DateTime dateTime = new DateTime(timeInMillis);
                                walnutMLocRepaymentDetails.setPaymentDate(dateTime);
                                // For any other option the payment type is left unset.
                                if(TextUtils.equals("emi_paid",LOCNeedHelpActivity.userEmailOptionSelection)){
                                    walnutMLocRepaymentDetails.setPaymentType("EMI Payment");
                                }else if(TextUtils.equals("pre_payment",LOCNeedHelpActivity.userEmailOptionSelection)){
                                    walnutMLocRepaymentDetails.setPaymentType("Pre Payment");
                                }
                                walnutMLocRepaymentDetails.setPaymentMode(mPaymentModeTitle.getText().toString().trim());
                                // Either 0 from the single-withdrawal case in setupViews or the
                                // position chosen in the list.
                                int drawDownIndex = (int) mDrawDownTitle.getTag();
                                walnutMLocRepaymentDetails.setDrawdownUuid(mOnGoingDrawDown.get(drawDownIndex).getUUID());
                                walnutMLocRepaymentDetails.setRemark(mRemarkET.getText().toString().trim());
                                walnutMLocRepaymentDetails.setTransactionReferenceNumber(mTxnReferenceNo.getText().toString().trim());
                                try {
                                    result = WalnutApp.getInstance().getWalnutApiService().loc().updateRepayment(walnutMLocRepaymentDetails).execute();
                                }
                                catch(IOException e)
                                {
                                    Log.e("LOCNeedHelpPaymentDetailsView", "Exception at submitPaymentDetails (IOE): " + e.toString());
                                    // RxJava 2 does not emit null items, so this null ends up at
                                    // the Throwable consumer below, which shows the same retry
                                    // prompt as an empty acknowledgement.
                                    result = null;
                                }
                                return result;
                            }
                        }
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<WalnutMAcknowledgementNumber>() {
                            @Override
                            public void accept(WalnutMAcknowledgementNumber acknowledgementNumber)
                            {
                                // The overlay is hidden first in both outcomes, so the form is
                                // usable again.
                                mProgressContainerFL.setVisibility(View.GONE);
                                // A missing or empty acknowledgement is treated like a network
                                // failure: the action becomes RETRY and is re-enabled, so the next
                                // OnAction resubmits.
                                if(acknowledgementNumber == null ||
                                        TextUtils.isEmpty(acknowledgementNumber.getAcknowledgementNumber()))
                                {
                                    Toast.makeText(mContext,"Please check your network settings and retry", Toast.LENGTH_SHORT).show();
                                    mParent.ShowActionText(true,"RETRY");
                                    mParent.EnableActionText(true);
                                    Log.e("LOCNeedHelpPaymentDetailsView", "Exception at submitPaymentDetails (AcknowledgementNumber): " + acknowledgementNumber);
                                }
                                else
                                {
                                    // The acknowledgement is kept in a static field of
                                    // LOCNeedHelpActivity for later steps. If the page was hidden
                                    // while the request ran, it is stored but the flow is not
                                    // advanced; the action is not re-enabled here, OnHide does
                                    // that.
                                    LOCNeedHelpActivity.userAcknowledgementNo = acknowledgementNumber.getAcknowledgementNumber();
                                    if (isShowing) 
                                        mParent.OnActionDone();
                                }
                            }
                        }  ,

                        new Consumer<Throwable>() {
                            // Receives exceptions from the callable, including parse failures and
                            // RxJava's null-result error, and restores the same retry state as an
                            // empty acknowledgement.
                            @Override
                            public void accept(Throwable e) {
                                mProgressContainerFL.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Please check your network settings and retry", Toast.LENGTH_SHORT).show();
                                mParent.ShowActionText(true, "RETRY");
                                mParent.EnableActionText(true);
                                Log.e("LOCNeedHelpPaymentDetailsView","Exception at submitPaymentDetails (Error): "+e.toString());
                            }
                        }
                )
        );
    }
}
