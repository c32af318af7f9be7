package com.evdevio.walnut.app;
import android.animation.LayoutTransition;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.evdevio.walnut.app.adapters.ImageArrayAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.evdevio.walnut.app.views.CategoryView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.wefika.flowlayout.FlowLayout;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Shows one transaction, loaded by the id in the "StaTxnId" extra or from saved state. Intent
 * actions (mostly from notifications) apply a quick change to it and save it before the screen is
 * built.
 */
public class ShowTxnActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
                                                                        WalnutApp.WalnutConnectionCallbacks,
                                                                        HybridMerchantSearch.WalnutSearchCallbacks,
                                                                        OnMapReadyCallback {
    private static final String TAG = ShowTxnActivity.class.getSimpleName();

    Transaction txn = null;

    public CompositeDisposable mDisposable;
    private SharedPreferences sp;
    private Resources mResources;

    // UI references.
    LinearLayout mRootView;

    private LinearLayout mMapContainer;
    private LinearLayout mTopConatiner;
    private ImageView mTypeIV;
    private TextView mDateTV;
    private TextView mPosTV;
    private ImageView mAccountIcon;
    private TextView mAccountDetailsTV;
    private FrameLayout mNotAnExpenseAccount;
    private ImageView mNotExpenseCrossIcon;

    private LinearLayout mSpendsLL;
    private SwitchCompat mExpenseSC;
    private TextView mExpenseTV;
    private TextView mExpenseSubTV;

    private LinearLayout mPosVisitContainer;
    private TextView mPosContTV;
    private ImageView mSharePosIV;
    private ImageView mVisitDetails;
    private ImageView mVisitCrown;
    private TextView mVisitAmountTV;

    private TextView mCurrencyAmountTV;
    private TextView mAmountTV;

    private ProgressBar mCatPB;
    private TextView mCatName;
    private ImageView mSelected;
    private FlowLayout mCategoryContainer;
    private EditText mNewCategoryET;
    private ImageButton mNewCategorySave;
    private ImageButton mNewCategoryCancel;

    private ImageView mNotAnExpenseCross;

    private TextView mIsRecurringSpendType;
    private LinearLayout mIsRecurringTxnContainer;
    private TextView mRecurringSpendType;
    private LinearLayout mRecurringTxnContainer;

    private EditText mNoteET;
    private LinearLayout mNoteContainer;

    private TextView mMapVicinity;
    private MapView mMapView;

    private LayoutInflater mInflater;

    //Photo
    private ImageView mPhoto;
    private LinearLayout mPhotoContainer;
    private TextView mAddPhotoTV;
    private TextView mDownloadPhotoTV;
    private ImageView mASTVPhotoRemove;
    private ImageView mExpenseIcon;
    private LinearLayout mCategorySuperContainer;

    // Final Intent that would be returned
    private Intent mReturnIntent;


    private TextView mSmsTV;
    private TextView mShowSmsTV;
    private LinearLayout mSmsContainer;

    private ProgressBar mDownloadPhotoProgress;
    private float mSpamThreshold;

    private String mAction;
    private File mPhotoFile;
    private boolean mShowSms;

    private boolean saveTxn = false;
    private Spinner mGallerySpinner;
    private boolean mGalleryCliked = true;
    private TextView mPrimeMessage;
    private LinearLayout mPrimeContainer;

    private Spinner mRecurringTxnSpinner;
    private boolean mRecurringTxnSpinnerClicked = true;
    private ArrayList<Tag> mSelectedTag;

    private InputMethodManager mInputMethodManager;
    private EditText mNewTagET;
    private ImageButton mAddTagBtn;
    private ImageButton mSaveTagBtn;
    private ImageButton mCancelTagBtn;
    private ImageButton mTagExpandBtn;


    private RelativeLayout mAddNewTagLL;
    private FlowLayout mTagOptionsContainer;

    private LinearLayout mSplitContainer;
    private LinearLayout mSplitFabContainer;
    private FloatingActionButton mSplitFab;
    private FrameLayout mSplitFabParentContainer;
    private TextView mSplitGroupName;
    private ImageButton mSplitCancel;

    private View mBillPaymentContainer;
    private TextView mBillPaymentText;
    private ImageButton mBillPaymentCancel;
    private Statement mLinkedBill = null;

    private DBHelper mDBHelper;
    private Account mRecurringAccount;
    private String mRecurringAccountUUID;
    private int mCycle;

    private boolean mDoTxnCheckinLater = false;

    private String mTxnOriginalCategory;
    private String mOriginalePlaceName;

    // GA related
    String GA_Origin = null;

    private CategoryView.CategoryHolder mNewCategoryHolder;
    private LocalBroadcastManager localBroadcastManager;
    private Random mRandom;
    private int mNewCatColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(2131427432);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own state is not restored, so its look is driven only by the fields
        // restored above.
        toolbar.setSaveEnabled(false);

        mReturnIntent = new Intent();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mSpamThreshold = ShortSms.getSpamThreshold(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());

        mResources = getResources();

        // Window.setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, 2131099842));
        }

        if (savedInstanceState != null) {
            Log.i(TAG, " ------ onCreate --------- with savedInstance");
            // Restores the transaction, save mode, pending photo path, recurring account UUID and
            // action saved under these keys.
            if (txn == null) {
                long saveTxnId = savedInstanceState.getLong("StaTxnId");
                // A stored -1 means no transaction was saved.
                if (saveTxnId != -1) {
                    txn = WalnutApp.getInstance().getDbHelper().getTransaction(saveTxnId);
                }
                saveTxn = savedInstanceState.getBoolean("StaSaveTxnStateId");
                if (saveTxn) {
                    // In save mode the navigation icon differs from the normal up arrow. It is
                    // re-applied here because the toolbar does not save its own state.
                    toolbar.setNavigationIcon(2131230957);
                }
                String photoFilePath = savedInstanceState.getString("PhotoFilePath");
                if (photoFilePath != null) {
                    mPhotoFile = new File(photoFilePath);
                }
                mRecurringAccountUUID = savedInstanceState.getString("AccountUUID");
                mAction = savedInstanceState.getString("Action");
            }
        } else {
            Log.i(TAG, " ------ onCreate ---------");
            long txnId = getIntent().getLongExtra("StaTxnId", -1);
            // The notification was posted with the transaction body as tag and the id cast to int.
            // When the extra is missing, both values are -1 and the cancel below is skipped.
            int notificationId = (int) txnId;
            if (txnId != -1) {
                DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
                txn = dbHelper.getTransaction(txnId);

                mAction = getIntent().getAction();
                if (mAction != null && txn != null) {
                    if (mAction.equals("StaTxnNotBill")) {
                        txn.setTxnCategories(getResources().getString(2131689736));

                        WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "notBill", 1L);
                        // Marking a transaction as not a bill makes it an expense, except for
                        // types 5, 4 and 18, which become not an expense.
                        if (txn.getTxnType() != 5
                                && txn.getTxnType() != 4
                                && txn.getTxnType() != 18) {
                            txn.setIsExpense();
                        } else {
                            txn.setIsNotAnExpense();
                        }
                        dbHelper.updateTransactionDetails(txn);

                        long statementId = getIntent().getLongExtra("StaStmtId", -1);
                        Log.d(TAG, "Intent Action: " + "StaTxnNotBill" + " : " + txnId + "/" + statementId + "/" + notificationId);
                        // Unlinks the statement this transaction had paid. The statement goes back
                        // to unpaid with no transaction UUID.
                        if (statementId != -1) {
                            Statement statement = dbHelper.getStatement(statementId);
                            if (statement != null) {
                                statement.setPaid(false);
                                statement.setTxnUUID(null);
                                // For statement type 7 whose account has no PAN, the amount is
                                // also reset to 0.0.
                                if (statement.getStmtType() == 7) {
                                    Account account = dbHelper.getAccountById(statement.getAccountId());
                                    if (account != null && TextUtils.isEmpty(account.getPan())) {
                                        statement.setAmount(0.0);
                                    }
                                }
                                dbHelper.updateStatementPaymentDateTxnAmountAndFlags(statement);
                            }
                        }
                    } else if (mAction.equals("StaTxnAsAnExpense")) {

                        WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "notExpense", 1L);
                        txn.setIsExpense();
                        dbHelper.updateTransactionDetails(txn);

                    } else if (mAction.equals("StaTxnAsNotAnExpense")) {

                        WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "Expense", 1L);
                        txn.setIsNotAnExpense();
                        dbHelper.updateTransactionDetails(txn);

                    } else if (mAction.equals("StaTxnNotDuplicate")) {

                        WalnutApp.getInstance().sendAppStatsHit("ExpenseToggleAdded", "notDuplicate", 1L);
                        txn.setDuplicate(false);
                        txn.setIsExpense();
                        dbHelper.updateTransactionDetails(txn);

                    } else if(mAction.equals("StaAddConversionRate")) {
                        // Set before the edit dialog opens, which is asked to show the
                        // conversion-rate entry.
                        mDoTxnCheckinLater = true;
                        showTxnEditDialog(true);

                    } else if(mAction.equals("ShowSms")) {
                        mShowSms = true;

                    }
                }
                if (notificationId != -1 && txn != null) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(txn.getBody(), notificationId);
                }

                // The "recurringTxn" action supplies the account UUID in the intent. In every
                // other case it comes from the transaction itself.
                if (mAction != null && mAction.equalsIgnoreCase("recurringTxn")) {
                    mRecurringAccountUUID = getIntent().getStringExtra("AccountUUID");
                } else if (txn != null){
                    mRecurringAccountUUID = txn.getRecursionAccountUUID();
                }
            }
        }

        mInflater = LayoutInflater.from(this);
        mDisposable = new CompositeDisposable();

        mDBHelper = DBHelper.getInstance(this);

        mRootView = (LinearLayout) findViewById(R.id.st_full_container);
        mDateTV = (TextView) findViewById(R.id.show_txn_date);
        mCatName = (TextView) findViewById(R.id.show_txn_category_name);
        mPosTV = (TextView) findViewById(R.id.st_pos);
        mAmountTV = (TextView) findViewById(R.id.show_txn_amount);
        mCurrencyAmountTV = (TextView) findViewById(R.id.show_txn_currency_amt);
        mAccountDetailsTV = (TextView) findViewById(R.id.show_txn_account_name_pan);
        mTypeIV = (ImageView) findViewById(R.id.st_type_iv);
        mTopConatiner = (LinearLayout) findViewById(R.id.show_txn_top_container);
        mAccountIcon = (ImageView) findViewById(R.id.show_txn_account_icon);
        mNotAnExpenseAccount = (FrameLayout) findViewById(R.id.show_txn_not_an_expense_flag_container);
        mNotExpenseCrossIcon = (ImageView) findViewById(R.id.st_not_expense_cross_icon);

        mPosVisitContainer = (LinearLayout) findViewById(R.id.st_visit_container);
        mPosContTV = (TextView) findViewById(R.id.st_pos_tv);
        mVisitAmountTV = (TextView) findViewById(R.id.st_visit_amt);
        mSharePosIV = (ImageView) findViewById(R.id.st_share_pos_iv);
        mVisitDetails = (ImageView) findViewById(R.id.st_pos_history_iv);
        mVisitCrown = (ImageView) findViewById(R.id.st_visit_crown_icon);
        mCategorySuperContainer = (LinearLayout) findViewById(R.id.show_txn_category_container);
        mCategoryContainer = (FlowLayout) findViewById(R.id.st_category_view_container);
        mSelected = (ImageView) findViewById(R.id.st_selected_iv);

        mNewCategoryET = (EditText) findViewById(R.id.st_new_category_name);
        mNewCategorySave = (ImageButton) findViewById(R.id.st_new_category_save);
        mNewCategoryCancel = (ImageButton) findViewById(R.id.st_new_category_cancel);
        mCatPB = (ProgressBar) findViewById(R.id.st_category_pb);

        mExpenseSC = (SwitchCompat) findViewById(R.id.st_expense_sc);
        mExpenseTV = (TextView) findViewById(R.id.st_expense_toggle_tv);
        mExpenseSubTV = (TextView) findViewById(R.id.st_expense_toggle_sub_tv);

        mSpendsLL = (LinearLayout) findViewById(R.id.st_spends_ll);
        mSpendsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the expense switch.
                mExpenseSC.performClick();
            }
        });

        //set all categories
        CategoryView.inflateAllCategoryView(this, mCategoryContainer, mCategoryClickListener, mCategoryDeleteClickListener, 2131427771);
        mRandom = new Random();

        // The new-category ring gets a random accent colour, chosen once per screen.
        mNewCatColor = getResources().getColor(WalnutResourceFactory.accented_colors[mRandom.nextInt(WalnutResourceFactory.accented_colors.length)]);
        CategoryInfo category = CategoryInfo.newInstanceNewCategory(this,
                WalnutResourceFactory.getRingDrawable(this, 2131231338, mNewCatColor, false));
        View view = CategoryView.inflateCategoryView(this, mInflater, mCategoryContainer, category,
                                                    mNewCatClickListener,
                                                    null,
                                                    false,
                                                    2131427771);
        // The holder is stored on the inflated view under the st_category_container tag key.
        mNewCategoryHolder = (CategoryView.CategoryHolder) view.getTag(R.id.st_category_container);

        mNotAnExpenseCross = (ImageView) findViewById(R.id.st_not_an_expense_icon);
        mExpenseIcon = (ImageView) findViewById(R.id.st_expense_notification_icon);

        // do spinner
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, 2130903052, 2131427783);
        int[] galleryIcons = {-1,
                              2131231127,
                              2131231128};

        String[] galleryTitles = getResources().getStringArray(2130903063);
        mGallerySpinner = (Spinner) findViewById(R.id.st_gallery_spinner);
        adapter = new ImageArrayAdapter(this, galleryIcons, galleryTitles);

        // Set click on spinner
        mGallerySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner does not report a reselected position, so it is put back on the
                // placeholder row 0 every time. That way camera or gallery can be chosen again.
                mGallerySpinner.setSelection(0);
                // The flag starts true, so the callback fired when the adapter and initial
                // selection are set is ignored. Only later selections launch anything.
                if (mGalleryCliked) {
                    mGallerySpinner.setSelection(0);
                } else if (position == 1) {
                    launchCameraIntent();
                } else if (position == 2) {
                    launchGalleryIntent();
                }
                mGalleryCliked = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mGallerySpinner.setAdapter(adapter);
        mGallerySpinner.setSelection(0);

        mSelectedTag = new ArrayList<>();

        mAddNewTagLL = (RelativeLayout) findViewById(R.id.st_add_new_tag_ll);

        mSaveTagBtn = (ImageButton) findViewById(R.id.st_save_new_tag);
        mCancelTagBtn = (ImageButton) findViewById(R.id.st_cancel_new_tag);
        mTagExpandBtn = (ImageButton) findViewById(R.id.st_expand_tag_options);
        mAddTagBtn = (ImageButton) findViewById(R.id.st_add_tag_btn);

        mTagOptionsContainer = (FlowLayout) findViewById(R.id.st_tag_options);
        // The tag container adds and removes children as tags change, and every transition type is
        // turned off so this happens without animation. disableTransitionType exists only from API
        // 16. Older releases drop the LayoutTransition entirely, on the top container too.
        if (Build.VERSION.SDK_INT >= 16) {
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.APPEARING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
            mTagOptionsContainer.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);
        } else {
            mTopConatiner.setLayoutTransition(null);
            mTagOptionsContainer.setLayoutTransition(null);
        }

        mNewTagET = (EditText) findViewById(R.id.st_new_tag_name);
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mNoteContainer = (LinearLayout) findViewById(R.id.st_note_container);
        mNoteET = (EditText) findViewById(R.id.st_note_et);

        mMapView = (MapView) findViewById(R.id.st_map_view);
        // Map state is kept in its own nested bundle so the MapView can restore itself.
        Bundle mapViewSaveState = null;
        if (savedInstanceState != null) {
            mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
        }
        // If the map view can't be created because of a missing native library, drop it
        try {
            mMapView.onCreate(mapViewSaveState);
        } catch (UnsatisfiedLinkError e) {
            mMapView = null;
        }

        mMapContainer = (LinearLayout) findViewById(R.id.st_map_container);
        mMapVicinity = (TextView) findViewById(R.id.st_map_vicinity);

        //Photo
        mPhoto = (ImageView) findViewById(R.id.st_photo);
        mPhotoContainer = (LinearLayout) findViewById(R.id.st_photo_container);
        mAddPhotoTV = (TextView) findViewById(R.id.st_add_photo);
        mDownloadPhotoTV = (TextView) findViewById(R.id.st_try_again);
        mDownloadPhotoProgress = (ProgressBar) findViewById(R.id.st_download_photo_progress_bar);
        mASTVPhotoRemove = (ImageView) findViewById(R.id.st_delete_photo);

        mSmsTV = (TextView) findViewById(R.id.st_expand_sms);
        mSmsContainer = (LinearLayout) findViewById(R.id.st_sms_container);
        mShowSmsTV = (TextView) findViewById(R.id.st_show_all_links);

        mSplitFabParentContainer = (FrameLayout) findViewById(R.id.st_split_fab_ll);
        mSplitFab = (FloatingActionButton) findViewById(R.id.st_split_fab);
        mSplitFabContainer = (LinearLayout) findViewById(R.id.st_split_fab_container);

        mSplitContainer = (LinearLayout) findViewById(R.id.st_split_ll);
        mSplitGroupName = (TextView) findViewById(R.id.st_split_group_name);
        mSplitCancel = (ImageButton) findViewById(R.id.st_cancel_split);

        mBillPaymentContainer = findViewById(R.id.st_bill_payment_container);
        mBillPaymentText = (TextView) findViewById(R.id.st_bill_payment_tv);
        mBillPaymentCancel = (ImageButton) findViewById(R.id.st_bill_payment_cancel);

        if (txn != null && txn.getUUID() != null) {
            // The bill this transaction paid, if any, looked up by its UUID. It stays null when
            // the transaction has no UUID.
            mLinkedBill = mDBHelper.getStatementByLinkedTxnUUID(txn.getUUID());
        }
        mBillPaymentCancel.setOnClickListener(mCancelBillPaymentListener);
        mBillPaymentContainer.setOnClickListener(mBillPaymentClickListener);

        // mRecurringAccountUUID may be null here, for example when the transaction was not found.
        mRecurringAccount = mDBHelper.getAccountByUUID(mRecurringAccountUUID, false);

        mRecurringTxnContainer = (LinearLayout) findViewById(R.id.st_recurring_txn_ll);
        mRecurringSpendType = (TextView) findViewById(R.id.st_recurring_spend_type);
        mIsRecurringTxnContainer = (LinearLayout) findViewById(R.id.txn_recurrence_container);
        mIsRecurringSpendType = (TextView) findViewById(R.id.txn_recurrence_spend_type);
        mRecurringTxnSpinner = (Spinner) findViewById(R.id.st_recurring_spinner);
        String[] recurringOptions = getResources().getStringArray(2130903070);
        adapter = new ImageArrayAdapter(this, new int[]{-1, 2131231157, 2131231120}, recurringOptions);

        // Set click on spinner
        mRecurringTxnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same placeholder-reset pattern as the gallery spinner. The first callback is
                // swallowed, and row 0 is never an action.
                mRecurringTxnSpinner.setSelection(0);
                if (mRecurringTxnSpinnerClicked) {
                    mRecurringTxnSpinner.setSelection(0);
                } else if (position == 1) {
                    // Needs both txn and mRecurringAccount to be non-null. The recurring spinner
                    // is only meant to be used when a recurring account is loaded.
                    Intent intent = new Intent(getBaseContext(), NewReminderActivity.class);
                    intent.putExtra("clusterAmount", txn.getAmount());
                    mCycle = mRecurringAccount.getClusterCycle();
                    intent.putExtra("dayCycle", mCycle);
                    intent.putExtra("AccountId", (long) mRecurringAccount.get_id());
                    if (txn.hasPos()) {
                        intent.putExtra("recurringTxnReminderName", txn.getPlaceNameOrPos());
                    }
                    intent.setAction("recurringTxn");
                    startActivityForResult(intent, 4446);
                } else if(position == 2) {
                    updateRecurringTxns(0);
                }
                mRecurringTxnSpinnerClicked = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mRecurringTxnSpinner.setAdapter(adapter);
        mRecurringTxnSpinner.setSelection(0);

        // With the "NewReminder" action, reminder creation opens straight away unless the
        // account's recursion flag is already 2. Like the spinner path, it uses request code 4446.
        if (TextUtils.equals(mAction, "NewReminder") && mRecurringAccount != null && mRecurringAccount.getRecursionFlag() != 2) {
            double amount = getIntent().getDoubleExtra("clusterAmount", 0.0);
            mCycle = getIntent().getIntExtra("dayCycle", 0);
            Intent intent = new Intent(this, NewReminderActivity.class);
            // The intent's amount is passed on only when it exactly equals the transaction amount.
            // Otherwise the reminder screen gets no amount.
            if (amount == txn.getAmount()) {
                intent.putExtra("clusterAmount", amount);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("dayCycle", mCycle);
            intent.putExtra("AccountId", (long) mRecurringAccount.get_id());
            if (txn.hasPos()) {
                intent.putExtra("recurringTxnReminderName", txn.getPlaceNameOrPos());
            }
            intent.setAction("recurringTxn");
            startActivityForResult(intent, 4446);
        } else if (mRecurringAccount != null && txn != null && !TextUtils.isEmpty(txn.getRecursionAccountUUID())) {
            mCycle = mRecurringAccount.getClusterCycle();
            // Flag 2 and flag 1 each get their own recurring section. Any other flag shows
            // neither.
            if (mRecurringAccount.getRecursionFlag() == 2) {
                showRecurringTxns();
            } else if (mRecurringAccount.getRecursionFlag() == 1) {
                showIsRecurringTxns();
            }
        }

        mSmsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies this transaction's SMS text to the clipboard.
                ShortSms.copyToClipboard(ShowTxnActivity.this, txn);
            }
        });

        mAccountDetailsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account account = mDBHelper.getParentAccount(txn.getAccountId());
                if (account != null) {
                    String accountName = account.getDisplayFullName();

                    String stmtStarDate;
                    Calendar startC = Calendar.getInstance();
                    Calendar endC = Calendar.getInstance();
                    // Bill-cycle window for type 3 accounts. Example with cycle day 15: on 10 Mar
                    // the window is 15 Feb to 14 Mar, and on 20 Mar it is 15 Mar to 14 Apr.
                    // Calendar is lenient, so a cycle day past the month's end rolls into the next
                    // month.
                    if (account.getType() == 3) {
                        String key = account.getName() + "-" + account.getPan();
                        // The cycle day comes from preferences keyed by "name-pan" and defaults to
                        // 1 when none is stored.
                        account.setBillCycleDay(sp.getInt(key, 1));
                        if (endC.get(Calendar.DATE) < account.getBillCycleDay()) {
                            endC.set(Calendar.DATE, account.getBillCycleDay());
                            endC.add(Calendar.DATE, -1);
                            startC.add(Calendar.MONTH, -1);
                            startC.set(Calendar.DATE, account.getBillCycleDay());
                        } else {
                            endC.set(Calendar.DATE, account.getBillCycleDay());
                            endC.add(Calendar.MONTH, 1);
                            endC.add(Calendar.DATE, -1);
                            startC.set(Calendar.DATE, account.getBillCycleDay());
                        }
                        Util.DateTimeUtil.setTimeToBeginningOfDay(startC);
                        Util.DateTimeUtil.setTimeToEndofDay(endC);

                        // The end date only feeds this label, for example "15 Feb - 14 Mar". The
                        // list below is given only the start time and -1L.
                        stmtStarDate = String.valueOf(startC.get(Calendar.DATE)) + " " + startC.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " - " + String.valueOf(endC.get(Calendar.DATE)) + " " + endC.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                    } else {
                        // Other accounts list from the start of the current month, and the label
                        // is just the short month name, for example "Mar".
                        Util.DateTimeUtil.setTimeToBeginningOfMonth(startC);
                        stmtStarDate = startC.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                    }

                    // The transaction list for the parent account opens with request code 4448.
                    startActivityForResult(TxnListActivity.launchIntent(
                            ShowTxnActivity.this,
                            account.get_id(),
                            startC.getTimeInMillis(),
                            -1L,
                            accountName,
                            stmtStarDate), 4448);
                }
            }
        });

        mMapVicinity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMapView is null when its native library failed to load, and then the vicinity
                // tap does nothing.
                if (mMapView != null) {
                    if (mMapView.getVisibility() == View.GONE) {
                        mMapView.setVisibility(View.VISIBLE);
                    } else {
                        mMapView.setVisibility(View.GONE);
                    }
                }
            }
        });

        mPrimeContainer = (LinearLayout) findViewById(R.id.st_txn_prime_container);
        mPrimeMessage = (TextView) findViewById(R.id.st_txn_prime_message);
        mPrimeMessage.setOnClickListener(mPrimeClickListener);
        mPrimeContainer.setOnClickListener(mPrimeClickListener);

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mViewTree);

        if (txn != null) {
            // The visit count is shown only for transactions with a POS and a positive amount.
            mPosVisitContainer.setVisibility(
                    (txn.hasPos() && txn.getAmount() > 0.0)? View.VISIBLE : View.GONE);

            updateVisitCountAndDate();
            // A snapshot of the category and place name as loaded, taken before setupView lets the
            // user change them.
            mTxnOriginalCategory = txn.getTxnCategories();
            mOriginalePlaceName = getPlaceName();

            if (mMapView != null) {
                mMapView.getMapAsync(this);
            }
            setupView();

            // A split requested from a notification is recorded in analytics with a notification
            // origin.
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("StaTxnSplit")){
                Log.d(TAG, "Requesting for split");
                GA_Origin = TAG+"Notification";
                SplitTransaction();
            }

            String action = getIntent()!=null?getIntent().getAction():null;
            if(action!=null && action.equals("StaTxnShare")){
                share();
            }
        } else {
            // finish() does not end onCreate. The code below still runs, including the launch
            // counter and the screen hit.
            Toast.makeText(this, "Transaction not found", Toast.LENGTH_SHORT).show();
            finish();
        }

        if (mShowSms) {
            // mAction is cleared before the SMS is shown, and this open does not count toward the
            // tap-target launch count.
            mAction = null;
            showSMS();
        } else {
            // Counts opens in preferences. The note hint shows only on the 4th open and the split
            // hint only on the 8th.
            int launchCount = sp.getInt("Pref-ShowTxnLaunchCount", 0) + 1;
            sp.edit().putInt("Pref-ShowTxnLaunchCount", launchCount).apply();

            if (launchCount == 8) {
                showTapTargetForSplit(launchCount);
            }
            if (launchCount == 4) {
                showTapTargetForNote(launchCount);
            }
        }

        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

}
