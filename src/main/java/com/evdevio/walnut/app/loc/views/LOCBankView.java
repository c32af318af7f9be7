/*
 * Drives one step of a loan registration flow: the user enters an IFSC code and a bank account
 * number twice, looks the code up and has the details verified. GetView inflates the layout once
 * and wires the text watchers and listeners. setupViews then fills the fields from the
 * LoanApplication and sets the parent's action button according to the integer bank status, 0 to
 * 4. Typing a full IFSC or pressing search runs searchForIFSC on an IO thread, and a picked or
 * exactly matched result marks the code verified. OnAction validates the input, saves it through
 * DBHelper and starts LOCService; the outcome comes back through OnRefresh, which runs setupViews
 * again.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMIFSCSearchResults;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearchObject;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.BankAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.payments.PaymentsApi;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LOCBankView implements LOCRegistrationViewInterface {

    /**
     * TAG is used as the root view's tag, as the saved-state key, and as the key passed to
     * LOCService and compared in OnRefresh.
     */
    private static final String TAG = LOCBankView.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private InputMethodManager mInputMethodManager;
    private LOCRegistrationParentInterface mParent;
    private LoanApplication mLoanApplication;
    private DBHelper mDBHelper;

    private FrameLayout mRootView;

    private EditText mBankAcNo1;
    private EditText mBankAcNo2;
    private EditText mBankIFSC;
    private TextInputLayout mIFSCTIL;
    private TextInputLayout mBankAccNo1TIL, mBankAccNo2TIL;

    private View mBankAccNo1Container, mBankAccNo2Container;

    private TextView mBankAddress, mBankName, mLookupBankName, mIFSCNoResults;
    private ImageView mBankLogo;
    private LinearLayout mBankNameLayout;
    private Button mIFSCSearch;
    private ProgressBar mAccProgress, mIFSCProgess;
    private TextView mHeaderTV, mFooterTV;
    private RecyclerView mIFSCRecycler;
    private BankAdapter mIFSCAdapter;
    private ArrayList<WalnutMIfscSearchObject> mIFSCList;

    /**
     * Compiled in GetView. The IFSC watcher and the search callback call matcher on it, so both
     * rely on GetView having run first.
     */
    private Pattern mIFSCPattern = null;

    /**
     * Set when a search result is picked or matched, or when setupViews sees status 2 or 3.
     * Cleared by any IFSC edit that differs from the saved code. In status 1, OnAction saves only
     * when this is true and otherwise runs a search.
     */
    private boolean mIFSCVerified = false;

    /**
     * Is any of the bank fields edited
     */
    private boolean mBankDetailsModified = false;

    private TextWatcher mAccountNo1TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clears the error only when the text differs from the saved number, so an error shown
            // against an unchanged saved value stays visible.
            if(!TextUtils.equals(mBankAcNo1.getText().toString(), mLoanApplication.getBankAccNo())) {
                mBankAccNo1TIL.setError(null);
            }
            // Parsed as (status 2, 3 or 4 and the text differs from the saved number) or status 0.
            // At status 0 any change moves to 1. When setupViews writes back the saved number at
            // status 2, the text equals the saved value, so the status stays 2.
            if (((mLoanApplication.getBankStatus() == 2) || (mLoanApplication.getBankStatus() == 3) || (mLoanApplication.getBankStatus() == 4)) && (!TextUtils.equals(mBankAcNo1.getText().toString(), mLoanApplication.getBankAccNo())) || (mLoanApplication.getBankStatus() == 0)) {
                mLoanApplication.setBankStatus(1);
                mBankDetailsModified = true;
            }
        }
    };

    private TextWatcher mAccountNo2TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks a prefix rather than equality, so the error appears as soon as the
            // confirmation diverges while it is being typed. With 12345 in the first field, typing
            // 123 shows no error but 124 does. OnAction checks full equality later.
            if (!TextUtils.isEmpty(mBankAcNo1.getText().toString()) && !TextUtils.isEmpty(mBankAcNo2.getText().toString()) && !mBankAcNo1.getText().toString().startsWith(mBankAcNo2.getText().toString())) {
                mBankAccNo2TIL.setError("Account number doesn't match");
            } else {
                mBankAccNo2TIL.setError(null);
            }
        }
    };

    private TextWatcher mAccountIFSCTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Runs on every change, including setText from setupViews. A code that differs from
            // the saved one drops verification, returns the status to 1 and empties the old result
            // list.
            String enteredIFSC = mBankIFSC.getText().toString().trim();
            if (!TextUtils.equals(enteredIFSC, mLoanApplication.getBankAccIFSC())) {
                mBankDetailsModified = true;
                mIFSCVerified = false;
                mLoanApplication.setBankStatus(1);
                mIFSCTIL.setError(null);
                mIFSCList.clear();
                mIFSCAdapter.notifyDataSetChanged();
            }
            mIFSCSearch.setVisibility(View.VISIBLE);
            // The search button is enabled only while the trimmed code is non-empty.
            if (enteredIFSC.length() > 0) {
                mIFSCSearch.setTextColor(ContextCompat.getColor(mContext, R.color.colorAction));
                mIFSCSearch.setEnabled(true);
            } else {
                mIFSCSearch.setTextColor(ContextCompat.getColor(mContext, R.color.textColorHighlight));
                mIFSCSearch.setEnabled(false);

            }
            // Starts a lookup automatically once the text forms a full code: four characters from
            // the first class, a literal 0, then six word characters, 11 in all, e.g. ABCD0XY1234.
            // Status 2 is excluded so that writing back an already verified code in setupViews
            // does not start a lookup.
            if(mIFSCPattern.matcher(enteredIFSC).matches() && mLoanApplication.getBankStatus() != 2) {
                mSearchClickListener.onClick(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextView.OnEditorActionListener mBankIFSCActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done on the keyboard takes the same search path as the button. Returning true marks
            // the action as handled.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mSearchClickListener.onClick(null);
                return true;
            }
            return false;
        }
    };

    private TextView mFaqView, mHelpView;

    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOCUtil.launchLOCEmailIntent(mContext, mLoanApplication, "pre_appointment_bank_account");
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mContext.startActivity(LOCInformationActivity.launchLOCFAQIntent(mContext));
        }
    };

    /**
     * mRequestedToVerifyBank blocks a second sync request while one is pending, and tells
     * setupViews to move on by itself once status 2 arrives. mIsShowing separates the first OnShow
     * after a hide from later refreshes.
     */
    private boolean mRequestedToVerifyBank = false, mIsShowing = false;

    private View.OnClickListener mSearchItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row's tag must be a BankAdapter.BankHolder. Rows with no tag or with an empty
            // IFSC are ignored.
            if (v.getTag() == null) return;
            BankAdapter.BankHolder item = (BankAdapter.BankHolder) v.getTag();

            if(!TextUtils.isEmpty(item.bank.getIfsc())) {
                selectedSearchItem(item.bank);
            }
        }
    };
    private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Called with a null view from the watcher, the Done action and OnAction, so it must
            // not use v. An empty code only refocuses the field; otherwise focus and the keyboard
            // are dropped before the lookup starts.
            String ifsc = mBankIFSC.getText().toString().trim();
            if (TextUtils.isEmpty(ifsc)) {
                mBankIFSC.requestFocus();
                return;
            } else {
                mBankIFSC.clearFocus();

            }

            mInputMethodManager.hideSoftInputFromWindow(mBankIFSC.getWindowToken(), 0);
            searchForIFSC(ifsc);
        }
    };

    /**
     * Only stores dependencies; no views exist until GetView is called.
     */
    public LOCBankView(Context context, LoanApplication loanApplication, LOCRegistrationParentInterface parent) {
        mContext = context;
        mLoanApplication = loanApplication;
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mParent = parent;
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View GetView() {
        // Inflates only once. Later calls, including the one from restoreState, return the same
        // tree with its field contents and listeners kept.
        if (mRootView == null) {
            mRootView = (FrameLayout) mInflater.inflate(R.layout.loc_identity_bank_layout, null);
            mRootView.setTag(TAG);

            mHeaderTV = (TextView) mRootView.findViewById(R.id.bank_page_content);
            mFooterTV = (TextView) mRootView.findViewById(R.id.bank_page_footer);
            mBankNameLayout = (LinearLayout) mRootView.findViewById(R.id.two);
            mLookupBankName = (TextView) mRootView.findViewById(R.id.banknametwo);
            if (mLookupBankName != null) {
                mLookupBankName.setText(null);
            }
            mIFSCPattern = Pattern.compile("^[A-Z|a-z]{4}[0][\\w]{6}$");
            mBankAddress = (TextView) mRootView.findViewById(R.id.bankaddresstwo);
            mIFSCSearch = (Button) mRootView.findViewById(R.id.ifsc_search);
            mIFSCTIL = (TextInputLayout) mRootView.findViewById(R.id.bank_ifsc_code_til);
            mBankIFSC = (EditText) mRootView.findViewById(R.id.bank_ifsc_code);
            mBankName = (TextView) mRootView.findViewById(R.id.banknameone);
            mBankLogo = (ImageView) mRootView.findViewById(R.id.bankiconone);
            mIFSCProgess = (ProgressBar) mRootView.findViewById(R.id.ifsc_progress_bar);
            mIFSCProgess.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(mContext, R.color.colorAction), PorterDuff.Mode.SRC_ATOP);
            mIFSCRecycler = (RecyclerView) mRootView.findViewById(R.id.ifsc_recycler);
            mIFSCNoResults = (TextView) mRootView.findViewById(R.id.no_ifsc_results);
            mIFSCRecycler.setNestedScrollingEnabled(false);
            mIFSCList = new ArrayList<>();
            // mIFSCList is handed to the adapter and is only ever cleared or refilled in place,
            // each time followed by notifyDataSetChanged.
            mIFSCAdapter = BankAdapter.getSearchInstance(mContext, mIFSCList, mSearchItemClickListener);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mIFSCRecycler.setLayoutManager(linearLayoutManager);
            mIFSCRecycler.setAdapter(mIFSCAdapter);
            mIFSCRecycler.setHasFixedSize(true);

            mIFSCSearch.setOnClickListener(mSearchClickListener);
            mBankIFSC.setSelection(0);
            mBankIFSC.requestFocus();

            mBankAccNo1Container = mRootView.findViewById(R.id.account_detail_2);
            mBankAccNo1TIL = (TextInputLayout) mRootView.findViewById(R.id.account_detail_2_til);
            mBankAcNo1 = (EditText) mRootView.findViewById(R.id.account_detail_2_edit_text);
            // Only the first account field is masked; the confirmation field shows its digits.
            mBankAcNo1.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mBankAcNo2 = (EditText) mRootView.findViewById(R.id.account_detail_2_edit_text_confirm);
            mBankAccNo2TIL = (TextInputLayout) mRootView.findViewById(R.id.account_detail_2_til_confirm);
            mBankAccNo2Container = mRootView.findViewById(R.id.account_detail_2_til_confirm);
            mAccProgress = (ProgressBar) mRootView.findViewById(R.id.account_detail_progress_bar);
            mAccProgress.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(mContext, R.color.colorAction), PorterDuff.Mode.SRC_ATOP);

            mFaqView = (TextView) mRootView.findViewById(R.id.bank_faq_footer);
            mHelpView = (TextView) mRootView.findViewById(R.id.bank_need_help);

            mFaqView.setOnClickListener(mFaqClickListener);
            mHelpView.setOnClickListener(mSupportEmailClickListener);

            // Watchers are attached only after every view they read is found and mIFSCPattern and
            // mIFSCList are set.
            mBankAcNo1.addTextChangedListener(mAccountNo1TextWatcher);
            mBankAcNo2.addTextChangedListener(mAccountNo2TextWatcher);
            mBankIFSC.addTextChangedListener(mAccountIFSCTextWatcher);
            mBankIFSC.setOnEditorActionListener(mBankIFSCActionListener);

            // Shows e.g. "BANK - xx1234 " when last digits are stored, or "BANK - " when they are
            // not.
            mBankName.setText(mLoanApplication.getBankName() + " - " + ((TextUtils.isEmpty(mLoanApplication.getBankLastDigits()) ? "" : "xx" + mLoanApplication.getBankLastDigits() + " ")));
            // Looks up an icon by the upper-cased, trimmed name, with -1 as the fallback. The logo
            // is set only when a real resource id comes back.
            Integer bankIconResId = Util.getBankIconFromName(mLoanApplication.getBankName().trim().toUpperCase(), -1);
            if (bankIconResId != null && bankIconResId != -1) {
                mBankLogo.setImageResource(bankIconResId);
            }
        }
        return mRootView;
    }

    /**
     * Must run after GetView, since it uses the views directly. Re-enables inputs left disabled by
     * a pending verification, then restores the fields and the parent's action button according to
     * the bank status.
     */
    public void setupViews() {
        if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mBankViewHeader)) {
            mHeaderTV.setMovementMethod(LinkMovementMethod.getInstance());
            mHeaderTV.setText(Html.fromHtml(LOCStrings.getInstance(mContext).mBankViewHeader), TextView.BufferType.SPANNABLE);
        }

        if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mBankViewFooter)) {
            mFooterTV.setMovementMethod(LinkMovementMethod.getInstance());
            mFooterTV.setText(Html.fromHtml(LOCStrings.getInstance(mContext).mBankViewFooter), TextView.BufferType.SPANNABLE);
        }

        if (!mBankAcNo1.isEnabled()) {
            mBankAcNo1.setEnabled(true);
            mBankAcNo2.setEnabled(true);
            mBankIFSC.setEnabled(true);
        }
        mAccProgress.setVisibility(View.INVISIBLE);

        // At status 0 nothing is stored, and at status 1 after an edit here the input is not yet
        // saved, so the fields stay as typed. Otherwise the saved values are written back, which
        // also runs all three text watchers.
        if (mLoanApplication.getBankStatus() != 0 && !(mLoanApplication.getBankStatus() == 1 && mBankDetailsModified)) {
            mBankAcNo1.setText(mLoanApplication.getBankAccNo());
            mBankAcNo2.setText(mLoanApplication.getBankAccNo());
            mBankIFSC.setText(mLoanApplication.getBankAccIFSC());
        }

        // Status 2 with a pending request is the success path. The fields were just refilled from
        // the saved values, so OnAction's checks see them, and it continues to OnActionDone.
        if (mLoanApplication.getBankStatus() == 2) {
            mIFSCSearch.setVisibility(View.INVISIBLE);
            mIFSCVerified = true;
            mParent.EnableActionText(true);
            mParent.ShowActionText(true, "NEXT");
            if (mRequestedToVerifyBank) {
                // As we have requested to verify bank and the bank details are VERIFIED proceed to the next step
                OnAction();
            }
        } else if (mLoanApplication.getBankStatus() == 3) {
            if (!TextUtils.isEmpty(mLoanApplication.getBankLastDigits())) {
                mBankAccNo1TIL.setError("Bank account no should match " + mLoanApplication.getBankLastDigits());
            } else {
                mBankAccNo1TIL.setError("Bank account no does not match");
            }
            mIFSCVerified = true;
            mIFSCSearch.setVisibility(View.INVISIBLE);
            mParent.EnableActionText(true);
            mParent.ShowActionText(true, "CONFIRM");
        } else if (mLoanApplication.getBankStatus() == 4) {
            // Status 4 disables the action until a new code is picked or matched;
            // selectedSearchItem or the IFSC watcher then moves the status back to 1.
            mIFSCTIL.setError("Bank IFSC does not match");
            mBankIFSC.requestFocus();
            mIFSCSearch.setVisibility(View.GONE);
            mParent.EnableActionText(false);
            mParent.ShowActionText(true, "CONFIRM");
            mIFSCVerified = false;
        } else if (mLoanApplication.getBankStatus() == 1) {
            // Both branches enable CONFIRM; they differ only in whether the search button is
            // shown.
            if (mIFSCVerified) {
                // If we have already verified the IFSC code
                mIFSCSearch.setVisibility(View.INVISIBLE);
                mParent.EnableActionText(true);
                mParent.ShowActionText(true, "CONFIRM");
            } else {
                mIFSCSearch.setVisibility(View.VISIBLE);
                mParent.EnableActionText(true);
                mParent.ShowActionText(true, "CONFIRM");
            }
        } else if (mLoanApplication.getBankStatus() == 0) {
            mIFSCVerified = false;
            mParent.EnableActionText(false);
            mParent.ShowActionText(true, "CONFIRM");
        }
    }

    @Override
    public void OnShow() {
        // The first show after a hide runs the full setup. While the view is already showing,
        // setup runs again only if a verification request is pending. The flag is cleared after
        // setupViews, which is what lets status 2 trigger OnAction there.
        if (!mIsShowing) {
            setupViews();
            mBankIFSC.requestFocus();
        } else {
            if (mRequestedToVerifyBank) {
                setupViews();
                mRequestedToVerifyBank = false;
            }
        }
        mIsShowing = true;
    }

    @Override
    public void OnHide() {
        mIsShowing = false;
    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public void OnRefresh(LoanApplication loanApplication, Intent intent) {
        // Replaces the application even while the view is hidden, so the next OnShow reads the new
        // status.
        mLoanApplication = loanApplication;
        if (mIsShowing) {
            if (intent != null) {
                String key = intent.getStringExtra("key");
                // The Status extra defaults to 1. A 1 carrying this view's key restores the inputs
                // and shows a network message without running setup again. Anything else, such as
                // Status 2, goes through OnShow.
                int result = intent.getIntExtra("Status", 1);
                switch (result) {
                    case 1:
                        if (TextUtils.equals(key, LOCBankView.TAG)) {
                            Toast.makeText(mContext, "Please check your network settings and retry", Toast.LENGTH_SHORT).show();
                            if (!mBankAcNo1.isEnabled()) {
                                mBankAcNo1.setEnabled(true);
                                mBankAcNo2.setEnabled(true);
                                mBankIFSC.setEnabled(true);
                            }
                            mAccProgress.setVisibility(View.INVISIBLE);
                            mRequestedToVerifyBank = false;
                        } else {
                            OnShow();
                        }
                        break;
                    default:
                        OnShow();
                        break;
                }
            } else {
                OnShow();
            }
        }
    }

    private void verifyingBankDetails() {
        // Returns early while a request is pending, so repeated taps start only one sync. The
        // inputs stay disabled until setupViews or a failed refresh re-enables them.
        if (mRequestedToVerifyBank) return;

        mAccProgress.setVisibility(View.VISIBLE);
        mBankAcNo1.setEnabled(false);
        mBankAcNo2.setEnabled(false);
        mBankIFSC.setEnabled(false);
        mRequestedToVerifyBank = true;

        // Verify bank details and update
        LOCService.startServiceToSyncLoanApplicationWithStatus(mContext, TAG, TAG);
    }

    @Override
    public void OnAction() {
        // Checks run in order: the first field empty, the second empty, then exact equality. Only
        // the emptiness checks trim, so "123 " and "123" count as a mismatch.
        if (TextUtils.isEmpty(mBankAcNo1.getText().toString().trim())) {
            mBankAccNo1TIL.setError("Please enter account number");
            mBankAcNo1.requestFocus();
            return;
        } else if (TextUtils.isEmpty(mBankAcNo2.getText().toString().trim())) {
            mBankAccNo2TIL.setError("Please re-enter account number");
            mBankAcNo2.requestFocus();
            return;
        } else if (!TextUtils.equals(mBankAcNo1.getText().toString(), mBankAcNo2.getText().toString())) {
            mBankAccNo2TIL.setError("Account number doesn't match");
            mBankAcNo2.requestFocus();
            return;
        }

        Log.d(TAG, "mLoanApplication.getBankStatus() " + mLoanApplication.getBankStatus());
        if (mLoanApplication.getBankStatus() == 0) {
            mBankAccNo1TIL.setError("Please enter bank account details");
        } else if (mLoanApplication.getBankStatus() == 1){
            // An unverified code triggers a search first. A verified code stores the typed values,
            // writes them to the database and starts verification.
            if (!mIFSCVerified) {
                mSearchClickListener.onClick(null);
            } else {
                mLoanApplication.setBankAccNo(mBankAcNo1.getText().toString());
                mLoanApplication.setBankAccIFSC(mBankIFSC.getText().toString().trim());
                mLoanApplication.setBankStatus(1);
                mDBHelper.updateBankDetails(mLoanApplication);
                verifyingBankDetails();
            }
        } else if (mLoanApplication.getBankStatus() == 4) {
            mSearchClickListener.onClick(null);
        } else if (mLoanApplication.getBankStatus() == 3){
            // Clearing the field fires the first watcher. Empty text differs from the saved
            // number, so status 3 becomes 1 and the details are marked modified. The error is set
            // again afterwards because the watcher cleared it.
            mBankAcNo1.setText(null);
            mBankAcNo2.setText(null);
            mBankAccNo1TIL.setError("Bank account no should match " + mLoanApplication.getBankLastDigits());
            mBankAcNo1.requestFocus();
        } else if (mLoanApplication.getBankStatus() == 2) {
            // Writes to the database only if the details were edited on this screen, then hands
            // control to the parent.
            if(mBankDetailsModified) {
                WalnutApp.getInstance().sendAppStatsHit("LOCBankDetailsValidated");
                mDBHelper.updateBankDetails(mLoanApplication);
            }
            mParent.OnActionDone();
        }
    }

    /**
     * Shows the chosen bank and reveals the account fields again. The code is written with the
     * IFSC watcher detached, so the write neither clears verification nor starts another search.
     * Status 4 moves to 1 so that OnAction will save and verify.
     */
    private void selectedSearchItem(WalnutMIfscSearchObject bank) {
        String branch = bank.getBranch();
        String address = bank.getAddress();
        // With branch MAIN and address X this shows "MAIN\nX"; an empty branch shows the address
        // alone.
        mBankAddress.setText((TextUtils.isEmpty(branch) ? "" : branch + "\n") + address);
        mLookupBankName.setText(bank.getBank());
        if(mLoanApplication.getBankStatus() == 4) {
            mLoanApplication.setBankStatus(1);
        }
        mIFSCRecycler.setVisibility(View.GONE);
        mBankNameLayout.setVisibility(View.VISIBLE);
        mBankAddress.setVisibility(View.VISIBLE);
        mBankIFSC.removeTextChangedListener(mAccountIFSCTextWatcher);
        mBankIFSC.setText(bank.getIfsc());
        mBankIFSC.addTextChangedListener(mAccountIFSCTextWatcher);
        mBankIFSC.setSelection(bank.getIfsc().length());
        mIFSCVerified = true;
        mParent.EnableActionText(true);
        mParent.ShowActionText(true, "CONFIRM");
        mBankAccNo1Container.setVisibility(View.VISIBLE);
        mBankAccNo2Container.setVisibility(View.VISIBLE);
        mBankAcNo1.requestFocus();
    }

    private void searchForIFSC(final String ifsc) {
        if (ifsc != null) {
            // Hides the old results, bank details and account fields while the lookup runs. In
            // this class the account fields become visible again only through selectedSearchItem.
            mIFSCList.clear();
            mIFSCAdapter.notifyDataSetChanged();
            mIFSCNoResults.setVisibility(View.GONE);
            mIFSCProgess.setVisibility(View.VISIBLE);
            mIFSCSearch.setVisibility(View.GONE);
            mBankNameLayout.setVisibility(View.GONE);
            mBankAccNo1Container.setVisibility(View.GONE);
            mBankAccNo2Container.setVisibility(View.GONE);

            mParent.AddToDisposable(Observable
                    .fromCallable(() -> {
                        WalnutMIFSCSearchResults results = PaymentsApi.searchIFSCCode(ifsc);
                        // This local list is separate from the field of the same name. A null
                        // reply or null results yield an empty list rather than an error.
                        List<WalnutMIfscSearchObject> mIFSCList = new ArrayList<>();
                        if (results != null && results.getResults() != null) {
                            mIFSCList = results.getResults();
                        }
                        return mIFSCList;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((list) -> {
                        mIFSCSearch.setVisibility(View.VISIBLE);
                        mIFSCProgess.setVisibility(View.GONE);

                        // Drops the reply if the field changed during the lookup, so a slow answer
                        // for an older code does not overwrite a newer one.
                        if (TextUtils.equals(ifsc, mBankIFSC.getText().toString().trim())) {
                            mIFSCList.clear();
                            boolean ifscFound = false;
                            if (list != null && list.size() > 0) {
                                // For a full code, an exact match is selected at once and the list
                                // stays empty. A partial code, or a full code with no exact match,
                                // shows every result to pick from.
                                if (mIFSCPattern.matcher(ifsc).matches()) {
                                    for (WalnutMIfscSearchObject bank : list) {
                                        if (TextUtils.equals(bank.getIfsc(), mBankIFSC.getText().toString().trim())) {
                                            ifscFound = true;
                                            selectedSearchItem(bank);
                                            break;
                                        }
                                    }
                                    if (!ifscFound) {
                                        mIFSCList.addAll(list);
                                    }
                                } else {
                                    mIFSCList.addAll(list);
                                }
                            }

                            // An exact match leaves the list empty with ifscFound true, so both
                            // the list and the no-results text are hidden. An empty reply for a
                            // non-empty code shows the no-results text.
                            if (mIFSCList.size() <= 0 && !TextUtils.isEmpty(mBankIFSC.getText().toString().trim())) {
                                if (ifscFound) {
                                    mIFSCRecycler.setVisibility(View.GONE);
                                    mIFSCNoResults.setVisibility(View.GONE);
                                } else {
                                    mIFSCRecycler.setVisibility(View.GONE);
                                    mIFSCNoResults.setVisibility(View.VISIBLE);
                                }
                            } else {
                                mIFSCRecycler.setVisibility(View.VISIBLE);
                                mIFSCNoResults.setVisibility(View.GONE);
                                mBankIFSC.clearFocus();
                            }
                            mIFSCAdapter.notifyDataSetChanged();
                        }
                    }, (e) -> {
                        mIFSCSearch.setVisibility(View.VISIBLE);
                        mIFSCProgess.setVisibility(View.GONE);
                        // An IOException gets a network message and any other error gets the
                        // generic one. Either way the search button comes back so the user can
                        // retry.
                        if (e instanceof IOException) {
                            Toast.makeText(mContext, "Please check your network settings and retry", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                        e.printStackTrace();
                    }));

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void saveState(Bundle bundle) {
        // Stores only whether the view had been built, under TAG; the field contents are not saved
        // here.
        if (mRootView != null) {
            bundle.putBoolean(TAG, true);
        }
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Rebuilding restores views and listeners but not typed text. setupViews refills the
        // fields from the application on the next OnShow when the status allows.
        if (bundle.getBoolean(TAG)) {
            GetView();
        }
    }

}
