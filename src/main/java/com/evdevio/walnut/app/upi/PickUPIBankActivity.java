/*
 * Lets the user pick a UPI account provider from a database-backed, searchable list and returns
 * that choice to the calling activity. onCreate wires up the views, builds a header grid of six
 * bank tiles and starts a background load. When the load finishes, six banks are matched by exact
 * name to the tiles and every other provider goes into the full list. The adapter always shows
 * mSearchUPIBanks. The text watcher and filter refill that list either from mAllUPIBanks or from a
 * database search. Tapping a tile or row records the selection, and the confirm layout sends it
 * back with RESULT_OK.
 */
package com.evdevio.walnut.app.upi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.UPIAccountProviderAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.UPIAccountProvider;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * An {@link AppCompatActivity} subclass that lets the user pick a UPI bank (account provider)
 * and returns the selection to the caller.
 */
public class PickUPIBankActivity extends AppCompatActivity {

    private static final String TAG = "PickUPIBankActivity";

    /**
     * Used both by the background load and by the filter's worker-thread search.
     */
    private DBHelper mDBHelper;
    private InputMethodManager mInputMethodManager;
    /**
     * Built over mSearchUPIBanks, so changes to that list appear only after notifyDataSetChanged.
     */
    private UPIAccountProviderAdapter mAllUPIBankAdapter;

    private Toolbar mToolbar;
    private ImageView mSearchIV;
    private LinearLayout mSearchBarLL;
    private EditText mSearchET;
    private ImageView mSearchCancelIV;
    private ProgressBar mProgressBar;
    private LinearLayout mNoBankLayout;
    private LinearLayout mConfirmLayout;

    private RecyclerView mAllUPIBankRecycler;

    /**
     * Null until the user taps a bank; the confirm and back behaviour both depend on whether it is
     * set.
     */
    private UPIAccountProvider mSelectedUPIAccount;
    /**
     * The list the adapter displays: either a copy of mAllUPIBanks or the latest search results.
     */
    private ArrayList<UPIAccountProvider> mSearchUPIBanks;
    /**
     * Providers other than the six tile banks, filled by FetchTask.
     */
    private ArrayList<UPIAccountProvider> mAllUPIBanks;
    private String mQuery = null;

    /**
     * Header tiles. Each gets its provider as a tag only once loading ends, so an earlier tap
     * matches neither branch of mBankClickListener and selects nothing.
     */
    private View bank1,bank2,bank3,bank4,bank5,bank6;
    private View mBankView;
    /**
     * Tile whose check mark is currently shown, so it can be hidden on the next tap; rows from the
     * list never set it.
     */
    private View mSelectedBankView;

    private View.OnClickListener mConfirmBankClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mSelectedUPIAccount != null) {
                // The provider's UUID, display name and id travel back under these three keys, and
                // finish() delivers the result.
                Intent intent = new Intent();
                intent.putExtra("UpiAccountUUID", mSelectedUPIAccount.getUUID());
                intent.putExtra("UpiAccountProviderName", mSelectedUPIAccount.getAccountProvider());
                intent.putExtra("UpiAccountProviderID", mSelectedUPIAccount.getId());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(PickUPIBankActivity.this, "Select bank", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.p("asdwww", "--- onClick -----");
            // Focusability is turned on before requesting focus so the field can take input and
            // the soft keyboard can open.
            mSearchET.setFocusable(true);
            mSearchET.setFocusableInTouchMode(true);
            mSearchET.requestFocus();
            // Puts the cursor after any text already typed.
            mSearchET.setSelection(mSearchET.getText().length());
            mInputMethodManager.showSoftInput(mSearchET, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    private View.OnClickListener mSearchCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
               mQuery = null;
            // Clearing the text also fires the watcher's empty-text branch, which performs the
            // same reset as the lines below.
            mSearchET.setText(null);
            mSearchET.clearFocus();
            mSearchCancelIV.setVisibility(View.GONE);
            mNoBankLayout.setVisibility(View.GONE);
            mSearchIV.setVisibility(View.VISIBLE);
            //Show all account
            mSearchUPIBanks.clear();
            mSearchUPIBanks.addAll(mAllUPIBanks);
            // The header grid is re-attached because a search removes it.
            mAllUPIBankAdapter.showHeaderView(true, mBankView);
            mAllUPIBankAdapter.notifyDataSetChanged();
            mBankView.setVisibility(View.VISIBLE);
            mInputMethodManager.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
        }
    };

    private View.OnClickListener mBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Assumes a tile is a LinearLayout whose first child is a FrameLayout, whose second
            // child is the check mark.
            if (mSelectedBankView != null) {
                // deselect selected bank view
                LinearLayout bankLayout = (LinearLayout) mSelectedBankView;
                FrameLayout frameLayout = (FrameLayout) bankLayout.getChildAt(0);
                frameLayout.getChildAt(1).setVisibility(View.GONE);
            }

            // List rows carry a BankHolder tag, while tiles carry the provider itself after
            // loading; an untagged tile falls through both branches.
            if (view.getTag() instanceof UPIAccountProviderAdapter.BankHolder) {
                UPIAccountProviderAdapter.BankHolder holder = (UPIAccountProviderAdapter.BankHolder) view.getTag();
                setupAccountSelection(holder.bank);
            } else if (view.getTag() instanceof UPIAccountProvider) {
                mSelectedBankView = view;
                UPIAccountProvider bank = (UPIAccountProvider)view.getTag();
                setupAccountSelection(bank);
                LinearLayout bankLayout = (LinearLayout) view;
                FrameLayout frameLayout = (FrameLayout) bankLayout.getChildAt(0);
                frameLayout.getChildAt(1).setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content view must be set before any findViewById call below.
        setContentView(R.layout.activity_pick_upi_account);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mSearchIV = (ImageView) findViewById(R.id.search_id);
        mSearchIV.setOnClickListener(mSearchClickListener);
        mSearchBarLL = (LinearLayout) findViewById(R.id.search_container);
        mSearchET = (EditText) findViewById(R.id.search_text);
        mSearchET.addTextChangedListener(mTextWatcher);
        mSearchET.clearFocus();
        mSearchET.setOnClickListener(mSearchClickListener);
        mSearchCancelIV = (ImageView) findViewById(R.id.search_cancel_id);
        mSearchCancelIV.setOnClickListener(mSearchCancelClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_id);
        mNoBankLayout = (LinearLayout) findViewById(R.id.no_bank_layout_id);
        mConfirmLayout = (LinearLayout) findViewById(R.id.confirm_layout_id);
        // Disabled until setupAccountSelection enables it after the first pick.
        mConfirmLayout.setEnabled(false);
        mConfirmLayout.setOnClickListener(mConfirmBankClicked);

        // Built before the adapter because the adapter receives it as its header view.
        mBankView = getBankGridView();

        // Created before the adapter, which keeps this list reference for display.
        mSearchUPIBanks = new ArrayList<>();
        mAllUPIBanks = new ArrayList<>();

        mAllUPIBankRecycler = (RecyclerView) findViewById(R.id.upi_account_holder_id);
        LinearLayoutManager layoutManager = new LinearLayoutManager(PickUPIBankActivity.this);
        mAllUPIBankRecycler.setLayoutManager(layoutManager);
        mAllUPIBankRecycler.setHasFixedSize(true);
        // The adapter is given mBankClickListener, the listener the tiles also use.
        mAllUPIBankAdapter = new UPIAccountProviderAdapter(PickUPIBankActivity.this, mSearchUPIBanks,mBankClickListener);
        mAllUPIBankAdapter.showHeaderView(true, mBankView);
        mAllUPIBankAdapter.setSearchFilter(mSearchFilter);
        mAllUPIBankRecycler.setAdapter(mAllUPIBankAdapter);

        // Loads providers asynchronously; the progress bar stays visible until setupView runs.
        readData();

        // save screen name and send to google analytics
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up navigation goes through onBackPressed, so the unsaved-selection warning still
            // applies.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // Any other menu item finishes the activity before falling through to super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.p(TAG, "------onStart-------");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the flag on the previous provider, marks the new one and refreshes every row so
     * selected states redraw. bank must not be null, because setSelected is called on it directly.
     */
    private void setupAccountSelection(UPIAccountProvider bank) {

        if (mSelectedUPIAccount != null) {
            mSelectedUPIAccount.setSelected(false);
            mSelectedUPIAccount = null;
        }
        mSelectedUPIAccount = bank;
        mSelectedUPIAccount.setSelected(true);
        mConfirmLayout.setEnabled(true);
        mAllUPIBankAdapter.notifyDataSetChanged();
    }

    private FetchTask mFetchTask = null;
    /**
     * The null check keeps a second load from starting while one is running; onPostExecute resets
     * the field.
     */
    private void readData() {

        if (mFetchTask == null) {
            mFetchTask = new FetchTask();
            mFetchTask.execute();
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence query, int i, int i1, int i2) {

            // Trimming means whitespace-only input counts as empty. For example, "  " restores the
            // full list instead of searching.
            query = query.toString().trim();
            mQuery = query.toString().trim();
            if (!TextUtils.isEmpty(mQuery)) {
                mSearchIV.setVisibility(View.GONE);
                mSearchCancelIV.setVisibility(View.VISIBLE);
                // The Filter framework runs performFiltering on a worker thread and then
                // publishResults on the UI thread; mSearchFilter is handed to the adapter in
                // onCreate.
                mAllUPIBankAdapter.getFilter().filter(mQuery);
            } else {
                // Empty query: hides the cancel icon and the no-bank message, restores the full
                // list and re-attaches the header grid.
                mSearchCancelIV.setVisibility(View.GONE);
                mNoBankLayout.setVisibility(View.GONE);
                mSearchIV.setVisibility(View.VISIBLE);
                mSearchUPIBanks.clear();
                mSearchUPIBanks.addAll(mAllUPIBanks);
                mAllUPIBankAdapter.showHeaderView(true, mBankView);
                mAllUPIBankAdapter.notifyDataSetChanged();
                mBankView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private Filter mSearchFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            FilterResults filterResults = new FilterResults();
            // The cast relies on the filter being given a String, which mQuery is.
            String filterString = (String) charSequence;
            if (!TextUtils.isEmpty(filterString)) {
                // The query is upper-cased before the database search. For empty input, count
                // stays 0 and values stays null.
                ArrayList<UPIAccountProvider> searchList = mDBHelper.searchUPIAccountProviders(filterString.toUpperCase());
                filterResults.count = searchList.size();
                filterResults.values = searchList;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            // Runs on the UI thread, so the displayed list is changed only here.
            mSearchUPIBanks.clear();
            // With no matches the list is left empty and the no-bank message shown. In both cases
            // the header grid is detached.
            if (filterResults.count > 0) {
                mSearchUPIBanks.addAll((ArrayList<UPIAccountProvider>) filterResults.values);
                mNoBankLayout.setVisibility(View.GONE);
                mBankView.setVisibility(View.GONE);
            } else {
                mNoBankLayout.setVisibility(View.VISIBLE);
            }
            mAllUPIBankAdapter.showHeaderView(false, null);
            mAllUPIBankAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Reads all providers off the main thread, then splits them between the tiles and the list on
     * the UI thread.
     */
    private class FetchTask extends AsyncTask<Void, Object, ArrayList<UPIAccountProvider>> {

         @Override
         protected void onPreExecute() {
            super.onPreExecute();
            Log.p(TAG, "------onPreExecute------");
        }

         @Override
         protected ArrayList<UPIAccountProvider> doInBackground(Void... voids) {
             Log.p(TAG, "------doInBackground------");
            return mDBHelper.getAllUPIAccountProviders();
        }

         @Override
         protected void onPostExecute(ArrayList<UPIAccountProvider> allBanks) {
            Log.p(TAG, "------onPostExecute------");
            // Cleared first so readData can start a new load later, even when the result is
            // discarded below.
            mFetchTask = null;
            // Skips UI updates once the activity is closing or the task was cancelled.
            if (isCancelled() || isFinishing()) {
                return;
            }

            // Cleared before refilling so a repeated load does not duplicate entries.
            mAllUPIBanks.clear();
             for (UPIAccountProvider bank : allBanks) {
                 // Matching is exact and case-sensitive. For example, "ICICI Bank" is tagged onto
                 // bank3 and left out of the list, while "ICICI BANK" would land in the list.
                 if (TextUtils.equals(bank.getAccountProvider(), "Punjab National Bank")) {
                     bank1.setTag(bank);
                 } else if (TextUtils.equals(bank.getAccountProvider(), "HDFC BANK LTD")) {
                     bank2.setTag(bank);
                 } else if (TextUtils.equals(bank.getAccountProvider(), "ICICI Bank")) {
                     bank3.setTag(bank);
                 } else if (TextUtils.equals(bank.getAccountProvider(), "Axis Bank Ltd.")) {
                     bank4.setTag(bank);
                 } else if (TextUtils.equals(bank.getAccountProvider(), "State Bank Of India")) {
                     bank5.setTag(bank);
                 } else if (TextUtils.equals(bank.getAccountProvider(), "Kotak Mahindra Bank")) {
                     bank6.setTag(bank);
                 } else {
                     mAllUPIBanks.add(bank);
                 }
                 // Every provider gets its icon resource, tile banks included.
                 bank.resId = UPIUtil.getUPIBankIconFromName(bank);
            }
            setupView();
        }
    }

    private View getBankGridView() {
        // Inflated without a parent because the adapter places it as a header rather than in this
        // layout.
        View view = getLayoutInflater().inflate(R.layout.bank_selection_calcy,null);
        bank1 = view.findViewById(R.id.bank1);
        bank2 = view.findViewById(R.id.bank2);
        bank3 = view.findViewById(R.id.bank3);
        bank4 = view.findViewById(R.id.bank4);
        bank5 = view.findViewById(R.id.bank5);
        bank6 = view.findViewById(R.id.bank6);
        // All six tiles share the listener used by list rows.
        bank1.setOnClickListener(mBankClickListener);
        bank2.setOnClickListener(mBankClickListener);
        bank3.setOnClickListener(mBankClickListener);
        bank4.setOnClickListener(mBankClickListener);
        bank5.setOnClickListener(mBankClickListener);
        bank6.setOnClickListener(mBankClickListener);
        return view;
    }

    /**
     * Shows the full non-tile list and hides the progress bar once loading completes.
     */
    private void setupView() {
        // update UI
        mSearchUPIBanks.clear();
        mSearchUPIBanks.addAll(mAllUPIBanks);
        mProgressBar.setVisibility(View.GONE);
        mAllUPIBankAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // With a selection made, leaving first asks for confirmation; without one, the activity
        // finishes at once, and the isFinishing check avoids calling finish twice.
        if (mSelectedUPIAccount != null) {
            showWarningView();
        } else {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    private void showWarningView() {
        // Choosing yes finishes without calling setResult, so the caller gets the default
        // cancelled result; no has a null listener and just dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogTheme);
        builder.setMessage(R.string.quit_without_selecting);
        builder.setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
                .setNegativeButton(R.string.lbl_no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
        builder.show();
    }
}
