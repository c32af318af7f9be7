/*
 * Lists the user's spends so that one can be picked, either to link to an account name
 * ("SelectTxnToLink") or to split into a group ("SelectTxnToSplit"). The picked transaction id
 * goes back to the caller through setResult. Rows come from DBHelper and are filtered by mode.
 * They are reloaded on first creation, on every new intent and on each local
 * "walnut.app.WALNUT_UPDATE" broadcast received between onStart and onStop. A floating button
 * opens ManualTxnActivity to add a cash spend, and a successful result from it is relayed to the
 * caller with action "ReloadData". The action, account name and group id survive recreation
 * through the saved-instance bundle.
 */
package com.evdevio.walnut.app;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class SelectTxnActivity extends AppCompatActivity {
    private static final String TAG = SelectTxnActivity.class.getSimpleName();

    /**
     * Scroll offset captured on dy == 0 callbacks, which RecyclerView sends after a layout pass.
     * The add-cash button slides back only when scrolling returns the list to this offset.
     */
    private int verticalOffset;
    /**
     * Set true from animation start to animation end so that scroll events arriving mid-slide
     * don't start a competing hide or show animation.
     */
    private boolean isAnimating = false;

    /**
     * Decides both the title setup and the filter in fetchTransactionData. Any value other than
     * the two handled actions yields an empty list.
     */
    public String mAction;
    /**
     * In link mode this is replaced, on first creation, by the full toolbar title, so a restored
     * value already carries the prefix.
     */
    public String mAccountName = null;
    public Group group = null;

    private Toolbar mToolbar;
    private TextView mTitleTV;
    private RecyclerView mTxnListView;
    private TextView mNoDataTV;
    private ImageView mTipArrow;
    private ImageView mCancelTip;
    private CardView mTipCardView;
    private TextView mAddCashTipTV;
    private DBHelper mDBHelper;
    private LinearLayout mToolbarLL;
    private TxnAdapterRecycler mTxnAdapter;
    private int mGroupColor;
    /**
     * -1 when neither the intent nor the saved bundle supplied a group.
     */
    private long mGroupId;
    /**
     * The same instance is handed to the adapter. setupView refills it in place, so the adapter
     * never needs a new list.
     */
    private ArrayList<ShortSms> mTxnList;
    private LocalBroadcastManager mLocalBroadcastManager;
    private FloatingActionButton mAddCashFAB;
    private FrameLayout mAddCashFABFL;
    private SharedPreferences sp;

    /**
     * Only SMS rows of type 3 react, and they are cast to Transaction. A spend with a non-positive
     * amount, for example 0, shows a toast and keeps the screen open. Otherwise its id is returned
     * and the activity finishes. Without an account name, "Origin" is added as well.
     */
    private TxnAdapterRecycler.TxnItemListener mTxnListListener = new TxnAdapterRecycler.TxnItemListener() {
        @Override
        public void onItemClickListener(ShortSms smsArg) {
            if (smsArg != null && smsArg.getSmsType() == 3) {
                Transaction txn = (Transaction) smsArg;
                if (txn.getAmount() > 0) {
                    Intent intent = new Intent();
                    if(!TextUtils.isEmpty(mAccountName)){
                        intent.putExtra("TransactionId", txn.get_id());
                    } else{
                        intent.putExtra("TransactionId", txn.get_id());
                        intent.putExtra("Origin", SelectTxnActivity.class.getSimpleName());
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(SelectTxnActivity.this, getString(R.string.not_a_valid_txn), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onCategoryClicked(ShortSms smsArg) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, " ------ onCreate ---------");

        setContentView(R.layout.activity_select_txn);
        mDBHelper = DBHelper.getInstance(this);
        // The bundle key is "GroupID", written by onSaveInstanceState, while the launching intent
        // uses "GroupId"; each path must keep its own spelling.
        if (savedInstanceState != null) {
            mAction = savedInstanceState.getString("Action");
            mAccountName = savedInstanceState.getString("AccountName");
            mGroupId = savedInstanceState.getLong("GroupID");
        } else {
            mAction = getIntent().getAction();
            mAccountName = getIntent().getStringExtra("AccountName");
            mGroupId = getIntent().getLongExtra("GroupId", -1);
        }
        Log.i(TAG, " mGroupId : " + mGroupId);
        // The lookup runs even for id -1. The screen then needs a non-empty account name to stay
        // open.
        group = mDBHelper.getGroupById(mGroupId);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Without a group or an account name there is nothing to pick for, so the activity closes.
        // Views, the broadcast manager and the list are left unset on this path.
        if (group == null && TextUtils.isEmpty(mAccountName)) {
            finish();
        } else {
            mToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mTitleTV = mToolbar.findViewById(R.id.action_bar_title);
            mTxnListView = findViewById(R.id.list);
            mNoDataTV = findViewById(R.id.no_txn_data_tv);
            mToolbarLL = findViewById(R.id.toolbar_ll);

            // The app's primary color is the fallback tint when no group was found.
            mGroupColor = ContextCompat.getColor(this, R.color.colorPrimary);
            if (group != null) {
                mGroupColor = WalnutResourceFactory.getGroupColor(this, group);
            }

            if (TextUtils.equals(mAction, "SelectTxnToSplit")) {
                setupToolBar(group);
            }

            // Status bar coloring needs API 21. The translucent flag is cleared first, because a
            // translucent status bar ignores setStatusBarColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setStatusBarColor(mGroupColor);
            }

            mTipCardView = findViewById(R.id.cardView);
            mAddCashFAB = findViewById(R.id.add_cash_fab);
            mAddCashFABFL = findViewById(R.id.fab_frame);
            mTipArrow = findViewById(R.id.tip_arrow);
            mCancelTip = findViewById(R.id.cancel_tip);

            // The tip stays hidden once the user has dismissed it, which is recorded by the cancel
            // click below.
            if(sp.getBoolean("tip_UserLearnsAddCashOnBehalf", false)) {
                mTipArrow.setVisibility(View.GONE);
                mTipCardView.setVisibility(View.GONE);
            }

            // In link mode, mAccountName itself is overwritten with the "Select a spend for "
            // text on first creation (a restored name already has it), and the add-cash button
            // is hidden.
            if(TextUtils.equals(mAction, "SelectTxnToLink")) {
                if (savedInstanceState == null) {
                    mAccountName = "Select a spend for " + mAccountName;
                }
                mTitleTV.setText(mAccountName);
                mAddCashFABFL.setVisibility(View.GONE);
            }
            // Dismissal is persisted, so the tip stays hidden on every later launch.
            mCancelTip.setOnClickListener(v -> {
                mTipArrow.setVisibility(View.GONE);
                mTipCardView.setVisibility(View.GONE);
                sp.edit().putBoolean("tip_UserLearnsAddCashOnBehalf", true)
                        .apply();
            });
            mAddCashTipTV = findViewById(R.id.add_cash_tip_tv);
            mAddCashTipTV.setOnClickListener(v -> addCashTransaction(group));

            mAddCashFAB.setOnClickListener(v -> addCashTransaction(group));

            //List Extra Footer
            View fakeFooter = new View(this);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            fakeFooter.setLayoutParams(params);
            fakeFooter.setMinimumHeight(0);
            fakeFooter.setClickable(true);

            mTxnList = new ArrayList<>();
            mTxnAdapter = new TxnAdapterRecycler(this, mTxnList,
                    fakeFooter, null, mTxnListListener, null);
            mTxnAdapter.showDivider(true);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(SelectTxnActivity.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mTxnListView.setLayoutManager(layoutManager);
            mTxnListView.setAdapter(mTxnAdapter);
            // Row changes don't resize the RecyclerView, so it can skip re-measuring itself on
            // adapter updates.
            mTxnListView.setHasFixedSize(true);
            mTxnListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // dy == 0 comes from layout, not from the user, so it marks the resting offset
                    // used by the show branch below.
                    if (dy == 0) {
                        verticalOffset = recyclerView.computeVerticalScrollOffset();
                    }

                    // Scrolling down hides the button frame by sliding it below the screen by its
                    // height plus its bottom margin. For example, a 150 px frame with a 48 px
                    // margin moves 198 px down.
                    if (dy > 0 && !isAnimating) {
                        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                                mAddCashFABFL.getLayoutParams();

                        int bottomMargin = layoutParams.bottomMargin;

                        ViewPropertyAnimator viewPropertyAnimator = mAddCashFABFL.animate()
                                .translationY(mAddCashFABFL.getHeight() + bottomMargin)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(100);

                        viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                isAnimating = true;

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                isAnimating = false;

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                        viewPropertyAnimator.start();
                    } else if (dy != 0 && verticalOffset == recyclerView.computeVerticalScrollOffset() && !isAnimating) {
                        ViewPropertyAnimator viewPropertyAnimator = mAddCashFABFL.animate()
                                .translationY(0)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(100);

                        viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                isAnimating = true;

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                isAnimating = false;

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                        viewPropertyAnimator.start();
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });

            // Must be set before onStart, which registers the update receiver on it.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

            fetchTransactionData();
        }
        // Runs even when finish() was called above, so the screen view is reported in every case.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, " ------ onStart ---------");
        // Registration is paired with the unregister in onStop, so updates are handled only while
        // the screen is started.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, new IntentFilter("walnut.app.WALNUT_UPDATE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, " ------ onPause ---------");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, " ------ onResume ---------");
    }

    /**
     * Only reloads data. The action, account name and group id keep the values read in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, " ------ onNewIntent ---------");
        fetchTransactionData();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        Log.i(TAG, "-------onSaveInstanceState-------");
        super.onSaveInstanceState(b);
        b.putLong("GroupID", mGroupId);
        b.putString("Action", mAction);
        // An empty name is not stored, so a restore reads null for it, and the null-or-empty check
        // in onCreate treats both alike.
        if(!TextUtils.isEmpty(mAccountName)) {
            b.putString("AccountName", mAccountName);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, " ------ onStop ---------");
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, " ------ onDestroy ---------");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only Up, closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                finish();
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads all transactions through getTransactions with every filter null, casts each one to
     * Transaction and keeps those with a positive amount. Link mode keeps any spend that is not
     * already split. Split mode also requires that the spend be an expense, unless its txn type is
     * 7. For example, in split mode an unsplit transaction of amount 250 that isNotAnExpense is
     * kept only when its type is 7. The result, possibly empty, replaces the shown list.
     */
    private void fetchTransactionData() {
        ArrayList<ShortSms> mTempTxnList = new ArrayList<>();
        ArrayList<ShortSms> aTxnList = mDBHelper.getTransactions(null, null, null, null, null, false);
        if (aTxnList != null && aTxnList.size() > 0){
            for (ShortSms sms: aTxnList){
                // Each row returned here is treated as a Transaction, unlike the click listener,
                // which checks the SMS type first.
                Transaction txn = (Transaction)sms;
                if(txn.getAmount() > 0) {
                    if (TextUtils.equals(mAction, "SelectTxnToLink")) {
                        if (!txn.isTxnSplit()) {
                            mTempTxnList.add(sms);
                        }
                    } else if (TextUtils.equals(mAction, "SelectTxnToSplit")) {
                        if (!txn.isTxnSplit() && (!txn.isNotAnExpense() || txn.getTxnType() == 7)) {
                            mTempTxnList.add(sms);
                        }
                    }
                }
            }
        }
        setupView(mTempTxnList);
    }

    /**
     * Builds the split title from the group name. For a SELF-type group, the first member other
     * than the user supplies the name instead. If that member has no name, one is looked up from
     * contacts and written back onto the member object, and the member's number is used when the
     * lookup yields null. It also re-tints the toolbar with the group color.
     */
    private void setupToolBar(Group group) {

        String create = "";

        if (group != null) {
            create = group.getName();
            if (group.getType() == Group.Type.SELF) {
                ArrayList<Group.GroupMember> groupMembers = group.getMembersWithoutSelf();
                if (groupMembers.size() != 0) {
                    Group.GroupMember groupMember = groupMembers.get(0);
                    if (TextUtils.isEmpty(groupMember.name))
                        groupMember.name = ContactsUtil.contactNameLookup(this, groupMember.number);
                    create = (groupMember.name != null ? groupMember.name : groupMember.number);
                }
            }
        }

        mGroupColor = WalnutResourceFactory.getGroupColor(this, group);
        mToolbarLL.setBackgroundColor(mGroupColor);
        mTitleTV.setText(getString(R.string.split_txn_into_with, create));

    }

    /**
     * Clears and refills the adapter's list, then shows either the list or the no-data text.
     * notifyDataSetChanged runs in both cases so the adapter drops old rows.
     */
    private void setupView(ArrayList<ShortSms> mNewTxnList) {
        mTxnList.clear();

        if (mNewTxnList != null && mNewTxnList.size() > 0) {
            mTxnList.addAll(mNewTxnList);
            mNoDataTV.setVisibility(View.GONE);
            mTxnListView.setVisibility(View.VISIBLE);
        } else {
            mNoDataTV.setVisibility(View.VISIBLE);
            mTxnListView.setVisibility(View.GONE);
        }
        mTxnAdapter.notifyDataSetChanged();
    }

    /**
     * Held in a final field so that the exact instance registered in onStart is the one
     * unregistered in onStop.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                fetchTransactionData();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code used by addCashTransaction. A successful cash entry is passed straight
            // back to this screen's caller with origin "SelectTxnActivityCash", and the screen
            // finishes. A cancelled result leaves the list open.
            case 4445:
                if (resultCode == RESULT_OK) {
                    long txnId = data.getLongExtra("TransactionId", -1);
                    String added_by_number = data.getStringExtra("AddedByNumber");
                    Intent intent = new Intent();
                    intent.setAction("ReloadData");
                    intent.putExtra("TransactionId", txnId);
                    intent.putExtra("AddedByNumber", added_by_number);
                    intent.putExtra("Origin", SelectTxnActivity.class.getSimpleName() + "Cash");
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Opens ManualTxnActivity pre-filled with the account of type 7, the group id and the group
     * color. If several accounts have type 7, the last one in the list wins. If none does, the
     * click does nothing. CLEAR_TOP with SINGLE_TOP reuses an existing ManualTxnActivity instance
     * on the back stack instead of stacking a second one.
     */
    private void addCashTransaction(Group group) {
        Intent manualtxnintent = new Intent(SelectTxnActivity.this, ManualTxnActivity.class);
        long atmACId = -1;
        ArrayList<Account> activeAccounts = WalnutApp.getInstance().getAccounts();
        for (Account account : activeAccounts) {
            if (account.getType() == 7) {
                atmACId = account.get_id();
            }
        }
        if (atmACId != -1) {
            manualtxnintent.putExtra("AtmAccountId", atmACId);
            manualtxnintent.putExtra("GroupId", group.get_id());
            manualtxnintent.putExtra("Color", mGroupColor);
            manualtxnintent.putExtra("Origin", SelectTxnActivity.class.getSimpleName());
            manualtxnintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(manualtxnintent, 4445);
        }
    }
}
