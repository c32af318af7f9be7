/*
 * Builds and runs the home tab of the main screen. It inflates one layout and binds RecyclerViews
 * for recent transactions, upcoming bills and events, bank and credit-card accounts, insights and
 * tags, and loads each list from the database with RxJava on a new thread, applying results on the
 * main thread. onNewDataAvailable starts all five loads. notifyDataSetChanged reruns only the
 * loads whose fetched counter is 0, and a failed load resets its counter to 0. The class also
 * drives the monthly spend headline with budget progress, a last-month review card, bill
 * mark-as-paid with undo, balance-refresh dialogs behind an optional lock, and permission and
 * settings cards, keeping its choices in SharedPreferences. Results of the activities it starts
 * return through onActivityResult, and onDestroy must be called to unregister the local broadcast
 * receiver and close the loan layout.
 */
package com.evdevio.walnut.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evdevio.walnut.app.adapters.AccountAdapterRecycler;
import com.evdevio.walnut.app.adapters.InsightsAdapterRecycler;
import com.evdevio.walnut.app.adapters.NewTxnAdapterRecycler;
import com.evdevio.walnut.app.adapters.ReminderAdapterRecycler;
import com.evdevio.walnut.app.adapters.TagAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.Dialogs;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.Util.DateTimeUtil;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanSpendsLayout;
import com.evdevio.walnut.app.loc.views.LOCDrawDownActivity;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.views.CategoryView;
import com.evdevio.walnut.app.views.CustomSwipeDismissBehavior;
import com.evdevio.walnut.app.views.GraphValueAmountFormatter;
import com.evdevio.walnut.app.views.Info;
import com.evdevio.walnut.app.views.ProgressBarAnimation;
import com.evdevio.walnut.app.views.WalnutEmptyState;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeLayout implements MainActivity.BottomBarLayouts{
    static final String TAG = "HomeLayout";

    /**
     * Inclusive day-of-month window for the last-month reference card: getTxns shows the card only
     * from day 1 through day 7, and outside that window moves the stored card month to next month.
     */
    private final int HOME_CARD_MIN_DATE = 1,HOME_CARD_MAX_DATE = 7;
    private EditText mAmountET;
    private TextView mDateTv;
    Dialog mEventDialog;
    /**
     * The transaction chosen in SelectTxnActivity (result 4451), loaded with getTransaction by the
     * returned id, so it is null when that id matched nothing. onLinkTxnDoneClick links it to the
     * statement only while mIsLinkedToTransaction is still true.
     */
    private Transaction mTransaction;
    private boolean mIsLinkedToTransaction = false;
    /**
     * Holder whose category overlay is currently open. It is passed back into CategoryView so the
     * previous selection can be dealt with when a new row is tapped, and it is cleared once a
     * category is picked.
     */
    private NewTxnAdapterRecycler.TxnHolder mSelectedTxnholder;
    /**
     * Decides whether the snackbar's undo also deletes the statement's linked transaction.
     * onLinkTxnDoneClick sets it true only after writing a new payment transaction. Direct
     * mark-as-paid and linking an existing transaction set it false. After one deletion undo sets
     * it false again.
     */
    private Boolean mUndoTxnBoolean = Boolean.valueOf(true);
    /**
     * True while a type-7 statement with a zero amount is being paid through the amount dialog.
     * Undo then sets the statement's amount back to 0, so the amount typed in the dialog does not
     * stay once the payment is reverted.
     */
    private Boolean mFreshPaidStmt = Boolean.valueOf(false);
    private PromotionLayout mPromotionLayout = null;
    /**
     * Stops a second budget dialog from stacking on the first. showUserBudgetDialog sets it, and
     * the dialog's dismiss listener clears it.
     */
    private boolean mIsBudgetDialogShown=false;
    /**
     * These five fetch counters share one scheme: 0 means not loaded or failed, 1 means loading,
     * and 2 means a result arrived. notifyDataSetChanged reloads only sections at 0. For accounts
     * the value 2 is written inside the background map step, before the lists are applied.
     */
    private int mAccountsFetched=0;
    private int mTxnsFetched=0;
    private int mStmtsFetched=0;
    private int mInsightsFetched=0;
    private int mTagsFetched=0;
    //
    // context dependencies
    DBHelper mDBHelper;
    MainActivity mActivity;
    Context mContext;
    SharedPreferences sp;
    //
    private EditText valueET;
    private SeekBar valueSB;
    private AlertDialog mDialog;
    // View
    private View mRootView;
    private ScrollView mNestedScrollView;
    private InputMethodManager mInputMethodManager;
    /**
     * Opens the detail screen for the transaction in the row's TxnHolder tag. Views tagged with
     * anything else are ignored.
     */
    private View.OnClickListener mTxnClickListener = v -> {
        if (v.getTag() != null && v.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
            Transaction transaction = ((NewTxnAdapterRecycler.TxnHolder)v.getTag()).transaction;

            Intent intent = new Intent(mActivity, ShowTxnActivity.class);
            intent.putExtra("StaTxnId", transaction.get_id());
            mActivity.startActivityForResult(intent, 4449);
        }
    };
    /**
     * Opens the category overlay for the tapped transaction row. The first callback runs when a
     * category is chosen, and the second, which only refreshes, runs on the other path
     * CategoryView offers. Both end in refreshSpends, so the three recent rows are reread from the
     * database.
     */
    private View.OnClickListener mCategoryClickListener = v -> {
        if (v.getTag() != null && v.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
            mSelectedTxnholder = CategoryView.forNewTxnAdapterRecycler_TxnHolder(mContext, (NewTxnAdapterRecycler.TxnHolder) v.getTag(), mSelectedTxnholder, view1 -> {
                // currently selected category
                mSelectedTxnholder = null;
                // The chosen category view sits inside the row, so its parent's tag holds the
                // TxnHolder whose transaction is recategorised.
                NewTxnAdapterRecycler.TxnHolder txnHolder = (NewTxnAdapterRecycler.TxnHolder) ((View) view1.getParent()).getTag();
                // update newly selected category
                CategoryView.updateCategory(mContext, txnHolder.transaction, view1);
                // The overlay closes with an animation, and refreshSpends runs as its end
                // callback, after the new category has been written by updateCategory.
                CategoryView.animateCategoryOverlay(txnHolder.mCategoryScrollView, txnHolder.mParentLL, txnHolder.catImg, false, () -> refreshSpends());
                // send analytics hit
                WalnutApp.getInstance().sendAppStatsHit("CategoryUserSetAdded", "ManualHome", 0);
            }, () -> refreshSpends());
        }
    };
    private View.OnClickListener mReminderClickListener = new HomeLayoutReminderClickListener(this);
    /**
     * Shows a message loaded from UPIStrings as JSON in an alert. When the string is absent
     * nothing is shown, and malformed JSON is printed and swallowed, so the tap has no visible
     * effect.
     */
    private View.OnClickListener mPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // payment api suspended
            try {
                JSONObject message = null;
                String jsonMessage = UPIStrings.get(mContext,"upi_credit_card_payment_suspended_message");
                if(jsonMessage!=null) {
                    message = new JSONObject(jsonMessage);
                    Util.showAlertDialog(mContext, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Toggles a bill's paid state from its card. An unpaid type-7 statement with a zero amount
     * opens the amount dialog, and the paid change happens later in onLinkTxnDoneClick. Any other
     * unpaid statement is marked paid at once, stamped, removed from the list, saved and shown in
     * an undo snackbar. A paid one is set back to unpaid with its linked transaction and payment
     * date cleared and stays in the list. Alarms are rebuilt after either path.
     */
    private View.OnClickListener mMarkAsPaidClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null && view.getTag() != null && view.getTag() instanceof ReminderAdapterRecycler.StmtHolder) {
                Statement stmt = ((ReminderAdapterRecycler.StmtHolder) view.getTag()).stmt;
                Date stmtDate = stmt.getDate();
                Calendar stmtCal = Calendar.getInstance();
                stmtCal.setTime(stmtDate);
                Calendar currentCal = Calendar.getInstance();
                currentCal.setTimeInMillis(System.currentTimeMillis());
                currentCal.set(Calendar.DAY_OF_MONTH, 1);
                DateTimeUtil.setTimeToBeginningOfDay(currentCal);

                // The tag check above means only statement cards reach this point, so event cards
                // can't be marked paid here.
                if (!stmt.isPaid()) {
                    // A zero amount on this type leaves nothing to record, so the user is asked
                    // for the paid amount first.
                    if(stmt.getStmtType() == 7 && stmt.getAmount() == 0 )
                    {
                        mFreshPaidStmt = true;
                        showBillAmountDialog(stmt);
                    } else {
                        // The statement leaves mReminderList before notifyDataSetChanged runs, so
                        // mBillDataSetObserver recomputes the unpaid total without it. The two
                        // flags cleared below stop undo from deleting any transaction, since none
                        // was created on this path.
                        stmt.setPaid(true);
                        stmt.setPaymentDate(Calendar.getInstance().getTime());
                        mReminderList.remove(stmt);
                        mReminderAdapter.notifyDataSetChanged();
                        mDBHelper.updateStatementPaymentDateAndFlags(stmt);
                        mFreshPaidStmt = false;
                        mUndoTxnBoolean = false;
                        showBillPaidSnackBar(stmt);
                    }
                } else {
                    // Unmarking writes the cleared link and the flags in two separate DB updates.
                    // The adapter is refreshed in between, but the statement's list position does
                    // not change.
                    stmt.setPaid(false);
                    stmt.setTxnUUID(null);
                    stmt.setPaymentDate(null);
                    mDBHelper.updateStatementLinkedTxnUUID(stmt);
                    mReminderAdapter.notifyDataSetChanged();
                    mDBHelper.updateStatementFlags(stmt);
                }
                //
                WalnutApp.startServiceToSetupAlarms();
                if (stmt.isPaid()) {
                    WalnutApp.getInstance().sendAppStatsHit("BillPaidAdded", "Overview", 0);
                }
            }
        }
    };
    /**
     * Runs on every notifyDataSetChanged of the reminder adapter and keeps the bills header in
     * step with mReminderList. It sums the amounts of unpaid statements and skips events and paid
     * bills. Example: unpaid 1200 and 800 plus a paid 500 give a header of 2000 formatted with nf.
     */
    private RecyclerView.AdapterDataObserver mBillDataSetObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            Log.d(TAG, "--------> Data set changed ");
            int totalBill = 0;

            // Events share the list with statements but carry no amount here, which is why they
            // are filtered out by the instanceof check.
            for(ShortSms shortSms : mReminderList) {
                if(shortSms instanceof Statement) {
                    Statement stmt = (Statement) shortSms;
                    // get statement total
                    if(!stmt.isPaid()) {
                        totalBill += stmt.getAmount();
                    }
                }
            }

            // When the list is empty, mShowEmptyState (true only when the database holds no
            // statements and no events at all) chooses between the short "no pending bills"
            // message and the fuller empty-state text block.
            if (mReminderList.isEmpty() && totalBill == 0) {
                mTvBillsTotal.setVisibility(View.INVISIBLE);
                mReminderListView.setVisibility(View.GONE);
                mNoReminderEmptyState.setVisibility(View.VISIBLE);

                if (!mShowEmptyState) {
                    mReminderWES.setMessage("Yay! No pending bills",false);
                    mNoBillESTextLL.setVisibility(View.GONE);
                } else {
                    mReminderWES.setMessage(null,false);
                    mNoBillESTextLL.setVisibility(View.VISIBLE);
                }
            } else {
                mNoReminderEmptyState.setVisibility(View.GONE);
                mReminderListView.setVisibility(View.VISIBLE);
                // A non-empty list with nothing unpaid, such as events only, hides the total with
                // INVISIBLE, which keeps its layout space so the header doesn't shift.
                if(totalBill > 0) {
                    mTvBillsTotal.setVisibility(View.VISIBLE);
                    mTvBillsTotal.setText(nf.format(totalBill));

                } else {
                    mTvBillsTotal.setVisibility(View.INVISIBLE);
                }

            }

        }
    };

    /**
     * Uses the month bounds captured when this layout was built. The result comes back as 4531,
     * which reloads all sections.
     */
    private View.OnClickListener mTagsSeeAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.startActivityForResult(TagsListActivity.launchIntent(mActivity, startOfMonth.getTimeInMillis(), endOfMonth.getTimeInMillis()), 4531);
        }
    };
    private View.OnClickListener mInsightsSeeAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.startActivity(NotificationsActivity.launchIntent(mActivity));
        }
    };
    /**
     * Passes -1L as the end time, unlike mTxnSeeCurrentMonthListener, which computes an explicit
     * end. It also asks TxnListActivity to open with its spend graph.
     */
    private View.OnClickListener mTxnSeeAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.startActivityForResult(TxnListActivity.setSpendGraphOpen(TxnListActivity.launchIntent(mActivity, -1, startOfMonth.getTimeInMillis(), -1L, "All Spends", now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH))), 4448);
        }
    };
    /**
     * Computes the current month's bounds at click time, so the range follows the real month even
     * if startOfMonth was captured in an earlier one. Analytics fire only when the tap came from
     * the spends headline container, not from the "More Spends" text.
     */
    private View.OnClickListener mTxnSeeCurrentMonthListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar txnSeeCurrentMonthstartOfMonth = Calendar.getInstance();
            DateTimeUtil.setTimeToBeginningOfMonth(txnSeeCurrentMonthstartOfMonth);
            Calendar txnSeeCurrentMontEndOfMonth = Calendar.getInstance();
            DateTimeUtil.setTimeToEndOfMonth(txnSeeCurrentMontEndOfMonth);
            mActivity.startActivityForResult(TxnListActivity.launchIntent(mActivity, -1, txnSeeCurrentMonthstartOfMonth.getTimeInMillis(), txnSeeCurrentMontEndOfMonth.getTimeInMillis(), "All Spends", txnSeeCurrentMonthstartOfMonth.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)), 4448);
            // The same listener is attached to SpendsContainerLL and to the "More Spends" label,
            // and this identity check tells them apart.
            if (v == SpendsContainerLL) {
                WalnutApp.getInstance().sendAppStatsHit("SpendTotalClicked", null, 0);
            }
        }
    };
    /**
     * Each calendar is moved back one month before snapping to the month boundary, so lenient
     * Calendar arithmetic handles short months. From the 31st of a month, going back lands on the
     * last day of the shorter previous month, which still snaps to that month's first and last
     * instants.
     */
    private View.OnClickListener mTxnSeePrevMonthListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar txnSeePrevMonthStartOfMonth = Calendar.getInstance();
            txnSeePrevMonthStartOfMonth.add(Calendar.MONTH, -1);
            DateTimeUtil.setTimeToBeginningOfMonth(txnSeePrevMonthStartOfMonth);
            Calendar txnSeePrevMontEndOfMonth = Calendar.getInstance();
            txnSeePrevMontEndOfMonth.add(Calendar.MONTH, -1);
            DateTimeUtil.setTimeToEndOfMonth(txnSeePrevMontEndOfMonth);
            mActivity.startActivityForResult(TxnListActivity.launchIntent(mActivity, -1, txnSeePrevMonthStartOfMonth.getTimeInMillis(), txnSeePrevMontEndOfMonth.getTimeInMillis(), "All Spends", txnSeePrevMonthStartOfMonth.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)), 4448);
        }
    };
    private View.OnClickListener mReminderSeeAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.startActivityForResult(ReminderViewActivity.launchIntent(mActivity), 4476);
        }
    };
    /**
     * Built with a reference to this layout. It is registered for the actions listed at the end of
     * the constructor and must be unregistered in onDestroy.
     */
    private final BroadcastReceiver mWalnutReceiver = new HomeLayoutReceiver(this);
    private RecyclerView mReminderListView;
    /**
     * The list objects are handed to their adapters once in the constructor. Each refresh must
     * clear and addAll into these same instances and then notify; assigning a new list would leave
     * the adapter showing stale data.
     */
    ArrayList<ShortSms> mReminderList;
    ReminderAdapterRecycler mReminderAdapter;
    RecyclerView mTxnListView;
    private ArrayList<ShortSms> mTxnList;
    private NewTxnAdapterRecycler mTxnAdapter;
    RecyclerView mAccountsListView;
    private ArrayList<Account> mAccountsList;
    AccountAdapterRecycler mAccountsAdapter;
    private CardView mCreditCV;
    private TextView mCreditAccountSeeAll;

    private View mCreditCardBottomView;
    RecyclerView mCreditCardListView;
    private ArrayList<Account> mCreditCardList;
    AccountAdapterRecycler mCreditCardAdapter;
    private RecyclerView mInsightsListView;
    private InsightsAdapterRecycler mInsightsAdapterRecycler;
    private ArrayList<Notification> mNotificationList;
    private CardView mInsightsCV;
    private WalnutEmptyState mInsightsWES;

    private CardView mTagsCV;
    private ArrayList<Tag> mTagsList;
    private RecyclerView mTagsListView;
    private TagAdapterRecycler mTagsAdapterRecycler;


    // topview
    private View mTopView;
    // month layout
    private TextView mMonth;
    // spends layout
    private LinearLayout SpendsContainerLL;
    private TextSwitcher mSpends;
    private Animation mInAnimation;
    private Animation mOutAnimation;
    private ImageView mDirection;
    private TextView mReference;
    private LinearLayout mSafeToSpendLL;
    private TextView mSafeToSpendTV;
    private AnimationSet mAnimationSet;

    // budget layout
    private LinearLayout mBudgetContainerLL;
    private ProgressBar mBudgetProgress;
    private TextView mBudgetPercentage;
    // assets container
    private TextView mTvBillsTotal;

    //reminder empty state
    private LinearLayout mNoReminderEmptyState;
    private LinearLayout mNoBillESTextLL;
    private WalnutEmptyState mReminderWES;
    /**
     * Written by getStmts on its background thread and read by the main-thread subscriber and the
     * bill data observer to choose the empty-state text.
     */
    boolean mShowEmptyState;

    //graphs
    private ImageView mBarChart, mPieChart;
    /**
     * Captured once in the constructor. Month-scoped queries, labels and budget maths all read
     * these, and getAccounts re-snaps startOfMonth and endOfMonth to the month boundaries in
     * place.
     */
    private Calendar startOfMonth, endOfMonth, now;
    //
    // Misc displays
    private NumberFormat nf, nf4;
    LinearLayout mStatusContainer;
    TextView mStatusText;
    ProgressBar mStatusProgressBar;
    //
    private GraphValueAmountFormatter mGraphValueAmountFormatter;
    private ValueFormatter mCustomFormatter;
    private Typeface mTf;
    private ImageView mMiuiSettingsIV;
    private Button mMiuiPermEnableBtn;
    private TextView mMiUiDialogTitle;
    private TextView mMiUiDialogText;
    private AlertDialog mMiuiPermDialog = null;

    private CardView mNoLocationPermCard;
    private CardView mSMSPermissionCV;
    private CoordinatorLayout mSMSPermissionCL;
    private TextView mEnableSMSPermBtn, mDismissPermCardBtn;
    private LoanSpendsLayout mLoanSpendsLayout;
    private CardView mReferenceCV;
    private CoordinatorLayout mReferenceCL;
    private TextView mReferenceReview;
    private TextView mReferenceAmount;
    private LocalBroadcastManager mLocalBroadcastManager;
    private TapTargetView mCatImgTagTarget;

    private CardView mTransactionLayoutCV;
    /**
     * Guards against opening a second balance dialog. mRefreshBalanceClickListener sets it before
     * showing one, and the dialog's dismiss listener clears it.
     */
    boolean mAccountUpdateBalanceShown = false;
    private LinearLayout mTxnLayout;
    private LinearLayout mBillsLayout;

    /**
     * Field initialisers, including listeners declared further down such as mTagClickListener and
     * mAddCashAction, run before this body, so the adapters and views below receive non-null
     * listeners. Preferences and number formats are read before any view setup because the setup
     * branches on stored values.
     */
    public HomeLayout(MainActivity activity, LayoutInflater inflater) {
        Log.d(TAG, "---------- onCreate --------");
        mActivity = activity;
        mContext = activity;
        mDBHelper = WalnutApp.getInstance().getDbHelper();

        startOfMonth = Calendar.getInstance();
        DateTimeUtil.setTimeToBeginningOfMonth(startOfMonth);
        endOfMonth = Calendar.getInstance();
        DateTimeUtil.setTimeToEndOfMonth(endOfMonth);
        now = Calendar.getInstance();

        // nf formats bill totals, the last-month amount and graph values. nf4 formats the headline
        // spend total, whose string is also stored and compared in getTxns.
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        nf4 = WalnutApp.getInstance().getAbsoluteAmountFormat();

        mGraphValueAmountFormatter = new GraphValueAmountFormatter(nf);

        sp = PreferenceManager.getDefaultSharedPreferences(mActivity);

        mTf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        // Inflated with no parent. The activity attaches it through getBottomView, and tagging the
        // root with this lets code holding only the view reach this layout.
        mRootView = inflater.inflate(R.layout.home_layout, null);
        mNestedScrollView = (ScrollView) mRootView.findViewById(R.id.homeLayout);
        mRootView.setTag(this);

        mInputMethodManager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // assets
        mNoReminderEmptyState = (LinearLayout)mRootView.findViewById(R.id.no_reminder_empty_state);
        mReminderWES = (WalnutEmptyState) mRootView.findViewById(R.id.reminderWES);
        mNoBillESTextLL = (LinearLayout) mRootView.findViewById(R.id.no_bill_ES_text);
        mTvBillsTotal = (TextView)mRootView.findViewById(R.id.tv_bills_total);
        mBillsLayout = (LinearLayout)mRootView.findViewById(R.id.bills_layout);

        // Scroll offsets are forwarded to the activity only while this tab is showing, because
        // hidden tabs keep their views and can still report scroll changes.
        mNestedScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (HomeLayout.this.isShowing) {
                int i = HomeLayout.this.mNestedScrollView.getScrollY();
                HomeLayout.this.mActivity.OnBottomViewScrolled(i);
            }
        });
        mNoTxnEmptyStateImage = (WalnutEmptyState) mRootView.findViewById(R.id.no_txn_empty_state_image);
        mNoSpendInfo = (Info) mRootView.findViewById(R.id.no_spends_info);
        // Once the user has opted into cash entries, the no-spends card offers ADD, which opens
        // the manual cash-expense screen. Otherwise its first action opts the user in and then
        // switches the card to that ADD mode, so the next tap goes to mAddCashAction.
        if(sp.getBoolean("Pref-UserOptedCashEntries", false)) {
            mNoSpendInfo.setTitle(mActivity.getResources().getString(R.string.no_spends_yet_title_msg),false);
            mNoSpendInfo.setMessage(mActivity.getResources().getString(R.string.no_spends_yet_desc_msg), false);
            mNoSpendInfo.setActionText("ADD");
            mNoSpendInfo.SetOnActionClickListener(mAddCashAction);
        } else {
            mNoSpendInfo.SetOnActionClickListener(new Info.OnActionClickListener() {
                @Override
                public void OnActionClick(View view) {

                    // Takes the first account of type 7. With none found, only the two preferences
                    // change and no account is marked as an expense account.
                    ArrayList<Account> accountArrayList = mDBHelper.getAccountByType(7);
                    Account cashAccount = null;
                    if (accountArrayList != null && accountArrayList.size() > 0) {
                        cashAccount = accountArrayList.get(0);
                    }
                    // Both preferences are set before the card switches and the update broadcast
                    // goes out, so anything reacting to the broadcast already sees the opted-in
                    // state.
                    sp.edit().putBoolean("Pref-Count-In-Expense", true).apply();
                    sp.edit().putBoolean("Pref-UserOptedCashEntries", true).apply();



                    if (cashAccount != null) {
                        cashAccount.setAsExpenseAccount();
                        mDBHelper.updateAccountsExpenseState(String.valueOf(cashAccount.get_id()), true);
                        mDBHelper.updateAccountToBackup(cashAccount);
                    }


                    mNoSpendInfo.setTitle(mActivity.getResources().getString(R.string.no_spends_yet_title_msg),true);
                    mNoSpendInfo.setMessage(mActivity.getResources().getString(R.string.no_spends_yet_desc_msg), true);
                    mNoSpendInfo.setActionText("ADD");
                    mNoSpendInfo.SetOnActionClickListener(mAddCashAction);


                    WalnutApp.getInstance().sendAppStatsHit("DontHaveABankAccount", "", 1);
                    WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(mActivity));
                }
            });
        }


        //
        mReferenceCL = (CoordinatorLayout)mRootView.findViewById(R.id.reference_layout_container);
        mReferenceCV = (CardView)mRootView.findViewById(R.id.show_reference_layout_card);
        mReferenceAmount = (TextView)mRootView.findViewById(R.id.amount_tv);
        mReferenceReview = (TextView)mRootView.findViewById(R.id.review_tv);
        // Opens last month's transactions. endCal is copied from stCal before snapping to the
        // month end, so both bounds fall in the same previous month. The extra argument 2 is
        // passed through to TxnListActivity unchanged.
        mReferenceCV.setOnClickListener(v -> {

            Calendar stCal = Calendar.getInstance();
            stCal.add(Calendar.MONTH,-1);
            DateTimeUtil.setTimeToBeginningOfMonth(stCal);
            Calendar endCal = Calendar.getInstance();
            // Copying from stCal rather than calling getInstance keeps the end in the shifted
            // month. A fresh calendar would snap to the end of the current month instead.
            endCal.setTimeInMillis(stCal.getTimeInMillis());
            DateTimeUtil.setTimeToEndOfMonth(endCal);
            Intent lastMonthReviewIntet =  TxnListActivity.launchIntent(mActivity, -1, stCal.getTimeInMillis(), endCal.getTimeInMillis(), "All Spends", stCal.getDisplayName(Calendar.MONTH,Calendar.SHORT,Locale.ENGLISH),2);
            mActivity.startActivityForResult(lastMonthReviewIntet ,4448);
            WalnutApp.getInstance().sendAppStatsHit("LastMonthCardClicked", "", 0);
        });

        // The card's default behaviour is cleared before the custom swipe-to-dismiss behaviour is
        // attached.
        final CoordinatorLayout.LayoutParams cardViewLayoutParams = (CoordinatorLayout.LayoutParams) mReferenceCV.getLayoutParams();
        cardViewLayoutParams.setBehavior(null);
        final CustomSwipeDismissBehavior<View> swipeDismissBehavior = new CustomSwipeDismissBehavior<View>();
        swipeDismissBehavior.setSwipeDirection(CustomSwipeDismissBehavior.SWIPE_DIRECTION_ANY);

        // Dismissal hides the card, turns its show flag off and stores next month's short name.
        // The startup check below then re-enables the card only once that month arrives.
        swipeDismissBehavior.setListener(new CustomSwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                // remove swipe view
                mReferenceCL.setVisibility(View.GONE);
                cardViewLayoutParams.setBehavior(null);
                sp.edit().putBoolean("Pref-ShowReferenceHomeCard",false).apply();
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MONTH,1);
                Log.d(TAG,"writing future month:"+ c.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.US));
                sp.edit().putString("Pref-ReferenceHomeCardMonth",c.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.US)).apply();

            }

            @Override
            public void onDragStateChanged(int state) {
            }
        });

        cardViewLayoutParams.setBehavior(swipeDismissBehavior);


        // Month names use Locale.US so stored and compared strings match whatever the device
        // locale is.
        Calendar stCal = Calendar.getInstance();
        Calendar prevMonth = Calendar.getInstance();
        prevMonth.add(Calendar.MONTH,-1);
        String stPrevMonth = prevMonth.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.US);
        String stCurrentMonth = stCal.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.US);
        // Re-enables the card when no month is stored or the stored name equals this month or the
        // previous one. Example: dismissing during March stores "Apr", so later launches in March
        // leave the card off, and on an April launch "Apr" matches, the flag turns true and "Apr"
        // is stored again. Only month names are kept, without a year.
        if(sp.getString("Pref-ReferenceHomeCardMonth",null) == null || TextUtils.equals(sp.getString("Pref-ReferenceHomeCardMonth",null),stCurrentMonth) || TextUtils.equals(sp.getString("Pref-ReferenceHomeCardMonth",null),stPrevMonth) ) {
            sp.edit().putBoolean("Pref-ShowReferenceHomeCard",true).apply();
            sp.edit().putString("Pref-ReferenceHomeCardMonth",stCurrentMonth).apply();
        }


        // txns
        mTransactionLayoutCV = (CardView) mRootView.findViewById(R.id.txn_layout_cv);
        mTxnLayout = (LinearLayout) mRootView.findViewById(R.id.txn_layout);
        mTxnListView = (RecyclerView) mRootView.findViewById(R.id.txn_list_view);
        mTxnList = new ArrayList<ShortSms>();
        // The adapter receives mTxnList by reference; getTxns and refreshSpends fill it with at
        // most three rows.
        mTxnAdapter = new NewTxnAdapterRecycler(mActivity, mTxnList,null,mTxnClickListener);
        mTxnListView.setAdapter(mTxnAdapter);

        LinearLayoutManager linearLayoutManagerTxn = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        mTxnListView.setLayoutManager(linearLayoutManagerTxn);
        mTxnAdapter.setCategoryClickListener(mCategoryClickListener);
        mTxnAdapter.setTagClickListener(mTagClickListener);
        // reminder
        mReminderListView = (RecyclerView) mRootView.findViewById(R.id.bills_list_view);
        mReminderList = new ArrayList<ShortSms>();
        // Bills scroll horizontally. Registering mBillDataSetObserver before any data arrives
        // means every later notify also updates the total and the empty state.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mReminderListView.setLayoutManager(linearLayoutManager);
        mReminderAdapter = new ReminderAdapterRecycler(mActivity, mReminderList,mReminderClickListener);
        mReminderAdapter.setMarkAsPaidClickListener(mMarkAsPaidClickListener);
        mReminderAdapter.setPayClickListener(mPayClickListener);
        // The observer reads mReminderList, mTvBillsTotal and the empty-state views, all of which
        // are assigned above, so it can safely run from the first notify.
        mReminderAdapter.registerAdapterDataObserver(mBillDataSetObserver);
        mReminderListView.setAdapter(mReminderAdapter);
        // add dividers
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.HORIZONTAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mContext,R.drawable.default_spends_layout_account_divider));

        mReminderListView.addItemDecoration(dividerItemDecoration);
        //
        // list of accounts
        //
        // Layout
        mAccountsListView = (RecyclerView) mRootView.findViewById(R.id.accounts_list_rv);
        mAccountsList = new ArrayList<>();
        mAccountsAdapter = new AccountAdapterRecycler(mActivity, mAccountsList, mAccountClickListener);

        mAccountsAdapter.setOnRefreshBalanceClickListener(mRefreshBalanceClickListener);
        mAccountsAdapter.setUnlockBalanceClickListener(mUnlockBalanceClickListener);
        mAccountsListView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        mAccountsListView.setAdapter(mAccountsAdapter);
        // This one decoration instance is also added to the credit-card list below; both lists
        // draw the same divider drawable.
        DividerItemDecoration accountsDividerDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.HORIZONTAL);
        accountsDividerDecoration.setDrawable(ContextCompat.getDrawable(mContext,R.drawable.default_spends_layout_account_divider));
        mAccountsListView.addItemDecoration(accountsDividerDecoration);
        // Credit Card Layout
        mCreditCV = (CardView) mRootView.findViewById(R.id.credit_card_acc_cv);
        mCreditAccountSeeAll = (TextView) mRootView.findViewById(R.id.credit_card_see_all);
        mCreditCardBottomView = mRootView.findViewById(R.id.card_accounts_bottom_view);
        mCreditCardListView = (RecyclerView) mRootView.findViewById(R.id.card_accounts_list_rv);
        mCreditCardList = new ArrayList<>();
        mCreditCardAdapter = new AccountAdapterRecycler(mActivity, mCreditCardList, mCreditCardClickListener);
        mCreditCardAdapter.setOnRefreshBalanceClickListener(mRefreshBalanceClickListener);
        mCreditCardAdapter.setUnlockBalanceClickListener(mUnlockBalanceClickListener);

        mCreditCardListView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        mCreditCardListView.setAdapter(mCreditCardAdapter);
        // Same decoration object as the accounts list, not a second copy.
        mCreditCardListView.addItemDecoration(accountsDividerDecoration);
        //
        // insights
        mInsightsCV = (CardView) mRootView.findViewById(R.id.insights_cv);
        mInsightsWES = (WalnutEmptyState) mRootView.findViewById(R.id.no_Insights_yet_empty_state);

        mNotificationList = new ArrayList<Notification>();
        mInsightsListView = (RecyclerView) mRootView.findViewById(R.id.insights_list_view);
        mInsightsListView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        mInsightsAdapterRecycler = new InsightsAdapterRecycler(mActivity, mNotificationList);
        // Handles the "enable sync" item that getInsights puts at the front of the list when sync
        // is off.
        mInsightsAdapterRecycler.setmEnableClickListener(mEnableClickListener);
        mInsightsListView.setAdapter(mInsightsAdapterRecycler);
        DividerItemDecoration insightsDividerDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.HORIZONTAL);
        insightsDividerDecoration.setDrawable(ContextCompat.getDrawable(mContext,R.drawable.default_spends_layout_account_divider));
        mInsightsListView.addItemDecoration(insightsDividerDecoration);
        //
        // tags
        mTagsCV = (CardView) mRootView.findViewById(R.id.tags_cv);
        mTagsList = new ArrayList<Tag>();
        mTagsListView = (RecyclerView) mRootView.findViewById(R.id.tags_list_view);
        mTagsListView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        mTagsAdapterRecycler = new TagAdapterRecycler(mActivity, mTagsList, mTagClickListener);
        mTagsListView.setAdapter(mTagsAdapterRecycler);
        DividerItemDecoration tagsDividerDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.HORIZONTAL);
        tagsDividerDecoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_spends_layout_account_divider));
        mTagsListView.addItemDecoration(tagsDividerDecoration);


        //Seeall
        TextView tagsSeeAll = (TextView) mRootView.findViewById(R.id.tags_see_all);
        tagsSeeAll.setOnClickListener(mTagsSeeAllListener);

        TextView insightsSeeAll = (TextView) mRootView.findViewById(R.id.see_all_insights);
        insightsSeeAll.setOnClickListener(mInsightsSeeAllListener);

        TextView seeAllTxn = (TextView) mRootView.findViewById(R.id.see_all_txn);
        seeAllTxn.setOnClickListener(mTxnSeeAllListener);

        TextView addReminder = (TextView) mRootView.findViewById(R.id.add_reminder);
        addReminder.setOnClickListener(mNewReminderClickListener);

        TextView seeAllBills = (TextView) mRootView.findViewById(R.id.see_all_bills);
        seeAllBills.setOnClickListener(mReminderSeeAllListener);

        TextView txnCurrentMonth = (TextView) mRootView.findViewById(R.id.txn_current_month);
        txnCurrentMonth.setText("More Spends");
        txnCurrentMonth.setOnClickListener(mTxnSeeCurrentMonthListener);
        //


        Calendar cal = mDBHelper.getFirstTransactionDate();
        DateTimeUtil.setTimeToBeginningOfMonth(cal);
        Calendar curMntcalendar = Calendar.getInstance();
        DateTimeUtil.setTimeToBeginningOfMonth(curMntcalendar);

        TextView txnPrevMonth = (TextView) mRootView.findViewById(R.id.txn_prev_month);
        // The first transaction date is compared at month granularity with the current month. The
        // previous-month link appears only when data exists before this month and is hidden
        // otherwise.
        if (cal.before(curMntcalendar)) {
            curMntcalendar.add(Calendar.MONTH, -1);
            if (DateTimeUtil.isCurrentYear(curMntcalendar.getTimeInMillis())) {
                txnPrevMonth.setText(curMntcalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
            } else {
                // Months outside the current year get an apostrophe and a two-digit year after the
                // short name, so a January launch labels the previous December with last year's
                // two digits.
                SimpleDateFormat sdf = new SimpleDateFormat("yy");
                String yy = sdf.format(curMntcalendar.getTime());
                txnPrevMonth.setText(curMntcalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "'" + yy);
            }
            txnPrevMonth.setOnClickListener(mTxnSeePrevMonthListener);
        } else {
            txnPrevMonth.setVisibility(View.GONE);
        }


        mNoLocationPermCard = (CardView)mRootView.findViewById(R.id.enable_loc_layout_container);

        // The location card appears when the permission is still needed and Pref-NoLocPermDenied
        // is false. notifyDataSetChanged and onShow repeat this same check.
        if(PermissionModel.isLocationPermissionRequired(mActivity) && !sp.getBoolean("Pref-NoLocPermDenied",false)) {
            mNoLocationPermCard.setVisibility(View.VISIBLE);
            showLocationPermBanner();
        } else {
            mNoLocationPermCard.setVisibility(View.GONE);
        }
        //
        mSMSPermissionCL = (CoordinatorLayout)mRootView.findViewById(R.id.sms_permission_container);
        mSMSPermissionCV = (CardView) mRootView.findViewById(R.id.sms_permission_cv);
        mEnableSMSPermBtn = mRootView.findViewById(R.id.enable_miuiButton);
        mDismissPermCardBtn = mRootView.findViewById(R.id.dismiss_miuiButton);
        // Runs once per construction, so the battery-optimisation dialog can appear at most once
        // each time the layout is built.
        saveBatteryOptimisationDialog();

        //

        mTopView = mRootView.findViewById(R.id.home_top_view);

        // month layout
        mMonth = (TextView) mTopView.findViewById(R.id.spend_monthname);
        // spends layout
        SpendsContainerLL = (LinearLayout) mTopView.findViewById(R.id.spends_container);
        mSpends = (TextSwitcher) mTopView.findViewById(R.id.spends);
        // The headline TextSwitcher cross-fades over 300 ms, and the factory creates the TextViews
        // it swaps between.
        mInAnimation = new AlphaAnimation(0f, 1f);
        mInAnimation.setDuration(300);
        mOutAnimation = new AlphaAnimation(1f, 0f);
        mOutAnimation.setDuration(300);
        mSpends.setInAnimation(mInAnimation);
        mSpends.setOutAnimation(mOutAnimation);
        mSpends.setFactory(() -> {
            TextView txtv = new TextView(mActivity);
            txtv.setGravity(Gravity.LEFT);
            txtv.setTextColor(ContextCompat.getColor(mActivity, R.color.home_background_color));
            txtv.setTextSize(40);
            return txtv;
        });
        mAnimationSet = new AnimationSet(true);
        mAnimationSet.addAnimation(mOutAnimation);
        // mInAnimation is the same object already set on mSpends, so this start offset also delays
        // the switcher's fade-in until the 300 ms fade-out has finished.
        mInAnimation.setStartOffset(300);
        mAnimationSet.addAnimation(mInAnimation);

        mDirection = (ImageView) mTopView.findViewById(R.id.spend_direction);
        mReference = (TextView) mTopView.findViewById(R.id.spends_reference);
        mSafeToSpendLL = (LinearLayout)mTopView.findViewById(R.id.budget_safe_to_spend);
        mSafeToSpendTV = (TextView) mTopView.findViewById(R.id.budget_safe_to_spend_value);
        // With no stored budget the safe-to-spend row starts hidden; getTxns shows or hides it
        // again once totals load.
        if (sp.getInt("Pref-Credit-Limit", 0) == 0) {
            mSafeToSpendLL.setVisibility(View.GONE);
        }

        // budget layout
        mBudgetContainerLL = (LinearLayout) mTopView.findViewById(R.id.budget_container_layout);
        mBudgetContainerLL.setOnClickListener(v -> {

            // Repeated taps while the dialog is open are ignored.
            if(mIsBudgetDialogShown) return;
            showUserBudgetDialog();
        });

        mBudgetProgress = (ProgressBar) mTopView.findViewById(R.id.budget_progress_bar);
        mBudgetPercentage = (TextView) mTopView.findViewById(R.id.budget_left_percentage);
        mBudgetProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.home_background_color), PorterDuff.Mode.SRC_ATOP);

        // graphs and assets layouts
        mBarChart = (ImageView) mTopView.findViewById(R.id.bar_chart);
        mPieChart = (ImageView) mTopView.findViewById(R.id.pie_chart);
        //
        //  set listeners
        SpendsContainerLL.setOnClickListener(mTxnSeeCurrentMonthListener);
        mMonth.setText(now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH));
        //
        RxView.clicks(mPieChart).subscribe(e -> {
            // The pie chart opens the current month's transactions on tab position 1; the bar
            // chart below opens ChartActivity.
            mActivity.startActivityForResult(TxnListActivity.setDefaultTabPosition(TxnListActivity.launchIntent(mActivity, -1, startOfMonth.getTimeInMillis(), -1L, "All Spends", now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)), 1), 4448);
        });
        // These Rx click streams are never disposed here, so they live as long as the views do.
        RxView.clicks(mBarChart).subscribe(e -> {
            mActivity.startActivityForResult(ChartActivity.launchIntent(mActivity),4557);
        });
        // Account lists open with "ExcludeCreditCard", while credit cards have their own full-list
        // screen. Both return 4527, which reloads all sections.
        RxView.clicks(mRootView.findViewById(R.id.allAccounts)).subscribe(e -> {
            mActivity.startActivityForResult(AllAccountsActivity.launchIntent(mActivity, "ExcludeCreditCard"), 4527);
        });
        RxView.clicks(mCreditAccountSeeAll).subscribe(e -> {
            mActivity.startActivityForResult(AllCreditCardAccountsActivity.launchIntent(mActivity), 4527);
        });
        //
        // misc stuff
        //
        mStatusContainer = (LinearLayout) mRootView.findViewById(R.id.status_container);
        mStatusText = (TextView) mRootView.findViewById(R.id.refresh_status_text);
        mStatusProgressBar = (ProgressBar) mRootView.findViewById(R.id.refresh_status_progress);
        mStatusProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
        mStatusProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
        //
        mCustomFormatter = new GraphValueAmountFormatter(nf);
        //
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        // These actions are delivered to mWalnutReceiver through LocalBroadcastManager, so only
        // broadcasts sent inside this app reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
        intentFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED_FORCE");
        intentFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED");
        intentFilter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
        intentFilter.addAction("walnut.app.WALNUT_PROGRESS");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        intentFilter.addAction("walnut.app.WALNUT_FINISH");
        intentFilter.addAction("walnut.app.WALNUT_BUSY");
        intentFilter.addAction("walnut.app.WALNUT_READY");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_INSIGHTS");
        // The receiver stays registered until onDestroy.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
        //
        mLoanSpendsLayout = new LoanSpendsLayout(mRootView, mActivity);
        Log.d(TAG, "---------- onCreate --------END");
    }
    //
    public View getBottomView() {
        return mRootView;
    }
    /**
     * Starts all five loads unconditionally. Each runs on its own thread, so they can finish in
     * any order, and each updates only its own section.
     */
    public void onNewDataAvailable() {
        Log.d(TAG, "------onNewDataAvailable-------");
        // get transactions (limit 3)
        getTxns(); //  which updates budget as well
        //
        getStmts();
        //
        getAccounts();
        //
        getInsights();
        //
        getTags();

        Log.d(TAG, "------onNewDataAvailable------- END ");
    }
    private WalnutEmptyState mNoTxnEmptyStateImage;
    private Info mNoSpendInfo;



    /**
     * Reads the latest three transactions synchronously on the calling thread, which is the main
     * thread from the listeners that use it. Unlike getTxns it doesn't switch the empty-state
     * views or update totals.
     */
    private void refreshSpends() {
        ArrayList<ShortSms> txns = null;
        txns = mDBHelper.getTransactions(null, Transaction.getAllTypes(), null, null, null, false, 3);
        mTxnList.clear();
        mTxnList.addAll(txns);
        mTxnAdapter.notifyDataSetChanged();
    }

    /**
     * Spreads the budget left this month over the days that remain, counting today. Example:
     * budget 30000, spent 12000, on day 20 of a 30-day month gives daysLeft 10 and shows 18000 /
     * 11, about 1636.
     */
    private void showSafeToSpend(float creditLimit, double totalSpends) {
        mSafeToSpendLL.setVisibility(View.VISIBLE);
        if (totalSpends < 0) {
            totalSpends = 0.0;
        }

        // endOfMonth comes from construction time, so this count assumes the layout was built in
        // the current month.
        int daysOver = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        double days = creditLimit;
        double remainingAmount = days - totalSpends;
        int daysLeft = endOfMonth.get(Calendar.DAY_OF_MONTH) - daysOver;
        Log.d(TAG,daysLeft + "daysLeft " + daysOver+ "daysOver" + creditLimit+ "budget " + totalSpends + "monthlySpend " + remainingAmount + "remainingAmount");
        // Spending at or over budget shows 0. On the last day daysLeft is 0, the division is
        // skipped and the whole remainder is shown.
        if (remainingAmount <= 0) {
            remainingAmount = 0.0;
        } else {
            if (daysLeft > 0) {
                remainingAmount = remainingAmount / (daysLeft + 1);
            }
        }
        mSafeToSpendTV.setText(mGraphValueAmountFormatter.getFormattedValue((float) remainingAmount));
    }

    /**
     * Starts two independent background jobs. The first loads the three latest transactions,
     * switches between the list and the no-spends views, and then schedules the launch-count
     * runnable. The second loads this month's and last month's totals to update the headline,
     * direction arrow, reference card and budget bar.
     */
    private void getTxns() {
        mTxnsFetched = 1;
        // get txns
        Disposable getTransactionsDisposable = Observable.fromCallable(() -> mDBHelper.getTransactions(null, Transaction.getAllTypes(), null, null, null, false, 3)).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(txns -> {
            mTxnsFetched = 2;
            mTxnList.clear();
            mTxnList.addAll(txns);
            mTxnAdapter.notifyDataSetChanged();
            // An empty result hides the transaction card and shows the no-spends info with its
            // image instead.
            if (mTxnList.size() > 0) {
                mTxnLayout.setVisibility(View.VISIBLE);
                mTransactionLayoutCV.setVisibility(View.VISIBLE);
                mNoSpendInfo.setVisibility(View.GONE);
                mNoTxnEmptyStateImage.setVisibility(View.GONE);

            } else {
                mTxnLayout.setVisibility(View.GONE);
                mTransactionLayoutCV.setVisibility(View.GONE);
                mNoSpendInfo.setVisibility(View.VISIBLE);
                mNoTxnEmptyStateImage.setVisibility(View.VISIBLE);
            }
            // The subscriber runs on the main thread, so this Handler posts the tap-target
            // runnable to the main looper half a second later, after the list has laid out its
            // rows.
            Handler handler = new Handler();
            handler.postDelayed(new HomeLayoutLaunchCountRunnable(this), 500);
        }, e -> {
            mTxnsFetched = 0;
            e.printStackTrace();
        });
        mActivity.mDisposable.add(getTransactionsDisposable);
        //

        Date t1 = Calendar.getInstance().getTime();
        Date t2 = Calendar.getInstance().getTime();

        // cal is moved back one month. It gives last month's range here, and later the month name
        // for the reference card and the "vs" label.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        // The end is taken first. Calendar.getTime returns a new Date, so t2 keeps the end of last
        // month even after cal is reset to that month's start on the next line.
        t2 = DateTimeUtil.setTimeToEndOfMonth(cal).getTime();
        t1 = DateTimeUtil.setTimeToBeginningOfMonth(cal).getTime();

        Log.d(TAG, "t1 " + t1 + " t2 " + t2);
        Date finalT1 = t1;
        Date finalT2 = t2;
        // The two totals are returned as a two-element array, current month first, then last
        // month.
        Disposable updateBudgetDisposable = Observable.fromCallable(() -> {
            // -1 means no spends in the month: shown as nothing spent
            double totalSpends = Math.max(0, mDBHelper.getTotalSpends(startOfMonth.getTime(), endOfMonth.getTime()));
            double totalSpendsLastMonth = Math.max(0, mDBHelper.getTotalSpends(finalT1, finalT2));
            double[] d = {totalSpends, totalSpendsLastMonth};
            return d;
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(totalSpends -> {
            // update budget
            double monthTotalSpends = totalSpends[0];
            double monthTotalSpendsLastMonth = totalSpends[1];
            String strTotalSpends = nf4.format(monthTotalSpends);

            //
            String prefStoredAmount = sp.getString("Pref-LastUpdatedAmount", null);
            // Pref-LastUpdatedAmount holds the last headline string. When the total has changed,
            // the switcher first shows that old text and then animates to the new one, and the new
            // string is stored. When it is unchanged both calls set the same text.
            if (TextUtils.equals(prefStoredAmount, strTotalSpends)) {
                mSpends.setCurrentText(strTotalSpends);
                mSpends.setText(strTotalSpends);
            } else {
                mSpends.setCurrentText(prefStoredAmount);
                mSpends.setText(strTotalSpends);
                sp.edit().putString("Pref-LastUpdatedAmount", strTotalSpends).apply();
            }

            //
            if (monthTotalSpendsLastMonth > monthTotalSpends) {
                // The lower arrow appears only when last month is strictly higher; equal totals
                // show the higher arrow.
                mDirection.setImageResource(R.drawable.ic_lower);
            } else {
                mDirection.setImageResource(R.drawable.ic_higher);
            }

            // Day numbers are compared against HOME_CARD_MIN_DATE and HOME_CARD_MAX_DATE using
            // today's day-of-month.
            Calendar todayDate = Calendar.getInstance();
            DateTimeUtil.setTimeToBeginningOfDay(todayDate);
            Log.d(TAG, "Prev Ref card Prev Spends:" + monthTotalSpendsLastMonth + " Show ref card:" + sp.getBoolean("Pref-ShowReferenceHomeCard", true) + " Today Date:" + todayDate.get(Calendar.DAY_OF_MONTH) + " Stored Cal :" + sp.getString("Pref-ReferenceHomeCardMonth",null));
            // show the reference card when last month had spends, today is between 1-7 and the stored month is this month
            if (monthTotalSpendsLastMonth != 0 && sp.getBoolean("Pref-ShowReferenceHomeCard", true) && todayDate.get(Calendar.DAY_OF_MONTH) >= HOME_CARD_MIN_DATE && todayDate.get(Calendar.DAY_OF_MONTH) <= HOME_CARD_MAX_DATE && TextUtils.equals(sp.getString("Pref-ReferenceHomeCardMonth", null), todayDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US))) {
                // The card reads cal, which now sits at the start of last month, so the text names
                // last month. Its amount is last month's total formatted with nf.
                mReferenceCL.setVisibility(View.VISIBLE);
                mReferenceReview.setText("See where you spent in " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + "!");
                String strTotalSpendsLastMonth = nf.format(monthTotalSpendsLastMonth);
                mReferenceAmount.setText(strTotalSpendsLastMonth + " spent");
            } else {
                mReferenceCL.setVisibility(View.GONE);
                // outside the first week, move the stored month to the next month
                if (todayDate.get(Calendar.DAY_OF_MONTH) < HOME_CARD_MIN_DATE || todayDate.get(Calendar.DAY_OF_MONTH) > HOME_CARD_MAX_DATE) {
                    // Example: on day 10 of March the stored month becomes "Apr", so the
                    // constructor's check re-enables the card when April comes and the first-week
                    // test can then show it.
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.MONTH, 1);
                    String nextMonth = c.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.US);
                    sp.edit().putString("Pref-ReferenceHomeCardMonth",nextMonth).apply();
                }
            }
            // The comparison label also uses cal, giving last month's short English name.
            mReference.setText("vs " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));

            //
            float creditLimit = sp.getInt("Pref-Credit-Limit", 0);
            // The budget is stored as an int preference. A positive value shows safe-to-spend and
            // a progress bar whose maximum is the rounded budget. Example: spending 4500 against
            // 10000 shows 45%, and 12000 shows 120% while the bar stops at its maximum.
            if (creditLimit > 0) {
                showSafeToSpend(creditLimit, monthTotalSpends);
                mBudgetProgress.setVisibility(View.VISIBLE);
                mBudgetPercentage.setVisibility(View.VISIBLE);
                // The bar animates from 0 to the rounded spend over 600 ms.
                mBudgetProgress.setMax(Math.round(creditLimit));
                ProgressBarAnimation anim = new ProgressBarAnimation(mBudgetProgress, 0f, Math.round(monthTotalSpends));
                anim.setDuration(600);
                mBudgetProgress.startAnimation(anim);
                // The percentage is rounded to a whole number after multiplying by 100, so 3333 of
                // 10000 reads 33%.
                mBudgetPercentage.setText(Math.round((monthTotalSpends * 100) / creditLimit) + "%");

            } else {
                mSafeToSpendLL.setVisibility(View.GONE);
                mBudgetProgress.setMax(100);
                mBudgetProgress.setProgress(0);
                mBudgetPercentage.setText(mActivity.getString(R.string.set_budget));
            }
        }, e -> {
            e.printStackTrace();
        });
        mActivity.mDisposable.add(updateBudgetDisposable);
    }

    /**
     * Shows a one-time hint on the first fully visible transaction's category icon. It needs
     * Util.shouldShowTapTarget, nothing else on screen, the bottom bar on tab 1 and a visible row.
     * While the hint shows, the promotion popup is hidden, and it is restored on dismissal.
     */
    final void showCatImgTapTarget(int count) {

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mTxnListView.getLayoutManager();
        // findFirstCompletelyVisibleItemPosition returns a negative value when no row is fully
        // visible; the check below then skips the hint.
        final int firstVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        // When any condition fails, the else branch stores count - 1 instead of count.
        if (Util.shouldShowTapTarget(mContext) && !MainActivity.isSomethingShowingOnScreen && mActivity.mBottomBar.getCurrentTabPosition() == 1 && firstVisibleItem >= 0) {
            MainActivity.isSomethingShowingOnScreen = true;
            // The popup is hidden only if it was showing, but onTargetDismissed makes it visible
            // again whenever a promotion container exists.
            if (mPromotionLayout != null && mPromotionLayout.getPromotionContainer() != null && mPromotionLayout.isPromotionPopupShown()) {
                mPromotionLayout.getPromotionContainer().setVisibility(View.GONE);
                mPromotionLayout.setPromotionPopupShown(false);
            }
            View view = null;
            // The view holder can be null when the row isn't bound. The hint then falls back to
            // the row view only if a holder is found, and otherwise shows nothing.
            if (mTxnListView.findViewHolderForAdapterPosition(firstVisibleItem) != null) {
                view = mTxnListView.findViewHolderForAdapterPosition(firstVisibleItem).itemView;
            }
            if (view != null && view.getTag() != null && view.getTag() instanceof NewTxnAdapterRecycler.TxnHolder) {
                view = ((NewTxnAdapterRecycler.TxnHolder) view.getTag()).catImg;
            }
            if (view != null) {
                // Tapping the highlighted target clicks the category icon of the same adapter
                // position, which opens the category overlay through mCategoryClickListener.
                mCatImgTagTarget = TapTargetView.showFor(mActivity, TapTarget.forView(view, "Categorize quickly!", "Food, Shopping or Bills?").outerCircleColor(R.color.colorPrimary).targetCircleColor(R.color.home_background_color).targetRadius((int)Util.dpToPx(mActivity, 10)).transparentTarget(true), new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView tapTargetView) {
                        super.onTargetClick(tapTargetView);
                        // The position is looked up again because the row may have been recycled
                        // while the hint was on screen.
                        if (mTxnListView.findViewHolderForAdapterPosition(firstVisibleItem) != null) {
                            ((NewTxnAdapterRecycler.TxnHolder) mTxnListView.findViewHolderForAdapterPosition(firstVisibleItem)).catImg.callOnClick();
                        }
                    }

                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                        super.onTargetDismissed(view, userInitiated);
                        MainActivity.isSomethingShowingOnScreen = false;
                        if (mPromotionLayout != null && mPromotionLayout.getPromotionContainer() != null) {
                            mPromotionLayout.getPromotionContainer().setVisibility(View.VISIBLE);
                            mPromotionLayout.setPromotionPopupShown(true);
                        }
                    }
                });
            }

            // The count passed in is stored even when no view was found to highlight, so the
            // attempt still counts.
            sp.edit().putInt("Pref-SpendsLayoutLaunchCount", count).apply();
        } else {
            // Stores one less than the count passed in when the hint could not be shown.
            sp.edit().putInt("Pref-SpendsLayoutLaunchCount", count - 1).apply();
        }
    }

    /**
     * Same flow as showCatImgTapTarget but aimed at the bar-chart icon, with its own launch-count
     * preference. The target's tap triggers the chart's click.
     */
    final void showChartScreenTapTarget(int count) {
        if (Util.shouldShowTapTarget(mContext) && !MainActivity.isSomethingShowingOnScreen && mActivity.mBottomBar.getCurrentTabPosition() == 1) {
            MainActivity.isSomethingShowingOnScreen = true;
            if (mPromotionLayout != null && mPromotionLayout.getPromotionContainer() != null && mPromotionLayout.isPromotionPopupShown()) {
                mPromotionLayout.getPromotionContainer().setVisibility(View.GONE);
                mPromotionLayout.setPromotionPopupShown(false);
            }
            mCatImgTagTarget = TapTargetView.showFor(mActivity, TapTarget.forView(mBarChart, "Trends", "See how you're doing with beautiful bar charts").outerCircleColor(R.color.colorPrimary).targetCircleColor(R.color.home_background_color).targetRadius((int)Util.dpToPx(mActivity, 10)).transparentTarget(true), new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView tapTargetView) {
                    super.onTargetClick(tapTargetView);
                    mBarChart.callOnClick();
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                    super.onTargetDismissed(view, userInitiated);
                    MainActivity.isSomethingShowingOnScreen = false;
                    if (mPromotionLayout != null && mPromotionLayout.getPromotionContainer() != null) {
                        mPromotionLayout.getPromotionContainer().setVisibility(View.VISIBLE);
                        mPromotionLayout.setPromotionPopupShown(true);
                    }
                }
            });
            sp.edit().putInt("Pref-HomeLayoutLaunchCount", count).apply();
        } else {
            sp.edit().putInt("Pref-HomeLayoutLaunchCount", count - 1).apply();
        }
    }

    /**
     * Builds the bills-and-events list on a background thread, then applies it on the main thread.
     * Statements are chosen by date rules, payment transactions are linked to them, and upcoming
     * events are appended. The list is sorted by due date with items due today first, and the
     * section header and empty state are updated.
     */
    final void getStmts() {
        mStmtsFetched = 1;

        // The background callable also sets mShowEmptyState, since the main-thread subscriber and
        // the bill observer read it.
        Disposable getReminderDisposable = Observable.fromCallable(() -> {
            mShowEmptyState = showReminderEmptyState();
            ArrayList<ShortSms> shortSmsList = mDBHelper.getUnpaidStatments();
            ArrayList<ShortSms> reminderList = new ArrayList<ShortSms>();
            Calendar eoNxtMth = Calendar.getInstance();
            eoNxtMth.setTimeInMillis(System.currentTimeMillis());
            // eoNxtMth is one month ahead minus one day, at the current time of day. Example: on
            // the 10th it points to the 9th of next month.
            eoNxtMth.add(Calendar.MONTH, 1);
            eoNxtMth.add(Calendar.DATE, -1);
            //
            Calendar reminderFetchStartDate = Calendar.getInstance(); //for all bills including acknowledged unpaid bills which are old
            // Overdue bills stay listed for 15 days past their due date.
            reminderFetchStartDate.add(Calendar.DATE, -15);
            for (ShortSms s : shortSmsList) {
                Statement stmt = (Statement) s;
                // For these three types the due date replaces the statement date, so the month
                // test and sort below work on due dates.
                if (stmt.getStmtType() == 5 ||
                        stmt.getStmtType() == 6 ||
                        stmt.getStmtType() == 7) {
                    stmt.setDate(stmt.getDueDate());
                }
                Calendar stDate = Calendar.getInstance();
                Calendar dueDate = Calendar.getInstance();
                stDate.setTime(stmt.getDate());
                dueDate.setTime(stmt.getDueDate());
                DateTimeUtil.setTimeToBeginningOfDay(dueDate);
                // Statements dated in the current month are always kept. Those whose day-start due
                // date equals the captured now instant go to the front.
                if (DateTimeUtil.isSameMonthYear(stDate, startOfMonth)) {
                    //
                    if (now.getTimeInMillis() == dueDate.getTimeInMillis()) {
                        reminderList.add(0, stmt);
                    } else {
                        reminderList.add(stmt);
                    }
                } else if (DateTimeUtil.isSameMonthYear(startOfMonth, now)) {
                    // Types 5 and 6 from other months are kept whatever their due date. Other
                    // types are kept only when due within the next month or overdue by less than
                    // 15 days. Example: on the 10th, a bill due on the 25th is kept, and one due
                    // more than 15 days ago is dropped.
                    if (stmt.getStmtType() == 5
                            || stmt.getStmtType() == 6) {
                        reminderList.add(stmt);
                    } else {
                        if ((dueDate.before(eoNxtMth) && dueDate.after(now))
                                || (dueDate.before(now) && dueDate.after(reminderFetchStartDate))) {
                            if (now.getTimeInMillis() == dueDate.getTimeInMillis()) {
                                reminderList.add(0, stmt);
                            } else {
                                reminderList.add(stmt);
                            }
                        }
                    }

                }
            }
            //
            PaymentTransaction.linkPaymentTxnsToStmts(mDBHelper, reminderList);
            //
            ArrayList<ShortSms> events = null;
            // Events are added only when startOfMonth and now share a month and year. The linking
            // step above runs before this, so it sees statements only.
            if (startOfMonth.get(Calendar.MONTH) == now.get(Calendar.MONTH) && startOfMonth.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                Calendar eventStart = Calendar.getInstance();
                // Events start three hours back, unless that crosses into the previous day.
                // Example: at 01:30 the window starts at today's midnight instead of 22:30
                // yesterday.
                eventStart.add(Calendar.HOUR, -3);
                if (eventStart.get(Calendar.MONTH) != now.get(Calendar.MONTH) || eventStart.get(Calendar.YEAR) != now.get(Calendar.YEAR) || eventStart.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
                    eventStart.add(Calendar.HOUR, 3);
                    DateTimeUtil.setTimeToBeginningOfDay(eventStart);
                }
                events = mDBHelper.getEvents(null, null, eventStart.getTime(), eoNxtMth.getTime(),true);
            }

            if (events != null) {
                reminderList.addAll(events);
            }
            // Events and statements are compared by due date. Any item due today returns first,
            // and otherwise the earlier due date comes first.
            Collections.sort(reminderList, (lhs, rhs) -> {
                Date lhDueDate = null;
                Date rhDueDate = null;
                if(lhs instanceof Event) {
                    lhDueDate = ((Event)lhs).getDueDate();
                } else {
                    lhDueDate = ((Statement)lhs).getDueDate();
                }

                if(rhs instanceof Event) {
                    rhDueDate = ((Event)rhs).getDueDate();
                } else {
                    rhDueDate = ((Statement)rhs).getDueDate();
                }

                // Checks the left item first, so when both are due today the left one is placed
                // ahead.
                if (DateUtils.isToday(lhDueDate.getTime())) {
                    return -1;
                }
                if (DateUtils.isToday(rhDueDate.getTime())) {
                    return 1;
                }
                return lhDueDate.compareTo(rhDueDate);
            });
            return reminderList;
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(shortSmsList -> {
            // Replacing the list and notifying runs mBillDataSetObserver, and the same total and
            // empty-state logic then runs again below on the same data.
            mStmtsFetched = 2;
            mReminderList.clear();
            mReminderList.addAll(shortSmsList);
            mReminderAdapter.notifyDataSetChanged();

            // The bills section stays hidden until the first successful load, because only this
            // subscriber makes it visible.
            mBillsLayout.setVisibility(View.VISIBLE);

            int totalBill = 0;
            for(ShortSms shortSms : mReminderList) {
                if(shortSms instanceof Statement) {
                    Statement stmt = (Statement)shortSms;
                    // get statement total
                    if(!stmt.isPaid()) {
                        totalBill += stmt.getAmount();
                    }
                }
            }

            // Same rules as the adapter observer: an empty list shows the empty state chosen by
            // mShowEmptyState, and a list with nothing unpaid hides the total with INVISIBLE.
            if (mReminderList.isEmpty() && totalBill == 0) {
                mReminderListView.setVisibility(View.GONE);
                mTvBillsTotal.setVisibility(View.INVISIBLE);
                mNoReminderEmptyState.setVisibility(View.VISIBLE);
                if (!mShowEmptyState) {
                    mReminderWES.setMessage("Yay! No pending bills",false);
                    mNoBillESTextLL.setVisibility(View.GONE);
                } else {
                    mReminderWES.setMessage(null,false);
                    mNoBillESTextLL.setVisibility(View.VISIBLE);

                }
            } else {
                mReminderListView.setVisibility(View.VISIBLE);
                mNoReminderEmptyState.setVisibility(View.GONE);
                if (totalBill > 0) {
                    mTvBillsTotal.setVisibility(View.VISIBLE);
                    mTvBillsTotal.setText(nf.format(totalBill));
                } else {
                    mTvBillsTotal.setVisibility(View.INVISIBLE);
                }
            }
        }, e -> {
            mStmtsFetched = 0;
            e.printStackTrace();
        });

        mActivity.mDisposable.add(getReminderDisposable);
    }

    /**
     * Reruns only loads whose counter is 0, that is never run or failed, so sections already
     * loading or loaded are not reread; use onNewDataAvailable to reload everything. It also
     * rechecks the location card and the service card and returns an Observable that emits 1 right
     * away.
     */
    public Observable notifyDataSetChanged() {

        if (PermissionModel.isLocationPermissionRequired(mActivity) && !sp.getBoolean("Pref-NoLocPermDenied",false)) {
            mNoLocationPermCard.setVisibility(View.VISIBLE);
        } else {
            mNoLocationPermCard.setVisibility(View.GONE);
        }
        // A counter at 1 means that load is still running and is not restarted here.
        if (mTxnsFetched == 0) {
            getTxns();
        }
        if (mStmtsFetched == 0) {
            getStmts();
        }
        if (mAccountsFetched == 0) {
            getAccounts();
        }
        if (mInsightsFetched == 0) {
            getInsights();
        }
        if (mTagsFetched == 0) {
            getTags();
        }
        // Without a device lock there is nothing to verify, so forced balance hiding is turned off
        // in both adapters.
        if (!Lock.doesDeviceHaveSecuritySetup(mActivity)) {
            if (mAccountsAdapter != null && mAccountsAdapter.getForceHideBalance()) {
                mAccountsAdapter.forceHideBalance(false);
                mAccountsAdapter.notifyDataSetChanged();
            }
            if (mCreditCardAdapter != null && mCreditCardAdapter.getForceHideBalance()) {
                mCreditCardAdapter.forceHideBalance(false);
                mCreditCardAdapter.notifyDataSetChanged();
            }
        }
        showMiUiHomeCard();
        // The returned Observable carries no data; callers can chain on it after this synchronous
        // work.
        return Observable.just(1);
    }

    /**
     * Opens BillReviewActivity for the statement types listed. Other types, and statements whose
     * parent account isn't found, do nothing.
     */
    final void showBillDetails(Statement stmt) {
        if (stmt.getStmtType() == 3 ||
                stmt.getStmtType() == 5 ||
                stmt.getStmtType() == 6 ||
                stmt.getStmtType() == 4 ||
                stmt.getStmtType() == 7 ||
                stmt.getStmtType() == 1 ||
                stmt.getStmtType() == 9 ||
                stmt.getStmtType() == 10 ||
                stmt.getStmtType() == 11 ||
                stmt.getStmtType() == 13 ||
                stmt.getStmtType() == 12 ||
                stmt.getStmtType() == 14 ||
                stmt.getStmtType() == 15) {

            // The review screen is keyed by the parent account and starts at the statement's due
            // date. Result 4455 with RESULT_OK reloads all sections.
            Account account = mDBHelper.getParentAccount(stmt.getAccountId());
            if(account  != null)
            {
                Intent intent = new Intent(mActivity, BillReviewActivity.class);
                intent.putExtra("startPoint", stmt.getDueDate().getTime());
                intent.putExtra("accountID", account.get_id());
                mActivity.startActivityForResult(intent, 4455);
            }
        }
    }

    /**
     * Shows a confirmation with an undo action for a statement just marked paid. Undo reverts the
     * paid state, deletes the linked transaction only when mUndoTxnBoolean allows, puts a type-7
     * amount back to 0 when it was entered fresh, and puts the bill back at the top of the list.
     */
    private void showBillPaidSnackBar(Statement stmt) {
        String message;
        if (stmt.getStmtType() != 5 && stmt.getStmtType() != 6) {
            // Types other than 5 and 6 read as category, then the PAN in brackets, then the paid
            // string. The PAN is left out for type 7 or when it equals "Unknown" ignoring case.
            // Types 5 and 6 use the mark-paid string followed by " for " and the category.
            message = stmt.getCategory() + ((stmt.getStmtType() == 7 || ((stmt.getPanNo() != null && stmt.getPanNo().equalsIgnoreCase("Unknown"))) ? "" : "(" + stmt.getPanNo() + ")")) + " " + mActivity.getString(R.string.bill_paid);
        } else {
            message = mActivity.getString(R.string.bill_mark_paid) + " for " + stmt.getCategory();
        }
        Snackbar snackbar = Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG);
        // The lambda captures stmt, so undo acts on the same object the list holds. contains and
        // remove use that object.
        snackbar.setAction(R.string.undo, view -> {
            String uuid = stmt.getTxnUUID();
            Transaction transaction = mDBHelper.getTransactionByUUID(uuid);
            // The flag is set false after one deletion, so undo deletes a given transaction once.
            if (transaction != null && mUndoTxnBoolean) {
                mDBHelper.deleteTransaction(transaction.get_id());
                mUndoTxnBoolean = Boolean.valueOf(false);
            }
            stmt.setPaid(false);
            // Only a statement whose amount was typed in the dialog gets reset to 0; amounts that
            // came from elsewhere stay.
            if (stmt.getStmtType() == 7 && mFreshPaidStmt) {
                stmt.setAmount(0);
                mDBHelper.updateStatementAmount(stmt);
            }
            mDBHelper.undoTxnFromStatement(stmt);
            refreshSpends();
            mDBHelper.updateStatementFlags(stmt);
            // Statements removed when marked paid are reinserted at position 0. A statement that
            // never left the list is not duplicated.
            if (!mReminderList.contains(stmt)) {
                mReminderList.add(0, stmt);
            }
            mReminderAdapter.notifyDataSetChanged();
            WalnutApp.startServiceToSetupAlarms();
        }).show();
    }

    /**
     * Handles results for the screens this layout starts. 4455, 4527, 4531 and 4532 with RESULT_OK
     * reload every section. The other handled codes update dialogs, lock state, cards or
     * navigation, and unlisted codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 4455:
                if (resultCode == Activity.RESULT_OK) {
                    onNewDataAvailable();
                }
                break;

            // On success, the statement whose id is in the ReturnData bundle rereads its linked
            // payment transactions. A missing payment UUID or a statement id of 0 skips this.
            case 4459:
                if (resultCode == Activity.RESULT_OK) {
                    String paymentId = data.getStringExtra("PaymentTxnUUID");

                    if(paymentId != null)
                    {
                        Bundle returnArgs = data.getBundleExtra("ReturnData");
                        // Assumes ReturnData is present whenever PaymentTxnUUID is.
                        long statementId = returnArgs.getLong("StmtId");

                        if(statementId !=0)
                            mDBHelper.getStatement(statementId).readLinkedPaymentTxns(mDBHelper);
                    }
                }
                break;
            // Fills the open amount dialog with the chosen transaction's amount and a "Linked to"
            // line. This only happens if the dialog views exist and the transaction was found.
            case 4451:
                if (Activity.RESULT_OK == resultCode) {
                    long txnId = data.getLongExtra("TransactionId", -1);
                    mTransaction = mDBHelper.getTransaction(txnId);
                    if (mAmountET != null && mTransaction != null && mDateTv != null) {
                        mAmountET.setText(String.valueOf(mTransaction.getAmount()));
                        // The doubled quote in the pattern prints a literal apostrophe, so a
                        // transaction on the 5th of March reads as 05'Mar.
                        String yourCustomDateFormat = "dd''MMM";
                        SimpleDateFormat dateFormat = new SimpleDateFormat(yourCustomDateFormat, Locale.US);
                        CharSequence dateText = dateFormat.format(mTransaction.getTxnDate().getTime());
                        mDateTv.setText("Linked to " + mTransaction.getPlaceName() + " (" + dateText.toString() + ")");
                        mDateTv.setVisibility(View.VISIBLE);
                        mIsLinkedToTransaction = true;
                        // The watcher is added after setText, so the amount filled in here doesn't
                        // trigger it. Any later edit hides the link line and clears
                        // mIsLinkedToTransaction, and onLinkTxnDoneClick then creates a new
                        // transaction instead.
                        mAmountET.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                mDateTv.setVisibility(View.INVISIBLE);
                                mIsLinkedToTransaction = false;
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });
                    }
                }
                break;
            // These codes share the same reload-on-success handling as 4455.
            case 4527:
            case 4531:
            case 4532:
                if (resultCode == Activity.RESULT_OK) {
                    onNewDataAvailable();
                }
                break;
            case 4533:
                if (resultCode == Activity.RESULT_OK) {
                    Snackbar.make(mRootView, "SMS Sent", Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(mRootView, "Sending SMS", Snackbar.LENGTH_LONG).show();
                }
                break;
            // Runs whatever the result code: data reading restarts and the service card is hidden
            // after returning from the permission screen.
            case 4479:
                WalnutApp.startServiceToReadData(1, -1L, true);
                mSMSPermissionCL.setVisibility(View.GONE);
                break;
            // Stores lock verification state 1 on cancel and 2 on success; the unlock listeners
            // treat 2 as verified.
            case 4506:
                if (resultCode == Activity.RESULT_CANCELED) {
                    Lock.getInstance(mActivity).setLockVerified(1);
                } else if (resultCode == Activity.RESULT_OK) {
                    Lock.getInstance(mActivity).setLockVerified(2);
                }
                // Forced balance hiding is cleared for both lists whatever the verification
                // result.
                mAccountsAdapter.forceHideBalance(false);
                mAccountsAdapter.notifyDataSetChanged();
                mCreditCardAdapter.forceHideBalance(false);
                mCreditCardAdapter.notifyDataSetChanged();
                break;
            // Starts the draw-down screen with the returned uuid; an empty or missing uuid does
            // nothing.
            case 4516:
                if(resultCode == Activity.RESULT_OK) {
                    String lmsId = data.getStringExtra("uuid");
                    if(!TextUtils.isEmpty(lmsId)) {
                        mActivity.startActivity(LOCDrawDownActivity.launchIntent(mActivity, lmsId));
                    }
                }
                break;
        }
    }

    /**
     * Completes the amount dialog from the Done button or the keyboard's Done action. A type-7
     * statement is marked paid and removed from the list. The typed amount is saved, and then the
     * bill is linked either to the transaction picked earlier or to a newly written one. The
     * dialog closes with the undo snackbar, and text that can't be parsed ends it early.
     */
    public void onLinkTxnDoneClick(Statement stmt) {
        if (stmt.getStmtType() == 7) {
            stmt.setPaid(true);
            stmt.setPaymentDate(Calendar.getInstance().getTime());
            mReminderList.remove(stmt);
            mReminderAdapter.notifyDataSetChanged();
            mDBHelper.updateStatementPaymentDateAndFlags(stmt);
            WalnutApp.getInstance().sendAppStatsHit("BillPaidAdded", "Overview", 0);
        }

        // Boxed amount defaulting to 0.0; it stays 0.0 when the field is empty.
        Double amount = Double.valueOf(0.0);
        if (!TextUtils.isEmpty(mAmountET.getText())) {
            try {
                // An unparseable amount skips the amount update and the linking, but the statement
                // was already marked paid above.
                amount = Double.parseDouble(mAmountET.getText().toString());
            } catch (NumberFormatException e) {
                // Text that can't be parsed is handled like an empty amount.
                Log.d(TAG, "Invalid number " + mAmountET.getText());
                mDialog.dismiss();
                showBillPaidSnackBar(stmt);
                return;
            }
            stmt.setAmount(amount.doubleValue());
            mDBHelper.updateStatementAmount(stmt);
        }
        // A picked transaction is linked only while its amount is still untouched. mUndoTxnBoolean
        // goes false so undo won't delete a transaction that existed before.
        if (mTransaction != null && mIsLinkedToTransaction) {
            stmt.setPaymentDate(mTransaction.getTxnDate());
            stmt.setTxnUUID(mTransaction.getUUID());
            mDBHelper.updateStatementLinkedTxnUUID(stmt);
            mIsLinkedToTransaction = false;
            mUndoTxnBoolean = false;
        } else {
            // With no amount and no linked pick, the bill stays marked paid but gets no
            // transaction.
            if (TextUtils.isEmpty(mAmountET.getText())) {
                mDialog.dismiss();
                showBillPaidSnackBar(stmt);
                return;
            }
            // The new transaction records the payment as "Spends" against the first type-7
            // account, or account id 0 when none exists. It is flagged not-an-expense so it
            // doesn't count in spend totals, and it is filed under the Other category.
            Transaction txn = new Transaction(null, null, null);
            // 0 is used as the account id when no type-7 account exists.
            int aid = 0;
            ArrayList<Account> accountList = mDBHelper.getAccountByType(7);
            if (accountList != null && accountList.size() > 0) {
                aid = accountList.get(0).get_id();
            }
            String place = "Payment for " + stmt.getAccountDisplayName();
            txn.setTransaction("Spends", amount, new Date(System.currentTimeMillis()), place, 7);
            // Flagged before writing so the stored row carries the not-an-expense state from the
            // start.
            txn.setIsNotAnExpense();
            //
            txn.setPlaceName(place);
            //
            txn.setAccountId(aid);
            //
            txn.setTxnCategories(mActivity.getResources().getString(R.string.category_other));

            // The database id is set back on the object, and the statement then stores this
            // transaction's UUID. Undo finds the transaction by that UUID.
            long id = mDBHelper.writeTransactionToDb(txn);
            txn.set_id(id);
            stmt.setTxnUUID(txn.getUUID());
            stmt.setPaymentDate(txn.getTxnDate());
            mDBHelper.updateStatementLinkedTxnUUID(stmt);
            refreshSpends();
            // Marks this transaction as created here, so undo may delete it.
            mUndoTxnBoolean = Boolean.valueOf(true);
        }
        //
        mDialog.dismiss();
        showBillPaidSnackBar(stmt);
    }

    //
    private void showBillAmountDialog(Statement stmt) {
        // Builds the bill-amount dialog and keeps its views in fields so onActivityResult(4451)
        // can fill them while the dialog is open. Done and the keyboard's Done action both call
        // onLinkTxnDoneClick. Cancel only closes the dialog, leaving the statement unpaid and in
        // the list.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MyAlertDialogTheme);
        View viewInflated = LayoutInflater.from(mActivity).inflate(R.layout.amount_dialog_content_layout, null);
        mAmountET = viewInflated.findViewById(R.id.et_amount);
        // Util.AmountChangeListener is attached with the arguments 7 and 2 as given.
        mAmountET.addTextChangedListener(new Util.AmountChangeListener(mAmountET, 7, 2));
        mDateTv = viewInflated.findViewById(R.id.tv_date);
        Button cancelBtn = viewInflated.findViewById(R.id.cancel_btn);
        Button doneBtn = viewInflated.findViewById(R.id.done_btn);
        Button selectTxnBtn = viewInflated.findViewById(R.id.select_txn);
        builder.setView(viewInflated);
        // builder.show returns the dialog, and mDialog is what onLinkTxnDoneClick dismisses.
        mDialog = builder.show();

        mAmountET.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // keyboard 'Done' performs the same operations as the done button
                onLinkTxnDoneClick(stmt);
                return true;
            }
            return false;
        });
        doneBtn.setOnClickListener(v -> {
            onLinkTxnDoneClick(stmt);
        });
        // Cancelling doesn't reset mFreshPaidStmt; the next mark-as-paid sets it again before it
        // is read.
        cancelBtn.setOnClickListener(v -> {
            mDialog.dismiss();
        });
        // Picks an existing transaction from the statement's account name. The choice comes back
        // as 4451.
        selectTxnBtn.setOnClickListener(v -> {
            // open activity with txns for this account.
            String payFrom = stmt.getAccountName();
            Intent intent = new Intent(mActivity, SelectTxnActivity.class);
            intent.setAction("SelectTxnToLink");
            intent.putExtra("AccountName", payFrom);
            mActivity.startActivityForResult(intent, 4451);
        });
    }
    //
    public void onDestroy() {
        // Unregisters the receiver registered in the constructor and closes the loan layout. Call
        // it once when the hosting activity is destroyed.
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
        mLoanSpendsLayout.OnDestroy();
    }
    /**
     * True between onShow and onHide. The scroll listener reads it to forward offsets only for the
     * visible tab.
     */
    private boolean isShowing;
    /**
     * Called when this tab becomes visible. It sets the status-bar colour on API 21 and above,
     * rechecks the location card, refreshes the promotion popup's visibility and passes the event
     * to the loan layout.
     */
    @Override
    public void onShow() {
        isShowing = true;

        // Status-bar colouring is available only from Lollipop, so older devices keep their
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setStatusBarColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
        }
        mRootView.setVisibility(View.VISIBLE);
        if (PermissionModel.isLocationPermissionRequired(mActivity)  && !sp.getBoolean("Pref-NoLocPermDenied",false)) {
            mNoLocationPermCard.setVisibility(View.VISIBLE);
        } else {
            mNoLocationPermCard.setVisibility(View.GONE);
        }
        if (mPromotionLayout != null) {
            mPromotionLayout.setVisibility();
        }
        mLoanSpendsLayout.OnShow();
    }

    /**
     * Called when the tab is hidden. It hides the root, updates the promotion popup and closes a
     * category hint left on screen.
     */
    @Override
    public void onHide() {
        isShowing = false;
        mRootView.setVisibility(View.GONE);
        if (mPromotionLayout != null) {
            mPromotionLayout.setVisibility();
        }
        // Closing a visible hint lowers the stored launch count by 2.
        if (mCatImgTagTarget != null && mCatImgTagTarget.isVisible()) {
            mCatImgTagTarget.dismiss(false);
            //
            int count = sp.getInt("Pref-SpendsLayoutLaunchCount", 0);
            sp.edit().putInt("Pref-SpendsLayoutLaunchCount", count - 2).apply();
        }
        //
        mLoanSpendsLayout.OnHide();
    }


    /**
     * Rebuilds the location-permission card from scratch on each call. Accept registers a one-shot
     * result listener with the activity and requests fine location with code 10003. Reject hides
     * the card for good and offers a Settings shortcut in a snackbar.
     */
    private void showLocationPermBanner() {

        // Removing old children first avoids stacking a second copy of the banner on repeat calls.
        mNoLocationPermCard.removeAllViews();
        mNoLocationPermCard.setVisibility(View.VISIBLE);
        View permView = LayoutInflater.from(mActivity).inflate(R.layout.enable_loc_layout, null);

        permView.findViewById(R.id.active_accept_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity forwards permission results to this listener.
                mActivity.mSpendsLayoutPermissionResultListener = (requestCode, permissions, grantResults)  -> {

                    // The listener clears itself before checking the request code, so it handles
                    // at most one result.
                    mActivity.mSpendsLayoutPermissionResultListener = null;
                    if(requestCode == 10003)
                    {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // On grant, Pref-NoLocPermDenied is set true, which keeps the card
                            // hidden in the checks of notifyDataSetChanged and onShow. The outcome
                            // is also recorded as "LATER" in preferences and as an analytics user
                            // property.
                            sp.edit().putBoolean("Pref-NoLocPermDenied",true).apply();
                            mNoLocationPermCard.removeAllViews();
                            mNoLocationPermCard.setVisibility(View.GONE);
                            sp.edit().putString("Pref-LocationPermGiven","LATER").apply();
                            FirebaseAnalytics.getInstance(mActivity).setUserProperty("LocationPermission","LATER");

                        } else {
                            // permission was denied or the request was cancelled
                            sp.edit().putString("Pref-LocationPermGiven","NO").apply();
                            FirebaseAnalytics.getInstance(mActivity).setUserProperty("LocationPermission","NO");


                        }
                    }
                    return true;
                };

                //Requesting permission
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10003);
            }
        });

        // Reject sets the same Pref-NoLocPermDenied flag, so the card stays hidden, and the
        // snackbar's Settings action opens the app settings through
        // HomeLayoutSettingsClickListener.
        permView.findViewById(R.id.active_reject_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // permission is denied/cancelled, show settings snackbar so that the user can be taken to settings if he wants to explicitly enable the permission
                    sp.edit().putBoolean("Pref-NoLocPermDenied",true).apply();
                    mNoLocationPermCard.removeAllViews();
                    mNoLocationPermCard.setVisibility(View.GONE);
                    Snackbar snackbar = Snackbar.make(mNoLocationPermCard, "You can still enable Location permission from settings", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Settings", new HomeLayoutSettingsClickListener(HomeLayout.this));
                    snackbar.show();

            }
        });

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mNoLocationPermCard.addView(permView, layoutParams);
    }

    /**
     * Shows the promotion layer and replaces its card contents with a view built for this
     * notification.
     */
    public void setupPromotionPopup(Notification notification) {
        CoordinatorLayout promotionLayoutCL = (CoordinatorLayout) mRootView.findViewById(R.id.promotion_layout_background);
        CardView promotionLayoutCV = (CardView) mRootView.findViewById(R.id.promotion_layout_container);

        promotionLayoutCL.setVisibility(View.VISIBLE);
        promotionLayoutCV.removeAllViews();

        // Creates a new PromotionLayout on every call. mPromotionLayout then points at the latest
        // one, which the tap targets and onShow/onHide toggle.
        mPromotionLayout = new PromotionLayout(mActivity, promotionLayoutCV, promotionLayoutCL, mRootView, mNoLocationPermCard, 3);
        LinearLayout promotionViewLayout = (LinearLayout) mPromotionLayout.getView(notification);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        promotionLayoutCV.addView(promotionViewLayout, layoutParams);
    }

    /**
     * True only when the database holds zero statements and zero events. It runs on getStmts'
     * background thread.
     */
    private boolean showReminderEmptyState() {
        long stmtCount = mDBHelper.getStatementCount();
        long eventCount = mDBHelper.getEventCount();
        if (stmtCount == 0 && eventCount == 0) {
            return true;
        }
        return false;
    }


    /**
     * Delegates to the three-argument form with null mobile number and version, passing the string
     * as the flow.
     */
    public void triggerPrime(String strFile) {
        triggerPrime(null, null,strFile);

    }
    public void triggerPrime(String mobileNo, String version, String flow) {
        mLoanSpendsLayout.triggerPrime(mobileNo, version, flow);
    }

    public void setCurrentItem() {

    }

    /**
     * Smooth-scrolls the home page back to the top, for example when its tab is selected again.
     */
    @Override
    public void resetScrollview() {
        mNestedScrollView.smoothScrollTo(0,0);
    }
    /**
     * Reuses the ADD action with a null view, since mAddCashAction ignores its argument.
     */
    public void onFabSelected() {
        mAddCashAction.OnActionClick(null);
    }

    /**
     * Opens manual cash-expense entry. When a type-7 account exists, the intent carries its type,
     * id and this activity's name as origin; otherwise it starts with only the action set.
     */
    Info.OnActionClickListener mAddCashAction = new Info.OnActionClickListener() {
        @Override
        public void OnActionClick(View view) {
            ArrayList<Account> accountArrayList = mDBHelper.getAccountByType(7);
            Account cashAccount = null;
            if (accountArrayList != null && accountArrayList.size() > 0) {
                cashAccount = accountArrayList.get(0);
            }

            Intent intent = new Intent(mActivity, ManualTxnActivity.class);
            intent.setAction("AddCashExpense");
            // Without a cash account, no account extras are added and the entry screen gets none
            // to preselect.
            if (cashAccount != null) {
                intent.putExtra("Origin", MainActivity.class.getSimpleName());
                intent.putExtra("AccountType", cashAccount.getType());
                intent.putExtra("AtmAccountId", (long) cashAccount.get_id());
            }
            mActivity.startActivityForResult(intent, 4445);
        }
    };

    /**
     * Starts new-reminder creation with this class's TAG as origin; the result comes back as 4446.
     */
    private View.OnClickListener mNewReminderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mActivity, NewReminderActivity.class);
            intent.putExtra("Origin", TAG);
            mActivity.startActivityForResult(intent, 4446);
        }
    };
    /**
     * Copies the text stored in the view's tag; the tag is expected to be a String.
     */
    View.OnClickListener mCopyToClipBoard = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String text = (String) view.getTag();
            Util.copyTextToClipboard(mContext, text, mContext.getResources().getString(R.string.copied_to_clipboard));
        }
    };

    /**
     * Reads all accounts on a new thread and computes a per-type monthly summary for each. The
     * result is sorted by recent activity and split on the main thread into the credit-card list
     * (type 3) and the accounts list. Types not handled in the switch are left out of both lists.
     */
    private void getAccounts() {
        // cal1 and cal2 are the same objects as startOfMonth and endOfMonth, so these calls
        // re-snap the shared fields in place.
        Calendar cal1 = startOfMonth;
        DateTimeUtil.setTimeToBeginningOfMonth(cal1);
        Calendar cal2 = endOfMonth;
        DateTimeUtil.setTimeToEndOfMonth(cal2);
        ArrayList<Account> updatedAccountList = new ArrayList<>();
        mAccountsFetched = 1;
        // observeOn comes after map, so the per-account queries in map run on the new thread as
        // well.
        Disposable accountDisposable = Observable.fromCallable(() -> WalnutApp.getInstance().readAccounts())
                .map(accounts -> {
                    // Set inside the background step, before the lists are applied, so the counter
                    // reaches 2 slightly before the UI updates.
                    mAccountsFetched = 2;
                    Log.e(TAG, "Account found in getAccounts " + accounts.size());
                    double total = 0;
                    int txnCount = 0;
                    for (Account account : accounts) {
                        account.getMiscInfo();
                        int accountType = account.getType();
                        ArrayList<Account> linkedAccounts = null;
                        // total and txnCount are reused across iterations and are always
                        // reassigned before use in each branch that reads them.
                        switch (accountType) {
                            case 1: {
                                // Type 1 stores this month's total and its ATM-withdrawal count,
                                // both keyed by the month's start time, plus the most recent
                                // transaction time used by the sort.
                                total = mDBHelper.getTransactionsTotal(new int[]{account.get_id()}, null, startOfMonth.getTime(), endOfMonth.getTime());
                                account.setTotal(startOfMonth.getTimeInMillis(), total);
                                txnCount = mDBHelper.getATMWithdrawalCount(new int[]{account.get_id()}, startOfMonth.getTime(), endOfMonth.getTime());
                                Log.d(TAG, "Account1 " + account+ " " + account.get_id() + " atm count " + txnCount  + " startOfMonth " +startOfMonth.getTime());
                                account.setTxnCount(startOfMonth.getTimeInMillis(), txnCount);
                                account.lastTxnTime = mDBHelper.getMostRecentTransaction(account.get_id());
                                updatedAccountList.add(account);
                                break;
                            }

                            case 2:
                            case 4: {
                                total = mDBHelper.getTransactionsTotal(new int[]{account.get_id()}, null, startOfMonth.getTime(), endOfMonth.getTime());
                                account.setTotal(startOfMonth.getTimeInMillis(), total);
                                txnCount = mDBHelper.getATMWithdrawalCount(new int[]{account.get_id()}, startOfMonth.getTime(), endOfMonth.getTime());
                                // Linked accounts are loaded and their types read. Nothing from
                                // them is stored on this account.
                                linkedAccounts = mDBHelper.getLinkedAccounts(account.get_id());
                                for(Account acc: linkedAccounts) {
                                    acc.getType();
                                }
                                Log.e(TAG, "Account " + account+ " " + account.get_id() + " atm count " + txnCount  + " startOfMonth " +startOfMonth.getTime());
                                account.setTxnCount(startOfMonth.getTimeInMillis(), txnCount);
                                account.lastTxnTime = mDBHelper.getMostRecentTransaction(account.get_id());
                                updatedAccountList.add(account);
                                break;
                            }

                            // Type 3 uses a billing cycle instead of the calendar month. The cycle
                            // day comes from a preference keyed by name and PAN, defaulting to 1,
                            // and the label and total both use that cycle range.
                            case 3: {
                                String billDateKey = account.getName() + "-" + account.getPan();
                                // The key is the account name and PAN joined with a hyphen.
                                int billCycleDay = sp.getInt(billDateKey, 1);
                                account.setBillCycleDay(billCycleDay);
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(System.currentTimeMillis());
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);

                                Calendar fromCal = Calendar.getInstance();
                                fromCal.setTime(startOfMonth.getTime());
                                // fromCal starts on the cycle day of the captured month, at the
                                // start-of-month time of day.
                                fromCal.set(Calendar.DATE, account.getBillCycleDay());
                                // If today is before the cycle day, the cycle began last month.
                                // Example: cycle day 15 and today the 10th put fromCal on the 15th
                                // of last month. On the cycle day itself compareTo returns 0, so
                                // the cycle starts today.
                                if (cal.compareTo(fromCal) < 0) {
                                    fromCal.add(Calendar.MONTH, -1);
                                }
                                // The cycle ends the day before the same cycle day next month, at
                                // the end of that day. Example: from the 15th of one month to the
                                // 14th of the next.
                                Calendar toCal = Calendar.getInstance();
                                toCal.setTime(fromCal.getTime());
                                toCal.add(Calendar.DAY_OF_MONTH, -1);
                                toCal.add(Calendar.MONTH, 1);
                                Util.DateTimeUtil.setTimeToEndofDay(toCal);
                                SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM");
                                // While the cycle is still open the label ends in "now"; otherwise
                                // it shows both dates, such as 15'Jan - 14'Feb.
                                if (cal.compareTo(toCal) < 0) {
                                    account.setCycleMonth(startOfMonth.getTimeInMillis(), sdf.format(fromCal.getTime()) + " - " + "now");
                                } else {
                                    account.setCycleMonth(startOfMonth.getTimeInMillis(), sdf.format(fromCal.getTime()) + " - " + sdf.format(toCal.getTime()));
                                }
                                // The card total covers only the cycle range, not the calendar
                                // month.
                                total = mDBHelper.getTransactionsTotal(new int[]{account.get_id()}, null, fromCal.getTime(), toCal.getTime());
                                account.setTotal(startOfMonth.getTimeInMillis(), total);
                                account.lastTxnTime = mDBHelper.getMostRecentTransaction(account.get_id());
                                updatedAccountList.add(account);
                                break;
                            }
                            case 13: {
                                total = mDBHelper.getTransactionsTotal(new int[]{account.get_id()}, null, startOfMonth.getTime(), endOfMonth.getTime());
                                account.setTotal(startOfMonth.getTimeInMillis(), total);
                                account.lastTxnTime = mDBHelper.getMostRecentTransaction(account.get_id());
                                updatedAccountList.add(account);
                                break;
                            }
                            // These types use the total overload with the extra true argument and
                            // store no ATM count.
                            case 7:
                            case 11:
                            case 12:
                            case 17:
                            case 18: {
                                total = mDBHelper.getTransactionsTotal(new int[]{account.get_id()}, null, startOfMonth.getTime(), endOfMonth.getTime(), true);
                                account.setTotal(startOfMonth.getTimeInMillis(), total);
                                account.lastTxnTime = mDBHelper.getMostRecentTransaction(account.get_id());
                                updatedAccountList.add(account);
                                break;
                            }
                        }
                    }
                    // Sorted in the background so the split on the main thread keeps this order in
                    // both lists.
                    sortListByUpdatedBalanceOrLastTxnTime(updatedAccountList);
                    return updatedAccountList;

                }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(accounts -> {
                    // Both lists are cleared and refilled in place, because the adapters hold
                    // these instances.
                    mAccountsList.clear();
                    mCreditCardList.clear();
                    for (Account account : accounts) {
                        if (account.getType() == 3) {
                            mCreditCardList.add(account);
                        } else {
                            mAccountsList.add(account);
                        }
                    }
                    // No credit cards hides the whole card. More than one shows the see-all link,
                    // and exactly one shows the bottom spacer instead.
                    if (mCreditCardList.size() == 0) {
                        mCreditCV.setVisibility(View.GONE);
                    } else {
                        if (mCreditCardList.size() > 1) {
                            mCreditAccountSeeAll.setVisibility(View.VISIBLE);
                            mCreditCardBottomView.setVisibility(View.GONE);

                        } else {
                            mCreditAccountSeeAll.setVisibility(View.GONE);
                            mCreditCardBottomView.setVisibility(View.VISIBLE);
                        }
                        mCreditCV.setVisibility(View.VISIBLE);
                    }
                    //
                    mAccountsAdapter.notifyDataSetChanged();
                    mCreditCardAdapter.notifyDataSetChanged();
                }, e -> {
                    mAccountsFetched = 0;
                    e.printStackTrace();
                });
        mActivity.mDisposable.add(accountDisposable);
    }

    /**
     * Orders accounts by their latest activity, newest first. The key is the later of the balance
     * sync time and the last transaction time. A missing balance info counts as 0, so only the
     * last transaction time then counts.
     */
    private void sortListByUpdatedBalanceOrLastTxnTime(ArrayList<Account> accountList) {
        Collections.sort(accountList, (acc1, acc2) -> {
            long lastBalUpdateTime1 = 0;
            long lastBalUpdateTime2 = 0;
            if (acc1.getBalanceInfo() != null && acc1.getBalanceInfo().getBalSyncDate() != null) {
                lastBalUpdateTime1 = acc1.getBalanceInfo().getBalSyncDate().getTime();
            }
            if (acc2.getBalanceInfo() != null && acc2.getBalanceInfo().getBalSyncDate() != null) {
                lastBalUpdateTime2 = acc2.getBalanceInfo().getBalSyncDate().getTime();
            }
            // Example: balance synced at T2 and last transaction at T1 with T2 later gives the key
            // T2; equal keys compare as 0.
            lastBalUpdateTime1 = Math.max(lastBalUpdateTime1, acc1.lastTxnTime);
            lastBalUpdateTime2 = Math.max(lastBalUpdateTime2, acc2.lastTxnTime);
            if (lastBalUpdateTime1 == lastBalUpdateTime2 ) {
                return 0;
            }
            return lastBalUpdateTime1 > lastBalUpdateTime2 ? -1 : 1;
        });
    }

    private View.OnClickListener mCreditCardClickListener = v -> {
        accountClick(v);
    };
    private View.OnClickListener mAccountClickListener = v -> {
        accountClick(v);
    };
    /**
     * Opens an account's transaction list. Most accounts use the captured calendar month, while
     * type 3 uses its current billing cycle and a day-month range label. The tag must be an
     * AccountHolder; other tags do nothing.
     */
    private void accountClick(View v) {
        if (v.getTag() != null && v.getTag() instanceof AccountAdapterRecycler.AccountHolder) {
            Account acc = ((AccountAdapterRecycler.AccountHolder) v.getTag()).account;
            long startTime = startOfMonth.getTimeInMillis();
            long endTime = endOfMonth.getTimeInMillis();
            String yearStr = endOfMonth.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
            // The first comparison can't change the result once the type equals 3; only type 3
            // takes the billing-cycle path.
            if (8 != acc.getType() && acc.getType() == 3) {
                Calendar startCal = Calendar.getInstance();
                Calendar toCal = Calendar.getInstance();
                // Before the cycle day, the range runs from the cycle day of last month to the day
                // before it in this month. Example: cycle day 20 and today the 5th give the 20th
                // of last month to the 19th of this month.
                if (toCal.get(Calendar.DATE) < acc.getBillCycleDay()) {
                    toCal.set(Calendar.DATE, acc.getBillCycleDay());
                    toCal.add(Calendar.DATE, -1);
                    startCal.add(Calendar.MONTH, -1);
                    startCal.set(Calendar.DATE, acc.getBillCycleDay());
                } else {
                    // On or after the cycle day, the range runs from this month's cycle day to the
                    // day before the next month's.
                    toCal.set(Calendar.DATE, acc.getBillCycleDay());
                    toCal.add(Calendar.MONTH, 1);
                    toCal.add(Calendar.DATE, -1);
                    startCal.set(Calendar.DATE, acc.getBillCycleDay());
                }
                DateTimeUtil.setTimeToBeginningOfDay(startCal);
                DateTimeUtil.setTimeToEndofDay(toCal);
                startTime = startCal.getTimeInMillis();
                endTime = toCal.getTimeInMillis();
                // The label reads like "20 Jan - 19 Feb", built with English short month names.
                yearStr = startCal.get(Calendar.DAY_OF_MONTH) + " " + startCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " - " + toCal.get(Calendar.DAY_OF_MONTH) + " " + toCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
            }
            String strDisplayName = acc.getDisplayFullName();
            Intent intent = TxnListActivity.launchIntent(mActivity, acc.get_id(), startTime, endTime, strDisplayName, yearStr);
            mActivity.startActivityForResult(intent, 4448);
        }
    }


    /**
     * Shows the balance-refresh dialog for one account. Depending on the account's balance contact
     * info it offers a call button, an SMS shortcut, or a field whose value replaces the XXXX
     * placeholder in the SMS text. Any of these actions closes the dialog.
     */
    final void showAccountBalanceUpdateDialog(Account account) {
        if (mActivity.isFinishing()) {
            return;
        }
        // Clears the account saved while waiting for lock verification, because this dialog is now
        // handling the refresh.
        mRefreshBalAcc = null;
        View viewInflated = LayoutInflater.from(mActivity).inflate(R.layout.account_refresh_balance_layout, null);
        TextView title = (TextView) viewInflated.findViewById(R.id.account_title);
        // The PAN is appended only when it is present and not "unknown", ignoring case.
        String displayName = account.getDisplayName() + (!TextUtils.isEmpty(account.getDisplayPan()) && !"unknown".equalsIgnoreCase(account.getDisplayPan()) ? " - " + account.getDisplayPan() : "");
        title.setText("Balance for " + displayName);
        title.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
        AccountMiscInfo miscInfo = account.getMiscInfo();
        ArrayList<Account> linkedAccounts = mDBHelper.getLinkedAccounts(account.get_id());
        View callIcon = viewInflated.findViewById(R.id.refresh_balance_call_icon);
        View msgIcon = viewInflated.findViewById(R.id.refresh_balance_sms_icon);

        View callSmsContainer = viewInflated.findViewById(R.id.call_sms_container);
        TextView callContact = viewInflated.findViewById(R.id.call_destination);
        TextView smsToContact = viewInflated.findViewById(R.id.sms_destination);

        View editTextIcon = viewInflated.findViewById(R.id.refresh_balance_edittext);
        EditText lastDigitET = viewInflated.findViewById(R.id.last_digit_txt);
        TextInputLayout textInputLayout = viewInflated.findViewById(R.id.last_digits_text_input);
        Button refreshButton = viewInflated.findViewById(R.id.balance_refresh_btn);
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.MyAlertDialogTheme).setView(viewInflated).create();
        alertDialog.show();
        // Dismissal clears the flag that mRefreshBalanceClickListener set, allowing the next
        // refresh tap.
        alertDialog.setOnDismissListener((DialogInterface dialog) -> mAccountUpdateBalanceShown = false);
        AccountMiscInfo.GetBalanceInfo getBalanceInfo = miscInfo.getGetBalanceInfo(account.getType());
        // The call contact is read with argument 1 and the SMS contact with 0. Either is null when
        // the account has no balance info.
        AccountMiscInfo.BalanceContactInfo callContactInfo = (getBalanceInfo != null ? getBalanceInfo.getBalanceContactInfo(1) : null);
        AccountMiscInfo.BalanceContactInfo smsContactInfo = (getBalanceInfo != null ? getBalanceInfo.getBalanceContactInfo(0) : null);
        final String smsFormat = (smsContactInfo != null ? smsContactInfo.getContactSmsFormat() : null);
        boolean foundLinkedAccounts = linkedAccounts != null && linkedAccounts.size() > 0 ? true : false;
        // Sends the SMS format as it is, without a placeholder. With an empty format it only
        // closes the dialog.
        View.OnClickListener listener = view -> {
            if (!TextUtils.isEmpty(smsFormat)) {
                Util.launchSmsIntent(smsContactInfo.getPrimaryContact(), smsFormat.trim(), mActivity);
                WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedBySms", 0);
            }
            alertDialog.dismiss();
        };
        final EditText lastDigitsET = lastDigitET;
        // Sends nothing until both the typed value and the format are non-empty. The typed value
        // is saved per account name and PAN and pre-filled next time.
        refreshButton.setOnClickListener(view -> {
            String mobileOrLastDigits = lastDigitsET.getText().toString();
            if (!TextUtils.isEmpty(mobileOrLastDigits) && !TextUtils.isEmpty(smsFormat)) {
                // Every XXXX in the format is replaced with the typed digits.
                String sms = smsFormat.replace("XXXX", mobileOrLastDigits);
                String prefKey = "Pref-AccountPreferredLastDigits-" + account.getName() + "-" + account.getPan();
                sp.edit().putString(prefKey, mobileOrLastDigits).apply();
                Util.launchSmsIntent(smsContactInfo.getPrimaryContact(), sms.trim(), mActivity);
                WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedBySms", 0);
                alertDialog.dismiss();
            }
        });
        // The combined call/SMS row appears only when both contacts exist.
        callSmsContainer.setVisibility(callContactInfo != null && smsContactInfo != null ? View.VISIBLE : View.GONE);
        if (callContactInfo != null) {
            callContact.setText(mActivity.getString(R.string.call_3_digit, callContactInfo.getPrimaryContact()));
            String mobileNo = callContactInfo.getPrimaryContact();
            callIcon.setVisibility(View.VISIBLE);
            callIcon.setTag(mobileNo);
            // The number travels in the view's tag. The dialer opens only if some app resolves the
            // intent, while the dialog closes and analytics fire either way.
            callIcon.setOnClickListener(view -> {
                String uri = "tel:" + (String) view.getTag();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                // resolveActivity returning null means no dialer is installed, so nothing is
                // started.
                if (mActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                    mActivity.startActivity(intent);
                }
                alertDialog.dismiss();
                WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedByCall", 0);
            });
        }
        if (smsContactInfo != null) {
            smsToContact.setText("SMS To " + smsContactInfo.getPrimaryContact());
            msgIcon.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(smsFormat)) {
                // A placeholder in the format shows the input row instead of wiring the SMS icon,
                // so the Refresh button sends the message.
                if (smsFormat.contains("XXXX")) {
                    editTextIcon.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(smsContactInfo.getBalRefreshText())) {
                        textInputLayout.setHint(smsContactInfo.getBalRefreshText());
                    }
                    String prefKey = "Pref-AccountPreferredLastDigits-" + account.getName() + "-" + account.getPan();
                    String preferredLastDigits = sp.getString(prefKey, null);
                    if (!TextUtils.isEmpty(smsFormat) && smsFormat.contains("XXXX")) {
                        // Only types 3 and 2 get the field pre-filled, with the saved digits or
                        // else the PAN. Other types leave the method here with the field empty.
                        if (account.getType() != 3 && account.getType() != 2) {
                            return;
                        }
                        if (preferredLastDigits != null) {
                            lastDigitET.setText(preferredLastDigits);
                        } else {
                            lastDigitET.setText(account.getPan());
                        }
                        lastDigitET.setSelection(lastDigitET.length());
                    } else if (foundLinkedAccounts) {
                        if (preferredLastDigits != null) {
                            lastDigitET.setText(preferredLastDigits);
                        } else {
                            Account debitAccount = getFirstDebitCardAccount(linkedAccounts);
                            if (debitAccount != null) {
                                lastDigitET.setText(debitAccount.getPan());
                            }
                        }
                        lastDigitET.setSelection(lastDigitET.length());
                    }
                } else {
                    msgIcon.setOnClickListener(listener);
                }
            } else {
                msgIcon.setOnClickListener(listener);
            }
        }
    }
    /**
     * Unlock tap on a balance. With lock type 1 and no verification yet, it marks verification as
     * in progress (3) and opens the lock screen for 4506. Otherwise it opens the account's
     * transactions.
     */
    private View.OnClickListener mUnlockBalanceClickListener = v -> {

        // State 3 is set just before launching and stays until the 4506 result writes 1 or 2, so
        // repeated taps don't launch a second lock screen.
        if (Lock.getLockType(mActivity,sp) == 1 && Lock.getInstance(mActivity).getLockVerified() != 2 && Lock.getInstance(mActivity).getLockVerified() != 3) {
            Lock.getInstance(mActivity).setLockVerified(3);
            mActivity.startActivityForResult(Lock.getVerifySecuritySetupIntent(mActivity, mActivity.getString(R.string.pref_privacy_lock_heading)), 4506);
        } else {
            accountClick(v);
        }
    };


    /**
     * Prefers the first type-1 account among the linked ones and otherwise returns the first
     * entry; the list must not be empty when it is non-null.
     */
    private Account getFirstDebitCardAccount(ArrayList<Account> linkedAccounts) {
        if (linkedAccounts != null) {
            for (Account account : linkedAccounts) {
                if (account.getType() == 1) {
                    return account;
                }
            }
            return linkedAccounts.get(0);
        }
        return null;
    }
    /**
     * Refresh-balance tap. The view's tag must be the Account. Taps are ignored while a balance
     * dialog is open or when the tag is missing.
     */
    private View.OnClickListener mRefreshBalanceClickListener = v -> {
        Account account = (Account) v.getTag();
        //
        if (mAccountUpdateBalanceShown || account == null) {
            return;
        }
        // With lock type 1 and no verified state 2, the account is saved in mRefreshBalAcc. The
        // lock screen is launched only if a verification isn't already running.
        if (Lock.getLockType(mActivity,sp) == 1 && Lock.getInstance(mActivity).getLockVerified() != 2) {
            if (Lock.getInstance(mActivity).getLockVerified() != 3) {
                Lock.getInstance(mActivity).setLockVerified(3);
                mActivity.startActivityForResult(Lock.getVerifySecuritySetupIntent(mActivity, mActivity.getString(R.string.pref_privacy_lock_heading)), 4506);
            }
            // The account is saved even when no new lock screen was launched, so the newest tap is
            // the one kept.
            mRefreshBalAcc = account;
        } else {
            mAccountUpdateBalanceShown = true;
            showAccountBalanceUpdateDialog(account);
        }
    };
    /**
     * Account waiting for lock verification; showAccountBalanceUpdateDialog clears it when a
     * dialog opens.
     */
    Account mRefreshBalAcc = null;

    /**
     * Shows a dialog guiding the user to a vendor's auto-start or power settings. The image and
     * the screen opened depend on whether WalnutApp.getMiUiVersionProperty returns a value.
     */
    public void showAutoStartDialog() {
        // A dialog is built only when none is held. The field is reset only in the enable-button
        // handler.
        if (mMiuiPermDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme);
            View viewInflated = LayoutInflater.from(mContext).inflate(R.layout.enable_miui_permission_layout, null);
            mMiUiDialogTitle = (TextView) viewInflated.findViewById(R.id.miuiText);
            mMiUiDialogTitle.setText(mContext.getString(R.string.enable_service_title));
            mMiUiDialogText = viewInflated.findViewById(R.id.miuiDesc);
            mMiUiDialogText.setText(mContext.getString(R.string.enable_service_desc));
            mMiuiPermEnableBtn = viewInflated.findViewById(R.id.miuiEnableButton);
            mMiuiSettingsIV = viewInflated.findViewById(R.id.MiuiSettingImage);
            String miuiProp = WalnutApp.getMiUiVersionProperty();
            // With the property set, the static image is replaced by a Glide load into the same
            // view.
            if (!TextUtils.isEmpty(miuiProp)) {
                mMiuiSettingsIV.setImageResource(R.drawable.miui_power_off_tablet);
                Glide.with(mContext).load(R.drawable.miui_settings).into(mMiuiSettingsIV);
            } else {
                mMiuiSettingsIV.setImageResource(R.drawable.miui_power_off_phone);
            }
            //
            builder.setView(viewInflated);
            builder.setCancelable(true);
            mMiuiPermDialog = builder.show();
            // Opens one of two WalnutApp permission-screen helpers, chosen by the same property,
            // then closes and forgets the dialog.
            mMiuiPermEnableBtn.setOnClickListener((View v) -> {
                if (!TextUtils.isEmpty(miuiProp)) {
                    WalnutApp.openMiuiPermissionActivity(mActivity);
                } else {
                    WalnutApp.openOppoPermissionActivity(mActivity);
                }
                if (mMiuiPermDialog != null && mMiuiPermDialog.isShowing()) {
                    mMiuiPermDialog.dismiss();
                    mMiuiPermDialog = null;
                }
            });
            // Tapping the illustration behaves like the enable button.
            mMiuiSettingsIV.setOnClickListener(v -> {
                mMiuiPermEnableBtn.callOnClick();
            });
        }
    }

    /**
     * Handles the synthetic "enable sync" insight. It turns on system-wide auto-sync and the app's
     * sync preference where they are off, sets up and requests a sync when the app preference
     * changed, and reloads insights.
     */
    private View.OnClickListener mEnableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean masterSyncEnabled = ContentResolver.getMasterSyncAutomatically();
            boolean walnutSyncEnabled = sp.getBoolean(mActivity.getResources().getString(R.string.pref_sync_key), true);
            // Master sync is turned on only when it is off, so a user setting already on is left
            // as it is.
            if (!masterSyncEnabled) {
                ContentResolver.setMasterSyncAutomatically(true);
            }
            // Sync setup and a sync request run only when the app preference was off.
            if (!walnutSyncEnabled) {
                sp.edit().putBoolean(mActivity.getResources().getString(R.string.pref_sync_key), true).apply();
                WalnutApp.setupSync(mContext);
                WalnutApp.requestSync(mContext);
            }

            getInsights();
            Toast.makeText(mContext, mContext.getString(R.string.enabling_sync), Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * Loads notifications on a new thread. If system auto-sync or the app's sync preference is
     * off, a synthetic type-99 notification asking to enable sync is placed first. At most five
     * items are shown, and the card hides when there are none.
     */
    final void getInsights() {
        mInsightsFetched = 1;

        Disposable getNotificationDisposable = Observable.fromCallable(() -> mDBHelper.getNotifications()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(notificationArrayList -> {
            boolean masterSyncEnabled = ContentResolver.getMasterSyncAutomatically();
            boolean walnutSyncEnabled = sp.getBoolean(mActivity.getResources().getString(R.string.pref_sync_key), true);
            // The prompt is built fresh on each load, so it disappears once both sync settings are
            // on.
            if (!masterSyncEnabled || !walnutSyncEnabled) {
                Notification notification = new Notification();
                notification.setType(99);
                notification.setShortDescription(mActivity.getString(R.string.enable_sync_desc));
                notification.setLongDescription(mActivity.getString(R.string.enable_insights_desc));
                notificationArrayList.add(0, notification);
            }

            mInsightsFetched = 2;
            mNotificationList.clear();

            // Example: seven stored notifications with sync off make eight items, and the first
            // five, including the prompt, are shown.
            int size = notificationArrayList.size() < 5 ? notificationArrayList.size() : 5;
            mNotificationList.addAll(notificationArrayList.subList(0, size));

            mInsightsAdapterRecycler.notifyDataSetChanged();
            if (mNotificationList.size() > 0) {
                mInsightsCV.setVisibility(View.VISIBLE);
            } else {
                mInsightsCV.setVisibility(View.GONE);
            }
        }, e -> {
            mInsightsFetched = 0;
            e.printStackTrace();
        });
        mActivity.mDisposable.add(getNotificationDisposable);
    }

    /**
     * Opens the monthly budget dialog with a slider and a text field kept in sync through
     * setValue. Done parses the text without commas, stores it as an int preference and applies it
     * right away through updateBudget. A value that can't be parsed is stored as 0, which turns
     * the budget off.
     */
    private void showUserBudgetDialog() {
        mIsBudgetDialogShown = true;
        final int budgetCreditLimit = sp.getInt("Pref-Credit-Limit", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MyAlertDialogTheme);
        //
        View budgetSetValueView = mActivity.getLayoutInflater().inflate(R.layout.budget_dialog_content_layout, null);
        LinearLayout budgetSetSeekbarLayout = (LinearLayout) budgetSetValueView.findViewById(R.id.budget_set_seekbar_layout);
        LinearLayout budgetSetEditbarLayout = (LinearLayout) budgetSetValueView.findViewById(R.id.budget_set_edittext_layout);
        TextView horizontalLine = (TextView) budgetSetValueView.findViewById(R.id.horizontal_line);
        TextView budgetSetLabel = (TextView) budgetSetValueView.findViewById(R.id.budget_set_label);
        budgetSetLabel.setText("Monthly Budget");
        valueET = (EditText) budgetSetValueView.findViewById(R.id.edittext);
        valueET.setTag(1);
        // The keyboard is requested 200 ms later, after the dialog window can take focus.
        valueET.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputMethodManager.showSoftInput(valueET,0);
            }
        }, 200);
        valueET.addTextChangedListener(new ValueChangeListener(valueET));
        valueSB = (SeekBar) budgetSetValueView.findViewById(R.id.seekbar);
        valueSB.setTag(1);
        // The slider runs in steps of 1000, so 200 steps cover 0 to 200000. The text field alone
        // accepts up to 999999.
        valueSB.setMax(200);
        budgetSetEditbarLayout.setVisibility(View.GONE);
        budgetSetSeekbarLayout.setVisibility(View.VISIBLE);
        horizontalLine.setVisibility(View.GONE);
        valueSB.setOnSeekBarChangeListener(mValueSeekbarListener);
        // Flag 0 writes both controls from the stored budget. A budget of 0 leaves the text empty.
        setValue(budgetCreditLimit, 0);
        //
        builder.setView(budgetSetValueView);
        View budgetSetTitleView = mActivity.getLayoutInflater().inflate(R.layout.walnut_budget_title_layout, null);
        TextView budgetSetTitleTV = (TextView) budgetSetTitleView.findViewById(R.id.budget_dialog_title);
        budgetSetTitleTV.setText(mActivity.getString(R.string.how_much_budget));
        // Commas are removed before parsing, so text like 25,000 parses as 25000.
        builder.setCustomTitle(budgetSetTitleView).setPositiveButton(R.string.done, (DialogInterface dialog, int id) -> {
            double budgetLimit = 0.0;
            try {
                budgetLimit = Double.parseDouble(valueET.getText().toString().replace(",", ""));
            } catch (NumberFormatException e) {
                Log.d(TAG, "Invalid number " + valueET.getText());//Purposely added so that we can avoid crashes due to NumberFormatException
            }
            // The double is cast to int, so a fractional entry such as 1500.75 is stored as 1500.
            sp.edit().putInt("Pref-Credit-Limit", (int) budgetLimit).apply();
            updateBudget((int) budgetLimit);
            WalnutApp.getInstance().sendAppStatsHit("BudgetAdded", "Budget", (long) budgetLimit);
        }).setNegativeButton(R.string.cancel, null);
        //
        AlertDialog budgetSetDialog = builder.create();
        // Clears the open-dialog guard however the dialog closes.
        budgetSetDialog.setOnDismissListener((DialogInterface dialog) -> mIsBudgetDialogShown = false);
        if(mActivity !=null && !mActivity.isFinishing())
            budgetSetDialog.show();
    }

    /**
     * Only user drags update the text, so progress set by setValue doesn't loop back into the text
     * field.
     */
    private SeekBar.OnSeekBarChangeListener mValueSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Each step is worth 1000: progress 37 writes 37000 into the text, and flag 1
                // leaves the slider as it is.
                setValue(progress * 1000, 1);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * True while code, not the user, is changing the text field. ValueChangeListener checks it to
     * skip moving the slider, then clears it.
     */
    boolean isValueSetByCode = false;

    /**
     * Writes a budget into the two controls. Bit 0x2 in callegedFrom skips the text field and bit
     * 0x1 skips the slider, so a control updating the other doesn't write itself back. Always
     * returns true.
     */
    public boolean setValue(int newValue, int callegedFrom) {
        // Flag values seen here: 0 writes both, 1 comes from the slider and writes the text, and 2
        // comes from the text and moves the slider.
        if ((callegedFrom & 0x2) == 0) {
            isValueSetByCode = true;
            if (newValue > 0) {
                valueET.setText(String.valueOf(newValue));
            } else {
                valueET.setText("");
            }
            valueET.setSelection(valueET.getText().length());
        }
        // Integer division drops the remainder: 12500 gives progress 12.
        if ((callegedFrom & 0x1) == 0) {
            valueSB.setProgress(newValue / 1000);
        }
        return true;
    }

    /**
     * Keeps the slider in step with typed text and rejects values above 999999 by putting back the
     * text from before the edit.
     */
    private class ValueChangeListener implements TextWatcher {
        EditText editText;
        String beforeString;

        public ValueChangeListener(EditText comp) {
            editText = comp;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Saved on each edit so an over-limit value can be reverted.
            beforeString = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text that doesn't parse counts as 0, so clearing the field moves the slider to 0.
            double value = 0.0;
            try {
                value = Double.parseDouble(s.toString().replace(",", ""));
            } catch (NumberFormatException e) {
                Log.d(TAG, "Invalid number " + s);//Purposely added so that we can avoid crashes due to NumberFormatException
            }
            /*
              Values above 999999 are reverted to the previous text.
              Calling valueET.setText re-enters this listener and updates the SeekBar via setValue,
              so the isValueSetByCode check avoids handling the same change twice.
              */
            if (value > 999999) {
                try {
                    value = Double.parseDouble(beforeString.replace(",", ""));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Invalid number " + s);//Purposely added so that we can avoid crashes due to NumberFormatException
                }
                setValue((int) value, 0x1);
            }
            // For user typing the flag is false, so the slider follows: typing 45000 sets progress
            // 45. Values beyond 200000 leave the slider at its maximum.
            if (!isValueSetByCode) {
                setValue((int) value, 0x2);
            }
            // Cleared after every change, so only the edit right after a code-driven setText is
            // skipped.
            isValueSetByCode = false;
        }


        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Applies a new budget at once. It reads this month's spend total synchronously on the calling
     * thread and shows safe-to-spend, the bar and the percentage, or the "set budget" prompt when
     * the budget is 0 or less.
     */
    private void updateBudget(int budget) {
        if(mActivity != null) {
            // This reads the raw total, without the clamp to 0 that getTxns applies.
            double monthTotalSpends = mDBHelper.getTotalSpends(startOfMonth.getTime(), endOfMonth.getTime());
            if (budget > 0) {
                showSafeToSpend(budget, monthTotalSpends);
                mBudgetProgress.setMax(Math.round(budget));
                ProgressBarAnimation anim = new ProgressBarAnimation(mBudgetProgress, 0f, Math.round(monthTotalSpends));
                anim.setDuration(1000);
                mBudgetProgress.startAnimation(anim);
                mBudgetPercentage.setText(Math.round((monthTotalSpends * 100) / budget) + "%");
            } else {
                //  budget = 0, disable safe to spend.
                mBudgetProgress.setMax(100);
                mBudgetProgress.setProgress(0);

                mSafeToSpendLL.setVisibility(View.GONE);
                mBudgetPercentage.setText(mActivity.getString(R.string.set_budget));
            }
        }
    }
    /**
     * Shows a swipe-dismissable service-permission card while WalnutApp.isMIUIV8V9 holds and
     * Pref-ShowMiUiHomeCard is true. Enabling, dismissing or swiping all set that preference
     * false, so the card is not offered again.
     */
    private void showMiUiHomeCard() {
        if (WalnutApp.isMIUIV8V9() && sp.getBoolean("Pref-ShowMiUiHomeCard",false)) {
            mSMSPermissionCL.setVisibility(View.VISIBLE);
            // An empty click listener makes the card take taps so they don't pass through to the
            // views behind it.
            mSMSPermissionCV.setOnClickListener(v -> {
            });
            // Runs on each notifyDataSetChanged, so the behaviour and listeners are replaced each
            // time the card is showing.
            final CoordinatorLayout.LayoutParams coLayoutParams = (CoordinatorLayout.LayoutParams) mSMSPermissionCV.getLayoutParams();
            coLayoutParams.setBehavior(null);
            final CustomSwipeDismissBehavior<View> swipeDismissBehavior = new CustomSwipeDismissBehavior<View>();
            swipeDismissBehavior.setSwipeDirection(CustomSwipeDismissBehavior.SWIPE_DIRECTION_ANY);

            swipeDismissBehavior.setListener(new CustomSwipeDismissBehavior.OnDismissListener() {
                @Override
                public void onDismiss(View view) {
                    // remove swipe view
                    mSMSPermissionCL.setVisibility(View.GONE);
                    coLayoutParams.setBehavior(null);
                    WalnutApp.getInstance().sendAppStatsHit("ServiceCard", "Dismiss", 0);
                    sp.edit().putBoolean("Pref-ShowMiUiHomeCard",false).apply();

                }

                @Override
                public void onDragStateChanged(int state) {
                }
            });

            coLayoutParams.setBehavior(swipeDismissBehavior);
            //
            mEnableSMSPermBtn.setOnClickListener(v -> {
                // With no permission-manager intent available, a toast asks the user to check
                // permissions and the card hides. Otherwise the screen opens for 4479, which
                // restarts data reading when it returns.
                Intent intent = WalnutApp.getPermissionManagerIntent(mContext);
                if (intent != null) {
                    mActivity.startActivityForResult(intent, 4479);
                } else {
                    String message = mContext.getString(R.string.check_app_permissions);
                    Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                    toast.show();
                    mSMSPermissionCL.setVisibility(View.GONE);
                }
                WalnutApp.getInstance().sendAppStatsHit("ServiceCard", "Enable", 0);
                sp.edit().putBoolean("Pref-ShowMiUiHomeCard",false).apply();
            });

            // Dismissing records analytics, hides the card and turns its preference off.
            mDismissPermCardBtn.setOnClickListener(v -> {
                WalnutApp.getInstance().sendAppStatsHit("ServiceCard", "Dismiss", 0);
                mSMSPermissionCL.setVisibility(View.GONE);
                sp.edit().putBoolean("Pref-ShowMiUiHomeCard",false).apply();

            });
        }
    }
    /**
     * On API 23 and above, shows the battery-optimisation dialog when Pref-ShowBatteryOptimizeCard
     * is set and the card wasn't cancelled. It returns early unless the lower-cased manufacturer
     * string matches the single value checked.
     */
    private void saveBatteryOptimisationDialog() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(sp.getBoolean("Pref-ShowBatteryOptimizeCard",false) && !sp.getBoolean("Pref-BatteryOptimizeCardCancelled",false)) {
                //
                if(!Build.MANUFACTURER.toLowerCase().contains("oneplus")) {
                    return;
                }
                //
                Dialogs.showBatteryOptimisationDialog(mActivity);
            }
        }
    }
    /**
     * Loads this month's transactions and all tags on a new thread and ranks tags with
     * prepareTags. At most five are shown, and the card hides when no tags exist.
     */
    private void getTags() {
        mTagsFetched = 1;

        // The month range comes from startOfMonth and endOfMonth, so tags count only transactions
        // inside the captured month.
        Disposable getTagsDisposable = Observable.fromCallable(() ->prepareTags(mDBHelper.getTransactions(null, null, null, startOfMonth.getTime(), endOfMonth.getTime(), false),mDBHelper.getAllTags())).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(tagsList -> {
            mTagsFetched = 2;
            mTagsList.clear();

            // Keeps the top five of the ranked list.
            int size = tagsList.size() < 5 ? tagsList.size() : 5;
            mTagsList.addAll(tagsList.subList(0, size));
            mTagsAdapterRecycler.notifyDataSetChanged();

            if (mTagsList.size() > 0) {
                mTagsCV.setVisibility(View.VISIBLE);
            } else {
                mTagsCV.setVisibility(View.GONE);
            }
        }, e -> {
            mTagsFetched = 0;
            e.printStackTrace();
        });
        mActivity.mDisposable.add(getTagsDisposable);
    }

    /**
     * Opens the transaction list for one tag over the captured month. The tag name comes from a
     * TagHolder row or from a plain String tag set on transaction rows. A view with neither does
     * nothing.
     */
    private View.OnClickListener mTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            String tag = null;
            if (view.getTag() != null) {
                if (view.getTag() instanceof TagAdapterRecycler.TagHolder) {
                    TagAdapterRecycler.TagHolder tagHolder = ((TagAdapterRecycler.TagHolder) view.getTag());
                    if (tagHolder != null && tagHolder.tag != null) {
                        tag = tagHolder.tag.getTag();
                    }
                } else if (view.getTag() instanceof String) {
                    // Transaction rows share this listener through setTagClickListener, and their
                    // tag views carry the tag text directly.
                    tag = (String) view.getTag();
                }
            }
            //
            if (tag != null) {
                // The title is the tag with a leading "#". The result comes back as 4532, which
                // reloads all sections.
                mActivity.startActivityForResult(TagTxnListActivity.launchIntent(mActivity, tag, startOfMonth.getTimeInMillis(), endOfMonth.getTimeInMillis(), "#" + tag, startOfMonth.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())), 4532);
            }
        }
    };
    /**
     * Ranks tags by spend and use this month. Tags are de-duplicated by name into fresh Tag
     * objects, each transaction's comma-separated tags are matched against them, and the list is
     * sorted by amount, then count, both descending. When txns is null the tags stay in database
     * order.
     */
    private ArrayList<Tag> prepareTags(ArrayList<ShortSms> txns,ArrayList<Tag> allTags) {
        ArrayList<Tag> tagsList = new ArrayList<>();
        HashMap<String, Tag> allTagsMap = new HashMap<String, Tag>();
        // The first occurrence of each name wins. The fresh Tag objects start with their default
        // amount and count, not the stored ones.
        for (Tag tagFromDb : allTags) {
            if (!allTagsMap.containsKey(tagFromDb.getTag())) {
                Tag tag = new Tag();
                tag.setTag(tagFromDb.getTag());
                allTagsMap.put(tagFromDb.getTag(), tag);
                tagsList.add(tag);
            }
        }
        if (txns != null) {
            for (ShortSms stxn : txns) {
                if (stxn == null) {
                    continue;
                }
                Transaction txn = (Transaction) stxn;
                if (TextUtils.isEmpty(txn.getTxnTags())) {
                    continue;
                }
                // Tags are split on commas without trimming, so an entry with a leading space
                // won't match a stored name and is skipped.
                String[] tags = txn.getTxnTags().split(",");
                for (String t : tags) {
                    Tag tag = allTagsMap.get(t);
                    if (tag != null) {
                        // Amount grows only for expense-account transactions not flagged
                        // not-an-expense, while the count grows for every match. A tag used only
                        // on transfers can therefore have a count but an amount of 0.
                        if (!txn.isNotAnExpense() && txn.isExpenseAccount()) {
                            tag.setAmount(tag.getAmount() + txn.getAmount());
                        }
                        // A transaction listing the same tag twice increments the count twice.
                        tag.setCount(tag.getCount() + 1);
                    }
                }
            }
            // Sorts ascending by amount, with equal amounts ordered by count. The reverse that
            // follows puts the highest spend first. Example: A(500, 2), B(500, 5) and C(900, 1)
            // end up as C, B, A.
            Collections.sort(tagsList, (o1, o2) -> {
                if (o1.getAmount() == o2.getAmount()) {
                    if (o1.getCount() < o2.getCount()) {
                        return -1;
                    } else if (o1.getCount() > o2.getCount()) {
                        return 1;
                    }
                }
                return Double.compare(o1.getAmount(), o2.getAmount());
            });
            // Reversing the ascending sort gives the descending order that getTags then cuts to
            // five.
            Collections.reverse(tagsList);
        }
        return tagsList;
    }

}
