package com.evdevio.walnut.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.EmailExpensesApi;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Report;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Shows spending for an account, optionally filtered. Chart and list clicks reopen this same
 * activity with a narrower filter, and the activity can back up data and request an emailed
 * report.
 */
public class SpendViewActivity extends AppCompatActivity
        implements WalnutApp.WalnutConnectionCallbacks {
    private final static String TAG = SpendViewActivity.class.getSimpleName();

    private Account mAccount;

    private ArrayList<ShortSms> mTxnList;
    private RecyclerView tListView;

    private FloatingActionButton mAddTxnFAB;

    /**
     * Holds an account ID when mUseAccountId is set, otherwise an account position.
     */
    private int mAccountId;
    private boolean mUseAccountId;
    /**
     * Values used here: 1 category, 2 merchant, 3 tag, 4 transaction type.
     */
    private int mFilterType = 0;
    private String mFilterValue;

    private boolean mMonthSelection;
    /**
     * Passed unchanged to the filtered views opened from the charts.
     */
    private long mStartPoint;

    private SharedPreferences mSp;

    private ArrayList<Account> mLinkedAccounts;
    private DBHelper mDbHelper;
    private Calendar mSDcalendar, mEDcalendar;

    private Snackbar mSnackbar;

    private void showAccountEditDialog() {
        // A dialog cannot be shown for a finishing activity, so nothing is built then.
        if (isFinishing()) {
            return;
        }
        View accountDialogLayout = LayoutInflater.from(this)
                .inflate(2130968830, null);
        EditText displayNameET = (EditText) accountDialogLayout
                .findViewById(R.id.account_edit_display_name);
        EditText displayPanET = (EditText) accountDialogLayout
                .findViewById(R.id.account_edit_display_pan);
        LinearLayout mDisplayPanContainer = (LinearLayout) accountDialogLayout
                .findViewById(R.id.edit_pan_container);
        View mDivider = (View) accountDialogLayout.findViewById(R.id.divider_edit_pan);
        Button cancelBtn = (Button) accountDialogLayout.findViewById(R.id.account_edit_cancel);
        Button resetBtn = (Button) accountDialogLayout.findViewById(R.id.account_edit_reset);
        Button doneBtn = (Button) accountDialogLayout.findViewById(R.id.account_edit_done);
        displayNameET.setText(mAccount.getDisplayName().trim());
        displayNameET.requestFocus();
        displayNameET.setSelection(mAccount.getDisplayName().trim().length());
        displayPanET.setText(mAccount.getFormatedPan());
        // The number field and its divider are hidden when the PAN is "unknown" in any case, or
        // when the account type is 4.
        if ((mAccount.getDisplayPan() != null && "unknown"
                .equalsIgnoreCase(mAccount.getDisplayPan())) || mAccount.getType() == 4) {
            mDisplayPanContainer.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);

        }

        AlertDialog.Builder accountDialBuilder = new AlertDialog.Builder(this,
                2131427395);
        accountDialBuilder.setView(accountDialogLayout);
        final AlertDialog dialog = accountDialBuilder.show();
        cancelBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(displayNameET.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        resetBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Clears errors and restores the stored values, discarding the current input.
                displayNameET.setError(null);
                displayPanET.setError(null);
                displayNameET.setText(mAccount.getDisplayName().trim());
                displayNameET.requestFocus();
                displayNameET.setSelection(mAccount.getDisplayName().trim().length());
                displayPanET.setText(mAccount.getFormatedPan());
            }
        });
        doneBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                String name = displayNameET.getText().toString().trim();
                String pan = displayPanET.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    // The trimmed text is written back so a blank entry shows empty next to its
                    // error. The name is checked before the number.
                    displayNameET.setText(name);
                    displayNameET.setError("Enter Account Name");
                } else if (TextUtils.isEmpty(pan)) {
                    displayPanET.setText(pan);
                    displayPanET.setError("Enter Account Number");
                } else {
                    mAccount.setDisplayName(name);
                    mAccount.setDisplayPan(mAccount.getFormatedDisplayPan(pan));
                    // Saves to the database, marks the account for backup and notifies listeners.
                    // It then sets a "ReloadData" result for the caller.
                    mDbHelper.updateAccountDisplayNameAndPan(mAccount);
                    mDbHelper.updateAccountToBackup(mAccount);
                    WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance
                            (SpendViewActivity.this));
                    Intent i = new Intent();
                    i.setAction("ReloadData");
                    setResultInfo(i, RESULT_OK);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden while the field's window token is still valid, before
                    // dismiss.
                    imm.hideSoftInputFromWindow(displayNameET.getWindowToken(), 0);
                    dialog.dismiss();
                }
            }
        });

    }

    private void enableBackup() {
        // Rows not yet backed up, summed across four tables.
        long pending = WalnutApp.getInstance().getDbHelper().getTransactionTable()
                .getBackupCount(false)
                + WalnutApp.getInstance().getDbHelper().getStatementTable().getBackupCount(false)
                + WalnutApp.getInstance().getDbHelper().getSmsTable().getBackupCount(false)
                + WalnutApp.getInstance().getDbHelper().getEventTable().getBackupCount(false);
        int photoCnt = WalnutApp.getInstance().getDbHelper().getTransactionPhotosForBackup().size();
        Log.i(TAG, "pending " + pending + " photoCnt " + photoCnt);
        View backupDialogLayout = LayoutInflater.from(this)
                .inflate(2130968709, null);
        Button cancelBtn = (Button) backupDialogLayout.findViewById(R.id.backup_dialog_cancel);
        TextView backuptitle = (TextView) backupDialogLayout
                .findViewById(R.id.backup_dialog_title);
        Button backupBtn = (Button) backupDialogLayout.findViewById(R.id.backup_pending);
        final ProgressBar backupProgressbar = (ProgressBar) backupDialogLayout
                .findViewById(R.id.backup_progress);
        CheckBox photoChk = (CheckBox) backupDialogLayout
                .findViewById(R.id.photo_backup_chk);
        final LinearLayout enablePhotoBackupLL = (LinearLayout) backupDialogLayout
                .findViewById(R.id.enable_photo_backup_LL);
        final LinearLayout actionLL = (LinearLayout) backupDialogLayout
                .findViewById(R.id.dialog_action_container);

        // An unset flag counts as enabled, which gives the "NEXT" wording.
        boolean backupRestoreEnabled = mSp.getBoolean(
                getResources().getString(2131296918), true);
        if (backupRestoreEnabled) {
            backuptitle.setText("Backup Pending");
            backupBtn.setText("NEXT");
        } else {
            String title = getString(2131296639);
            backuptitle.setText(title);
            backupBtn.setText("ENABLE");
        }

        backuptitle.setTextColor(getResources().getColor(2131624175));
        actionLL.setVisibility(View.VISIBLE);
        if (photoCnt > 0) {
            enablePhotoBackupLL.setVisibility(View.VISIBLE);
        }
        String currentPhotoBackupValue = mSp
                .getString(getString(2131296913),
                        getString(2131296912));
        if (currentPhotoBackupValue.equalsIgnoreCase(
                getString(2131296911))) {
            photoChk.setChecked(true);
        }
        photoChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mSp.edit().putBoolean(getString(2131296915),
                        isChecked).apply();
            }
        });

        final AlertDialog.Builder backupDialBuilder = new AlertDialog.Builder(this,
                2131427395);
        backupDialBuilder.setView(backupDialogLayout);
        final AlertDialog mBackupDialog = backupDialBuilder.create();
        mBackupDialog.setCanceledOnTouchOutside(false);

        // With no pending rows and no photos, the dialog is never shown and the report is
        // requested at once.
        if (pending > 0 || photoCnt > 0) {
            if (mBackupDialog != null) {
                mBackupDialog.show();
            }
        } else {
            emailReportAPI();
        }

        cancelBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBackupDialog != null) {
                    mBackupDialog.dismiss();
                }
            }
        });

        backupBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                mBackupDialog.dismiss();
                backuptitle.setText(getString(2131296461));
                backuptitle.setTextColor(getResources().getColor(2131623963));
                backupProgressbar.setVisibility(View.VISIBLE);
                actionLL.setVisibility(View.GONE);
                if (enablePhotoBackupLL.getVisibility() == View.VISIBLE) {
                    enablePhotoBackupLL.setVisibility(View.GONE);
                }

                mSp.edit().putBoolean(getString(2131296943), true).apply();
                mSp.edit().putBoolean(getResources().getString(2131296918),
                        true).apply();

                // Merged accounts also store the UUIDs of their linked accounts
                if (mAccount.getType() != 0) {
                    String linkedAcountCommasepList = getMergedUUIDs();
                    mSp.edit().putString(getString(2131296941),
                            mAccount.getUuid()).apply();
                    mSp.edit().putString(getString(2131296944),
                            linkedAcountCommasepList).apply();
                }

                // The date range, the account UUIDs above and the tag below are left in
                // preferences. This branch requests no report itself.
                mSp.edit().putString(getString(2131296946),
                        getReportDate(mSDcalendar)).apply();
                mSp.edit().putString(getString(2131296942),
                        getReportDate(mEDcalendar)).apply();
                if (mFilterType == 3) {
                    mSp.edit().putString(getString(2131296947), mFilterValue).apply();
                } else {
                    // Writing an empty tag clears one stored by an earlier filtered export.
                    mSp.edit().putString(getString(2131296947), "").apply();
                }

                // Device-wide auto-sync is switched on if it is off, and it is not switched back
                // here.
                boolean masterSync = ContentResolver.getMasterSyncAutomatically();
                if (!masterSync) {
                    ContentResolver.setMasterSyncAutomatically(true);
                }
                WalnutApp.setupSync(SpendViewActivity.this);
                WalnutApp.requestSync(SpendViewActivity.this);
            }
        });


    }

    public void emailReportAPI() {
        // Only an empty list is refused. A null list still goes on to request the report.
        if (mTxnList != null && mTxnList.size() == 0) {
            Toast.makeText(this, "There are no transactions present",
                    Toast.LENGTH_LONG).show();
        } else {
            Report reportobj = new Report();
            // Type 0 accounts are sent alone. Any other type also sends the UUIDs of its linked
            // accounts.
            if (mAccount.getType() != 0) {
                String linkedAcountCommasepList = getMergedUUIDs();
                reportobj.setTxnUUIDsList(linkedAcountCommasepList);
                reportobj.setAccountUUID(mAccount.getUuid());
                Log.i(TAG, "PARENT ACCOUNT UUID " + mAccount.getUuid());
                Log.i(TAG, "PARENT ACCOUNT Muuid " + mAccount.getMUUID());
            }
            reportobj.setStartDate(getReportDate(mSDcalendar));
            reportobj.setEndDate(getReportDate(mEDcalendar));
            if (mFilterType == 3) {
                reportobj.setTag(mFilterValue);
            }
            EmailExpensesApi
                    .generateReport(this, reportobj, new EmailExpensesApi.OnCompleteListener() {
                        @Override
                        public void OnComplete(int responseCode, Bundle bundle) {
                            // The callback can arrive after the activity has started finishing,
                            // and the UI is left alone then.
                            if (!isFinishing()) {
                                // 0 is success and 1 is an error carrying "ErrorString". Any other
                                // code shows nothing.
                                if (responseCode == 0) {
                                    WalnutApp.getInstance()
                                            .sendAppStatsHit("ExportReport", "", 1L);
                                    String email = mSp
                                            .getString("Pref-AccountName",
                                                    null);
                                    String displayTxt = getString(2131297035) +
                                            " " + email + " shortly";

                                    // A Snackbar that is still showing, such as the indefinite
                                    // progress one from OnProgress, is reused so that messages
                                    // replace it instead of stacking.
                                    if (mSnackbar != null && mSnackbar.isShown()) {
                                        mSnackbar.setText(displayTxt);
                                        mSnackbar.setDuration(Snackbar.LENGTH_LONG);
                                        mSnackbar.show();
                                    } else {
                                        mSnackbar = Snackbar.make(tListView, displayTxt,
                                                Snackbar.LENGTH_LONG);
                                        mSnackbar.show();
                                    }

                                } else if (responseCode == 1 && bundle != null) {

                                    String errorString = bundle.getString("ErrorString");
                                    if (mSnackbar != null && mSnackbar.isShown()) {
                                        mSnackbar.setText(errorString);
                                        mSnackbar.setDuration(Snackbar.LENGTH_LONG);
                                        mSnackbar.show();
                                    } else {
                                        mSnackbar = Snackbar.make(tListView,
                                                errorString, Snackbar.LENGTH_LONG);
                                        mSnackbar.show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void OnProgress(int type) {
                            if (type == 1) {

                                // Indefinite, so it stays up until the completion message replaces
                                // its text.
                                mSnackbar = Snackbar.make(tListView,
                                        getString(2131296687),
                                        Snackbar.LENGTH_INDEFINITE);
                                mSnackbar.show();

                            }
                        }

                    });
        }
    }

    public String getMergedUUIDs() {
        // For example, linked UUIDs a, b and c give "a,b,c". A null or empty list gives "", with
        // no leading or trailing comma.
        String linkedAcountCommasepList = "";

        if (mLinkedAccounts != null) {
            for (int i = 0; i < mLinkedAccounts.size(); i++) {
                if (i == 0) {
                    linkedAcountCommasepList = (mLinkedAccounts.get(i)).getUuid();

                } else {
                    linkedAcountCommasepList = linkedAcountCommasepList + "," + (mLinkedAccounts
                            .get(i)).getUuid();
                }
                Log.i(TAG, "MERGED ACCOUNT UUID " + mLinkedAccounts.get(i).getUuid());
                Log.i(TAG, "MERGED ACCOUNT Muuid " + mLinkedAccounts.get(i).getMUUID());
            }
        }

        return linkedAcountCommasepList;
    }

    public int getexportTransactionCount() {

        int count = 0;
        for (int i = 0; i < mTxnList.size(); i++) {
            // Every list entry is cast to Transaction, so the list must hold only transactions
            // here.
            Transaction txn = (Transaction) mTxnList.get(i);
            // Both bounds are strict, so transactions stamped exactly at the start or end instant
            // are not counted.
            if (txn.getTxnDate().after(mSDcalendar.getTime()) && txn.getTxnDate()
                    .before(mEDcalendar.getTime())) {
                count++;
            }
        }

        return count;
    }

    private void verifyOTP(String broasdcastAction) {
        Intent i = OtpActivity.launchIntentForPhoneVerification(this, broasdcastAction);
        startActivityForResult(i, 4481);
    }

    /**
     * Nudges the pager sideways and back as a swipe hint, restoring the add button's opacity when
     * done.
     */
    private class PageDrager implements Runnable {
        private final Handler handler;
        private final ViewPager pager;
        private boolean isDragged;
        private int scrollMaxWidth = 300;

        private PageDrager(Handler handler, ViewPager pager) {
            this.handler = handler;
            this.pager = pager;
            // The turn point is 300 px beyond the pager width as measured now. A pager not yet
            // laid out has width 0, which makes the turn point 300.
            scrollMaxWidth += pager.getWidth();
        }

        @Override
        public void run() {
            // beginFakeDrag fails while the user is touching the pager. In that case the nudge is
            // abandoned and the pager is snapped back to scroll 0.
            if (pager != null && (pager.beginFakeDrag() || pager.isFakeDragging())) {
                // Past the turn point the runnable returns without reposting, which ends the loop.
                if (pager.getScrollX() > scrollMaxWidth) {
                    return;
                }

                if (pager.getChildCount() > 0) {
                    // Steps are 20 px every 20 ms, and turning and stopping use exact equality, so
                    // 300 must stay a multiple of the step. For example, starting at scroll X
                    // equal to the width, 15 steps of 20 px reach width + 300, and 15 steps back
                    // return to the width and end the drag.
                    pager.fakeDragBy(isDragged ? 20.0F : -20.0F);
                    handler.postDelayed(this, 20);

                    if (pager.getScrollX() == scrollMaxWidth) {
                        isDragged = true;
                    } else if (pager.getScrollX() == (scrollMaxWidth - 300)) {
                        pager.endFakeDrag();
                        // This cancels the post queued just above, so the runnable stops once the
                        // drag has ended.
                        handler.removeCallbacks(this);
                        mAddTxnFAB.animate().alpha(1);

                    }
                }
            } else if (pager != null) {
                pager.setScrollX(0);
            }
        }
    }

    /**
     * Holder for one computed view: the items, plus spend totals per category and per merchant and
     * a transaction count per merchant.
     */
    private class SpendData {
        ArrayList<ShortSms> smsListArrayList = new ArrayList<ShortSms>();
        HashMap<String, Double> posCategorySpendMap = new HashMap<String, Double>();
        HashMap<String, Double> posMerchantSpendMap = new HashMap<String, Double>();
        HashMap<String, Integer> posMerchantSpendCountMap = new HashMap<String, Integer>();
    }

    private class TxnListListener implements TxnAdapterRecycler.TxnItemListener {
        @Override
        public void onItemClickListener(ShortSms selectedSms) {
            // Only type 3 items are transactions. Anything else is ignored, and the cast below
            // depends on this.
            if (selectedSms == null || (selectedSms.getSmsType() != 3)) {
                return;
            }

            Transaction txn = (Transaction) selectedSms;
            Intent i = new Intent(SpendViewActivity.this, ShowTxnActivity.class);
            i.putExtra("StaTxnId", txn.get_id());
            startActivityForResult(i, 4449);
        }

        @Override
        public void onCategoryClicked(ShortSms selectedSms) {
            if (selectedSms == null || (selectedSms.getSmsType() != 3)) {
                return;
            }
            Transaction txn = (Transaction) selectedSms;

            Intent i = new Intent(SpendViewActivity.this, SpendViewActivity.class);
            // Transactions of type 3 open a type filter (4) instead of a category filter.
            if (txn.getTxnType() == 3) {
                i.putExtra("filterType", 4);
                i.putExtra("typeValue", 3);
            } else {
                i.putExtra("filterType", 1);
                i.putExtra("filterValue", txn.getTxnCategories());
            }
            i.putExtra("accountPosition", 0);  // this is based on account position
            startActivityForResult(i, 4448);
        }
    }

    private class MerchantChartClickListener implements OnChartValueSelectedListener {
        @Override
        public void onValueSelected(Entry entry, int i, Highlight highlight) {
            if (isFiltered()) {
                // Disabling the click listener
                return;
            }
            Intent intent = new Intent(SpendViewActivity.this, SpendViewActivity.class);
            intent.putExtra("filterType", 2);
            intent.putExtra("startPoint", mStartPoint);
            // mAccountId holds either an account ID or a list position, depending on
            // mUseAccountId, and is passed on under the matching key.
            if (mUseAccountId) {
                intent.putExtra("accountID", mAccountId);
                intent.putExtra("useAccountId", true);
            } else {
                intent.putExtra("accountPosition", mAccountId);
            }
            intent.putExtra("monthSelection", mMonthSelection);

            // Each chart entry must carry its merchant as data, because a null data value throws
            // here.
            String merchant = entry.getData().toString();
            intent.putExtra("filterValue", merchant);

            startActivityForResult(intent, 4448);
        }

        @Override
        public void onNothingSelected() {
        }
    }

    private class CategoryChartClickListener implements OnChartValueSelectedListener {
        @Override
        public void onValueSelected(Entry entry, int i, Highlight highlight) {
            if (isFiltered()) {
                // Disabling the click listener
                return;
            }
            WalnutApp.getInstance().sendAppStatsHit("AccountviewPiechartClicked", "", 1L);
            // Each entry must carry its category as data, because a null data value throws here.
            String category = entry.getData().toString();
            Intent intent = new Intent(SpendViewActivity.this, SpendViewActivity.class);
            intent.putExtra("filterType", 1);
            intent.putExtra("filterValue", category);
            intent.putExtra("startPoint", mStartPoint);
            intent.putExtra("monthSelection", mMonthSelection);
            if (mUseAccountId) {
                intent.putExtra("accountID", mAccountId);
                intent.putExtra("useAccountId", true);
            } else {
                intent.putExtra("accountPosition", mAccountId);
            }
            startActivityForResult(intent, 4448);
        }

        @Override
        public void onNothingSelected() {
        }
    }

}
