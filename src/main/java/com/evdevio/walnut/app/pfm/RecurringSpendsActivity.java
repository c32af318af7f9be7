/*
 * Shows the user's recurring transactions in a list and opens the reminder editor or a
 * confirmation dialog for a tapped row. onCreate builds the toolbar and RecyclerView.
 * loadRecurringSpends then runs RecurringSpendsLoader on an IO thread and hands its result to
 * RecurringSpendsConsumer on the main thread, and both receive this activity. Either row click
 * stores the row's Transaction in selectedTransaction before opening anything. A successful return
 * from the reminder editor reloads the list and sets this activity's own result to OK.
 */
package com.evdevio.walnut.app.pfm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevio.walnut.app.adapters.RecurringTxnAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen.AddNewReminderActivity;
import com.evdevio.walnut.app.databinding.ActivityRecurringSpendsBinding;
import com.evdevio.walnut.app.utility.AppLogger;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class RecurringSpendsActivity extends AppCompatActivity
{
    /**
     * Handed to the adapter in onCreate, so the adapter reads this same list instance; being
     * final, that reference never changes.
     */
    public final ArrayList<ShortSms> recurringTxns = new ArrayList<ShortSms>();

    public WalnutDatabase database;

    public ActivityRecurringSpendsBinding binding;

    public SharedPreferences prefs;

    public CompositeDisposable disposables;
    /**
     * Set by both row click listeners from the tapped view's tag, and the cast assumes each row's
     * tag holds a Transaction.
     */
    public Transaction selectedTransaction;

    public final RecurringClickListener recurringClickListener = new RecurringClickListener();
    class RecurringClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view)
        {
            selectedTransaction = (Transaction)view.getTag();
            // The account is looked up by the transaction's recursion account UUID so the reminder
            // editor opens with both account and transaction.
            Account account = database.getAccount(selectedTransaction.getRecursionAccountUUID(), false);
            // Started for result with REQ_CODE_DLG_REC_TXNS, which onActivityResult matches before
            // reloading.
            startActivityForResult(AddNewReminderActivity.RecurringTxnIntentBuilder.INSTANCE.createRecurringTxnIntent(
                    RecurringSpendsActivity.this, account, selectedTransaction,
                    TAG ), REQ_CODE_DLG_REC_TXNS );
        }
    }

    public final NotRecurringClickListener notRecurringClickListener = new NotRecurringClickListener();
    class NotRecurringClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view)
        {
            // The tapped view is disabled before the dialog opens, so repeated taps cannot stack
            // several dialogs, and the same view is then handed to the dialog's dismiss listener.
            view.setEnabled(false);
            selectedTransaction = (Transaction)view.getTag();
            RecurringSpendsActivity.this.showNotRecurringDialog(view);
        }
    }

    public RecurringTxnAdapter adapter;

    private static final String TAG = "RecurringSpendsActivity";

    /**
     * Preference key recording whether the explanatory info dialog has been shown at least once.
     */
    private final static String PREF_RECURRING_SPENDS_ACTIVITY_DIALOG = "Pref-RecurringSpendsActivityDialogShown";

    /**
     * Used only to recognise the reminder editor's result in onActivityResult.
     */
    private static final int REQ_CODE_DLG_REC_TXNS = 4446;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityRecurringSpendsBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // prefs must be assigned before this check because showInfoDialog writes the same flag
        // through it, so the dialog opens on its own only until it has been shown once.
        if (!prefs.getBoolean(PREF_RECURRING_SPENDS_ACTIVITY_DIALOG, false)) {
            showInfoDialog();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(RecurringSpendsActivity.this,R.color.profile_layout_top));

        Toolbar toolbar = binding.toolbar;
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.recurring_spend_title);
        toolbar.setBackgroundColor(ContextCompat.getColor(RecurringSpendsActivity.this,R.color.profile_layout_top));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // database and disposables must exist before loadRecurringSpends runs at the end of
        // onCreate, and before any row click queries database.
        database = WalnutDatabase.getInstance(this);
        disposables = new CompositeDisposable();

        RecyclerView recyclerView = binding.recyclerView;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new RecurringTxnAdapter(this, recurringTxns, recurringClickListener,
                notRecurringClickListener);

        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);

        // The first load runs only after the adapter has been set on the RecyclerView.
        loadRecurringSpends();
    }

    public final void loadRecurringSpends() {
        AppLogger.debug(TAG, "*************OnNewData**************");
        // Each call adds another subscription to disposables, and onDestroy disposes all of them,
        // so a load still running when the activity is destroyed never reaches
        // RecurringSpendsConsumer.
        disposables.add(
                Observable.fromCallable(new RecurringSpendsLoader(this))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new RecurringSpendsConsumer(this)));
    }


    public final void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecurringSpendsActivity.this, R.style.AppCompatAlertDialogStyle_AndroidX);
        builder.setTitle(R.string.recurring_spends_dialog_title)
                .setMessage(R.string.recurring_spends_dialog_message)
                .setPositiveButton(R.string.ok , null)
                .show();
        // The flag is written as soon as the dialog is shown, not when OK is tapped, so leaving
        // the screen without dismissing it still counts as seen.
        prefs.edit().putBoolean(PREF_RECURRING_SPENDS_ACTIVITY_DIALOG, true).apply();
    }
    private void showNotRecurringDialog(final View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(RecurringSpendsActivity.this, R.style.AppCompatAlertDialogStyle_AndroidX);
        // ConfirmRecurringListener receives this activity, whose selectedTransaction was set by
        // the tap that opened this dialog.
        builder.setPositiveButton(R.string.confirm, new ConfirmRecurringListener(this));
        String title = getString(R.string.not_recurring_spend);
        builder.setTitle(title);
        builder.setNegativeButton(R.string.cancel, new CancelDialogListener());
        builder.setMessage(R.string.delete_confirm_msg);
        builder.setOnDismissListener(new NotRecurringDialogListener(view));
        builder.show();

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.recurring_spends_menu, menu);
        MenuItem item = menu.findItem(R.id.action_help);
        // The help item is forced visible whatever the menu resource declares.
        item.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Help reopens the info dialog on demand and rewrites the already-set flag.
        if(id == R.id.action_help){
            showInfoDialog();
        }else if (id == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // disposables is only assigned partway through onCreate, hence the null check.
        if(disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the reminder editor counts. setResult(RESULT_OK) tells
        // whoever started this screen that a change was made, and the list is reloaded to show it.
        if ((requestCode == REQ_CODE_DLG_REC_TXNS) && (resultCode == RESULT_OK)) {
            setResult(RESULT_OK);
            loadRecurringSpends();
        }
    }
}
