/*
 * Shows a list of transactions for the user to pick from, with the list narrowed by the intent
 * action: link, split, refund or duplicate. onCreate reads its parameters from the launching
 * intent or, after recreation, from the saved bundle, then loads the reference transaction and the
 * group. It finishes at once when there is neither a group nor an account name; otherwise it sets
 * the colours and title, wires up the list and calls loadTransactions. loadTransactions queries
 * TransactionRepository2, keeps the matches and refills the one list the adapter shows. Between
 * onStart and onStop an update broadcast triggers a reload, and an OK result from the group screen
 * is passed back to the caller.
 */
package com.evdevio.walnut.app.standalone;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import compat.ContextColors;

import logging.AppLogger;

import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.repository.CurrentUserProvider;
import com.evdevio.walnut.app.repository.GroupItemMapper;
import com.evdevio.walnut.app.repository.TransactionRepository2;
import com.evdevio.walnut.app.utility.AppUtils;
import com.google.android.gms.internal.measurement.d9_2;

import analytics.AnalyticsTracker;

import broadcast.LocalBroadcaster;

import listeners.AddTxnListener;
import listeners.CancelTipListener;
import listeners.ItemCallback;
import listeners.TipTextListener;

import events.EventsManager;

import databinding.SelectTxnBinding;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SelectTxnActivity extends AppCompatActivity {
    final static String TAG = "SelectTxnActivity";


    public SelectTxnBinding binding;
    public LocalBroadcaster localBroadcastManager;
    public WalnutDatabase database;
    public MerchantTxnAdapter adapter;

    /**
     * Selection mode taken from the intent action. Every check uses TextUtils.equals, so a null or
     * unknown action matches no mode.
     */
    public String action;
    /**
     * From the intent this defaults to -1 when the extra is absent; a restored bundle always has
     * it, because onSaveInstanceState writes it.
     */
    public long groupId;
    public String accountName = null;
    /**
     * A negative value means no account filter: loadTransactions only builds account ids when this
     * is 0 or more.
     */
    public long accountId = -1;
    public boolean showOnlyCredits = false;
    /**
     * Both bounds are epoch milliseconds, and only positive values become dates. The intent
     * default of -1, and 0, leave that side of the range open.
     */
    public long startPoint = 0;
    public long endPoint = -1;
    /**
     * Vertical scroll offset recorded on the last onScrolled call with dy of 0. The scroll
     * listener compares against it before bringing the button back.
     */
    public int scrollOffset;
    public EventsManager helper;
    /**
     * Set while a button slide is running so the scroll listener does not start another one on top
     * of it.
     */
    public boolean isAnimating = false;
    /**
     * Built once in onCreate; used for the toolbar and status bar and passed on to the group
     * screen.
     */
    public int color;
    public String txnUuid;
    public Group group = null;
    /**
     * The same list instance is given to the adapter, so loadTransactions clears and refills it in
     * place instead of replacing it.
     */
    public ArrayList<Transaction> transactions;
    /**
     * Reference transaction looked up by txnUuid. It is passed to every repository query and is
     * the centre of the duplicate search window.
     */
    public Transaction txn;
    public SharedPreferences prefs;

    public final ItemCallback itemCallback = new ItemCallback(9, this);

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.log(TAG, " ------ onStart ---------");
        // Registered here and removed in onStop, so broadcast reloads only happen while the screen
        // is started. The broadcaster is obtained in onCreate.
        localBroadcastManager.registerReceiver(updateReceiver,
                new IntentFilter("walnut.app.WALNUT_UPDATE"));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.log(TAG, " ------ onNewIntent ---------");
        // Reloads with the fields already held; the extras of the new intent are not read.
        loadTransactions();
    }

    public void openGroupActivity(Group group) {
        try {
            // The target activity class is resolved by name at runtime from d9_2.y. If no such
            // class exists, the stack trace is printed and nothing is launched.
            Class<?> cls = Class.forName(d9_2.y);
            Intent intent = new Intent(this, cls);
            intent.putExtra("GroupId", group.get_id());
            intent.putExtra("Color", color);
            intent.putExtra("Origin", "SelectTxnActivity");
            // SINGLE_TOP with CLEAR_TOP reuses a running instance of the target and drops the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 4445 is the one onActivityResult checks before passing the result on.
            startActivityForResult(intent, 4445);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the filters, runs one repository query, keeps the rows that suit the current action
     * and swaps them into the shared list. Either the empty message or the list is shown.
     */
    public void loadTransactions() {
        ArrayList<Transaction> allMatchedTxns = new ArrayList<>();
        int[] txnTypes ;

        // With showOnlyCredits the query asks only for type 17; otherwise it asks for every type
        // in Transaction.getAllExpenseTypes().
        if(showOnlyCredits)
            txnTypes = new int[]{17};
        else
            txnTypes = Transaction.getAllExpenseTypes();

        int[] accountIds;

        // The chosen account comes first, followed by its linked accounts. For example, account 5
        // linked to 8 and 9 gives {5, 8, 9}. Ids are narrowed to int when stored.
        if(accountId >= 0){
            Account account = database.getAccount(accountId);
            ArrayList<Account> linkedAccounts = database.getLinkedAccounts(account.get_id());
            AppLogger.log(TAG,"Linked Accounts size "+linkedAccounts.size());
            int i =0;
            accountIds = new int[1+linkedAccounts.size()];
            accountIds[i++] = account.get_id();
            for(Account linkedAccount : linkedAccounts){
                accountIds[i++] = linkedAccount.get_id();
            }
        }else{
            accountIds = null;
        }
        Date startDate = null;
        // A start of 0 or -1 leaves startDate null, and the same holds for the end bound below.
        if(startPoint > 0){
            startDate = new Date(startPoint);
        }

        Date endDate = null;
        if(endPoint > 0){
            endDate = new Date(endPoint);
        }
        // For duplicates the window is always replaced by seven days either side of the reference
        // date, ignoring startPoint and endPoint. A transaction on day 10 searches days 3 to 17, a
        // shift of 604,800,000 ms each way.
        if(TextUtils.equals(action,"SelectTxnForDuplicate")){
            startDate = new Date(txn.getTxnDate().getTime()-TimeUnit.DAYS.toMillis(7));
            endDate = new Date(txn.getTxnDate().getTime()+TimeUnit.DAYS.toMillis(7));
        }
        TransactionRepository2 transactionRepository = TransactionRepository2.TransactionRepositoryProvider.getInstance(getApplication());
        ArrayList<Transaction> allTxns = transactionRepository.getTransactions(txn,accountIds,txnTypes,
                null,null,startDate,endDate,
                false,0,false,false, false);

        if(allTxns.size()>0) {

            for (Transaction txn : allTxns) {
                // A row is kept only if its amount is above zero, whatever the action; zero and
                // negative amounts are dropped.
                if(txn.getAmount()>0){

                    // Link keeps non-split rows. Split also needs the row to count as an expense,
                    // or to be of type 7. Refund and duplicate keep every positive row, and an
                    // unknown action keeps none, which shows the empty message.
                    if(TextUtils.equals(action,"SelectTxnToLink")){
                        //We are not interested in transactions that are parent transactions;
                        if(!txn.isTxnSplit()){
                            allMatchedTxns.add(txn);
                        }
                    }else if(TextUtils.equals(action,"SelectTxnToSplit")){

                        //We are not interested in transactions that are parent transactions;
                        if (!txn.isTxnSplit() && (!txn.isNotAnExpense() || txn.getTxnType() == 7)){
                            allMatchedTxns.add(txn);
                        }

                    }else if(TextUtils.equals(action,"SelectTxnForRefund")){
                        allMatchedTxns.add(txn);
                    }else if(TextUtils.equals(action,"SelectTxnForDuplicate")){
                        allMatchedTxns.add(txn);
                    }
                }
            }
        }
        // Clearing before the size check means an empty result also empties what the adapter
        // showed before.
        transactions.clear();
        if(allMatchedTxns.size()>0) {
            transactions.addAll(allMatchedTxns);
            binding.noTransactionMsg.setVisibility(View.GONE);
            binding.txnList.setVisibility(View.VISIBLE);
        } else
        {
            binding.noTransactionMsg.setVisibility(View.VISIBLE);
            binding.txnList.setVisibility(View.GONE);
        }
        // A full refresh, since the whole content of the list may have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 4445 is handled. Its transaction id and adder number are
        // copied into a ReloadData result tagged with this origin, and the screen closes.
        if(requestCode == 4445 && RESULT_OK == resultCode) {
            long txnId = data.getLongExtra("TransactionId",-1);
            String phoneNumber = data.getStringExtra("AddedByNumber");
            Intent intent = new Intent();
            intent.setAction("ReloadData");
            intent.putExtra("TransactionId", txnId);
            intent.putExtra("AddedByNumber", phoneNumber);
            intent.putExtra("Origin", "SelectTxnActivityCash");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log(TAG, " ------ onCreate ---------");

        binding = SelectTxnBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        database = WalnutDatabase.getInstance(this);
        this.helper = AnalyticsTracker.get(this);

        // Restoring from the bundle takes priority over the intent. AccountName is saved only when
        // it is non-empty, so a restored empty name comes back as null.
        if(savedInstanceState != null) {
            action = savedInstanceState.getString("Action");
            accountName = savedInstanceState.getString("AccountName");
            groupId = savedInstanceState.getLong("GroupID");
            showOnlyCredits = savedInstanceState.getBoolean("ShowOnlyCredits");
            accountId = savedInstanceState.getLong("AccountId");
            startPoint = savedInstanceState.getLong("StartPoint");
            endPoint = savedInstanceState.getLong("EndPoint");
            txnUuid = savedInstanceState.getString("TxnUUID");
        } else {
            action = getIntent().getAction();
            accountName = getIntent().getStringExtra("AccountName");
            groupId = getIntent().getLongExtra("GroupId", -1);
            showOnlyCredits  = getIntent().getBooleanExtra("ShowOnlyCredits",false);
            accountId = getIntent().getLongExtra("AccountId",-1);
            startPoint = getIntent().getLongExtra("StartPoint",-1);
            endPoint = getIntent().getLongExtra("EndPoint",-1);
            txnUuid = getIntent().getStringExtra("TxnUUID");
        }
        AppLogger.log(TAG," mGroupId : "+groupId);
        // Both lookups run before the early-exit check, because the check depends on group.
        txn = database.getTransaction(txnUuid);
        group = database.getGroup(groupId);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // With no group and no account name the screen closes, and none of the setup below runs.
        if(group == null && TextUtils.isEmpty(accountName)) {
            finish();
        } else {

            setSupportActionBar(binding.toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The colour starts as the default top colour, is replaced by the group colour when
            // there is a group, and is then passed through AppUtils.resolveColor together with the
            // level-0 background colour.
            color = ContextColors.getColor(this,R.color.home_layout_top);

            if (group != null)
                color = GroupItemMapper.ColorResolver.resolve(this,group);

            color = AppUtils.resolveColor(this,
                    ContextColors.getColor(this, R.color.background_color_level0),
                    color);

            // The split title uses the group display name, which is an empty string when there is
            // no group.
            if(TextUtils.equals(action,"SelectTxnToSplit")){
                String groupName = "";
                if(group != null)
                    groupName = group.getDisplayGroupName(this, CurrentUserProvider.getCurrentUser(this));
                binding.toolbarLayout.setBackgroundColor(color);
                binding.title.setText(getString(R.string.txn_selection_string,groupName));
            }

            // Split mode already set the toolbar colour above; this also covers every mode when
            // there is no group.
            if(group==null){
                binding.toolbarLayout.setBackgroundColor(color);
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(color);
            // The tip views stay visible until this preference is true.
            if(prefs.getBoolean("tip_UserLearnsAddCashOnBehalf",false)) {
                binding.tipCallout.setVisibility(View.GONE);
                binding.tipLayout.setVisibility(View.GONE);
            }

            if(TextUtils.equals(action,"SelectTxnToLink")){
                // On first creation this overwrites accountName itself with the prefixed title
                // text, and that text is what gets saved in instance state and restored as is.
                if(savedInstanceState == null)
                    accountName = "Select a spend for "+accountName;
                binding.title.setText(accountName);
                binding.splitFabParent.setVisibility(View.GONE);
            }else if(TextUtils.equals(action,"SelectTxnForRefund")){
                binding.title.setText(getString(R.string.select_a_refund_txn));
                binding.splitFabParent.setVisibility(View.GONE);
            }else if(TextUtils.equals(action,"SelectTxnForDuplicate")){
                binding.title.setText(getString(R.string.select_a_duplicate_txn));
                binding.splitFabParent.setVisibility(View.GONE);
            }

            // Each listener is built with a number and this activity.
            binding.cancelTip.setOnClickListener(new CancelTipListener(7,this));

            binding.tipText.setOnClickListener(new TipTextListener(10,this));

            binding.addTxnFab.setOnClickListener(new AddTxnListener(10,this));

            // Created before the adapter so both refer to the same list that loadTransactions
            // fills.
            transactions = new ArrayList<>();
            adapter = new MerchantTxnAdapter(this,transactions,-1, itemCallback);
            LinearLayoutManager layoutManager = new LinearLayoutManager(SelectTxnActivity.this.getApplicationContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            binding.txnList.setLayoutManager(layoutManager);
            binding.txnList.setAdapter(adapter);
            binding.txnList.setHasFixedSize(true);
            binding.txnList.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // RecyclerView also calls onScrolled with a dy of 0 after a layout pass; that
                    // call records the baseline offset.
                    if(dy == 0)
                        scrollOffset = recyclerView.computeVerticalScrollOffset();

                    // Scrolling down slides the button container off-screen by its height plus its
                    // bottom margin. A 56 px container with a 16 px margin moves 72 px.
                    if(dy > 0 && !isAnimating) {

                        int fabBottomMargin =
                                ((CoordinatorLayout.LayoutParams) binding.splitFabParent.getLayoutParams()).bottomMargin;

                        int offset = binding.splitFabParent.getHeight() + fabBottomMargin;
                        binding.splitFabParent.animate().translationY(offset)
                                .setInterpolator(new LinearInterpolator()).setDuration(100)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        isAnimating = true;
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        isAnimating = false;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) { }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) { }
                                }).start();
                    }

                    else if(dy!=0 && scrollOffset == recyclerView.computeVerticalScrollOffset() && !isAnimating){
                        // Runs for a non-zero dy only when the offset is back at the recorded
                        // baseline and no slide is running; it moves the container back to 0.
                        binding.splitFabParent.animate().translationY(0)
                                .setInterpolator(new LinearInterpolator()).setDuration(100)
                                .setListener(new Animator.AnimatorListener() {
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
                                }).start();
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
            });

            // Obtained before the first load; onStart and onStop use it to register and unregister
            // the receiver.
            localBroadcastManager = LocalBroadcaster.getInstance(getApplicationContext());
            loadTransactions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.log(TAG, " ------ onDestroy ---------");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up button closes the screen and consumes the event.
            finish();
            return true;
        }
        // Any other item also closes the screen before the event is passed to the superclass.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.log(TAG, " ------ onPause ---------");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.log(TAG, " ------ onResume ---------");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        AppLogger.log(TAG,"-------onSaveInstanceState-------");
        super.onSaveInstanceState(outState);
        // Writes the same keys onCreate reads back. For link mode, accountName already holds the
        // prefixed title.
        outState.putLong("GroupID", groupId);
        outState.putString("Action",action);
        outState.putBoolean("ShowOnlyCredits",showOnlyCredits);
        if(!TextUtils.isEmpty(accountName)) {
            outState.putString("AccountName", accountName);
        }
        outState.putLong("AccountId",accountId);
        outState.putLong("StartPoint",startPoint);
        outState.putLong("EndPoint",endPoint);
        outState.putString("TxnUUID", txnUuid);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.log(TAG, " ------ onStop ---------");
        // Removes the receiver registered in onStart.
        localBroadcastManager.unregisterReceiver(updateReceiver);
    }

    /**
     * A single receiver instance, so the object removed in onStop is the same one registered in
     * onStart.
     */
    public final WalnutUpdateReceiver updateReceiver = new WalnutUpdateReceiver();

    class WalnutUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored. The local variable here hides the activity's action
            // field.
            if("walnut.app.WALNUT_UPDATE".equals(action)) {
                loadTransactions();
            }
        }
    }
}
