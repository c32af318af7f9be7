/*
 * Lets the user search IFSC codes by free text and returns the chosen branch to the caller as an
 * activity result. Tapping the search icon, or pressing the keyboard's search key, sends the
 * trimmed query through the adapter's Filter. mFilter fetches matches from PaymentsApi off the
 * main thread and then copies them into mRBLIFSCList, the list the adapter shows, on the main
 * thread. mSearchText holds the query last sent, and a visible cancel icon marks a search as live:
 * cancelling hides the icon, so results that arrive afterwards are dropped.
 */
package com.evdevio.walnut.app.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMIFSCSearchResults;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearchObject;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.BankAdapter;
import com.evdevio.walnut.app.components.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;

public class IFSCLookupActivity extends AppCompatActivity {

    private static final String TAG = IFSCLookupActivity.class.getSimpleName();

    private RecyclerView mIFSCList;

    private Toolbar mToolbar;

    private InputMethodManager mInputMethodManager;

    private ProgressBar mSearchProgress;

    private int  mAutoCompleteDelay = 50;

    private BankAdapter mSearchBankAdapter;
    /**
     * Backing list shared with mSearchBankAdapter; in the shown code it is changed only on the
     * main thread, in publishResults and the cancel listener, and each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<WalnutMIfscSearchObject> mRBLIFSCList;
    private EditText mRBLIFSCSearch;
    private ImageView mSearchIV;
    private ImageView mSearchCancel;
    private TextView mNoResult,mMessage;
    /**
     * Trimmed query last submitted, or null after a cancel; new input is compared with it so an
     * unchanged query is not sent twice, and filtered text is compared with it to tell whether
     * results are still current.
     */
    private String mSearchText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.activity_ifsc_lookup);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mRBLIFSCList = new ArrayList<>();

        mToolbar = (Toolbar) findViewById(R.id.ifsc_toolbar);
        mRBLIFSCSearch = (EditText) findViewById(R.id.rbl_action_bar_et);
        mIFSCList = (RecyclerView) findViewById(R.id.ifsc_list);
        mSearchProgress = (ProgressBar) findViewById(R.id.ifsc_search_pb);
        mSearchIV = (ImageView) findViewById(R.id.rbl_action_search_close);

        mSearchCancel = (ImageView) findViewById(R.id.rbl_action_search_cancel);
        mNoResult = (TextView) findViewById(R.id.no_search_result);
        mMessage = (TextView) findViewById(R.id.ifsc_message);

        // The adapter displays mRBLIFSCList and routes row taps to mSearchItemClickListener;
        // mFilter is handed to it as its search filter.
        mSearchBankAdapter = BankAdapter.getSearchInstance(IFSCLookupActivity.this, mRBLIFSCList, mSearchItemClickListener);
        mSearchBankAdapter.setSearchFilter(mFilter);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mIFSCList.setLayoutManager(llm);
        mIFSCList.setAdapter(mSearchBankAdapter);
        mIFSCList.setHasFixedSize(true);

        mSearchIV.setOnClickListener(mSearchClickListener);
        mSearchCancel.setOnClickListener(mSearchCancelClickListener);
        mRBLIFSCSearch.setSelection(0);
        mRBLIFSCSearch.requestFocus();

        // The keyboard's search key acts like a tap on the search icon, hiding the keyboard first
        // and returning true to consume the action; other actions return false and keep their
        // default handling.
        mRBLIFSCSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionid, KeyEvent keyEvent) {
                if(actionid == EditorInfo.IME_ACTION_SEARCH) {
                    mInputMethodManager.hideSoftInputFromWindow(mSearchIV.getWindowToken(), 0);
                    mSearchIV.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Obtain the shared Tracker instance.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "-------onSaveInstanceState-------");
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Any other item also finishes the activity, then falls through to the superclass
            // handler.
            default:
                finish();
                callSuper = true;
                break;
        }
        if (callSuper) {
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onStart() {
        Log.i(TAG, "---------- onStart -----------");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "---------- onResume -----------");
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();
    }

    /**
     * Android's Filter calls performFiltering on a worker thread and publishResults on the main
     * thread, so the blocking network search never runs on the UI thread.
     */
    private Filter mFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence searchText) {
            FilterResults filterResults =  new FilterResults();
            Log.d(TAG, " searchText : " + searchText);

            if(searchText != null) {
                // A new local list, separate from the field of the same name, so the displayed
                // list is never touched from the worker thread.
                ArrayList<WalnutMIfscSearchObject> mRBLIFSCList = new ArrayList<>();
                WalnutMIFSCSearchResults data = null;
                // A network or argument failure is only logged; data stays null and an empty
                // result is published, which shows the no-result view.
                try {
                    data = PaymentsApi.searchIFSCCode(searchText.toString());
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "searchIFSCCode failed " + e);
                }

                // Matches are kept only while the cancel icon is visible; if the user cancelled
                // while the request was in flight, the matches are dropped and an empty list is
                // published instead.
                if(data != null && data.getResults() != null && mSearchCancel.getVisibility() == View.VISIBLE) {
                    mRBLIFSCList.addAll(data.getResults());
                }

                filterResults.values = mRBLIFSCList;
                filterResults.count = (mRBLIFSCList != null) ? mRBLIFSCList.size():0;
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            // Rebuilds the displayed list from scratch, so results of an earlier query never mix
            // with the new ones.
            mRBLIFSCList.clear();
            if (filterResults != null && filterResults.count > 0) {
                ArrayList<WalnutMIfscSearchObject> results = (ArrayList<WalnutMIfscSearchObject>) filterResults.values;
                mRBLIFSCList.addAll(results);
            }

            // Example: a query "XYZ" with no matches leaves the list empty while mSearchText is
            // "XYZ", so the no-result text replaces the list; after a cancel mSearchText is null,
            // so the empty list stays visible instead.
            if(mRBLIFSCList.size() <= 0 && !TextUtils.isEmpty(mSearchText)) {
                mIFSCList.setVisibility(View.GONE);
                mNoResult.setVisibility(View.VISIBLE);
            } else {
                mIFSCList.setVisibility(View.VISIBLE);
                mNoResult.setVisibility(View.GONE);
            }

            // Search results match the current query text.
            if(TextUtils.equals(mSearchText, charSequence)) {
                // Only results for the current query clear the spinner; results for an older query
                // leave it running until the current one returns.
                handleCancelClick();
            }

            mSearchBankAdapter.notifyDataSetChanged();
        }
    };


    private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // With an empty box and no earlier query, the tap behaves as cancel and resets the
            // screen.
            if(TextUtils.isEmpty(mRBLIFSCSearch.getText().toString()) && TextUtils.isEmpty(mSearchText)) {
                mSearchCancel.performClick();
            } else {
                mMessage.setVisibility(View.GONE);
                // Example: submitting "MUMBAI" twice in a row fires only one request, because the
                // second trimmed text equals mSearchText.
                if(!TextUtils.equals(mSearchText, mRBLIFSCSearch.getText().toString().trim())) {

                    mSearchText = mRBLIFSCSearch.getText().toString().trim();
                    mSearchProgress.setVisibility(View.VISIBLE);
                    mSearchIV.setVisibility(View.GONE);

                    // Showing the cancel icon also arms performFiltering, which keeps matches only
                    // while this icon is visible.
                    mSearchCancel.setVisibility(View.VISIBLE);

                    mSearchBankAdapter.getFilter().filter(mSearchText);
                }

                mSearchText = mRBLIFSCSearch.getText().toString().trim();
            }
        }
    };

    /**
     * Resets the screen to its starting state: empty box, no results, help message shown and
     * search icon restored; hiding the cancel icon also makes any search still in flight discard
     * its matches.
     */
    private View.OnClickListener mSearchCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mRBLIFSCSearch.setText(null);
            mRBLIFSCList.clear();
            mSearchText = null;
            mSearchBankAdapter.notifyDataSetChanged();
            mIFSCList.setVisibility(View.VISIBLE);
            mMessage.setVisibility(View.VISIBLE);
            mNoResult.setVisibility(View.GONE);
            handleCancelClick();
        }
    };

    /**
     * Restores the idle controls; called on cancel and when results for the current query arrive.
     */
    private void handleCancelClick() {
        mSearchCancel.setVisibility(View.GONE);
        mSearchIV.setVisibility(View.VISIBLE);
        mSearchProgress.setVisibility(View.GONE);

    }

    private View.OnClickListener mSearchItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A row's tag holds its BankHolder; a tap on an untagged view is ignored, while a
            // tagged tap always finishes the activity, with RESULT_OK and the IfscCode, BankName
            // and BankAddress extras when a holder is present.
            if(view.getTag() != null) {
                BankAdapter.BankHolder bankHolder = (BankAdapter.BankHolder) view.getTag();
                if(bankHolder != null) {
                    Intent intent = new Intent();
                    intent.putExtra("IfscCode", bankHolder.bank.getIfsc());
                    intent.putExtra("BankName", bankHolder.bank.getBank());
                    intent.putExtra("BankAddress", bankHolder.bank.getAddress());
                    setResult(Activity.RESULT_OK, intent);
                }

                finish();
            }
        }
    };

}
