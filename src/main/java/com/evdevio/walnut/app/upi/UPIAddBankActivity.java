/*
 * Collects the bank details for a UPI instrument and saves them, either as a new account or as an
 * edit of an existing one. The user types an IFSC, and a background search returns matching
 * branches. An exact match is selected automatically; otherwise the results are listed for
 * tapping. Selecting a branch fills mBankName and mBranchAddress and enables Save. Save validates
 * the form, writes a UPIInstrument through DBHelper, sets the result and starts an instrument sync
 * tagged with TAG. The activity finishes only when a local broadcast carrying that same tag comes
 * back.
 */
package com.evdevio.walnut.app.upi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMIFSCSearchResults;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearchObject;
import com.evdevio.walnut.app.PickContactActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.BankAdapter;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentsApi;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UPIAddBankActivity extends AppCompatActivity {

    /**
     * Used as the analytics screen name and also as the tag handed to the sync service;
     * mWalnutReceiver compares the broadcast's TagValue with it to recognise the sync this screen
     * started.
     */
    private static final String TAG = UPIAddBankActivity.class.getSimpleName();

    private DBHelper mDBHelper;

    /**
     * Loaded from the database only when the action is EditBank, looked up by mInstrumentUUID.
     */
    private UPIInstrument mInstrument;

    private InputMethodManager mInputMethodManager;

    private RelativeLayout mSaveContainer;

    private EditText mAccountNo1;
    private EditText mAccountNo2;
    private EditText mBeneficiaryName;
    private EditText mBeneficiaryNumber;
    private EditText mEditTextIFSCCode;

    private View mBankDetails;

    private RecyclerView mBankRecyclerView;

    private TextInputLayout mIfscTextInputLayout;
    private TextInputLayout mBankSearchButton;

    private ProgressBar mProgressBar;

    /**
     * Non-null while the "Adding bank account" dialog is showing; showProgress checks it so a
     * second dialog is not stacked, and hideProgress sets it back to null.
     */
    private AlertDialog mAddBankProgressDialog = null;

    /**
     * The same list instance is handed to BankAdapter, so the code clears or fills it in place and
     * then calls notifyDataSetChanged; assigning a new list here would detach it from the adapter.
     */
    private ArrayList<WalnutMIfscSearchObject> mBankList;

    private BankAdapter mSearchBankAdapter;

    private TextView mNoResult;
    private TextView mBankSave;
    private TextView mTitle;

    private TextView mBankAddress;

    private ProgressBar mBankSearchProgressBar;

    /**
     * Bank name and branch address of the chosen branch, set by selectBankAccount or by the 4470
     * result and copied into the instrument on save.
     */
    private String mBankName;
    private String mBranchAddress;

    /**
     * The intent action, or the saved one after a restore; the value EditBank switches the title
     * and the button text.
     */
    private String mAction;

    /**
     * When non-empty, saving updates the instrument with this UUID instead of adding one with a
     * fresh random UUID.
     */
    private String mInstrumentUUID;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Hides the keyboard and consumes the Done action; any other IME action returns false so the
     * default handling still runs.
     */
    private TextView.OnEditorActionListener mDoneActionListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        return false;
    };

    /**
     * The intent carries no action and no InstrumentUUID extra, so the screen opens in add mode.
     */
    public static Intent launchIntent(Context ctx) { return new Intent(ctx, UPIAddBankActivity.class); }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.p(TAG, " ------ onCreate ---------");

        setContentView(R.layout.activity_upi_bank);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.dark_blue));
        }

        // Gate order: without completed registration the screen shows a toast and finishes; if
        // payments are disabled it shows the suspended dialog; if an update is flagged and the
        // stored minimum version is above 417 it asks for an update. Only the last branch builds
        // the form.
        if(!UPIUtil.isUPIRegistrationComplete(this)){
            Toast.makeText(this, "UPI not Enabled", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            if (!UPIUtil.isUPIPaymentEnabled(this)) {
                showSuspendedAlertDialog();
            } else if (UPIUtil.getUPIUpdateApp(this) && (UPIUtil.getUPIMinAppVersion(this) > 417L)) {
                showAppUpdateAlertDialog();
            } else {
                ImageButton mBackButton = (ImageButton) findViewById(R.id.bank_back_button);
                mBackButton.setOnClickListener(view -> UPIAddBankActivity.this.finish());

                // After a restore, the saved Action and InstrumentUUID take precedence over the
                // launching intent, so edit mode survives recreation.
                if (savedInstanceState != null) {
                    mAction = savedInstanceState.getString("Action", null);
                    mInstrumentUUID = savedInstanceState.getString("InstrumentUUID", null);
                } else {
                    mAction = getIntent().getAction();
                    mInstrumentUUID = getIntent().getStringExtra("InstrumentUUID");
                }

                mDBHelper = WalnutApp.getInstance().getDbHelper();

                mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mBankRecyclerView = findViewById(R.id.bank_list_item);
                mNoResult = findViewById(R.id.no_results);

                mBankList = new ArrayList<>();
                // The adapter reports taps through mSearchItemClickListener, which turns a tapped
                // row into a selected branch.
                mSearchBankAdapter = BankAdapter.getSearchInstance(this, mBankList, mSearchItemClickListener);

                LinearLayoutManager mBankLinearLayoutManager = new LinearLayoutManager(this);
                mBankLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

                mBankRecyclerView.setLayoutManager(mBankLinearLayoutManager);
                mBankRecyclerView.setAdapter(mSearchBankAdapter);
                mBankRecyclerView.setHasFixedSize(true);

                ImageView pickContact = findViewById(R.id.pick_contact);
                pickContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = PickContactActivity.launchPickContactIntent(UPIAddBankActivity.this);
                        // Request code 4495 is handled in onActivityResult, where the picked
                        // contact fills the name and mobile number.
                        startActivityForResult(intent, 4495);
                    }
                });

                mProgressBar = findViewById(R.id.bank_progress_bar);
                mBeneficiaryName = findViewById(R.id.beneficiary_name);
                mBankDetails = findViewById(R.id.bank_details);
                mBeneficiaryNumber = findViewById(R.id.ifsc_beneficiary_number);
                mBeneficiaryNumber.setOnEditorActionListener(mDoneActionListener);

                mAccountNo1 = findViewById(R.id.indi_account_number);
                // The first account number is masked; the confirmation field stays visible with
                // only an all-caps filter.
                mAccountNo1.setTransformationMethod(PasswordTransformationMethod.getInstance());

                mAccountNo2 = findViewById(R.id.confirm_indi_account_number);
                mAccountNo2.setFilters(new InputFilter[]{new InputFilter.AllCaps()});


                mIfscTextInputLayout = findViewById(R.id.ifsc_text_input_layout);
                mEditTextIFSCCode = findViewById(R.id.ifsc_edit_text);
                mEditTextIFSCCode.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                mEditTextIFSCCode.setSelection(mEditTextIFSCCode.getText().length());
                // The keyboard's Search action starts the same IFSC lookup as the search button.
                mEditTextIFSCCode.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        performSearch();
                        return true;
                    }
                    return false;
                });
                mBankAddress = findViewById(R.id.textView_bank_address);
                mBankAddress.setVisibility(View.GONE);

                // Both account watchers run the same prefix check, so editing either field
                // re-validates the confirmation field.
                mAccountNo1.addTextChangedListener(mAccountNo1TextWatcher);
                mAccountNo2.addTextChangedListener(mAccountNo2TextWatcher);
                mEditTextIFSCCode.addTextChangedListener(mIFSCTextWatcher);

                mSaveContainer = findViewById(R.id.bank_save_container_ripple);
                mBankSave = findViewById(R.id.bank_save);
                mTitle = findViewById(R.id.text_bank_title);

                // Edit mode changes only the labels and loads the stored instrument; the form
                // fields are not pre-filled here.
                if (TextUtils.equals(mAction, "EditBank")) {
                    mTitle.setText("Edit Bank Account");
                    mBankSave.setText("SAVE BANK");
                    mInstrument = mDBHelper.getUPIInstrumentByUUID(mInstrumentUUID);
                }

                mBankSave.setOnClickListener(mSaveBankClickListener);

                // Save stays disabled until a branch is chosen; the IFSC watcher disables it again
                // on every edit.
                enableSaveButton(false);

                mEditTextIFSCCode.requestFocus();

                mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

                // Registered only on the full-setup path, and paired with the null-checked
                // unregister in onDestroy.
                IntentFilter intentFilter = new IntentFilter("walnut.app.WALNUT_UPI_SYNC_INSTRUMENTS_UPDATE");

                mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
            }
        }
        // Runs after every branch above, including the ones that finish or only show a dialog.
        Tracker mTracker = ((WalnutApp) getApplication()).getTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        mBankSearchButton = findViewById(R.id.bank_search_button);
        // Touches on the inner edit text are forwarded to the layout and consumed, so the field
        // acts like a button and never takes focus or typing.
        mBankSearchButton.getEditText().setOnTouchListener((view, motionEvent) -> {
            mBankSearchButton.onTouchEvent(motionEvent);
            return true;
        });

        mBankSearchButton.setOnClickListener(view -> performSearch());

        mBankSearchProgressBar = findViewById(R.id.bank_search_progressbar);
        // Tints the search spinner to match the status bar colour.
        mBankSearchProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.dark_blue),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Uses the suspension message from UPIUtil and falls back to a string resource when that
     * message is empty. The dialog cannot be cancelled, and Close finishes the activity. Nothing
     * is shown if the activity is already finishing, since showing a dialog then would fail.
     */
    private void showSuspendedAlertDialog(){
        String msg = UPIUtil.getUPIPaymentSuspendedMsg(UPIAddBankActivity.this);
        if(TextUtils.isEmpty(msg)) {
            msg = getString(R.string.cautious_approval);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UPIAddBankActivity.this, R.style.AlertDialogCustom);
        alertDialogBuilder.setTitle("Payment Unavailable")
                .setMessage(msg).setCancelable(false)
                .setPositiveButton(R.string.dialog_close, (dialog, which) -> finish());

        if(!UPIAddBankActivity.this.isFinishing())
            alertDialogBuilder.show();
    }

    /**
     * A non-empty upi_app_update_req_message from UPIStrings replaces the default text. Both
     * buttons finish the activity, and Update first calls Util.updateApp.
     */
    private void showAppUpdateAlertDialog() {
        String title = getString(R.string.app_update_req_title);
        String msg = getString(R.string.app_update_req_message);

        if(!TextUtils.isEmpty(UPIStrings.get(UPIAddBankActivity.this, "upi_app_update_req_message"))) {
            msg = UPIStrings.get(UPIAddBankActivity.this, "upi_app_update_req_message");
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UPIAddBankActivity.this, R.style.AlertDialogCustom);
        alertDialogBuilder.setTitle(title)
                .setMessage(msg).setCancelable(false)
                .setPositiveButton(R.string.dialog_update, (dialog, which) -> {
                    Util.updateApp(UPIAddBankActivity.this);
                    UPIAddBankActivity.this.finish();
                }).setNegativeButton(R.string.dialog_close, (dialog, which) -> UPIAddBankActivity.this.finish());

        if(!UPIAddBankActivity.this.isFinishing())
            alertDialogBuilder.show();
    }

    /**
     * A blank IFSC only moves focus back to the field. Otherwise focus and keyboard are dropped
     * before the search, so results are not hidden behind the keyboard.
     */
    private void performSearch() {
        clearErrors();
        String ifsc = mEditTextIFSCCode.getText().toString().trim();
        if (TextUtils.isEmpty(ifsc)) {
            mEditTextIFSCCode.requestFocus();
            return;
        }
        mEditTextIFSCCode.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mEditTextIFSCCode.getWindowToken(), 0);
        searchForIFSC(ifsc);
    }

    /**
     * Resets the list, the details, the address and the error, and swaps the search button for a
     * spinner before the request starts.
     */
    private void searchForIFSC(String ifsc) {
        if (ifsc != null) {
            UPIAddBankActivity.this.mBankList.clear();
            UPIAddBankActivity.this.mSearchBankAdapter.notifyDataSetChanged();
            UPIAddBankActivity.this.mNoResult.setVisibility(View.GONE);
            mBankSearchProgressBar.setVisibility(View.VISIBLE);
            mBankSearchButton.setVisibility(View.GONE);
            UPIAddBankActivity.this.mBankAddress.setVisibility(View.GONE);
            UPIAddBankActivity.this.mBankDetails.setVisibility(View.GONE);
            UPIAddBankActivity.this.mIfscTextInputLayout.setError(null);
            // The callable runs on the io scheduler. A null response or null results becomes an
            // empty list, so the subscriber never receives null.
            Observable.fromCallable(() -> {
                List<WalnutMIfscSearchObject> list;
                WalnutMIFSCSearchResults response = PaymentsApi.searchIFSCCode(ifsc);
                if (response != null && response.getResults() != null)
                    list = response.getResults();
                else {
                    list = new ArrayList<>();
                }
                return list;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                boolean b = false;
                mBankSearchButton.setVisibility(View.VISIBLE);
                mBankSearchProgressBar.setVisibility(View.GONE);
                // Guards against stale replies: if the field changed since the request (for
                // example "ABCD0" was searched and then more was typed), the result is dropped.
                // The spinner is still swapped back before this check.
                if (TextUtils.equals(ifsc, mEditTextIFSCCode.getText().toString().trim())) {
                    UPIAddBankActivity.this.mBankList.clear();
                    if (result != null && result.size() > 0) {
                        // Full IFSC format: four letters, a zero, then six characters
                        Pattern p = Pattern.compile("^[A-Z|a-z]{4}[0][\\w]{6}$");
                        Matcher m = p.matcher(ifsc);
                        if (m.matches()) {
                            // For a full-format code such as "ABCD0123456", the first result whose
                            // IFSC equals the field text is selected directly, and b records this.
                            // If nothing matches exactly, every result is listed instead.
                            for (WalnutMIfscSearchObject fifsc : result) {
                                if (TextUtils.equals(fifsc.getIfsc(), mEditTextIFSCCode.getText().toString().trim())) {
                                    selectBankAccount(fifsc);
                                    b = true;
                                    break;
                                }
                            }

                            if(b == false) {
                                UPIAddBankActivity.this.mBankList.addAll(result);
                            }

                        } else {
                            UPIAddBankActivity.this.mBankList.addAll(result);
                        }
                    }

                    // The list is shown when it has rows. With no rows, b true means a branch was
                    // auto-selected, so the details panel is shown; otherwise "no results" is
                    // shown.
                    if (UPIAddBankActivity.this.mBankList.size() > 0
                            || TextUtils.isEmpty(mEditTextIFSCCode.getText().toString().trim())) {
                        Log.p(TAG, "list has items::::::::::" + UPIAddBankActivity.this.mBankList.size());
                        UPIAddBankActivity.this.mBankRecyclerView.setVisibility(View.VISIBLE);
                        UPIAddBankActivity.this.mSearchBankAdapter.notifyDataSetChanged();
                        UPIAddBankActivity.this.mNoResult.setVisibility(View.GONE);
                        mEditTextIFSCCode.clearFocus();
                    } else {
                        if (b == true) {
                            UPIAddBankActivity.this.mBankRecyclerView.setVisibility(View.GONE);
                            UPIAddBankActivity.this.mNoResult.setVisibility(View.GONE);
                            UPIAddBankActivity.this.mBankDetails.setVisibility(View.VISIBLE);
                        } else {
                            UPIAddBankActivity.this.mBankRecyclerView.setVisibility(View.GONE);
                            UPIAddBankActivity.this.mNoResult.setVisibility(View.VISIBLE);
                        }
                    }
                    UPIAddBankActivity.this.mSearchBankAdapter.notifyDataSetChanged();
                }
            }, exception -> {
                Log.e(TAG, "error searching ifsc");
                if (exception instanceof IOException) {
                    UPIAddBankActivity.this.mIfscTextInputLayout.setError("Please check your network settings and retry");
                } else {
                    UPIAddBankActivity.this.mIfscTextInputLayout.setError(getString(R.string.invalid_ifsc_code));
                }
                UPIAddBankActivity.this.mNoResult.setVisibility(View.GONE);
                mBankSearchButton.setVisibility(View.VISIBLE);
                mBankSearchProgressBar.setVisibility(View.GONE);
                exception.printStackTrace();
            });
        }
    }

    /**
     * Flags the confirmation field as soon as it stops being a prefix of the first account number.
     * For example, first "12345" with confirm "123" shows no error, but confirm "124" does. If
     * either field is empty, the existing error is left as it is.
     */
    private TextWatcher mAccountNo1TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!TextUtils.isEmpty(mAccountNo1.getText().toString())
                && !TextUtils.isEmpty(mAccountNo2.getText().toString())) {
                if (!mAccountNo1.getText().toString().startsWith(mAccountNo2.getText().toString())) {
                    mAccountNo2.setError(UPIAddBankActivity.this.getResources().getString(R.string.account_doesnt_match));
                } else {
                    mAccountNo2.setError(null);
                }
            }
        }
    };

    /**
     * Same check as mAccountNo1TextWatcher, so typing in the confirmation field is validated on
     * each keystroke.
     */
    private TextWatcher mAccountNo2TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!TextUtils.isEmpty(mAccountNo1.getText().toString())
                && !TextUtils.isEmpty(mAccountNo2.getText().toString())) {
                if (!mAccountNo1.getText().toString().startsWith(mAccountNo2.getText().toString())) {
                    mAccountNo2.setError(UPIAddBankActivity.this.getResources().getString(R.string.account_doesnt_match));
                } else {
                    mAccountNo2.setError(null);
                }
            }
        }
    };

    /**
     * Clears the field errors only; the IFSC layout error is reset separately in searchForIFSC.
     */
    private void clearErrors() {
        mAccountNo1.setError(null);
        mAccountNo2.setError(null);
        mBeneficiaryName.setError(null);
        mBeneficiaryNumber.setError(null);
    }

    /**
     * Locks or unlocks every input while a save is in progress; mWalnutReceiver unlocks them
     * again.
     */
    private void setBankRegistrationEnabled(boolean enabled){
        mAccountNo1.setEnabled(enabled);
        mAccountNo2.setEnabled(enabled);
        mEditTextIFSCCode.setEnabled(enabled);
        mBeneficiaryName.setEnabled(enabled);
        mBeneficiaryNumber.setEnabled(enabled);
    }
    /**
     * A non-empty mobile number is stored with a +91 prefix and an empty one as null. The UUID is
     * reused in edit mode or generated fresh, and modifiedCnt is set to 1. Adding goes through
     * addOrUpdateInstrument, whose return value replaces the local object, so the UUID put in the
     * result comes from the stored instrument. The activity stays open until the sync broadcast
     * arrives.
     */
    private void uploadBankAccount(String ifsc) {
        setBankRegistrationEnabled(false);
        String beneficiaryNumber = null;
        if(!TextUtils.isEmpty(mBeneficiaryNumber.getText().toString())){
            beneficiaryNumber = "+91" + mBeneficiaryNumber.getText().toString();
        }
        UPIInstrument upiInstrument = new UPIInstrument();
        if (!TextUtils.isEmpty(mInstrumentUUID)) {
            upiInstrument.setUUID(mInstrumentUUID);
        } else {
            upiInstrument.setUUID(UUID.randomUUID().toString());
        }
        upiInstrument.setAccountNumber(mAccountNo1.getText().toString());
        upiInstrument.setAccountIFSC(ifsc);
        upiInstrument.setName(mBeneficiaryName.getText().toString());
        upiInstrument.setNumber(beneficiaryNumber);
        upiInstrument.setBranchAddress(mBranchAddress);
        upiInstrument.setBankName(mBankName);
        upiInstrument.setModifiedCnt(1);
        if (!TextUtils.isEmpty(mInstrumentUUID)) {
            mDBHelper.updateUPIInstrument(upiInstrument);
            Log.p(TAG, "Instrument being updated is " + upiInstrument);
        } else {
            upiInstrument = mDBHelper.addOrUpdateInstrument(upiInstrument);
            Log.p(TAG, "Instrument being added is " + upiInstrument);
        }
        Intent result = new Intent();
        result.putExtra("InstrumentUUID", upiInstrument.getUUID());
        setResult(RESULT_OK,result);

        UPIApiService.startServiceToSyncInstruments(UPIAddBankActivity.this, TAG);
    }

    private View.OnClickListener mSaveBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checks run in this order, and the first failure focuses its field and stops. An
            // empty IFSC only gets focus, with no error text. Account numbers must match exactly
            // after trimming, which is stricter than the prefix watcher.
            clearErrors();
            if (mEditTextIFSCCode.getText().toString().trim().isEmpty()) {
                mBankSearchButton.setVisibility(View.GONE);
                mEditTextIFSCCode.setSelection(mEditTextIFSCCode.getText().length());
                mEditTextIFSCCode.requestFocus();
            } else if (mAccountNo1.getText().toString().trim().isEmpty()) {
                mAccountNo1.setError("Enter account number");
                mAccountNo1.setSelection(mAccountNo1.getText().length());
                mAccountNo1.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else if (mAccountNo2.getText().toString().trim().isEmpty()) {
                mAccountNo2.setError("Repeat account number");
                mAccountNo2.setSelection(mAccountNo2.getText().toString().trim().length());
                mAccountNo2.requestFocus();
            } else if (!TextUtils.equals(mAccountNo1.getText().toString().trim(), mAccountNo2.getText().toString()
                    .trim())) {
                mAccountNo2.setError("account number doesn't match");
                mAccountNo2.setSelection(mAccountNo2.getText().toString().trim().length());
                mAccountNo2.requestFocus();
            } else if (mBeneficiaryName.getText().toString().trim().isEmpty()) {
                mBeneficiaryName.setError("Name can't be empty");
                mBeneficiaryName.requestFocus();
            } else if ((!mBeneficiaryNumber.getText().toString().trim().isEmpty() && mBeneficiaryNumber.getText().toString().length() != 10)) {
                mBeneficiaryNumber.setError("Enter valid 10 digit number");
                mBeneficiaryNumber.setSelection(mBeneficiaryNumber.getText().length());
                mBeneficiaryNumber.requestFocus();
            } else {
                // Inputs are locked and the progress dialog is shown before the write, and both
                // stay that way until mWalnutReceiver sees the sync finish.
                setBankRegistrationEnabled(false);
                showProgress();
                uploadBankAccount(mEditTextIFSCCode.getText().toString());
                mInputMethodManager.hideSoftInputFromWindow(mEditTextIFSCCode.getWindowToken(), 0);
            }
        }
    };

    /**
     * Any edit to the IFSC discards the previous results and selection and disables Save. The
     * search button is enabled and coloured only for non-blank text.
     */
    private TextWatcher mIFSCTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            mBankList.clear();
            mSearchBankAdapter.notifyDataSetChanged();
            mBankSearchButton.setVisibility(View.VISIBLE);
            mBankDetails.setVisibility(View.GONE);
            mBankAddress.setVisibility(View.GONE);
            if (charSequence.toString().trim().length() > 0) {
                mBankSearchButton.getEditText().setTextColor(ContextCompat.getColor(UPIAddBankActivity.this, R.color.dark_blue));
                mBankSearchButton.setEnabled(true);
            } else {
                mBankSearchButton.getEditText().setTextColor(ContextCompat.getColor(UPIAddBankActivity.this, R.color
                        .dark_grey));
                mBankSearchButton.setEnabled(false);
            }
            // Typing the 11th character of a code with no spaces starts the search at once,
            // without pressing the button.
            if (!charSequence.toString().contains(" ")
                    && charSequence.toString().length() == 11) {
                performSearch();
            }
            enableSaveButton(false);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * A row's tag holds its BankHolder; rows without a tag are ignored.
     */
    private View.OnClickListener mSearchItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() == null) {
                return;
            }
            BankAdapter.BankHolder holder = (BankAdapter.BankHolder) view.getTag();
            if (holder != null) {
                selectBankAccount(holder.bank);
            }
        }
    };

    /**
     * Home goes through onBackPressed; any other item finishes the activity before falling through
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks isFinishing so finish is not called twice.
     */
    @Override
    public void onBackPressed() {
        if(!isFinishing()) {
            finish();
        }
    }

    /**
     * Swaps the ripple background between white and grey together with the enabled state, so the
     * button's look always matches whether it can be tapped.
     */
    public void enableSaveButton(boolean enable) {
        if (enable) {
            mSaveContainer.setBackgroundResource(R.drawable.enabled_background_fill_ripple_2_white);
            mBankSave.setEnabled(true);
        } else {
            mSaveContainer.setBackgroundResource(R.drawable.enabled_background_fill_ripple_2_grey);
            mBankSave.setEnabled(false);
        }
    }

    /**
     * Dismisses only a showing dialog of a live activity, and clears the reference so a later
     * showProgress can build a new one.
     */
    private void hideProgress(){
        if(mAddBankProgressDialog != null && !isFinishing() && mAddBankProgressDialog.isShowing()) {
            mAddBankProgressDialog.dismiss();
            mAddBankProgressDialog = null;
        }
    }

    /**
     * Builds an indeterminate, non-cancellable dialog with the app's progress tint.
     */
    private void showProgress() {
        if (mAddBankProgressDialog != null) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        LayoutInflater inflater = LayoutInflater.from(this);
        View mProgressView = inflater.inflate(R.layout.progress_add_txn, null);
        ProgressBar getPayeeListProgressBar = mProgressView.findViewById(R.id.add_txn_progress_bar);
        TextView message = mProgressView.findViewById(R.id.add_txn_message);
        message.setText("Adding bank account");
        getPayeeListProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.progress_color),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        alertDialogBuilder.setView(mProgressView);
        alertDialogBuilder.setCancelable(false);
        mAddBankProgressDialog = alertDialogBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result 4470 carries BankName, BankAddress and IfscCode extras. Setting the IFSC text
            // fires mIFSCTextWatcher, which disables Save (and may search again for 11
            // characters), so enableSaveButton(true) must come after setText.
            case 4470:
                if (resultCode == RESULT_OK && data != null) {
                    mBankName = data.getStringExtra("BankName");
                    mBranchAddress = data.getStringExtra("BankAddress");
                    mBankAddress.setText(mBankName + "\n" + mBranchAddress);
                    mBankAddress.setVisibility(View.VISIBLE);
                    mAccountNo1.requestFocus();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    mEditTextIFSCCode.setText(data.getStringExtra("IfscCode"));
                    Toast.makeText(this, getResources().getString(R.string.bank_account_selected), Toast.LENGTH_LONG).show();
                    enableSaveButton(true);
                }
                break;

            // A 10-character phone number is used as is. A 13-character one drops its first three
            // characters, so "+919876543210" becomes "9876543210". Other lengths leave the number
            // field unchanged.
            case 4495:
                if (resultCode == RESULT_OK && data != null) {
                    ContactInfo cInfo = (ContactInfo) data.getSerializableExtra("Contact");
                    mBeneficiaryName.setText(cInfo.displayName);
                    if (!TextUtils.isEmpty(cInfo.phoneNo)) {
                        if (cInfo.phoneNo.length() == 10) {
                            mBeneficiaryNumber.setText(cInfo.phoneNo);
                        } else if (cInfo.phoneNo.length() == 13) {
                            String mTempBeneficiaryNumber = cInfo.phoneNo.substring(3);
                            mBeneficiaryNumber.setText(mTempBeneficiaryNumber);
                        }
                    }
                }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Action and InstrumentUUID are the values onCreate reads back when restoring.
        super.onSaveInstanceState(outState);
        if (mBeneficiaryName != null && mBeneficiaryNumber != null) {
            outState.putString("BankName", mBeneficiaryName.getText().toString());
            outState.putString("MobileNumber", mBeneficiaryNumber.getText().toString());
        }
        outState.putString("Action", mAction);
        outState.putString("InstrumentUUID", mInstrumentUUID);
    }

    /**
     * The IFSC watcher is removed around setText; otherwise the new text would clear the list,
     * hide the details, disable Save and, for 11 characters, start another search. The watcher is
     * re-added so later edits are still tracked.
     */
    private void selectBankAccount(WalnutMIfscSearchObject ifscSearchObject) {
        if (ifscSearchObject != null) {
            mBankName = ifscSearchObject.getBank();
            mBranchAddress = ifscSearchObject.getAddress();
            mBankAddress.setText(mBankName + "\n" + mBranchAddress);
            mBankAddress.setVisibility(View.VISIBLE);
            mAccountNo1.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mEditTextIFSCCode.removeTextChangedListener(mIFSCTextWatcher);
            mEditTextIFSCCode.setText(ifscSearchObject.getIfsc());
            mEditTextIFSCCode.setSelection(mEditTextIFSCCode.getText().length());
            mEditTextIFSCCode.addTextChangedListener(mIFSCTextWatcher);
            mBankDetails.setVisibility(View.VISIBLE);
            mBankRecyclerView.setVisibility(View.GONE);
            Toast.makeText(this, getResources().getString(R.string.bank_account_selected), Toast.LENGTH_LONG).show();
            enableSaveButton(true);
            mInputMethodManager.showSoftInput(mAccountNo1, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Reacts only to the instrument-sync action whose TagValue equals TAG. It then unlocks the
     * form, dismisses the progress dialog and finishes, whatever the Status extra says.
     */
    final private BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tagValue = intent.getStringExtra("TagValue");
            boolean result = intent.getBooleanExtra("Status", false);
            if (TextUtils.equals("walnut.app.WALNUT_UPI_SYNC_INSTRUMENTS_UPDATE", intent.getAction())) {
                if(TextUtils.equals(tagValue, TAG)) {
                    setBankRegistrationEnabled(true);
                    hideProgress();

                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver was registered only on the full-setup path, so the manager can still be
        // null when one of the gates ended onCreate early.
        if(mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
    }
}
