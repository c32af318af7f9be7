/*
 * Shows one split group: a collapsible header with the user's share, contributions and member
 * balances, above a list of split entries, comments and settlements, with a comment box that also
 * starts adding an expense. onCreate resolves the group from the intent or saved state and wires
 * views and listeners. showGroupView then fills the header from the stored group and calls
 * reloadTransactions, which merges database rows with locally pending entries. Edits, comments,
 * settlements and deletions show at once, go out through SplitApi, and get retryable types on
 * failure. Server syncs, local broadcasts and child-screen results (keyed by request code) all
 * lead back to showGroupView or reloadTransactions.
 */
package com.evdevio.walnut.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.adapters.ContactAdapter;
import com.evdevio.walnut.app.adapters.SettleAdapter;
import com.evdevio.walnut.app.adapters.SplitTxnAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactsPermissionModel;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.GroupBalance;
import com.evdevio.walnut.app.components.GroupBalanceSettlement;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.Settle;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.VPAValidationDialog;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.evdevio.walnut.app.views.Help;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * Implements the bottom sheet's action listener, so edit and delete chosen on a split's sheet come
 * back here and reuse this screen's delete dialog and split editor.
 */
public class GroupViewActivity extends AppCompatActivity implements SplitTxnBottomSheetFragment.ActionListener {
    private static final String TAG = "GroupViewActivity";
    /**
     * One fragment instance serves every split tap. Its arguments are replaced before each show,
     * and mIsBottomSheetShown blocks a second show until onBottomSheetFragmentDismiss clears it.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;

    Toolbar mToolbar;
    RecyclerView mTxnList;

    /**
     * currentlyShowing records which header drop-down is open: 0 for the member names, 1 for the
     * group spends list, 2 for the you-spent list, 3 for the settlement list. It is -1 while a
     * transition runs. The open states are set only in the animators' end callbacks, or at once
     * when a list cannot be measured, so the three header click listeners ignore taps made
     * mid-animation. As an int field it starts at 0.
     */
    private int mGroupColor, currentlyShowing;
    /**
     * txnId comes from the launch intent or saved state; when it is not -1, onCreate opens the
     * split editor for that transaction instead of starting the first sync.
     */
    private long mGroupId, txnId;
    private ImageButton mShowSpends, mShowYourShare, mShowSettlements, mMySettleExpandBtn, mOthersSettleExpandBtn;
    private LinearLayout mYouOweContainer, mMyBalanceLayout, mOthersBalanceLayout, mYourContriContainer, mYourShareContainer, mYouSpentList, mYourShareList;
    private LinearLayout mainLayout, mTopContainer, mCommentContainer;
    private TextView mYourShareAmount, mGroupSpendsAmount, mYourShareItemAmount, mGroupMembersFullNames, mYourContributionAmount, mYouOweTitle, mYouOweAmount, mYouSpentAmount, mYouReceivedAmount, mYouSettledAmount;
    private FrameLayout mSettlementListContainer;
    Group mGroup;
    private ArrayList<Settle> mOthersSettlements;
    private ArrayList<Contact> mMySettlementContacts;
    private FloatingActionButton mSendMoneyBtn, mRequestMoneyBtn;
    private LinearListView mMySettlementList, mOthersSettlementList;
    private ContactAdapter mMySettlementAdapter;
    private SettleAdapter mOthersSettlementAdapter;
    private SplitTxnAdapter mSplitTxnAdapter;
    /**
     * mSplitTxns is the list the adapter renders; reloadTransactions clears and refills this same
     * object. mPendingSplitTxns holds entries created on this screen with negative ids that the
     * database does not have yet. It stays null until the first one is added.
     */
    private ArrayList<SplitTransaction> mSplitTxns, mPendingSplitTxns = null;
    private View mView, mShadow, mTopShadow;

    private ScrollView mSettlementScrollView;
    /**
     * The three drop-down heights are cached after the first measurement; 0 means "not measured
     * yet". The receiver zeroes them when the member list changes. mSwipeRefreshStartPoint is the
     * header's measured height, used to place the refresh spinner just below it.
     */
    private int mSwipeRefreshStartPoint, mYourShareListHeight = 0, mYouSpentListHeight = 0, mSettlementContainerHeight = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    Snackbar mSnackbar;
    DBHelper mDBHelper;

    private AlertDialog mDialog;
    private SharedPreferences sp;

    /**
     * mResultIntent is built by setReloadData or setReloadGroups and handed back by finish, which
     * adds the group id to it. When neither ran, finish creates an empty intent.
     */
    private Intent mResultIntent;
    private int mResultCode;

    private View mDefaultContainer;
    private ImageView mGroupDefaultImage;

    private NumberFormat nf, nf2;
    private VPAValidationDialog mVPAValidationDialog = null;

    private GestureDetector gestureDetector;
    private LocalBroadcastManager mLocalBroadcastManager;
    private String GA_Origin = null;

    private View footerView;
    /**
     * isAnimating is set before a header hide or show starts and cleared in that animation's end
     * callback. This stops scroll, swipe, keyboard and toolbar triggers from stacking several hide
     * animations.
     */
    private boolean isAnimating;

    protected RequestPermissionResultListener mPermissionResultListener = null;

    /**
     * Handles the local broadcasts registered in onCreate. A general update redraws through
     * reloadData. A group update redraws only when it names this group's UUID and is newer than
     * what is shown. A payment update turns on the spinner and syncs the group's transactions
     * again.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                Log.d(TAG, "mWalnutReceiver : walnut.app.WALNUT_UPDATE");
                reloadData();
            } else if("walnut.app.WALNUT_UPDATE_GROUP".equals(intent.getAction())) {
                String groupUUID    = intent.getStringExtra("walnut.app.WALNUT_UPDATE_GROUP_UUID");
                // A missing timestamp reads as -1, and then the redraw happens regardless.
                // Otherwise only a strictly newer stamp counts: a broadcast stamped 1000 against
                // an updatedTime of 1000 is ignored.
                long groupUpdatedTime = intent.getLongExtra("GroupUpdateTime",-1);
                if((mGroup != null) && (TextUtils.equals(groupUUID,mGroup.getUUID()))) {
                    if(Otp.getSelf() != null) {
                        if((groupUpdatedTime > mGroup.updatedTime) || (groupUpdatedTime == -1)){
                            // When members changed, the drop-down contents change size, so the
                            // cached heights are zeroed and each list is measured again the next
                            // time it expands.
                            if(intent.getBooleanExtra("walnut.app.WALNUT_UPDATE_GROUP_MEMBERS_UPDATED",false)){
                                mSettlementContainerHeight = 0;
                                mYouSpentListHeight = 0;
                                mYourShareListHeight = 0;
                            }

                            // showGroupView reloads the group from the database and rebuilds the
                            // balances and transaction list. validateNotification then drops this
                            // group's pending message lines from the notification.
                            showGroupView();
                            validateNotification();

                            if(mSnackbar != null && mSnackbar.isShown()) {
                                mSnackbar.dismiss();
                            }

                            // Refresh is only started by code here. After the redraw the spinner
                            // is stopped and the pull gesture disabled again, matching the state
                            // getGroupTransactions leaves.
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                mSwipeRefreshLayout.setEnabled(false);
                            }
                        }
                    }
                }
            } else if("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction()))  {
                // The payment broadcast can arrive after finish(); views are not touched then.
                if (isFinishing())
                    return;
                mSwipeRefreshLayout.setRefreshing(true);
                getGroupTransactions(mGroup);
            }
        }
    };

    /**
     * Builds the intent for a group stored in the database: onCreate loads the group by this id. A
     * txnId other than -1 opens the split editor for that transaction as soon as the screen
     * starts. A group id of -1 with no "Group" extra makes onCreate finish.
     */
    public static Intent launchIntent(Context context, long groupId, long txnId, String origin) {
        Intent intent = new Intent(context, GroupViewActivity.class);
        intent.putExtra("GroupID", groupId);
        intent.putExtra("TxnId", txnId);
        intent.putExtra("Origin", origin);
        return intent;
    }

    /**
     * Carries the whole serialized Group instead of an id. handleIntent reads GroupID as -1 and
     * then takes this extra, showGroupView skips the database reload because the id is -1, and
     * onSaveInstanceState saves the Group object itself.
     */
    public static Intent launchIntentForVirtualGroups(Context context, Group group, String origin) {
        Intent intent = new Intent(context, GroupViewActivity.class);
        intent.putExtra("Group", group);
        intent.putExtra("Origin", origin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "---------- OnCreate-----------");

        setContentView(R.layout.activity_group_view);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mToolbar.setPadding(0, 0, 0, 0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDBHelper = DBHelper.getInstance(GroupViewActivity.this);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Set before handleIntent and showGroupView because validateNotification, called later in
        // onCreate, returns early unless isResumed is true. onPause clears it.
        isResumed = true;

        // Must run before the checks below because it fills mGroupId, mGroup and txnId, from the
        // intent on a fresh start or from the saved bundle after recreation.
        handleIntent(getIntent(), savedInstanceState);

        Log.d(TAG, "mGroup ID " + mGroupId + " mGroup " + mGroup);
        // With neither an id nor a serialized group, or when Otp.getSelf() is null, the screen
        // finishes without wiring views. The analytics code after this block still runs.
        if ((mGroupId < 0 && mGroup == null) || (Otp.getSelf() == null)) {
            finish();
        } else {
            // An id-based launch loads the group here. If the row is gone, the color comes from
            // WalnutResourceFactory using the id, and onResume later finishes with the "group not
            // exists" toast.
            if (mGroup == null) {
                mGroup = mDBHelper.getGroupById(mGroupId);
            }
            if (mGroup != null) {
                mGroupColor = WalnutResourceFactory.getGroupColor(this, mGroup);
            } else {
                mGroupColor = WalnutResourceFactory.getRandomColor(this, (int) mGroupId);
            }
            // setStatusBarColor exists from Lollipop on, and the translucent-status flag must be
            // cleared for the color to show.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setStatusBarColor(mGroupColor);
            }

            mView = findViewById(R.id.container);
            // The help tips run once per install. The listener waits for the first layout so the
            // buttons have screen positions, and the last tip stores the preference.
            if(!sp.getBoolean("Pref-SplitHelpShown", false)) {
                mView.getViewTreeObserver().addOnGlobalLayoutListener(tipsListener);
            }

            // The detector is fed from the transaction list's touch listener below; only its
            // downward-fling handler does anything.
            gestureDetector = new GestureDetector(GroupViewActivity.this, new GestureListener());

            bottomSheetDialogFragment = new SplitTxnBottomSheetFragment();

            mainLayout = (LinearLayout) findViewById(R.id.container);
            // Collapses the header when the soft keyboard is shown
            mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(mViewTree);
            mTopContainer = (LinearLayout)findViewById(R.id.top_container);

            mYouOweContainer = (LinearLayout)findViewById(R.id.your_share_container);
            mYouOweContainer.setOnClickListener(settlementClickListener);
            mYourContriContainer = (LinearLayout)findViewById(R.id.your_contribution_container);
            mYourContriContainer.setOnClickListener(showSpendsClicklistener);
            mYourShareContainer = (LinearLayout)findViewById(R.id.spend_layout_container);
            mYourShareContainer.setOnClickListener(yourShareClickListener);
            mTopContainer.setBackgroundColor(mGroupColor);
            mShadow = findViewById(R.id.group_shadow);
            mTopShadow = findViewById(R.id.top_shadow);
            mYourShareAmount = (TextView)findViewById(R.id.your_share_amount);
            mShowYourShare = (ImageButton)findViewById(R.id.show_your_share);
            mYourShareList = (LinearLayout) findViewById(R.id.spend_list_container);
            mGroupSpendsAmount = (TextView) findViewById(R.id.total_spends_amount);
            mYourShareItemAmount = (TextView) findViewById(R.id.spend_item_amount);
            mGroupMembersFullNames = (TextView)findViewById(R.id.group_members_list);

            mYouSpentAmount = (TextView)findViewById(R.id.your_contribution_amount);
            mShowSpends = (ImageButton)findViewById(R.id.show_spends);
            mYouSpentList = (LinearLayout) findViewById(R.id.your_spend_list_container);
            mYourContributionAmount = (TextView) findViewById(R.id.spend_contribution_amount);
            mYouSettledAmount = (TextView) findViewById(R.id.spend_settled_amount);
            mYouReceivedAmount = (TextView) findViewById(R.id.spend_received_amount);

            mYouOweTitle = (TextView)findViewById(R.id.your_total_balance_title);
            mYouOweAmount = (TextView)findViewById(R.id.your_total_balance_amount);
            mShowSettlements = (ImageButton)findViewById(R.id.show_settlements);
            mMyBalanceLayout = (LinearLayout) findViewById(R.id.my_balance_layout);
            mOthersBalanceLayout = (LinearLayout) findViewById(R.id.others_balance_layout);
            mMySettleExpandBtn = (ImageButton) findViewById(R.id.my_settle_expand);
            mOthersSettleExpandBtn = (ImageButton) findViewById(R.id.others_settle_expand);
            // The two expand buttons carry their expanded state as Boolean tags, read by
            // toggleSettlements. Your own balances start expanded and other members' start
            // collapsed.
            mMySettleExpandBtn.setTag(Boolean.TRUE);
            mOthersSettleExpandBtn.setTag(Boolean.FALSE);

            mSettlementScrollView = (ScrollView) findViewById(R.id.settlement_scrollview);
            mSettlementListContainer=(FrameLayout)findViewById(R.id.settlement_list_framelayout);

            mMySettlementList = (LinearListView)findViewById(R.id.my_settle_list);
            mMySettlementContacts = new ArrayList<>();
            // The adapter is bound to mMySettlementContacts. showGroupView clears and refills that
            // same list, so it must never be swapped for a new object.
            mMySettlementAdapter =
                    ContactAdapter.getBalanceInstance(this, R.layout.group_balance_list_item, mMySettlementContacts, null);
            mMySettlementList.setAdapter(mMySettlementAdapter);
            mMySettlementList.setOnItemClickListener(mItemClickListener);

            mOthersSettlementList =(LinearListView) findViewById(R.id.others_settle_list);
            // Same binding rule as above: showGroupView refills mOthersSettlements in place, and
            // the adapter keeps pointing at it.
            mOthersSettlements = new ArrayList<>();
            mOthersSettlementAdapter =
                    new SettleAdapter(this, R.layout.group_others_balance_list_item, mOthersSettlements, mContactClickListener);
            mOthersSettlementList.setAdapter(mOthersSettlementAdapter);

            mSplitTxns = new ArrayList<>();
            // The adapter holds mSplitTxns by reference. Every reload mutates this list and then
            // calls notifyDataSetChanged.
            mSplitTxnAdapter = new SplitTxnAdapter(this, mGroupColor,
                    mSplitTxns, mTxnClickListener , mTxnLongClickListener);
            mSplitTxnAdapter.setActionClickListener(mActionListener);
            mSplitTxnAdapter.setSupportClickListener(mSupportListener);
            mSplitTxnAdapter.setRetryClickListener(mRetryListener);
            mSmartSettleInfoIV = (ImageView) findViewById(R.id.smart_settle_info);
            mSmartSettleInfoIV.setOnClickListener(mShowSmartSettleDialogInfo);
            mDefaultContainer = findViewById(R.id.default_container);
            mGroupDefaultImage = (ImageView)findViewById(R.id.group_default_image);

            // Decoding the empty-state image can run out of memory. It is caught so the screen
            // still opens, just without that image.
            try {
                mGroupDefaultImage.setImageResource(R.drawable.intro_walnut_img);
            }catch (OutOfMemoryError outOfMemoryError){
                Log.d(TAG,"Exception : "+outOfMemoryError);
            }

            mTxnList = (RecyclerView)findViewById(R.id.txn_list);
            mTxnList.setAdapter(mSplitTxnAdapter);
            // stackFromEnd keeps the newest entries at the bottom, because reloadTransactions
            // sorts by ascending date.
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setStackFromEnd(true);
            mTxnList.setLayoutManager(llm);
            // The listener only watches touches to feed the gesture detector. Returning false
            // leaves scrolling and item clicks to the RecyclerView.
            mTxnList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    gestureDetector.onTouchEvent(e);
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                }

            });

            // Any vertical scroll hides the header once, guarded by isAnimating. The drop-down
            // close below runs on every onScrolled call, including the dx=0, dy=0 call
            // RecyclerView makes after a layout change. Each close returns the state to member
            // names.
            mTxnList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy != 0) {
                        if (!isAnimating) {
                            isAnimating = true;
                            showTopContainerWithAnimation(false);
                        }
                    }
                    if (currentlyShowing == 3) {//settlement list container is visible
                        currentlyShowing = -1;
                        animateSettlementList(false);
                        animateGroupMemberText(true);
                    } else if (currentlyShowing == 2) {
                        currentlyShowing = -1;
                        animateYouSpentList(false);
                        animateGroupMemberText(true);
                    } else if(currentlyShowing == 1) {
                        currentlyShowing = -1;
                        animateGroupSpendsList(false);
                        animateGroupMemberText(true);
                    }
                }
            });

            mShowYourShare.setOnClickListener(yourShareClickListener);
            mShowSpends.setOnClickListener(showSpendsClicklistener);
            mShowSettlements.setOnClickListener(settlementClickListener);
            // Tinted with the group color and disabled, so the user cannot pull to refresh; only
            // code sets the refreshing state.
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            mSwipeRefreshLayout.setColorSchemeColors(mGroupColor);
            mSwipeRefreshLayout.setEnabled(false);

            // Flips the expanded tag for your own balances, applies it, then measures the
            // container again so the next settlement animation uses the new height.
            mMyBalanceLayout.setOnClickListener(view->{
                Boolean toggle;
                Boolean expanded = (Boolean) mMySettleExpandBtn.getTag();
                if(expanded!= null && expanded){
                    toggle = Boolean.FALSE;
                }else{
                    toggle = Boolean.TRUE;
                }
                mMySettleExpandBtn.setTag(toggle);
                toggleSettlements(mMySettleExpandBtn, mMySettlementList);
                updateSettleContainerLayout();
            });

            // Same toggle for other members' balances, with the same measurement afterwards.
            mOthersBalanceLayout.setOnClickListener(view->{
                Boolean toggle;
                Boolean expanded = (Boolean) mOthersSettleExpandBtn.getTag();
                if(expanded!= null && expanded){
                    toggle = Boolean.FALSE;
                }else{
                    toggle = Boolean.TRUE;
                }
                mOthersSettleExpandBtn.setTag(toggle);
                toggleSettlements(mOthersSettleExpandBtn, mOthersSettlementList);
                updateSettleContainerLayout();
            });

            // The toolbar arrow stays visible; rotateDropDownArrow turns it as the header hides
            // and shows.
            showDropDownArrow(true);
            if(mToolbar != null) {
                // showTopContainerWithAnimation sets the toolbar tag to TRUE when it hides the
                // header. A touch-down with tag TRUE hides the keyboard and slides the header
                // back. Any other touch-down closes the open drop-down and hides the header.
                // Returning true consumes the gesture.
                mToolbar.setOnTouchListener((view, motionEvent) -> {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        Boolean isExpanded = (Boolean) view.getTag();
                        if (isExpanded != null && isExpanded.booleanValue()) {
                            mInputMethodManager.hideSoftInputFromWindow(mCommentET.getApplicationWindowToken(), 0);
                            showTopContainerWithAnimation(true);
                        } else {
                            if (currentlyShowing == 3) {//settlement list container is visible
                                currentlyShowing = -1;
                                animateSettlementList(false);
                                animateGroupMemberText(true);
                            } else if (currentlyShowing == 2) {
                                currentlyShowing = -1;
                                animateYouSpentList(false);
                                animateGroupMemberText(true);
                            } else if (currentlyShowing == 1) {
                                currentlyShowing = -1;
                                animateGroupSpendsList(false);
                                animateGroupMemberText(true);
                            }
                            if (!isAnimating) {
                                isAnimating = true;
                                showTopContainerWithAnimation(false);
                            }
                        }
                        return true;
                    }
                    return false;
                });
            }

            // Registers for the group and payment actions here. The general update action is added
            // by the second registration at the end of onCreate.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("walnut.app.WALNUT_UPDATE_GROUP");
            intentFilter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
            mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);

            // showGroupView can call finish() when the group has vanished, which is why mGroup is
            // checked again after it.
            showGroupView();
            if(mGroup != null) {
                validateNotification();
                // Sets mInputMethodManager and mCommentET, which the animate methods and the
                // toolbar touch handler use; they stay null when mGroup is null here.
                handleCommentContainer(this);

                // When opened for a transaction, the sync is skipped and the split editor opens.
                // Its result, request 4466, adds the new split and starts the server calls.
                if(txnId != -1) {
                    addTransactionToGroup(txnId, null);
                } else {
                    // The header is measured once to find where the spinner should start. A value
                    // of 0 means the measure gave nothing, and the spinner then keeps its default
                    // position.
                    if (mSwipeRefreshStartPoint == 0) {
                        mTopContainer.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mSwipeRefreshStartPoint = mTopContainer.getMeasuredHeight();
                    }

                    // The end target equals header height plus circle diameter plus 80dp. For a
                    // 600px header, a 120px circle and 80dp at density 3 (240px), that is 960px.
                    // The work is posted to the view's queue so it runs after the current pass.
                    if (mSwipeRefreshStartPoint != 0) {
                        int endTarget = (int) TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                        mSwipeRefreshLayout.setEnabled(false);
                        mSwipeRefreshLayout.post(() -> {
                            mSwipeRefreshLayout
                                    .setProgressViewEndTarget(false,
                                            mSwipeRefreshStartPoint + mSwipeRefreshLayout.getProgressCircleDiameter() + endTarget);
                            if (mGroup != null) {
                                // The spinner is shown only for the two group types
                                // getGroupTransactions actually syncs, because that call's
                                // completion is what stops it.
                                if (mGroup.getType() == Group.Type.SELF || (mGroup.getType() == Group.Type.MULTI_USER)) {
                                    mSwipeRefreshLayout.setRefreshing(true);
                                }
                            }
                            mSwipeRefreshLayout.setDistanceToTriggerSync(50);
                        });
                    }
                    getGroupTransactions(mGroup);
                }
            }
        }

        // The screen-view hit is sent even when onCreate has already called finish().
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
        // Adds the general update action for the same receiver. onDestroy's single unregister
        // removes it for every filter.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, makeWalnutUpdatesIntentFilter());
    }

    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        // A fresh start reads the launch extras; a recreation reads the saved bundle.
        // onSaveInstanceState never writes TxnId, so after recreation txnId is -1 and the split
        // editor is not opened again.
        if(savedInstanceState == null) {
            mGroupId = getIntent().getLongExtra("GroupID", -1);
            GA_Origin = getIntent().getStringExtra("Origin");
            txnId = intent.getLongExtra("TxnId", -1);

            if(mGroupId == -1) {
                mGroup = (Group) getIntent().getSerializableExtra("Group");
            }
        } else {
            mGroupId = savedInstanceState.getLong("GroupID", -1);
            GA_Origin  = savedInstanceState.getString("Origin");
            txnId = savedInstanceState.getLong("TxnId", -1);

            if(mGroupId == -1) {
                mGroup= (Group) savedInstanceState.getSerializable("Group");
            }
        }

        // TxnId is removed from the intent so a later read of the same intent does not open the
        // split editor a second time.
        intent.removeExtra("TxnId");

        // This action, with the group UUID in EXTRA_TEXT, matches the intent createNotification
        // builds. The shared notification is cancelled, its stored text cleared, and the group
        // looked up by UUID, replacing any id from the extras.
        if(TextUtils.equals(intent.getAction(),"TxnSplit")) {
            // Opened from the group messages notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(5009);
            sp.edit().putString("Pref-NotificationText", null).apply();

            String groupUUID = intent.getStringExtra(Intent.EXTRA_TEXT);
            if(!TextUtils.isEmpty(groupUUID)) {
                mGroup = mDBHelper.getGroupByUUID(groupUUID);
                if(mGroup != null)
                    mGroupId = mGroup.get_id();
            }
        }

        // Cancel the notification this screen was opened from
        int notificationID = intent.getIntExtra("NotificationId", -1);
        // -1 is the default when the launch carried no notification id.
        if (notificationID != -1) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationID);
        }
    }

    /**
     * The toolbar title shows the group name and the subtitle the balance or member names. An
     * empty message hides the subtitle view so the title is not pushed aside. Each view is
     * null-checked before use.
     */
    public void onSectionAttached(String title, String message, int color) {
        TextView titleTV,messageTV;
        titleTV = (TextView) mToolbar.findViewById(com.garvanix.upisdk.R.id.title);
        if(titleTV != null)
            titleTV.setText(title);
        messageTV = (TextView) mToolbar.findViewById(R.id.toolbar_balance);
        if(messageTV != null) {
            messageTV.setText(message);
            if(TextUtils.isEmpty(message))
                messageTV.setVisibility(View.GONE);
            else
                messageTV.setVisibility(View.VISIBLE);
        }
        mToolbar.setBackgroundColor(color);
    }


    /**
     * Filter for the general update action only, used for the second receiver registration in
     * onCreate.
     */
    public static IntentFilter makeWalnutUpdatesIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");

        return intentFilter;
    }

    @Override
    public void onStart() {
        Log.i(TAG, "---------- onStart -----------");
        super.onStart();
    }

    /**
     * isResumed is true between onResume and onPause. validateNotification and the bottom sheet
     * show check it; a fragment shown after state is saved would throw IllegalStateException.
     */
    private boolean isResumed;

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "---------- onResume -----------");
        // Returning to a group that was deleted, or with no Otp.getSelf(), closes the screen with
        // a toast naming which of the two happened.
        if ((mGroup == null) || (Otp.getSelf() == null)) {

            if(Otp.getSelf() == null)
                Toast.makeText(this, getString(R.string.activation_failed), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, getString(R.string.group_not_exists), Toast.LENGTH_SHORT).show();

            finish();
        }
        isResumed = true;
        validateNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();

        // Stores milliseconds times 1000, the same scale showGroupView uses for
        // mGroup.updatedTime, so the two can be compared; a clock of 5,000 ms stores 5,000,000.
        Log.d(TAG, "READ group time set as " + System.currentTimeMillis()*1000);
        sp.edit().putLong("Pref-ReadGroupsTime", System.currentTimeMillis()*1000).apply();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();

        // Unregisters the receiver, closes any dialog or snackbar still showing, and removes the
        // keyboard listener. removeOnGlobalLayoutListener exists from Jelly Bean on; the
        // deprecated name covers older versions.
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if(mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
        if(mainLayout != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mViewTree);
            } else {
                mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mViewTree);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "------- onCreateOptionsMenu------- ");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_group_view, menu);
        // Owners get delete and edit; everyone else gets leave. Private groups also show an item
        // that only explains privacy with a toast.
        if(mGroup !=null && mGroup.isSelfOwnedGroup()) {
            MenuItem deleteMenuItem = menu.findItem(R.id.action_delete_group);
            if(deleteMenuItem != null) {
                deleteMenuItem.setVisible(true);
            }

            MenuItem editMenuItem = menu.findItem(R.id.action_edit_group);
            if(editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        } else {
            MenuItem leaveMenuItem = menu.findItem(R.id.action_leave_group);
            if(leaveMenuItem != null) {
                leaveMenuItem.setVisible(true);
            }
        }
        if(mGroup !=null && mGroup.isPrivateGroup()){
            MenuItem privateGroupMenuItem = menu.findItem(R.id.action_private_group);
            if(privateGroupMenuItem != null) {
                privateGroupMenuItem.setVisible(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every path falls through to the superclass except home, which finishes and returns true.
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete_group:
                AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this, R.style.WalnutAlertDialogTheme);

                // The delete confirmation appears only when no delete is running. A group with a
                // non-zero balance also gets a warning layout inside the dialog.
                if (!isDeleting && mGroup != null && Otp.getSelf() != null) {
                    if (mGroup.getYouOwe() != 0) {
                        deleteAlert.setView(getLayoutInflater().inflate(R.layout.unsettled_layout, null));
                    }

                    deleteAlert.setMessage(getString(R.string.alert_del_confrm, "group"))
                            .setPositiveButton(R.string.delete, (dialog, which) -> deleteGroup(mGroup))
                            .setNegativeButton(R.string.cancel, null);
                    deleteAlert.show();
                }
                break;
            case R.id.action_edit_group:
                hideAllDropDownLists();

                if (mGroup != null && Otp.getSelf() != null) {
                    // Editing needs contacts access. Without it, checkContactsPermission asks, and
                    // the answer returns through onRequestPermissionsResult to the stored
                    // listener.
                    if (ContactsPermissionModel.getInstance().hasContactsPermission(this)) {
                        Intent intent = new Intent(this, EditGroupActivity.class);
                        intent.setAction("EditGroup");
                        intent.putExtra("GroupId", mGroup.get_id());
                        intent.putExtra("Origin", GroupViewActivity.class.getSimpleName());

                        startActivityForResult(intent, 4453);
                    }else{
                        checkContactsPermission();
                    }
                }
                break;
            case R.id.action_leave_group:
                showLeaveGroupDialog();
                break;

            case R.id.action_private_group:
                Toast.makeText(this, "Split expenses privately, only for your eyes", Toast.LENGTH_SHORT).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void checkContactsPermission(){
        // The listener is kept in a field so onRequestPermissionsResult can forward the system's
        // answer to it.
        mPermissionResultListener = ContactsPermissionModel.getInstance().
                checkContactsPermission(this,
                        "Walnut needs access to your contacts to edit a split group.",
                        new GroupViewEditPermissionListener(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results are forwarded only while a permission request started here is pending a
        // listener.
        if(mPermissionResultListener!= null){
            mPermissionResultListener.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }


    public void reloadData() {
        Log.i(TAG, "**** Reloading data ***");
        // A general update redraws the whole group through the same path as other refreshes; the
        // accounts argument is not needed here.
        onNewDataAvailable(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request codes match the child screens started here. 4453 is the group editor, 4463
        // the UPI pre-payment screen, 4467 friend settlement, 4547 UPI registration, 4466 the
        // split editor and 4451 transaction selection.
        switch (requestCode) {
            case 4453:
                if (resultCode == RESULT_OK) {
                    showGroupView();
                }
                break;
            case 4463:
                if ((resultCode == RESULT_OK) && (data != null)
                        && (mGroup != null) && (Otp.getSelf() != null)) {
                    reloadTransactions();
                }
                break;
            case 4467:
                if(resultCode == RESULT_OK && data != null && (mGroup != null) && (Otp.getSelf() != null)) {
                    reloadTransactions();
                }
                break;

            case 4547:
                if(resultCode == RESULT_OK) {
                    // After UPI registration succeeds, the settlement click is replayed: a null
                    // view makes mItemClickListener reuse the view it saved before starting
                    // registration.
                    mItemClickListener.onItemClick(null,null,0, 0);
                }

            case 4488:
                if(resultCode == RESULT_OK && (data != null) && (mGroup != null) && (Otp.getSelf() != null)) {
                    reloadTransactions();
                }
                break;

            case 4489:
                if(resultCode == RESULT_OK && (data != null) && (mGroup != null) && (Otp.getSelf() != null)) {
                    reloadTransactions();
                }
                break;

            case 4466:
                // Cleared on any result so the add-transaction button works again.
                mSelectTxnInProgress = false;
                if ((resultCode == RESULT_OK) && (data != null)
                        && (mGroup != null) && (Otp.getSelf() != null)) {
                    String splitTxnUUID    = data.getStringExtra("SplitTxnUUID");
                    // A missing extra defaults to split equally and to edited.
                    boolean isSplitEqually = data.getBooleanExtra("SplitTxnStatus", true);
                    boolean isEdited       = data.getBooleanExtra("SplitTxnEdited", true);

                    // When the editor returns a split UUID, the stored row is loaded and the
                    // equal-split choice attached for the analytics sent from createTransaction.
                    if (!TextUtils.isEmpty(splitTxnUUID)) {
                        SplitTransaction splitTxn = mDBHelper.getSplitTransactionsBySplitTxnUUID(splitTxnUUID);
                        splitTxn.mSplitEqually = isSplitEqually;

                        if(!isEdited) {//Added
                            if(mPendingSplitTxns == null)
                                mPendingSplitTxns = new ArrayList<>();
                            // For a newly added split, the UUID check keeps a row from being shown
                            // twice when the database already had it. The split is still recorded
                            // as pending until reloadTransactions finds it stored.
                            boolean containsTxnId = false;
                            for(SplitTransaction txn : mSplitTxns) {
                                if(TextUtils.equals(txn.getUUID(), splitTxn.getUUID()))
                                    containsTxnId = true;
                            }
                            mPendingSplitTxns.add(splitTxn);
                            if(!containsTxnId)
                                mSplitTxns.add(splitTxn);
                            mSplitTxnAdapter.notifyDataSetChanged();
                            mTxnList.scrollToPosition(mSplitTxnAdapter.getItemCount()-1);

                            // The ReloadData action is passed up to this screen's caller through
                            // the result intent that finish returns.
                            if(TextUtils.equals(data.getAction(),"ReloadData"))
                                setReloadData();
                            createTransaction(splitTxn);
                        } else {//Edited
                            // For an edited split, the list is reloaded first and then
                            // updateSplitTransaction sends the change with its flags set.
                            reloadTransactions();
                            updateSplitTransaction(splitTxn);
                        }
                    }
                }
                break;

            case 4451:
                if ((resultCode == RESULT_OK) && (data != null)
                && (mGroup != null) && (Otp.getSelf() != null)) {
                    long transactionId = data.getLongExtra("TransactionId", -1);
                    String addedByMbNo  = data.getStringExtra("AddedByNumber");
                    GA_Origin = data.getStringExtra("Origin");

                    // On a valid selection, the analytics origin defaults to SelectTxnActivity's
                    // name, then the split editor opens. The select guard stays set until that
                    // editor's 4466 result or addTransactionToGroup clears it.
                    if(transactionId != -1) {
                        if(TextUtils.isEmpty(GA_Origin))
                            GA_Origin = SelectTxnActivity.class.getSimpleName();

                        if(TextUtils.equals(data.getAction(),"ReloadData"))
                            setReloadData();
                        addTransactionToGroup(transactionId, addedByMbNo);
                        break;
                    }
                }
                // Reached on cancel or without a valid transaction id, so the add button is
                // released here.
                mSelectTxnInProgress = false;
                break;
            default:
                Log.i(TAG, getString(R.string.unknownrequest,requestCode));
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // TxnId is not saved. The Group object is saved only when there is no id to reload it
        // from.
        outState.putLong("GroupID", mGroupId);
        outState.putString("Origin", GA_Origin);
        if(mGroupId == -1)
            outState.putSerializable("Group", mGroup);
    }

    @Override
    public void finish() {
        // Always returns RESULT_OK with the group id, reusing the reload intent when setReloadData
        // or setReloadGroups built one.
        if(mResultIntent== null)
            mResultIntent = new Intent();

        mResultIntent.putExtra("GroupID", mGroupId);
        setResult(RESULT_OK, mResultIntent);
        super.finish();
    }

    public void showDropDownArrow(boolean show) {
        dropDownArrow = (ImageView) mToolbar.findViewById(R.id.toolbar_drop_down);
        if(show)
            dropDownArrow.setVisibility(View.VISIBLE);
        else
            dropDownArrow.setVisibility(View.GONE);
    }

    /**
     * Turns the toolbar arrow 180 degrees over 400ms. fillAfter keeps the final angle, so the
     * arrow points up while the header is hidden and back down after the reverse turn.
     */
    public void rotateDropDownArrow(boolean expanding) {
        dropDownArrow = (ImageView) mToolbar.findViewById(R.id.toolbar_drop_down);
        if(expanding) {
            RotateAnimation rotateAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(400);
            dropDownArrow.startAnimation(rotateAnimation);
        } else {
            RotateAnimation rotateAnimation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(400);
            dropDownArrow.startAnimation(rotateAnimation);
        }
    }

    private void showGroupView() {
        if (isFinishing())
            return;

        // With an id, the group is read again from the database on every redraw, so balances
        // reflect the latest sync. Serialized groups keep the object passed in.
        if (mGroupId != -1)
            mGroup = mDBHelper.getGroupById(mGroupId);

        if ( (mGroup == null) || (Otp.getSelf() == null)) {
            finish();
            return;
        }

        // When bit 1 of the group flags is set, it is cleared in the database and the navigation
        // drawer, the read time is stored on the millis-times-1000 scale, and a group-update
        // broadcast is sent with that time.
        if((mGroup.getFlags() & 1) != 0) {
            mGroup.setFlags(mGroup.getFlags() & ~1);
            mDBHelper.updateGroupFlags(mGroup);
            WalnutApp.getInstance().updateNavDrawerGroups(mGroup);

            mGroup.updatedTime = System.currentTimeMillis()*1000;
            Log.d(TAG, "READ group time set as " + mGroup.updatedTime);
            sp.edit().putLong("Pref-ReadGroupsTime", mGroup.updatedTime).apply();

            WalnutApp.getInstance();
            WalnutApp.broadcastUpdateGroup(mLocalBroadcastManager, false, mGroup.getUUID(), mGroup.updatedTime);
        }

        mGroupName = mGroup.getName();

        // For group types 1 and 5 the title is the first other member's name. It is looked up in
        // contacts when blank, and the number is used when no name is found.
        if ((mGroup.getType() == 1) || (mGroup.getType() == 5)) {
            ArrayList<Group.GroupMember> groupMembersWithoutSelf = mGroup.getMembersWithoutSelf();

            if (groupMembersWithoutSelf.size() != 0) {
                Group.GroupMember mbr = groupMembersWithoutSelf.get(0);
                if (TextUtils.isEmpty(mbr.name)) {
                    mbr.name = ContactsUtil.contactNameLookup(this, mbr.number);
                }

                mGroupName = (mbr.name != null) ? mbr.name : mbr.number;
            }
        }

        // Both balance lists are rebuilt from scratch below; the adapters see the refilled lists
        // after notifyDataSetChanged.
        mMySettlementContacts.clear();
        mOthersSettlements.clear();

        // nf formats currency amounts. nf2 prints whole numbers without grouping for the UPI limit
        // message, so 100000.0 prints as "100000".
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        nf2 = NumberFormat.getIntegerInstance();
        nf2.setMaximumFractionDigits(0);
        nf2.setGroupingUsed(false);
        mYourShareAmount.setText(nf.format(Math.abs(mGroup.getYourShare())));
        mYourContributionAmount.setText(nf.format(mGroup.getYourContribution()));
        mYouSettledAmount.setText(nf.format(Math.abs(mGroup.getYouSettled())));
        mYouReceivedAmount.setText(nf.format(Math.abs(mGroup.getYouReceived())));
        // The amount you spent is contribution plus settled minus received: for example 500 + 200
        // - 50 = 650.
        double youSpent = mGroup.getYourContribution()+Math.abs(mGroup.getYouSettled())-Math.abs(mGroup.getYouReceived());
        mYouSpentAmount.setText(nf.format(youSpent));

        mYourShareItemAmount.setText(nf.format(Math.abs(mGroup.getYourShare())));
        String mGroupMembersText = "Members : "+mGroup.getSpannableMemberNames(this,-1);
        mGroupMembersFullNames.setText(mGroupMembersText);

        mGroupSpendsAmount.setText(nf.format(Math.abs(mGroup.getTotalSpends())));
        double youOwe = mGroup.getYouOwe();

        // The sign of youOwe picks the header. Negative shows "You Get" with the absolute value
        // (-120 shows 120). Positive shows "You Owe". Zero with a positive share shows "Dues
        // settled" and hides the amount. Zero with no share leaves the title blank.
        if (youOwe < 0) {
            mYouOweTitle.setText("You Get");
            mYouOweAmount.setText(nf.format(Math.abs(youOwe)));
            mYouOweAmount.setVisibility(View.VISIBLE);
            mShowSettlements.setImageResource(R.drawable.ic_expand_arrow_red);
        } else if ( youOwe > 0) {
            mYouOweTitle.setText("You Owe");
            mYouOweAmount.setText(nf.format(youOwe));
            mYouOweAmount.setVisibility(View.VISIBLE);
            mShowSettlements.setImageResource(R.drawable.ic_expand_arrow_green);
        } else if( youOwe == 0 && mGroup.getYourShare()>0.0){
            mYouOweTitle.setText("Dues settled");
            mYouOweAmount.setText(nf.format(0));
            mYouOweAmount.setVisibility(View.GONE);
            mShowSettlements.setImageResource(R.drawable.ic_expand_arrow_grey);
        }else{
            mYouOweTitle.setText("");
            mYouOweAmount.setVisibility(View.GONE);
            mShowSettlements.setImageResource(R.drawable.ic_expand_arrow_grey);
        }
        // While the header is open the subtitle lists members; once it is hidden the subtitle
        // carries the balance, such as "You Owe ₹120" depending on nf's currency.
        if(mSettlementScrollView.getVisibility() == View.VISIBLE){
            onSectionAttached(mGroupName,mGroup.getSpannableMemberNames(this,2).toString(),mGroupColor);
        }else {
            onSectionAttached(mGroupName, mYouOweTitle.getText().toString()+(mGroup.getYouOwe() != 0 ?" "+nf.format(Math.abs(mGroup.getYouOwe())):""), mGroupColor);
        }

        if (mGroup.getMemberBalances() != null) {
            for (WalnutMBalance balance : mGroup.getMemberBalances()) {
                Log.d(TAG, "----- from : " + balance.getMFrom() + " to : " + balance.getMTo() + " amount : " + balance.getAmount());

                // Where you are the payer, the other person is listed with the negated amount;
                // where you are the payee, with the plain amount. A second balance with the same
                // person overwrites the stored amount instead of adding a row. Example: a balance
                // from you to X of 300 lists X at -300.
                if (Otp.getSelf().equals(balance.getMFrom())) {
                    boolean amountFound = false;
                    for (Contact contact : mMySettlementContacts) {
                        if (TextUtils.equals(contact.getPhoneNo(), balance.getMTo().getMobileNumber())) {
                            contact.amount = -balance.getAmount();
                            amountFound = true;
                        }
                    }
                    if (!amountFound) {
                        Contact contact = Contact.newInstance(this, balance.getMTo(), -balance.getAmount());
                        mMySettlementContacts.add(contact);
                    }
                } else if (Otp.getSelf().equals(balance.getMTo())) {
                    boolean amountFound = false;
                    for (Contact contact : mMySettlementContacts) {
                        if (TextUtils.equals(contact.getPhoneNo(), balance.getMFrom().getMobileNumber())) {
                            contact.amount = balance.getAmount();
                            amountFound = true;
                        }
                    }
                    if (!amountFound) {
                        Contact contact = Contact.newInstance(this, balance.getMFrom(), balance.getAmount().doubleValue());
                        mMySettlementContacts.add(contact);
                    }
                } else {
                    // Balances between two other members become Settle rows with the amount
                    // negated, shown in the others' section.
                    Contact from = Contact.newInstance(this, balance.getMFrom(), 0.0);
                    Contact to = Contact.newInstance(this, balance.getMTo(), 0.0);
                    Settle settle = new Settle(from, to, -balance.getAmount());
                    mOthersSettlements.add(settle);
                }
            }
        }

        // Others' settlements are ordered by the sender's display name. Senders not in local
        // contacts, or with blank names, compare as "Unknown".
        Collections.sort(mOthersSettlements, (lValue
                , rValue) -> {
            String sender = "Unknown", receiver = "Unknown";
            if (lValue.sender.isLocal() && !TextUtils.isEmpty(lValue.sender.getDisplayName())) {
                sender = lValue.sender.getDisplayName();
            }
            if (rValue.sender.isLocal() && !TextUtils.isEmpty(rValue.sender.getDisplayName())) {
                receiver = rValue.sender.getDisplayName();
            }

            return sender.compareTo(receiver);
        });

        mMySettlementAdapter.notifyDataSetChanged();

        // The others' section is hidden when empty here, but notifyExpandCollapseSettlements runs
        // next and shows it again when the group has more than one other member.
        if (mOthersSettlements.size() != 0) {
            mOthersSettlementAdapter.notifyDataSetChanged();
            mOthersBalanceLayout.setVisibility(View.VISIBLE);
            mOthersSettlementList.setVisibility(View.VISIBLE);
        } else {
            mOthersBalanceLayout.setVisibility(View.GONE);
            mOthersSettlementList.setVisibility(View.GONE);
        }

        notifyExpandCollapseSettlements();

        reloadTransactions();

        if(footerView == null ) {
            footerView = new View(GroupViewActivity.this);
        }
        // Hands the adapter a blank view as tall as the measured settlement header.
        footerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mSettlementScrollView.getMeasuredHeight()));
        mSplitTxnAdapter.setHeaderViewHeightView(footerView);
    }

    /**
     * Reloads the group's split transactions from the database, links settlements to their
     * payment transactions, marks the entries that follow a group settlement and merges in
     * pending local entries before sorting by date.
     */
    final void reloadTransactions() {
        // previousCount is the item count before reloading, minus one. It is compared at the end
        // to decide whether the list grew.
        int previousCount = mSplitTxnAdapter.getItemCount() -1;

        mSplitTxns.clear();
        mSplitTxns.addAll(mDBHelper.getSplitTransactionsByGroupUUID(mGroup.getUUID()));
        ArrayList<PaymentTransaction> paymentTxns = mDBHelper.getPaymentTxnsByGroupUUID(mGroup.getUUID());

        boolean isSettlementPresent = false;
        for(SplitTransaction txn : mSplitTxns){
            if(txn.getDate().getTime() >= Long.MAX_VALUE) {
                Crashlytics.logException(new Exception("20 Dec 5828693 Exception"));
            }

            // Type 6 and type 3 entries are linked to the first payment transaction whose split
            // map names their UUID. The labeled break leaves both loops at the first match.
            if(txn.getType() == 6 || txn.getType() == 3) {
                outerloop:
                for(PaymentTransaction paymentTxn : paymentTxns) {
                    for(PaymentTransaction.PaymentTxnToSplitTxnMap paymentTxnToSplitTxnMap : paymentTxn.getWalnutSplitTxnMap()) {
                        if(TextUtils.equals(paymentTxnToSplitTxnMap.splitTxnUUID, txn.getUUID())) {
                            txn.mLinkedPaymentTxn = paymentTxn;
                            break outerloop;
                        }
                    }
                }
            }

            // This runs in database order, before sorting. The first type 4 entry is marked as the
            // separator, and it and every later entry get pastGroupSettled. Types [1,4,2,4] give
            // separator only at index 1 and past flags F,T,T,T.
            if(txn.getType() == 4) {
                if(!isSettlementPresent){
                    txn.separatorGroupSettled = true;
                }
                isSettlementPresent = true;
            }
            txn.pastGroupSettled = isSettlementPresent;
        }
        // The empty-state view depends only on database rows, so a screen with only pending local
        // entries still shows it.
        if(mSplitTxns.size() == 0) {
            mDefaultContainer.setVisibility(View.VISIBLE);
            mDefaultContainer.animate().alpha(1f);
        } else {
            mDefaultContainer.animate().alpha(0f);
            mDefaultContainer.setVisibility(View.GONE);
        }

        // Pending entries the database lacks are added back so they stay visible. Ones now stored
        // under the same UUID are dropped from the pending list, since the stored copy replaces
        // them.
        if(mPendingSplitTxns != null) {
            ArrayList<SplitTransaction> splitTransactions = new ArrayList<>();
            for(SplitTransaction pendingTxn : mPendingSplitTxns) {
                boolean containsTxnId = false;
                for(SplitTransaction txn : mSplitTxns) {
                    if(TextUtils.equals(txn.getUUID(), pendingTxn.getUUID()))
                        containsTxnId = true;
                }
                if(!containsTxnId) {
                    mSplitTxns.add(pendingTxn);
                } else {
                    splitTransactions.add(pendingTxn);
                }
            }

            for(SplitTransaction wrongTxn : splitTransactions) {
                mPendingSplitTxns.remove(wrongTxn);
            }
        }

        // Sorts by ascending date. An entry with flag bit 1 or bit 2 set uses its updated-on time,
        // scaled by 1000 into a Date, when that time is positive. All others use their own date.
        Collections.sort(mSplitTxns, (lhsTxn, rhsTxn) -> {
            Date lTxn = ((((lhsTxn.getFlags()&1L) == 0)
                    && (lhsTxn.getFlags()&2L) == 0) ?
                    lhsTxn.getDate() : ((lhsTxn.getUpdatedOnDate().getTime() > 0) ? new Date(lhsTxn.getUpdatedOnDate().getTime()*1000) : lhsTxn.getDate()));
            Date rTxn = ((((rhsTxn.getFlags()&1L) == 0)
                    && ((rhsTxn.getFlags()&2L) == 0) ?
                    rhsTxn.getDate() : ((rhsTxn.getUpdatedOnDate().getTime() > 0) ? new Date(rhsTxn.getUpdatedOnDate().getTime()*1000) : rhsTxn.getDate())));

            return lTxn.compareTo(rTxn);
        });

        // Non-private groups get a synthetic type 14 entry at the top of the list, built by
        // getGroupShareLinkSplitTxn.
        if(!mGroup.isPrivateGroup()) {
            SplitTransaction splitTransaction = getGroupShareLinkSplitTxn();
            mSplitTxns.add(0, splitTransaction);
        }

        mSplitTxnAdapter.notifyDataSetChanged();

        if(mSplitTxns.size() > 0) {
            SplitTransaction lastTxn = mSplitTxns.get(mSplitTxns.size() - 1);
            LinearLayoutManager layoutManager = (LinearLayoutManager) mTxnList.getLayoutManager();

            // xx counts items below the last visible one. With 11 items and the last visible at 8,
            // xx = 11 - 1 - 8 = 2, so the list jumps to the end if it also grew, as it does when
            // previousCount was 9.
            int xx = mSplitTxnAdapter.getItemCount() - 1 - layoutManager.findLastVisibleItemPosition();
            if ((lastTxn.getOwner().equals(Otp.getSelf()) || xx <= 2) && (previousCount < mSplitTxnAdapter.getItemCount() -1))
                mTxnList.scrollToPosition(mSplitTxnAdapter.getItemCount() -1);
        }
    }

    private void onNewDataAvailable(ArrayList<Account> accounts) {
        Log.i(TAG, "-------onNewDataAvailable-------");
        // Redraws are skipped while a delete or leave is running, because those finish the screen
        // on success.
        if (!isDeleting && !isLeavingGroup) {
            showGroupView();
            validateNotification();
        }
    }

    public void addTransactionToGroup(long txnId, String addedByMbNo) {
        Transaction transaction = mDBHelper.getTransaction(txnId);
        // Only a transaction not yet split opens the editor, for request 4466. An already split
        // one just releases the select guard.
        if(!transaction.isTxnSplit()) {
            Intent intent = TransactionSplitActivity.launchIntent(GroupViewActivity.this, mGroupId, transaction.get_id(), null, addedByMbNo);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 4466);
        } else {
            mSelectTxnInProgress = false;
        }
    }

    private void createGroup(Group group, SplitApi.OnCompleteListener listener) {
        // One creation at a time; repeat calls return until the callback clears the flag.
        if (mCreateGroupInProgress) {
            return;
        }
        mCreateGroupInProgress = true;

        SplitApi.createGroup(this, group, mDBHelper, new SplitApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Bundle bundle) {
                if (group.isPrivateGroup()) {
                    WalnutApp.getInstance().sendAppStatsHit("PrivateGroupAdded", GA_Origin, group.getMembers().size());
                } else {
                    WalnutApp.getInstance().sendAppStatsHit("GroupAdded", GA_Origin, group.getMembers().size());
                }

                if (mCreateGroupSnack != null) {
                    mCreateGroupSnack.dismiss();
                    mCreateGroupSnack = null;
                }
                mCreateGroupInProgress = false;

                // On success the stored group is reloaded from the returned id before the caller's
                // listener runs, so the caller sees the created group. Failure shows the server's
                // error text.
                if (status == 0) {
                    if (bundle != null) {
                        long groupId = bundle.getLong("GroupId", -1);
                        if (groupId != -1) {
                            mGroup = mDBHelper.getGroupById(groupId);
                            listener.OnComplete(status, bundle);
                        }
                    }
                } else {
                    if (bundle != null) {
                        String errorMessage = bundle.getString("ErrorString", null);
                        Log.d(TAG, errorMessage);
                        Snackbar.make(mView, errorMessage, Snackbar.LENGTH_SHORT)
                                .show();
                        listener.OnComplete(status, bundle);
                    }
                }
            }
        });
        // The indefinite snackbar is shown after the call is started and dismissed inside the
        // callback.
        mCreateGroupSnack = Snackbar.make(mView, R.string.creating_group, Snackbar.LENGTH_INDEFINITE);
        mCreateGroupSnack.show();
    }

    private void createTransaction(SplitTransaction splitTxn) {
        // Splits in groups of type 5, 6 or 7 first create the group on the server. The retry reads
        // mGroup, which createGroup replaced with the stored group.
        if ((mGroup.getType() == 5) || (mGroup.getType() == 6)
                || (mGroup.getType() == 7)) {
            createGroup(mGroup, new SplitApi.OnCompleteListenerHelper() {
                @Override
                public void OnComplete(int status, Bundle bundle) {
                    super.OnComplete(status, bundle);
                    if (status == 0)
                        createTransaction(splitTxn);
                }
            });
            return;
        }

        SplitApi.createTransaction(this, splitTxn, mDBHelper,
                new SplitApi.OnCompleteListenerHelper() {
                    @Override
                    public void OnComplete(int status, Bundle bundle) {
                        Log.d(TAG, "status " + status + " bundle " + bundle);

                        // The analytics hits go out before the isFinishing check, so a split is
                        // counted even when the screen has closed.
                        WalnutApp.getInstance().sendAppStatsHit("SplitAdded", GA_Origin, (long)splitTxn.getAmount());
                        if(splitTxn.mSplitEqually)
                            WalnutApp.getInstance().sendAppStatsHit("SplitStatus", "Equally", 1);
                        else
                            WalnutApp.getInstance().sendAppStatsHit("SplitStatus", "Unequally", 1);

                        if (isFinishing())
                            return;

                        if (status == 0) {
                            if (bundle != null) {
                                String groupUUID = bundle.getString("GroupUUID");
                                long splitTxnID  = bundle.getLong("SplitTxnId",-1);
                                // On success the group is synced again so the stored copy replaces
                                // the pending entry.
                                if( (groupUUID != null) && (splitTxnID != -1)) {
                                    getGroupTransactions(mGroup);
                                }
                            }
                        } else {
                            if (mSnackbar != null && mSnackbar.isShown()) {
                                mSnackbar.dismiss();
                            }

                            if (bundle != null) {
                                String errorMessage = bundle.getString("ErrorString", null);
                                Log.d(TAG, errorMessage);
                            }

                            // On failure the entry becomes type 8 when you own it and 13
                            // otherwise; mRetryListener resends exactly these two types. The
                            // parent transaction is marked as split, then the type is stored and
                            // the list reloaded.
                            if(splitTxn.getOwner().equals(Otp.getSelf()))
                                splitTxn.setType(8);
                            else
                                splitTxn.setType(13);

                            Transaction fullTxn = mDBHelper.getTransactionByUUID(splitTxn.getTxnUUID());
                            if(fullTxn != null) {
                                fullTxn.setIsTxnSplit(true);
                                mDBHelper.updateTransactionDetails(fullTxn);
                            }

                            mDBHelper.updateSplitTxnType(splitTxn);
                            reloadTransactions();
                        }
                    }
                });
    }

    private void updateSplitTransaction(SplitTransaction splitTxn) {
        Log.d(TAG, "Calling updateSplitTransaction");

        // Sets flag bit 1 and clears bit 2 before sending; failure does the reverse. Flags 0b10
        // become 0b01 here, and 0b10 again on failure. mRetryListener checks bit 2 to resend as an
        // update rather than a create.
        splitTxn.setFlags((splitTxn.getFlags()& ~2L) | 1L);
        SplitApi.updateSplitTransaction(this, splitTxn,  new SplitApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Bundle bundle) {
                Log.d(TAG, "status " + status + " bundle " + bundle);

                WalnutApp.getInstance().sendAppStatsHit("SplitEdited", GA_Origin, (long)splitTxn.getAmount());

                if (isFinishing())
                    return;

                if (status == 0) {
                    if (bundle != null) {
                        String groupUUID = bundle.getString("GroupUUID");
                        long splitTxnID  = bundle.getLong("SplitTxnId",-1);
                        if( (groupUUID != null) && (splitTxnID != -1)) {
                            // On success the entry is stored as type 1 and the group synced again.
                            // The list is scrolled to its current end without waiting for the
                            // sync.
                            splitTxn.setType(1);
                            mDBHelper.updateSplitTxnType(splitTxn);
                            getGroupTransactions(mGroup);
                            mTxnList.scrollToPosition(mSplitTxnAdapter.getItemCount()-1);
                        }
                    }
                } else {
                    if (mSnackbar != null && mSnackbar.isShown()) {
                        mSnackbar.dismiss();
                    }

                    if (bundle != null) {
                        String errorMessage = bundle.getString("ErrorString", null);
                        Log.d(TAG, errorMessage);
                    }

                    // Same failure marking as in createTransaction: type 8 for your own entries
                    // and 13 for others, now also with bit 2 so the retry chooses update.
                    if(splitTxn.getOwner().equals(Otp.getSelf()))
                        splitTxn.setType(8);
                    else
                        splitTxn.setType(13);

                    splitTxn.setFlags((splitTxn.getFlags()& ~1L) | 2L);
                    mDBHelper.createOrUpdateSplitTransaction(splitTxn);
                    reloadTransactions();
                }
            }
        });
    }

    /**
     * Only the opening case does anything: member names need no animation, so the state simply
     * becomes 0. Callers have already set -1 before closing it.
     */
    private void animateGroupMemberText(boolean start){
        if(start){
            currentlyShowing = 0;
        }
    }

    private void animateGroupSpendsList(boolean start) {
        // Measured once, using the screen width as an upper bound and unlimited height, so the
        // animation knows the list's natural height.
        if (mYourShareListHeight == 0) {
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            int width = size.x;

            int measureWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int measuredHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mYourShareList.measure(measureWidthSpec, measuredHeightSpec);
            mYourShareListHeight = mYourShareList.getMeasuredHeight();
        }

        if (mYourShareListHeight != 0) {
            ValueAnimator va;
            // Opening clears the comment field's focus and hides the keyboard, then grows the
            // height from 0 to the measured value over 300ms. The list is made visible at the
            // start and the state set to 1 at the end.
            if (start) {
                mCommentET.clearFocus();
                mInputMethodManager.hideSoftInputFromWindow(mCommentET.getApplicationWindowToken(), 0);

                va = ValueAnimator.ofInt(0, mYourShareListHeight);
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mYourShareList.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        currentlyShowing = 1;
                    }
                });
            } else {
                // Closing shrinks from the measured height to 0 and hides the list at the end. It
                // sets no state; the caller already did.
                va = ValueAnimator.ofInt(mYourShareListHeight, 0);

                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mYourShareList.setVisibility(View.GONE);
                    }
                });
            }

            // Each frame writes the animated value into the layout height and requests layout,
            // which moves the content below.
            va.addUpdateListener(animation -> {
                int animProgess = (Integer) animation.getAnimatedValue();
                mYourShareList.getLayoutParams().height = animProgess;
                mYourShareList.requestLayout();
            });

            va.setInterpolator(new AccelerateDecelerateInterpolator());
            va.setDuration(300);
            va.start();
            // The running animator is kept in the view's tag so hideAllDropDownLists can end it
            // early.
            mYourShareList.setTag(va);
        } else {
            // When measurement gives 0, the list is toggled at once without animating, and opening
            // sets the state directly.
            if(start) {
                mYourShareList.setVisibility(View.VISIBLE);
                currentlyShowing = 1;
            } else {
                mYourShareList.setVisibility(View.GONE);
            }
        }
    }

    private void animateYouSpentList(boolean start) {
        // Same flow as animateGroupSpendsList for the you-spent list, with the state set to 2 when
        // the opening ends.
        if (mYouSpentListHeight == 0) {
            mYouSpentList.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mYouSpentListHeight = mYouSpentList.getMeasuredHeight();
        }

        if (mYouSpentListHeight != 0) {
            ValueAnimator va;
            if (start) {
                mCommentET.clearFocus();
                mInputMethodManager.hideSoftInputFromWindow(mCommentET.getApplicationWindowToken(), 0);

                va = ValueAnimator.ofInt(0, mYouSpentListHeight);
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mYouSpentList.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        currentlyShowing = 2;
                    }
                });
            } else {
                va = ValueAnimator.ofInt(mYouSpentListHeight, 0);

                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mYouSpentList.setVisibility(View.GONE);
                    }
                });
            }

            va.addUpdateListener(animation -> {
                int animProgess = (Integer) animation.getAnimatedValue();
                mYouSpentList.getLayoutParams().height = animProgess;
                mYouSpentList.requestLayout();
            });

            va.setInterpolator(new AccelerateDecelerateInterpolator());
            va.setDuration(300);
            va.start();
            mYouSpentList.setTag(va);
        } else {
            if(start) {
                mYouSpentList.setVisibility(View.VISIBLE);
                currentlyShowing = 2;
            } else {
                mYouSpentList.setVisibility(View.GONE);
            }
        }
    }

    private void animateSettlementList(boolean start){
        // Same flow for the settlement container, with the state set to 3.
        // updateSettleContainerLayout also writes this cache, so expanding or collapsing a balance
        // section changes the animation's target.
        if(mSettlementContainerHeight ==0){
            mSettlementListContainer.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mSettlementContainerHeight = mSettlementListContainer.getMeasuredHeight();

        }
        if(mSettlementContainerHeight!=0){
            ValueAnimator va;
            if(start){
                mCommentET.clearFocus();
                mInputMethodManager.hideSoftInputFromWindow(mCommentET.getApplicationWindowToken(),0);

                va = ValueAnimator.ofInt(0, mSettlementContainerHeight);
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mSettlementListContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        currentlyShowing = 3;
                    }
                });

            }else{
                va = ValueAnimator.ofInt(mSettlementContainerHeight, 0);
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mSettlementListContainer.setVisibility(View.GONE);
                    }
                });
            }

            va.addUpdateListener(animation -> {
                int animProgess = (Integer) animation.getAnimatedValue();
                mSettlementListContainer.getLayoutParams().height = animProgess;
                mSettlementListContainer.requestLayout();
            });

            va.setInterpolator(new AccelerateDecelerateInterpolator());
            va.setDuration(300);
            va.start();
            mSettlementListContainer.setTag(va);
        }else{
            // With no measured height, opening only records the state; visibility is left as it
            // is.
            if(start) {
                currentlyShowing = 3;
            } else {
                mSettlementListContainer.setVisibility(View.GONE);
            }
        }
    }

    private void hideAllDropDownLists(){
        if(currentlyShowing == 1){//spend list is visisble
            currentlyShowing = -1;
            animateGroupSpendsList(false);
            animateGroupMemberText(true);
        }else  if(currentlyShowing == 2){
            currentlyShowing = -1;
            animateYouSpentList(false);
            animateGroupMemberText(true);
        }else  if(currentlyShowing == 3){//settlement list container is visible
            currentlyShowing = -1;
            animateSettlementList(false);
            animateGroupMemberText(true);
        }else if(currentlyShowing == -1){//animation is running abort it!
            if(mYourShareList.getTag()!= null && mYourShareList.getTag() instanceof ValueAnimator){
                ((ValueAnimator)mYourShareList.getTag()).end();
            }
            if(mYouSpentList.getTag()!= null && mYouSpentList.getTag() instanceof ValueAnimator){
                ((ValueAnimator)mYouSpentList.getTag()).end();
            }
            if(mSettlementListContainer.getTag()!= null && mSettlementListContainer.getTag() instanceof ValueAnimator){
                ((ValueAnimator)mSettlementListContainer.getTag()).end();
            }

            mYourShareList.setVisibility(View.GONE);
            mYouSpentList.setVisibility(View.GONE);
            mSettlementListContainer.setVisibility(View.GONE);
            animateGroupMemberText(true);
        }
    }

    /**
     * Turns flings on the transaction list into swipe calls. Only onSwipeBottom acts; the other
     * three directions are empty.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed for the detector to go on and report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The dominant axis decides the direction. Both the distance and the speed on that
                // axis must exceed 20, in pixels and pixels per second; a 15px flick is ignored.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 20 && Math.abs(velocityX) > 20) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else if (Math.abs(diffY) > 20 && Math.abs(velocityY) > 20) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
                // result becomes true for every fling, whether or not it passed the thresholds. It
                // stays false only when an exception was thrown.
                result = true;

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        public void onSwipeRight() {
        }

        public void onSwipeLeft() {
        }

        public void onSwipeBottom() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mTxnList.getLayoutManager();
            View view = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());

            // Acts only when the first item is at position 0 and its top sits above the header's
            // measured height, meaning the list is at its very top.
            if ((view.getTop() >= mSettlementScrollView.getMeasuredHeight()) ||
                    (layoutManager.findFirstVisibleItemPosition() != 0))
                return;

            // Closes the open drop-down back to member names, then hides the header once, guarded
            // by isAnimating.
            if (currentlyShowing == 3) {
                currentlyShowing = -1;
                animateSettlementList(false);
                animateGroupMemberText(true);
            } else  if(currentlyShowing == 2){
                currentlyShowing = -1;
                animateYouSpentList(false);
                animateGroupMemberText(true);
            } else if (currentlyShowing == 1) { //spend list is visisble
                currentlyShowing = -1;
                animateGroupSpendsList(false);
                animateGroupMemberText(true);
            }

            if (!isAnimating) {
                isAnimating = true;
                showTopContainerWithAnimation(false);
            }
        }

        public void onSwipeTop() {
        }
    }

    /**
     * mCreateGroupInProgress and mCreateGroupSnack belong to createGroup: the flag stops parallel
     * creation and the snackbar shows progress until its callback.
     */
    private boolean mCreateGroupInProgress = false;
    private Snackbar mCreateGroupSnack = null;
    private ImageView mSmartSettleInfoIV;

    /**
     * Set while the transaction picker or the split editor it leads to is open, so repeated taps
     * on the add button start only one.
     */
    private boolean mSelectTxnInProgress = false;

    /**
     * Set when a split's bottom sheet is shown and cleared by onBottomSheetFragmentDismiss.
     */
    boolean mIsBottomSheetShown = false;
    private View.OnClickListener mTxnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mGroup == null)
                return;
            // The adapter tags each row with its holder, and the holder type decides the action.
            // Type 1 split rows open the bottom sheet. Settlement rows open payment details when a
            // matching payment exists.
            if(view.getTag() instanceof  SplitTxnAdapter.SplitTxnHolder) {
                SplitTxnAdapter.SplitTxnHolder holder = (SplitTxnAdapter.SplitTxnHolder) view.getTag();
                if (holder == null || holder.splitTxn == null)
                    return;

                SplitTransaction splitTxn = holder.splitTxn;
                if (splitTxn.getType() == 1) {
                    if(mIsBottomSheetShown)
                        return;

                    mIsBottomSheetShown = true;
                    if(!bottomSheetDialogFragment.isAdded()) {
                        final Bundle args = new Bundle();
                        args.putString(SplitTxnBottomSheetFragment.EXTRA_KEY_SPLIT_TXN_UUID, splitTxn.getUUID());
                        args.putString(SplitTxnBottomSheetFragment.EXTRA_KEY_GROUP_UUID, mGroup.getUUID());
                        bottomSheetDialogFragment.setArguments(args);

                        // The fragment is not shown once the screen is finishing or paused. The
                        // flag stays set in that case, so taps are ignored until a dismiss
                        // callback clears it.
                        if (!isFinishing() && isResumed) {
                            bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                        }
                    }
                }
            } else if(view.getTag() instanceof  SplitTxnAdapter.SplitSettlementHolder) {
                SplitTxnAdapter.SplitSettlementHolder holder = (SplitTxnAdapter.SplitSettlementHolder) view.getTag();
                if (holder == null || holder.splitTxn == null)
                    return;

                SplitTransaction splitTxn = holder.splitTxn;
                // For a type 3 settlement, payment details open when showSettlement finds a
                // payment linked to it. Otherwise a toast summarises who received how much from
                // whom, with the receiver taken from the formatted name or the point-of-sale text.
                if (3 == splitTxn.getType()) {
                    String owner = (splitTxn.getOwner().name == null) ? splitTxn.getOwner().number : splitTxn.getOwner().name;
                    String receiver = (splitTxn.getReceiver() != null) ?
                            splitTxn.getFormattedReceiverName(GroupViewActivity.this) : splitTxn.getPos();
                    String info = receiver + " received " + nf.format(splitTxn.getAmount()) + " from " + owner;

                    if(!showSettlement(splitTxn))
                        Toast.makeText(GroupViewActivity.this, info, Toast.LENGTH_SHORT).show();
                } else if(6 == splitTxn.getType()) {
                    showSettlement(splitTxn);
                } else if (splitTxn.getType() == 16
                    || splitTxn.getType() == 17
                    || splitTxn.getType() == 15){
                    startActivity(UPIPaymentDetailsActivity
                            .launchIntent(GroupViewActivity.this,splitTxn.mLinkedPaymentTxn.getUUID())
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            }
        }
    };
    private View.OnLongClickListener mTxnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if(view.getTag() instanceof SplitTxnAdapter.SplitTxnHolder) {
                SplitTxnAdapter.SplitTxnHolder holder = (SplitTxnAdapter.SplitTxnHolder) view.getTag();
                if(holder!= null && holder.splitTxn!= null) {
                    SplitTransaction transaction = holder.splitTxn;
                    // Long-press delete is offered only for entries you own or added, whose type
                    // isAllowToDelete accepts. Returning true stops the click from firing as well.
                    boolean isSelfTransaction = transaction.getOwner().equals(Otp.getSelf()) || (transaction.getAddedBy()!= null && transaction.getAddedBy().number.equals(Otp.getSelf().number));
                    if (isSelfTransaction && isAllowToDelete(transaction.getType())) {
                        deleteSplitTransaction(transaction);
                        return true;
                    }
                }
            }
            return false;
        }
    };

    private void deleteSplitTransaction(SplitTransaction splitTxn) {
        if(splitTxn == null) {
            return;
        }

        // The same ownership and type check as the long-press runs again here, because
        // deleteTransaction from the bottom sheet also calls this.
        boolean isSelfTransaction = splitTxn.getOwner().equals(Otp.getSelf()) || (splitTxn.getAddedBy()!= null &&splitTxn.getAddedBy().number.equals(Otp.getSelf().number));
        if(!(isSelfTransaction && isAllowToDelete(splitTxn.getType())))
            return;

        String deleteAlertMessage = "";
        // Types 1, 8 and 13 are confirmed as a split bill and types 2, 9 and 10 as a comment.
        if (1 == splitTxn.getType() || 8 == splitTxn.getType() || 13 == splitTxn.getType()) {
            deleteAlertMessage = getString(R.string.alert_del_confrm, "split bill");
        } else if (2 == splitTxn.getType() || 9 == splitTxn.getType() || 10 == splitTxn.getType()) {
            deleteAlertMessage = getString(R.string.alert_del_confrm, "comment");
        }

        AlertDialog.Builder deleteAlert = new AlertDialog.Builder(GroupViewActivity.this, R.style.WalnutAlertDialogTheme);
        GroupViewActivity activity = GroupViewActivity.this;

        deleteAlert.setMessage(deleteAlertMessage)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    String progressMessage = null;
                    if (1 == splitTxn.getType() || 13 == splitTxn.getType()
                            || 8 == splitTxn.getType()) {
                        progressMessage = activity.getResources().getString(R.string.deleting_split);
                        WalnutApp.getInstance().sendAppStatsHit("SplitDeleted", null, 1);
                    } else if (2 == splitTxn.getType()) {
                        progressMessage = activity.getResources().getString(R.string.deleting_comment);
                        WalnutApp.getInstance().sendAppStatsHit("CommentDeleted", null, 1);
                    }

                    // The indefinite progress snackbar stays until the sync after a successful
                    // delete, or until the failure branch replaces it with the server's error.
                    mSnackbar = Snackbar.make(mTxnList, progressMessage, Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();

                    SplitApi.deleteSplitTransactionAndComment(activity, splitTxn,
                        new SplitApi.OnCompleteListenerHelper() {
                            @Override
                            public void OnComplete(int status, Bundle bundle) {
                                if (isFinishing())
                                    return;

                                if (status == 0) {
                                    getGroupTransactions(mGroup);
                                    // Deleting a split changes balances, so the navigation
                                    // drawer's group entry is refreshed too.
                                    if (1 == splitTxn.getType() || 13 == splitTxn.getType()
                                            || 8 == splitTxn.getType()) {
                                        WalnutApp.getInstance().updateNavDrawerGroups(mGroup);
                                    }
                                } else {
                                    Log.d(TAG, "Failure " + bundle);

                                    if(mSnackbar != null && mSnackbar.isShown()) {
                                        mSnackbar.dismiss();
                                    }
                                    if(bundle != null) {
                                        String message = bundle.getString("ErrorString");
                                        if (message != null) {
                                            mSnackbar = Snackbar.make(mTxnList, message, Snackbar.LENGTH_SHORT);
                                            mSnackbar.show();
                                        }
                                    }
                                }
                            }
                        });
                })
                .setNegativeButton(R.string.cancel, null);
        deleteAlert.show();
    }

    final void getGroupTransactions(Group group) {
        Log.d(TAG, "Getting group transactions");
        if(group == null) {
            return;
        }

        // Only the two group types with server data are synced; others return without touching the
        // spinner.
        if ((group.getType() != Group.Type.SELF) && (group.getType() != Group.Type.MULTI_USER))
            return;

        ArrayList<String> groupUUIDs = new ArrayList<>();
        groupUUIDs.add(group.getUUID());

        SplitApi.getGroupTransactions(this, groupUUIDs, mDBHelper, mLocalBroadcastManager,
                new SplitApi.OnCompleteListenerHelper() {
                    @Override
                    public void OnComplete(int status, Bundle bundle) {
                        if (isFinishing())
                            return;

                        if(mSnackbar != null && mSnackbar.isShown()) {
                            mSnackbar.dismiss();
                        }

                        // Status 1 shows the server's error, or a network hint when the bundle has
                        // none.
                        if(status == 1) {
                            String message = bundle.getString("ErrorString", "Check network settings and retry");
                            Snackbar.make(mTxnList, message, Snackbar.LENGTH_SHORT).show();
                        }

                        // Re-enables the comment box that uploadComment's progress callback
                        // disabled.
                        if (mCommentContainer != null && !mCommentContainer.isEnabled()) {
                            mCommentContainer.setEnabled(true);
                        }

                        int endTarget = (int) TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                        // Moves the spinner's start to just above the header (header height minus
                        // circle diameter) and its end 80dp below the header, then stops and
                        // disables it.
                        mSwipeRefreshLayout
                                .setProgressViewOffset(false, mSwipeRefreshStartPoint - mSwipeRefreshLayout.getProgressCircleDiameter(),
                                        mSwipeRefreshStartPoint + endTarget);
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setEnabled(false);

                        // A finished settlement is released here, after the sync, so a new
                        // settlement can start only once the list reflects the last one.
                        if (settleState == SETTLEMENT_UPDATE_COMPLETE)
                            settleState = SETTLEMENT_NONE;
                    }
                },false);
    }

    private boolean isDeleting = false;
    private void deleteGroup(final Group group) {
        // One delete at a time; the flag also stops onNewDataAvailable from redrawing during the
        // call.
        if (isDeleting || (group == null)) {
            return;
        }
        isDeleting = true;

        SplitApi.deleteGroup(this, group, mDBHelper, new SplitApi.OnCompleteListener() {
            @Override
            public void OnComplete(int status, Bundle bundle) {
                WalnutApp.getInstance().sendAppStatsHit("GroupDeleted", TAG, group.getMembers().size());

                if (!isFinishing()) {
                    // Success marks the result to reload groups and closes the screen; failure
                    // shows the error. The flag is cleared in either case.
                    if (status == 0) {
                        setReloadGroups();
                        Toast.makeText(GroupViewActivity.this, getString(R.string.success_del_group), Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (status == 1) {
                        if (bundle != null) {
                            String errorMessage = bundle.getString("ErrorString");
                            Snackbar.make(mTxnList, errorMessage, Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
                isDeleting = false;
            }

            @Override
            public void OnProgress(int progress) {
                // Each progress report from the delete shows a short "deleting" snackbar.
                Snackbar.make(mTxnList, getString(R.string.deleting_group), Snackbar.LENGTH_SHORT)
                        .show();
            }
        });

    }

    /**
     * The settleState cycle: NONE allows a new settlement, IN_PROGRESS while the server call runs,
     * COMPLETE after success until getGroupTransactions' completion sets it back to NONE.
     */
    final static int SETTLEMENT_NONE = 0;
    final static int SETTLEMENT_UPDATE_IN_PROGRESS = 1;
    final static int SETTLEMENT_UPDATE_COMPLETE = 2;

    private void settleTransaction(SplitTransaction transaction) {
        // Only one settlement runs at a time; a second call while one is pending or its sync is
        // unfinished is dropped.
        if (settleState != SETTLEMENT_NONE)
            return;

        settleState = SETTLEMENT_UPDATE_IN_PROGRESS;

        // The entry's owner and amount are wrapped in a Contact for the settle request.
        Contact contact = Contact.newInstance(this, transaction.getOwner(), transaction.getAmount());
        SplitApi.settleTransaction(this, transaction.getUUID(), transaction.getGroupUUID(), contact,
                new SplitApi.OnCompleteListener() {
                    @Override
                    public void OnComplete(int status, Bundle bundle) {
                        WalnutApp.getInstance().sendAppStatsHit("SettlementAdded", null, (long)contact.amount);

                        if (isFinishing())
                            return;

                        // Success marks the entry type 3 and syncs. Failure sets it back to NONE
                        // and marks it type 11, which mRetryListener resends after turning it into
                        // type 6.
                        if (status == 0) {
                            settleState = SETTLEMENT_UPDATE_COMPLETE;

                            getGroupTransactions(mGroup);
                            transaction.setType(3);
                            mSplitTxnAdapter.notifyDataSetChanged();
                        } else if (status == 1) {
                            settleState = SETTLEMENT_NONE;

                            transaction.setType(11);
                            mSplitTxnAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void OnProgress(int progress) {

                    }
                });
    }

    private void uploadComment(Group group, SplitTransaction splitTransaction, SplitApi.OnCompleteListenerHelper listener) {
        // Callers pass null to get the default handling below; only that default exists in this
        // file.
        if(listener == null) {
            listener = new SplitApi.OnCompleteListenerHelper() {
                @Override
                public void OnProgress(int progress) {
                    super.OnProgress(progress);
                    // The comment box is disabled while the upload runs and enabled again on
                    // failure or by the next sync's completion.
                    mCommentContainer.setEnabled(false);
                }

                @Override
                public void OnComplete(int status, Bundle bundle) {
                    WalnutApp.getInstance().sendAppStatsHit("CommentAdded", null, splitTransaction.getNote().length());

                    if (isFinishing())
                        return;

                    // Success turns the pending type 9 entry into type 2 and syncs. Failure marks
                    // it type 10, which mRetryListener turns back into 9 and uploads again.
                    if (status == 0) {
                        splitTransaction.setType(2);
                        mSplitTxnAdapter.notifyDataSetChanged();
                        getGroupTransactions(mGroup);
                    } else {
                        if (mCommentContainer != null && !mCommentContainer.isEnabled()) {
                            mCommentContainer.setEnabled(true);
                        }

                        if (mSnackbar != null && mSnackbar.isShown()) {
                            mSnackbar.dismiss();
                        }

                        if (bundle != null) {
                            String error = bundle.getString("ErrorString");
                            if (error != null) {
                                Snackbar.make(mTxnList, error, Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        splitTransaction.setType(10);
                        mSplitTxnAdapter.notifyDataSetChanged();
                    }
                }
            };
        }

        SplitApi.uploadComment(this, group, splitTransaction, mDBHelper, listener);
    }

    /**
     * Guards leaveGroup like isDeleting guards deleteGroup, and also suppresses redraws in
     * onNewDataAvailable.
     */
    private boolean isLeavingGroup = false;
    private void showLeaveGroupDialog() {
        if (isLeavingGroup || (mGroup == null) || (Otp.getSelf() == null))
            return;

        AlertDialog.Builder leaveAlert = new AlertDialog.Builder(this, R.style.WalnutAlertDialogTheme);
        // A group with a non-zero balance gets the unsettled warning layout inside the dialog.
        if (mGroup.getYouOwe() != 0) {
            leaveAlert.setView(getLayoutInflater().inflate(R.layout.unsettled_layout, null));
        }

        leaveAlert.setMessage(getString(R.string.alert_leave_group))
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveGroup();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void leaveGroup() {
        if (isLeavingGroup || (mGroup == null) || (Otp.getSelf() == null))
            return;
        isLeavingGroup = true;

        // The local group is edited before the call: you become owner and are removed from the
        // members. The edited group is then sent with SplitApi.updateGroup.
        mGroup.setOwner(Otp.getSelf());
        mGroup.removeMember(Otp.getSelf());
        
        SplitApi.updateGroup(this, mGroup,  true, mDBHelper, new SplitApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Bundle bundle) {
                WalnutApp.getInstance().sendAppStatsHit("GroupLeft", TAG, 1);

                if (!isFinishing()) {
                    // Success asks the caller to reload groups and closes the screen; failure with
                    // a bundle shows its error. The flag is cleared in either case.
                    if (status == 0) {
                        setReloadGroups();
                        Toast.makeText(GroupViewActivity.this, getString(R.string.success_leave_group), Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (bundle != null) {
                        String error = bundle.getString("ErrorString");
                        Snackbar.make(mTxnList, error, Snackbar.LENGTH_SHORT).show();
                    }
                }
                isLeavingGroup = false;
            }
        });
    }

    LinearListView.OnItemClickListener mItemClickListener = new LinearListView.OnItemClickListener() {
        // prevView remembers the row clicked before UPI registration started, so the 4547 result
        // can replay the click with a null view.
        View prevView;
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {
            if (view == null && prevView != null)
                view = prevView;

            ContactAdapter.ContactHolder holder = (ContactAdapter.ContactHolder) view.getTag();
            // Clicks are ignored while a settlement is pending (settleState not NONE).
            if (holder == null || settleState != SETTLEMENT_NONE) {
                return;
            }

            // Balances with this person are collected from every stored group of the same privacy
            // as this one. Direct payment is offered only when there is exactly one, and its payee
            // number is this contact's.
            final ArrayList<GroupBalance> groupBalances = getGroupBalances(holder.contact, mGroup.isPrivateGroup());
            if (groupBalances.size() == 1 &&
                    (TextUtils.equals(groupBalances.get(0).balance.getMTo().number, holder.contact.getPhoneNo()))) {
                final GroupBalance groupBalance = groupBalances.get(0);
                final double amount = groupBalance.amount = groupBalance.balance.getAmount();

                // A positive amount with UPI registered pays directly when it lies between 1.0 and
                // the UPI limit. For example, with a limit of 100000, an amount of 250 pays at
                // once, while 0.5 or 150000 first shows the larger-amount dialog, whose button
                // still pays.
                if (amount > 0 && UPIUtil.isUPIRegistrationComplete(GroupViewActivity.this)) {
                    double maxLimit = UPIUtil.getUPIMaxTxnLimit(GroupViewActivity.this);

                    if(!Util.isAmountGreater(amount, maxLimit) && !Util.isAmountLesser(amount, 1.0)) {
                        payToAContact(holder.contact, amount, groupBalances);
                    } else {
                        String body = getResources().getString(R.string.lbl_send_larger_amount_body, nf2.format(1.0), nf2.format(maxLimit));
                        AlertDialog.Builder dialog = new AlertDialog.Builder(GroupViewActivity.this, R.style.WalnutAlertDialogTheme);
                        dialog.setTitle(getResources().getString(R.string.lbl_send_larger_amount_title))
                                .setMessage(body)
                                .setPositiveButton(getResources().getString(R.string.lbl_use_paytm),new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        payToAContact(holder.contact, amount, groupBalances);
                                    }
                                });
                        dialog.show();
                    }
                } else {
                    // Remembered so the click can be replayed once UPI registration completes
                    prevView = view;
                    startActivityForResult(UPIRegistrationActivity.launchIntent(GroupViewActivity.this).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 4547);
                }
            } else {
                // Several balances, or a payee who is someone else, open the friend settlement
                // screen for this one contact; its result, 4467, reloads the list.
                ArrayList<Contact> contactList = new ArrayList<>();
                contactList.add(holder.contact);
                startActivityForResult(FriendsSettlementActivity
                        .launchIntent(GroupViewActivity.this, contactList, 3)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 4467);
            }
        }
    };

    View.OnClickListener mContactClickListener = (View view) -> {
        // The others' settlement rows carry their Contact as the view tag; rows without one are
        // ignored.
        Contact contact = (Contact) view.getTag();
        if(contact != null) {
            handleContactClick(contact);
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener mViewTree = new ViewTreeObserver.OnGlobalLayoutListener() {
        Rect r = new Rect();

        @Override
        public void onGlobalLayout() {
            ActionBar actionBar = getSupportActionBar();
            mainLayout.getWindowVisibleDisplayFrame(r);
            // The keyboard is treated as shown when the visible frame is more than 150px short of
            // the root height, after subtracting the action bar. Root 1920, visible bottom 1100
            // and action bar 168 give 652, so the header is hidden.
            int heightDiff = mainLayout.getRootView().getHeight() - r.bottom;
            if ((actionBar != null ? heightDiff - actionBar.getHeight() : heightDiff) > 150 && !isAnimating) {
                isAnimating = true;
                showTopContainerWithAnimation(false);
            }
        }
    };


    private void payToAContact(Contact contact, double amount, ArrayList<GroupBalance> groupBalances) {
        // Checked again because this can be reached from the larger-amount dialog button.
        if(!UPIUtil.isUPIRegistrationComplete(GroupViewActivity.this))
            return;

        UPIInstrument instrument = mDBHelper.getUPIInstrumentByPhoneNumber(contact.getPhoneNo());
        // Without a stored instrument for the number, a new one is built with a random UUID and
        // the contact's number and name, and it is not saved here.
        if (instrument == null) {
            instrument = new UPIInstrument();
            instrument.setUUID(UUID.randomUUID().toString());
            instrument.setNumber(contact.getPhoneNo());
            instrument.setName(contact.getDisplayName());
            instrument.setUpdatedTime(System.currentTimeMillis());
        }
        sendMoney(instrument, amount, groupBalances);
    }

    private void sendMoney(UPIInstrument instrument, final double amount, final ArrayList<GroupBalance> groupBalances) {
        // An instrument that is neither confirmed nor a bank account goes through VPA validation
        // first. Only one validation dialog exists at a time, and its add callback calls sendMoney
        // again with the validated instrument.
        if (!instrument.isConfirmed() && !instrument.isBankAccount()) {
            if (mVPAValidationDialog == null) {
                mVPAValidationDialog = new VPAValidationDialog(this, new VPAValidationDialog.VPAValidationCallback() {
                    @Override
                    public void OnInstrumentAdd(UPIInstrument instrument) {
                        mVPAValidationDialog = null;
                        sendMoney(instrument, amount, groupBalances);
                    }

                    @Override
                    public void OnCancel() {
                        mVPAValidationDialog = null;
                    }
                })
                        .addAction("SendMoney")
                        .addInstrument(instrument)
                        .show();
            }
        } else {
            // Confirmed instruments open the pre-payment screen with the group balances attached,
            // for request 4463, which reloads the list. An instrument sync also starts in the
            // background.
            Intent intent = UPIPrePaymentActivity.launchIntentForSendMoney(this, amount, instrument, TAG);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(UPIPrePaymentActivity.addGroupBalances(intent, groupBalances), 4463);
            UPIApiService.startServiceToSyncInstruments(this, TAG);
        }
    }

    private ArrayList<GroupBalance> getGroupBalances(Contact contact, boolean removePrivateGroup) {
        ArrayList<GroupBalance> groupBalances = new ArrayList<>();

        ArrayList<Group> groups = WalnutApp.getInstance().getDbHelper().getGroups();
        for (Group group : groups) {
            // Keeps only groups whose privacy equals the flag: the caller passes this group's
            // privacy, so a private group looks only at private groups.
            if (group.isPrivateGroup() != removePrivateGroup)
                continue;

            if (group.getMemberBalances() != null) {
                for (WalnutMBalance balance : group.getMemberBalances()) {
                    if ((Otp.getSelf().equals(balance.getMFrom()) && (contact.getPhoneNo().equals(balance.getMTo().getMobileNumber())))
                        || (Otp.getSelf().equals(balance.getMTo()) && (contact.getPhoneNo().equals(balance.getMFrom().getMobileNumber())))) {
                        // A contact without a display name takes the name from whichever side of
                        // the balance matches its number.
                        if (TextUtils.isEmpty(contact.getDisplayName())) {
                            if (contact.getPhoneNo().equals(balance.getMTo().getMobileNumber())) {
                                contact.setDisplayName(balance.getMTo().getName());
                            } else {
                                contact.setDisplayName(balance.getMFrom().getName());
                            }
                        }

                        GroupBalance groupBalance = new GroupBalance();
                        groupBalance.balance = GroupBalanceSettlement.newInstance(balance);
                        groupBalance.groupName = group.getName();

                        // Single-user group names are shown capitalised: "tRIP" becomes "Trip".
                        if (group.isSingleUserGroup())
                            groupBalance.groupName = String.valueOf(groupBalance.groupName.charAt(0)).toUpperCase() + groupBalance.groupName.substring(1, groupBalance.groupName.length()).toLowerCase();
                        groupBalance.isMultiUserGroup = !group.isSingleUserGroup();
                        groupBalance.groupUUID = group.getUUID();
                        groupBalance.isPrivateGroup = group.isPrivateGroup();
                        groupBalances.add(groupBalance);
                    }
                }
            }
        }

        return groupBalances;
    }

    private void handleContactClick(final Contact contact) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // A negative amount, with UPI payments enabled and no verification needed, goes straight
        // to the pre-payment screen and closes any open drop-down. Every other case builds the
        // contact dialog below.
        if((contact.amount < 0) && (UPIUtil.isUPIPaymentEnabled(this)) && (!Otp.isVerificationRequired(this))) {
            UPIInstrument instrument = mDBHelper.getUPIInstrumentByPhoneNumber(contact.getPhoneNo());
            if (instrument == null) {
                instrument = new UPIInstrument();
                instrument.setUUID(UUID.randomUUID().toString());
                instrument.setNumber(contact.getPhoneNo());
                instrument.setName(contact.getDisplayName());
                instrument.setUpdatedTime(System.currentTimeMillis());
            }
            startActivityForResult(UPIPrePaymentActivity.launchIntentForSendMoney(this, contact.amount, instrument, TAG).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 4463);
            if (currentlyShowing == 3) {//settlement list container is visible
                currentlyShowing = -1;
                animateSettlementList(false);
                animateGroupMemberText(true);
            } else  if(currentlyShowing == 2){
                currentlyShowing = -1;
                animateYouSpentList(false);
                animateGroupMemberText(true);
            } else  if (currentlyShowing == 1) { //spend list is visisble
                currentlyShowing = -1;
                animateGroupSpendsList(false);
                animateGroupMemberText(true);
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(GroupViewActivity.this, R.style.WalnutAlertDialogTheme);
        final View settlementView = getLayoutInflater().inflate(R.layout.settlement_view, null);
        LinearLayout topLayout = (LinearLayout) settlementView.findViewById(R.id.recipient_layout);
        topLayout.setBackgroundColor(mGroupColor);

        //set recepient details
        TextView name = (TextView) settlementView.findViewById(R.id.recipient_info_name);
        TextView phoneNo = (TextView) settlementView.findViewById(R.id.recipient_info_phoneNo);
        final ImageView contactThumb = (ImageView) settlementView.findViewById(R.id.recipient_info_thumb);
        TextView thumbTxt = (TextView) settlementView.findViewById(R.id.recipient_info_thumb_txt);
        final TextView statusTxt = (TextView) settlementView.findViewById(R.id.recipient_info_status);
        final Button recipientInfoCall = (Button) settlementView.findViewById(R.id.recipient_info_call_btn);
        final Button recipientInfoAddToContacts = (Button) settlementView.findViewById(R.id.recipient_info_add_contact_btn);
        final Button settlementBtn = (Button) settlementView.findViewById(R.id.recipient_payment_btn);
        final Button reminderBtn = (Button) settlementView.findViewById(R.id.recipient_settle_reminder_btn);
        final LinearLayout settlementHeaderLO = (LinearLayout) settlementView.findViewById(R.id.settle_header);
        final EditText settlementAmount = (EditText) settlementView.findViewById(R.id.settle_amount);

        name.setTextColor(getResources().getColor(R.color.wcolor_white));
        if(!TextUtils.isEmpty(contact.getDisplayName())) {
            name.setText(contact.getDisplayName());
        } else {
            name.setText("Unknown");
        }

        phoneNo.setTextColor(getResources().getColor(R.color.wcolor_white));
        phoneNo.setText(contact.getPhoneNo());
        if(contact.getThumbnail()!= null){
            contactThumb.setImageDrawable(contact.getThumbnail());
            thumbTxt.setVisibility(View.GONE);
        }

        final String info;
        final String nameStr;
        nameStr = contact.getDisplayName();
        if (TextUtils.isEmpty(nameStr))
            info = "Unknown";
        else
            info = nameStr;

        // A positive amount shows the settle form. The editor is pre-filled with the amount and
        // focused, and the keyboard opens after 200ms so the dialog is on screen first.
        if(contact.amount>0){
            settlementHeaderLO.setVisibility(View.VISIBLE);
            settlementAmount.setTag(contact.amount);
            settlementAmount.setText(String.valueOf(contact.amount));
            settlementAmount.setSelection(settlementAmount.getText().length());
            settlementAmount.requestFocus();
            settlementAmount.postDelayed(() -> mInputMethodManager.showSoftInput(settlementAmount, 0), 200);

            settlementAmount.addTextChangedListener(new TextWatcher() {
                String beforeString;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    beforeString = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String string = s.toString();
                    // More than two decimal places drops the last typed character, so "12.345"
                    // becomes "12.34".
                    if (string.contains(".") && string.substring(string.indexOf(".") + 1).length() > 2) {
                        settlementAmount.setText(string.substring(0, string.length() - 1));
                        string = string.substring(0, string.length() - 1);
                        settlementAmount.setSelection(settlementAmount.getText().length());
                    }

                    double amount;
                    try {
                        amount = Double.parseDouble(string);
                    } catch (NumberFormatException n) {
                        amount = 0;
                        Log.d(TAG, "Invalid number " + s);
                    }

                    // Anything above 999999.99 reverts to the text before the change: typing a
                    // seventh digit into "100000" restores "100000".
                    if (amount > 999999.99) {
                        settlementAmount.setText(beforeString);
                        string = beforeString;
                        settlementAmount.setSelection(settlementAmount.getText().length());

                        try {
                            amount = Double.parseDouble(string);
                        } catch (NumberFormatException n) {
                            Log.d(TAG, "Invalid number " + s);
                        }
                    }

                    // Text that cannot be parsed counts as 0. Anything under 0.01 shows an error
                    // and disables the settle button until a valid amount is typed.
                    if (amount < 0.01d) {
                        settlementAmount.setError("Should be greater than 0");
                        settlementBtn.setEnabled(false);
                        settlementBtn.setTextColor(getResources().getColor(R.color.wcolor_disabled));
                    } else {
                        settlementBtn.setEnabled(true);
                        settlementBtn.setTextColor(getResources().getColor(R.color.wcolor_accent_100));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            statusTxt.setVisibility(View.VISIBLE);
            statusTxt.setText("Settle dues with " + info);
            settlementBtn.setVisibility(View.VISIBLE);

            reminderBtn.setVisibility(View.GONE);
            recipientInfoCall.setVisibility(View.GONE);
        } else if(contact.amount<0){
            settlementHeaderLO.setVisibility(View.GONE);
            statusTxt.setVisibility(View.VISIBLE);
            statusTxt.setText(getString(R.string.settle_dialog_remind_msg, info));
            settlementBtn.setVisibility(View.GONE);
            reminderBtn.setVisibility(View.GONE);
        }else {
            settlementHeaderLO.setVisibility(View.GONE);
            statusTxt.setVisibility(View.GONE);
            settlementBtn.setVisibility(View.GONE);
            reminderBtn.setVisibility(View.GONE);
            recipientInfoCall.setVisibility(View.VISIBLE);
            if(contact.isLocal()) {
                recipientInfoAddToContacts.setVisibility(View.GONE);
            } else {
                recipientInfoAddToContacts.setVisibility(View.VISIBLE);
            }
        }

        recipientInfoAddToContacts.setOnClickListener(v-> {
            // Creates a new Intent to insert a contact
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            // Sets the MIME type to match the Contacts Provider
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

            if(!TextUtils.isEmpty(contact.getDisplayName())) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getDisplayName());
            }

            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getPhoneNo());
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            startActivity(intent);
        });

        recipientInfoCall.setOnClickListener(view -> {
            String phoneNo1 = "tel:" + contact.getPhoneNo();
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNo1));
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Dialing starts only when some app can handle ACTION_DIAL.
            if(getPackageManager().resolveActivity(callIntent, 0) != null) {
                startActivity(callIntent);
            }
        });

        settlementBtn.setOnClickListener(view -> {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            double amount;
            try {
                // Commas are removed before parsing, so "1,250.50" settles 1250.5; unparsable text
                // settles nothing.
                amount = Double.parseDouble(settlementAmount.getText().toString().replace(",", ""));
            } catch (NumberFormatException n) {
                amount = 0;
                Log.d(TAG, "Invalid number " + settlementAmount.getText());
            }

            String transactionUUID = UUID.randomUUID().toString();
            Group.GroupMember receiver = new Group.GroupMember(contact.getDisplayName(), contact.getPhoneNo());

            if(amount != 0) {
                mInputMethodManager.hideSoftInputFromWindow(settlementAmount.getApplicationWindowToken(), 0);

                SplitTransaction splitTransaction = SplitTransaction.newIncompleteSettleInstance(transactionUUID,
                        mGroup.getUUID(), amount, receiver, Otp.getSelf(), null, null, false, false);
                // The entry gets a negative id from its hash code, so it cannot clash with
                // database ids while it waits in the pending list for the server copy.
                splitTransaction.set_id(-splitTransaction.hashCode());

                if(mPendingSplitTxns == null)
                    mPendingSplitTxns = new ArrayList<>();
                mPendingSplitTxns.add(splitTransaction);
                mSplitTxns.add(splitTransaction);
                mSplitTxnAdapter.notifyDataSetChanged();
                mTxnList.scrollToPosition(mSplitTxnAdapter.getItemCount()-1);

                // The entry is shown and scrolled to before the server call, which then marks it
                // type 3 or 11.
                settleTransaction(splitTransaction);
            }
        });

        reminderBtn.setOnClickListener(view -> {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            showSettleReminderDialog(contact);

        });

        builder.setView(settlementView);
        // The dialog is kept in mDialog so the next contact click, the buttons and onDestroy can
        // dismiss it.
        mDialog = builder.show();
    }

    private void createNotification() {
        String values = sp.getString("Pref-NotificationText", null);
        if(TextUtils.isEmpty(values))
            return;

        String[] strings = values.split("\uff0c");
        String[] initialGroupId = strings[0].split(":", 2);

        String messageHeader = "Group messages";
        Group group = mDBHelper.getGroupByUUID(initialGroupId[0]);
        if (group != null) {
            if (group.getType() == Group.Type.SELF)
                messageHeader = "(" + group.getFormattedMemberNamesWithoutSelf(this, 1) + ")";
            else
                messageHeader = "(" + group.getName() + ")";

            if (strings.length > 1)
                messageHeader = "messages " + messageHeader;
            else
                messageHeader = "message " + messageHeader;
        }

        Intent navIntent = new Intent(this, MainActivity.class);
        navIntent.setAction("TxnSplit");
        navIntent.putExtra(Intent.EXTRA_TEXT, initialGroupId[0]);
        navIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code and notification id are both 5009, so each rebuild replaces the previous
        // notification. FLAG_UPDATE_CURRENT refreshes the group UUID extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 5009, navIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        // At most six lines are added, from entry 5 down to 0 when there are more than six. The
        // header count still uses the full number of entries.
        int i = strings.length - 1;
        if (strings.length > 6)
            i = 5;
        for (; i >= 0; i--) {
            String[] s = strings[i].split(":", 2);
            inbox.addLine(s[1]);

            if (!TextUtils.equals(s[0], initialGroupId[0]))
                messageHeader = "Group messages";
        }

        messageHeader = strings.length + " " + messageHeader;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1018")
                .setSmallIcon(R.drawable.ic_expand_arrow_green)
                .setContentTitle(messageHeader)
                .setContentIntent(pendingIntent)
                .setContentText(initialGroupId[1])
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.wcolor_primary_500));

        inbox.setSummaryText("Walnut");
        notificationBuilder.setStyle(inbox);

        notificationManager.notify(5009, notificationBuilder.build());
    }

    private void validateNotification() {
        if (isFinishing() || (mGroup == null))
            return;

        // Only a screen in the foreground clears its group's messages; a paused screen leaves
        // them.
        if (!isResumed)
            return;

        if (Otp.getSelf() == null)
            return;

        String values = sp.getString("Pref-NotificationText", null);
        if(TextUtils.isEmpty(values))
            return;

        StringBuilder sb = new StringBuilder();
        String[] strings = values.split("\uff0c");
        for(String s: strings) {
            String[] pair = s.split(":");
            if(!TextUtils.equals(mGroup.getUUID(), pair[0]))
                sb.append(s + "\uff0c");
        }

        if (!TextUtils.isEmpty(sb)) {
            sb.deleteCharAt(sb.length() - 1);
            sp.edit().putString("Pref-NotificationText", sb.toString()).apply();
            createNotification();
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(5009);
            sp.edit().putString("Pref-NotificationText", null).apply();
        }
    }

    private void settleTransactionReminder(final Group group, final Contact contact, String message) {
        SplitApi.settleTransactionReminder(this, group.getUUID(), contact, message, new SplitApi.OnCompleteListener() {
            @Override
            public void OnComplete(int status, Bundle bundle) {
                // The reminder hit is sent before the isFinishing check, so it is counted even
                // after the screen closes.
                WalnutApp.getInstance().sendAppStatsHit("SendReminder", null, (long)contact.amount);

                if(!isFinishing()) {
                    if(status == 0) {
                        Snackbar.make(mTxnList,
                                getResources().getString(R.string.remind_dues_success), Snackbar.LENGTH_LONG).show();
                    } else if(status == 1) {
                        Snackbar.make(mTxnList,
                                getResources().getString(R.string.remind_dues_failure), Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void OnProgress(int progress) {

            }
        });
    }

    private void showSettleReminderDialog(Contact contact) {
        View view = getLayoutInflater().inflate(R.layout.send_reminder_dialog, null);
        LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.send_reminder_top_ll);
        topLayout.setBackgroundColor(mGroupColor);

        TextView statusTxt = (TextView) view.findViewById(R.id.remind_message_tv);
        final EditText editText = (EditText) view.findViewById(R.id.remind_message_et);
        Button sendReminderBtn = (Button) view.findViewById(R.id.send_reminder);

        final String info;
        final String nameStr;
        nameStr = contact.getDisplayName();
        // The prompt names the contact, falling back to the phone number, and shows the amount in
        // the group's currency.
        if (TextUtils.isEmpty(nameStr))
            info = contact.getPhoneNo();
        else
            info = nameStr;

        statusTxt.setText(getResources().getString(R.string.remind_lender_pay_message, info, nf.format(contact.amount)));

        AlertDialog.Builder builder = new AlertDialog.Builder(GroupViewActivity.this, R.style.WalnutAlertDialogTheme);
        builder.setView(view);
        AlertDialog dialog = builder.show();


        // The typed message is sent as-is, and may be empty; the dialog closes before the server
        // call.
        sendReminderBtn.setOnClickListener(view1 -> {
            dialog.dismiss();
            settleTransactionReminder(mGroup, contact, editText.getText().toString());
        });
    }

    /**
     * Slides the settlement header down to its resting place or up by its own height over 150ms.
     * ViewPropertyAnimator starts on the next frame without start(). The toolbar tag and arrow
     * track the state: TRUE with the arrow turned while hidden.
     */
    private void showTopContainerWithAnimation(boolean show){
        if(show){
            onSectionAttached(mGroupName, mGroup.getSpannableMemberNames(this,2).toString(),mGroupColor);
            if(mSettlementScrollView.getVisibility()== View.GONE){
                mToolbar.setTag(Boolean.FALSE);
                rotateDropDownArrow(false);

                // Showing makes the header visible at the start, stops any list fling, and clears
                // the animator listener at the end so later animations on the same view don't
                // rerun it.
                mSettlementScrollView.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mSettlementScrollView.setVisibility(View.VISIBLE);
                        mTxnList.stopScroll();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSettlementScrollView.animate().setListener(null);
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .translationY(0)
                .setDuration(150);
            }
        }else{
            // Hiding moves the balance summary into the toolbar subtitle so it stays visible
            // without the header.
            onSectionAttached(mGroupName, mYouOweTitle.getText().toString()+(mGroup.getYouOwe() != 0 ?" "+nf.format(Math.abs(mGroup.getYouOwe())):""), mGroupColor);

            if(mSettlementScrollView.getVisibility()== View.VISIBLE){
                mToolbar.setTag(Boolean.TRUE);
                rotateDropDownArrow(true);
                // Hiding sets GONE only at the end, after the header has moved out, and releases
                // isAnimating there.
                mSettlementScrollView.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mTxnList.stopScroll();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSettlementScrollView.animate().setListener(null);
                        mSettlementScrollView.setVisibility(View.GONE);
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .translationY(-mSettlementScrollView.getHeight())
                .setDuration(150);
            }
        }
    }

    private void notifyExpandCollapseSettlements(){
        // The others' balance section is shown for groups with more than one other member, or when
        // any others' settlements exist.
        if(mGroup.getMembersWithoutSelf().size() > 1 || mOthersSettlements.size() > 0) {
            mOthersBalanceLayout.setVisibility(View.VISIBLE);
        } else {
            mOthersBalanceLayout.setVisibility(View.GONE);
        }
        // Applies both sections' saved expanded tags, then measures the container again so the
        // settlement animation targets the new height.
        toggleSettlements(mMySettleExpandBtn,mMySettlementList);
        toggleSettlements(mOthersSettleExpandBtn,mOthersSettlementList);
        updateSettleContainerLayout();
    }

    private void updateSettleContainerLayout(){
        // Pins the container to its measured height and caches it as the settlement list's
        // animation target.
        mSettlementListContainer.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSettlementListContainer.getLayoutParams().height = mSettlementListContainer.getMeasuredHeight();
        mSettlementListContainer.requestLayout();
        mSettlementContainerHeight = mSettlementListContainer.getMeasuredHeight();
    }

    private void toggleSettlements(ImageButton btn,View list){
        Boolean expanded = (Boolean)btn.getTag();
        float rotation;
        // Expanded sections point the arrow to 270 degrees and show their list; collapsed ones
        // point to 90 and hide it.
        if(expanded!=null && expanded){
            rotation = 270f;
        }else{
            rotation = 90f;
        }
        list.setVisibility(expanded?View.VISIBLE:View.GONE);
        btn.animate().rotation(rotation);
    }

    private String mGroupName;
    private ImageView dropDownArrow;
    private EditText mCommentET;
    private ImageButton mCommentSendAddTxn;
    private InputMethodManager mInputMethodManager;
    /**
     * The current step of the settlement cycle; see the SETTLEMENT_ constants.
     */
    private int settleState = SETTLEMENT_NONE;

    private void handleCommentContainer(Context context) {
        // These views are found here, not in onCreate, because onCreate calls this only when the
        // group loaded.
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        mCommentContainer = (LinearLayout) findViewById(R.id.comment_container);
        mCommentET = (EditText) findViewById(R.id.edit_comment);
        mCommentSendAddTxn = (ImageButton) findViewById(R.id.send_comment_btn);
        mCommentSendAddTxn.setImageDrawable(WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_action_add_txn_grey,
                mGroupColor));
        // The send button's Boolean tag records which icon it shows: false for add-transaction,
        // true for send.
        mCommentSendAddTxn.setTag(false);

        mCommentSendAddTxn.setOnClickListener(view -> {
            String comment = mCommentET.getText().toString().trim();
            // An empty or disabled comment box makes the button pick a transaction to split, one
            // picker at a time. Its result arrives as request 4451.
            if(TextUtils.isEmpty(comment) || !mCommentET.isEnabled()) {
                if(mSelectTxnInProgress) {
                    return;
                }
                mSelectTxnInProgress = true;

                Intent intent = new Intent(GroupViewActivity.this, SelectTxnActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction("SelectTxnToSplit");
                intent.putExtra("GroupId", mGroupId);
                startActivityForResult(intent, 4451);
                return;
            }

            SplitTransaction splitTransaction = SplitTransaction
                    .newInstanceFromComment(UUID.randomUUID().toString(), mGroup.getUUID(),comment);
            // The comment is shown at once as a pending type 9 entry with a negative id, then
            // uploaded; uploadComment turns it into type 2 or, on failure, 10.
            splitTransaction.set_id(-splitTransaction.hashCode());
            splitTransaction.setType(9);
            if(mPendingSplitTxns == null)
                mPendingSplitTxns = new ArrayList<>();
            mPendingSplitTxns.add(splitTransaction);
            mSplitTxns.add(splitTransaction);
            mSplitTxnAdapter.notifyDataSetChanged();
            mTxnList.smoothScrollToPosition(mSplitTxnAdapter.getItemCount() - 1);
            uploadComment(mGroup, splitTransaction,null);
            mCommentET.setText("");
        });

        mCommentET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String txt = charSequence.toString().trim();
                // The icon switches to send once the box has text and is enabled, and back to
                // add-transaction when it empties or is disabled. The tag keeps the drawable from
                // being rebuilt on every keystroke.
                if(txt.length() > 0 && !((Boolean)mCommentSendAddTxn.getTag()) && mCommentET.isEnabled()) {
                    mCommentSendAddTxn.setImageDrawable(WalnutResourceFactory.getFilledDrawable(GroupViewActivity.this, R.drawable.ic_action_send, mGroupColor));
                    mCommentSendAddTxn.setTag(true);
                } else if(txt.length() == 0 && ((Boolean)mCommentSendAddTxn.getTag()) || !mCommentET.isEnabled()) {
                    mCommentSendAddTxn.setImageDrawable(WalnutResourceFactory.getFilledDrawable(GroupViewActivity.this, R.drawable.ic_action_add_txn_grey, mGroupColor));
                    mCommentSendAddTxn.setTag(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mCommentET.setOnFocusChangeListener((view, b) -> {
            // Focusing the comment box closes any open drop-down.
            if(b)
                hideAllDropDownLists();
        });

        // Private groups disable chat. The watcher is already attached, so the placeholder text
        // goes through its disabled branch and the button keeps the add-transaction icon.
        // Reminders are hidden in the balance list.
        if(mGroup.isPrivateGroup()){
            mCommentET.setEnabled(false);
            mCommentET.setText("PRIVATE GROUP (Chat disabled)");
            mMySettlementAdapter.setShowReminder(false);
        }

        mSendMoneyBtn = (FloatingActionButton) findViewById(R.id.send_money_btn);
        mSendMoneyBtn.setVisibility(View.GONE);
        mRequestMoneyBtn = (FloatingActionButton) findViewById(R.id.request_money_btn);
        mRequestMoneyBtn.setVisibility(View.GONE);
    }

    private boolean isAllowToDelete(int type) {
        boolean isAllowToDelete = false;
        // The six deletable types are the same ones deleteSplitTransaction has confirmation
        // messages for.
        if(1 == type
                || 8 == type
                || 13 == type
                || 2 == type
                || 9 == type
                || 10 == type) {
            isAllowToDelete = true;
        }

        return isAllowToDelete;
    }

    private boolean showSettlement(SplitTransaction splitTransaction) {
        // Only payments in the pull-initiated or pull-failed states are searched. The first one
        // mapped to this split opens its details and returns true; false lets the caller fall back
        // to a toast.
        ArrayList<PaymentTransaction> paymentTransactions =
                mDBHelper.getAllPaymentTxns(new int[]{PaymentTransaction.TXN_PULL_INITIATED, PaymentTransaction.TXN_PULL_FAILED}, false);
        if(paymentTransactions != null) {
            for (PaymentTransaction paymentTxn : paymentTransactions) {
                if(paymentTxn.getWalnutSplitTxnMap() != null) {
                    for (PaymentTransaction.PaymentTxnToSplitTxnMap map : paymentTxn.getWalnutSplitTxnMap()) {
                        if (TextUtils.equals(map.splitTxnUUID, splitTransaction.getUUID())) {
                            startActivity(UPIPaymentDetailsActivity
                                    .launchIntent(GroupViewActivity.this, paymentTxn.getUUID())
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            );
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private View.OnClickListener showSpendsClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the you-spent list from any other state. Tapping while it is open closes it
            // back to member names. Every branch sets -1 first, so a tap during a transition does
            // nothing.
            if(currentlyShowing == 0){//memberNames are visible
                currentlyShowing = -1;
                animateGroupMemberText(false);
                animateYouSpentList(true);
            }else if(currentlyShowing == 1){//spend list is visisble
                currentlyShowing = -1;
                animateGroupSpendsList(false);
                animateYouSpentList(true);
            }else if(currentlyShowing == 3){//settlement list container is visible
                currentlyShowing = -1;
                animateSettlementList(false);
                animateYouSpentList(true);
            }else if(currentlyShowing == 2){//you spent list is visisble
                currentlyShowing = -1;
                animateGroupMemberText(true);
                animateYouSpentList(false);
            }

        }
    };
    private View.OnClickListener yourShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern for the group spends list, the target being state 1.
            if(currentlyShowing == 0){//memberNames are visible
                currentlyShowing = -1;
                animateGroupMemberText(false);
                animateGroupSpendsList(true);
            }else  if(currentlyShowing == 2){
                currentlyShowing = -1;
                animateYouSpentList(false);
                animateGroupSpendsList(true);
            }else if(currentlyShowing == 3){//settlement list container is visible
                currentlyShowing = -1;
                animateSettlementList(false);
                animateGroupSpendsList(true);
            }else if(currentlyShowing == 1){
                currentlyShowing = -1;
                animateGroupMemberText(true);
                animateGroupSpendsList(false);
            }
        }
    };
    private View.OnClickListener settlementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern for the settlement list, the target being state 3.
            if(currentlyShowing == 0){//memberNames are visible
                currentlyShowing = -1;
                animateGroupMemberText(false);
                animateSettlementList(true);
            }else if(currentlyShowing == 1){
                currentlyShowing = -1;
                animateGroupSpendsList(false);
                animateSettlementList(true);
            }else if(currentlyShowing == 2){
                currentlyShowing = -1;
                animateSettlementList(true);
                animateYouSpentList(false);
            }else if(currentlyShowing == 3){//settlement list container is visible
                currentlyShowing = -1;
                animateSettlementList(false);
                animateGroupMemberText(true);
            }
        }
    };

    // Shows the split help tips one after another: group, contributions, settlements
    private ViewTreeObserver.OnGlobalLayoutListener tipsListener = new ViewTreeObserver.OnGlobalLayoutListener(){
        // Third and last tip: points at the settlements button and stores the preference so the
        // tips never show again.
        final View.OnClickListener tipsSettleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int locations[] = new int[2];
                mShowSettlements.getLocationOnScreen(locations);
                Help.make(mShowSettlements, locations[0] + mShowSettlements.getWidth(), locations[1], "Click to see details of whom to settle with")
                        .setPosition(true, false)
                        .setTipEnabled(true)
                        .setCalloutGravity(Gravity.RIGHT)
                        .show();

                sp.edit().putBoolean("Pref-SplitHelpShown", true).apply();
                Log.d(TAG, "Split help shown");
            }
        };

        // Second tip: points at the contributions button, and dismissing it shows the settlements
        // tip.
        final View.OnClickListener tipsContriListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int locations[] = new int[2];
                mShowSpends.getLocationOnScreen(locations);
                Help.make(mShowSpends, locations[0], locations[1], "Click to see details of your contributions")
                        .setPosition(true, true)
                        .setTipEnabled(true)
                        .setHorizontallyCentered(true)
                        .setCalloutGravity(Gravity.CENTER_HORIZONTAL)
                        .setDismissListener(tipsSettleListener)
                        .show();
            }
        };

        @Override
        public void onGlobalLayout() {
            // The listener removes itself first so the tips start only on the first layout pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                //noinspection deprecation
                mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            Log.d(TAG, "-- OnGlobalLayoutListener --");
            int locations[] = new int[2];
            mShowYourShare.getLocationOnScreen(locations);
            // First tip: points at the your-share button, and dismissing it shows the
            // contributions tip.
            Help.make(mShowYourShare, locations[0], locations[1], "Click to see details of the group")
                    .setPosition(true, true)
                    .setTipEnabled(true)
                    .setDismissListener(tipsContriListener)
                    .show();
        }
    };

    private View.OnClickListener mActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getTag() instanceof SplitTxnAdapter.SplitSettlementHolder) {
                SplitTxnAdapter.SplitSettlementHolder holder  = (SplitTxnAdapter.SplitSettlementHolder) view.getTag();
                SplitTransaction splitTxn = holder.splitTxn;
                // On a settlement row's action button, a succeeded pull syncs payments. Sub-status
                // 2 on a payment to you shows a try-later toast. Any other state dials the
                // payment's receiver.
                if (splitTxn.mLinkedPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PULL_SUCCEEDED) {
                    PaymentService.startServiceToSyncPayments(GroupViewActivity.this, TAG, false);
                } else if (splitTxn.mLinkedPaymentTxn.getTxnSubStatus() == 2
                        && holder.splitTxn.getReceiver() != null
                        && holder.splitTxn.getReceiver().equals(Otp.getSelf())) {
                    Toast.makeText(GroupViewActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
                }
                else {
                    String phoneNo1 = "tel:" + splitTxn.mLinkedPaymentTxn.getReceiverPhoneNo();
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNo1));
                    if(getPackageManager().resolveActivity(callIntent, 0) != null) {
                        startActivity(callIntent);
                    }
                }
            }
        }
    };

    private View.OnClickListener mSupportListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getTag() instanceof SplitTxnAdapter.SplitSettlementHolder) {
                SplitTxnAdapter.SplitSettlementHolder holder  = (SplitTxnAdapter.SplitSettlementHolder) view.getTag();
                SplitTransaction splitTxn = holder.splitTxn;
                // Opens payment details only for settlements that reloadTransactions linked to a
                // payment.
                if (splitTxn.mLinkedPaymentTxn != null) {
                    startActivity(UPIPaymentDetailsActivity
                            .launchIntent(GroupViewActivity.this, splitTxn.mLinkedPaymentTxn.getUUID()));
                }
            }
        }
    };

    private View.OnClickListener mRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getTag() instanceof SplitTxnAdapter.SplitTxnHolder) {
                SplitTxnAdapter.SplitTxnHolder holder = (SplitTxnAdapter.SplitTxnHolder) view.getTag();
                SplitTransaction splitTxn = holder.splitTxn;
                // Retry turns a failed comment (10) back into pending (9) and uploads it again.
                // Failed splits go from 8 to 7 or 13 to 12 and are resent as an update when flag
                // bit 2 is set, otherwise as a create.
                if (splitTxn.getType() == 10) {
                    splitTxn.setType(9);
                    mSplitTxnAdapter.notifyDataSetChanged();
                    uploadComment(mGroup, splitTxn, null);
                } else if (splitTxn.getType() == 8
                    || splitTxn.getType() == 13) {
                    if (splitTxn.getType() == 8)
                        splitTxn.setType(7);
                    else
                        splitTxn.setType(12);
                    mSplitTxnAdapter.notifyDataSetChanged();

                    if ((splitTxn.getFlags() & 2L) != 0)
                        updateSplitTransaction(splitTxn);
                    else
                        createTransaction(splitTxn);
                }
            } else if (view.getTag() instanceof SplitTxnAdapter.SplitSettlementHolder) {
                SplitTxnAdapter.SplitSettlementHolder holder = (SplitTxnAdapter.SplitSettlementHolder) view.getTag();
                SplitTransaction splitTxn = holder.splitTxn;

                // For settlement rows, a linked payment either syncs (pull succeeded) or dials the
                // receiver. An unlinked type 11 settlement goes back to 6 and is sent again
                // through settleTransaction.
                if (splitTxn.mLinkedPaymentTxn != null) {
                    if(splitTxn.mLinkedPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PULL_SUCCEEDED) {
                        PaymentService.startServiceToSyncPayments(GroupViewActivity.this, TAG, false);
                    } else {
                        String phoneNo1 = "tel:" + splitTxn.mLinkedPaymentTxn.getReceiverPhoneNo();
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNo1));
                        if(getPackageManager().resolveActivity(callIntent, 0) != null) {
                            startActivity(callIntent);
                        }
                    }
                } else {
                    if (splitTxn.getType() == 11) {
                        splitTxn.setType(6);
                        mSplitTxnAdapter.notifyDataSetChanged();
                        settleTransaction(splitTxn);
                    }
                }
            }
        }
    };

    private View.OnClickListener mShowSmartSettleDialogInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GroupViewActivity.this, R.style.WalnutAlertDialogTheme);
            builder.setView(View.inflate(GroupViewActivity.this, R.layout.smart_settle_dialog_layout, null));
            if(!isFinishing()) {
                builder.create();
                builder.show();
            }
        }
    };

    @Override
    public void deleteTransaction(SplitTransaction splitTransaction) {
        Log.d(TAG, "deleteTransaction");
        // The sheet is dismissed before the delete confirmation opens, so the two don't stack.
        if(bottomSheetDialogFragment.isAdded())
            bottomSheetDialogFragment.dismiss();

        deleteSplitTransaction(splitTransaction);
    }

    @Override
    public void editTransaction(SplitTransaction splitTransaction) {
        Log.d(TAG, "editTransaction");
        if(bottomSheetDialogFragment.isAdded())
            bottomSheetDialogFragment.dismiss();
        // Opens the split editor by the split's UUID with no transaction id. Its 4466 result takes
        // the edited branch, which reloads and calls updateSplitTransaction.
        startActivityForResult(TransactionSplitActivity
                .launchIntent(GroupViewActivity.this, mGroupId, -1, splitTransaction.getUUID(), null), 4466);
    }

    @Override
    public void onBottomSheetFragmentDismiss() {
        Log.d(TAG, "onBottomSheetFragmentDismiss");
        // Re-allows showing the bottom sheet on the next split tap.
        mIsBottomSheetShown = false;
    }

    private SplitTransaction getGroupShareLinkSplitTxn(){
        SplitTransaction txn = new SplitTransaction();
        txn.setType(14);
        // A group named "direct", in any letter case, gets the direct-link message; others get the
        // share text with their name.
        if(TextUtils.equals(mGroup.getName().toUpperCase(), "DIRECT")) {
            txn.setNote(getString(R.string.new_direct_link_message));
        } else {
            txn.setNote(getString(R.string.share_group_link,mGroup.getName()));
        }
        // Takes the date of the first entry, which is the earliest after sorting, or now when the
        // list is empty. The entry is then placed at index 0.
        if(mSplitTxns.size()>0)
            txn.setDate(mSplitTxns.get(0).getDate());
        else
            txn.setDate(new Date());
        txn.setOwner(Otp.getSelf());
        return txn;
    }

    private void setReloadData() {
        // Marks the result so the caller reloads its data; finish adds the group id.
        mResultIntent = new Intent();
        mResultIntent.setAction("ReloadData");
        mResultCode = RESULT_OK;
    }

    private void setReloadGroups() {
        // Marks the result so the caller reloads its group list after a delete or leave.
        mResultIntent = new Intent();
        mResultIntent.putExtra("ReloadGroups",true);
        mResultCode = RESULT_OK;
    }
}
