/*
 * Lets the user choose a bank from six featured tiles or a searchable provider list, fetches that
 * bank's accounts and registers the chosen one. onCreate builds the views and calls
 * toggleToMoreUPIBanks, which loads providers from the database into the tiles and the list. A tap
 * on a bank stores the provider, and the action button then calls toggleToFetchUPIBank, which
 * shows a placeholder row and calls getAccountDetails. Once mFetchedUPIAccounts is non-empty, the
 * same button submits mSelectedAccount through UPIApi and finishes with RESULT_OK and an "account"
 * extra. A hidden search field marks the fetch screen, and back or "see more" returns to the
 * provider list; onDestroy disposes the pending calls held in mDisposable.
 */
package com.evdevio.walnut.app.upi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.UPIAccountAdapter;
import com.evdevio.walnut.app.adapters.UPIAccountProviderAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIAccountProvider;
import com.evdevio.walnut.app.upi.Components.UPIResponse;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.linearlistview.LinearListView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AddUPIBankActivity extends AppCompatActivity {

    /**
     * Used as the log tag, the analytics screen name and the label of the account-fetch timing
     * hit.
     */
    static final String TAG = AddUPIBankActivity.class.getSimpleName();

    private LayoutInflater      mInflater;

    /**
     * Nothing in this class adds to mAccountList, so it stays empty.
     */
    private ArrayList<UPIAccount> mAccountList;
    /**
     * Backs mBankAdapter, which only stays on the list until toggleToMoreUPIBanks swaps in the
     * provider adapter.
     */
    private ArrayList<UPIAccount> mShownAccountList;
    /**
     * Every provider from the database except those assigned to the six tiles, filled once by
     * getUpiAccountProvider.
     */
    private ArrayList<UPIAccountProvider> mAllUPIBanks;
    /**
     * Backs the provider adapter: a copy of mAllUPIBanks when the search is empty, otherwise the
     * latest search results.
     */
    private ArrayList<UPIAccountProvider> mSearchUPIBanks;

    /**
     * Trimmed search text from the last edit.
     */
    private String mQuery = null;

    private RecyclerView    mUPIBankListView;
    private LinearListView  mFetchedUPIAccountsList;
    private InputMethodManager mInputMethodManager;

    ProgressBar             mAddBankProgress;
    TextView                mShowMoreUPIBanks;
    CompositeDisposable     mDisposable;
    /**
     * Null until an account fetch succeeds; a non-empty list switches the action button from
     * fetching accounts to adding the selected one.
     */
    ArrayList<UPIAccount>   mFetchedUPIAccounts;

    private View mNoBankLayout;
    private View mBankView;
    private View mBankDetailsView;
    private EditText mSearchET;
    private ImageButton mCancelSearchIB;

    DBHelper                mDBHelper;
    /**
     * Fetched account that will be submitted; defaults to the first account row added.
     */
    UPIAccount              mSelectedAccount;

    /**
     * Selection flags in these two fields are set by mUPIBankClickListener and cleared by
     * resetAccountSelection.
     */
    UPIAccount              mSelectedUPIAccount;
    UPIAccountProvider      mSelectedUPIAccountProvider;

    private LinearLayout    mActionContainer;
    TextView                mActionTV;

    private UPIAccountAdapter           mBankAdapter;
    private UPIAccountProviderAdapter   mAllUPIBankAdapter;

    /**
     * Row currently drawn as selected among the fetched accounts, so the highlight can be moved on
     * the next tap.
     */
    private View mSelectedView;
    /**
     * Featured tile currently highlighted, kept so resetAccountSelection can clear its background.
     */
    private View mSelectedbankGrid;
    private View bank1, bank2, bank3, bank4, bank5, bank6;

    /**
     * Callers read the "account" extra when this activity returns RESULT_OK.
     */
    public static Intent launchIntent(Context context) {
        return new Intent(context, AddUPIBankActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.p(TAG, "------- onCreate --------");
        setContentView(R.layout.activity_add_bank);

        FrameLayout toobarlayout = findViewById(R.id.toolbar_background);
        LinearLayout toolbar = findViewById(R.id.toolbar);
        Util.adjustCutoutDisplayFromParent(toobarlayout, toolbar);

        ImageButton backIB = findViewById(R.id.close_ib);
        backIB.setOnClickListener(mHomeClickListener);

        // mDBHelper is needed before toggleToMoreUPIBanks below, which reads providers through it.
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mDisposable = new CompositeDisposable();

        mShowMoreUPIBanks = findViewById(R.id.show_more_banks_tv);
        mShowMoreUPIBanks.setOnClickListener(mShowMoreBankClickListener);

        mUPIBankListView = findViewById(R.id.upi_banklist_rv);
        mNoBankLayout = findViewById(R.id.no_results_found_layout);
        mActionContainer = findViewById(R.id.action_container_layout);
        mActionContainer.setOnClickListener(mAddBankClickListener);
        mActionTV = findViewById(R.id.action_text_tv);

        mSearchET = findViewById(R.id.search_bank_et);
        mSearchET.addTextChangedListener(mTextWatcher);

        mCancelSearchIB = findViewById(R.id.cancel_search_ib);
        mCancelSearchIB.setOnClickListener(mSearchCancelClickListener);

        mAddBankProgress = findViewById(R.id.progress_bar);
        mFetchedUPIAccountsList = findViewById(R.id.upi_accounts_list);

        // The grid must exist before toggleToMoreUPIBanks, which passes it to the adapter as the
        // list header.
        mBankView = getBankGridView();
        mBankDetailsView = findViewById(R.id.bank_details_layout);

        mInflater = LayoutInflater.from(this);

        mAccountList = new ArrayList<UPIAccount>();
        mShownAccountList = new ArrayList<UPIAccount>();
        mAllUPIBanks = new ArrayList<UPIAccountProvider>();
        mSearchUPIBanks = new ArrayList<UPIAccountProvider>();

        mBankAdapter = UPIAccountAdapter.getWalnutAccountAdapter(this, mShownAccountList, mUPIBankClickListener);
        mBankAdapter.setHasStableIds(true);

        mUPIBankListView.setLayoutManager(new LinearLayoutManager(this));
        mUPIBankListView.setAdapter(mBankAdapter);

        // mAccountList is empty here, so this adds no rows.
        mShownAccountList.addAll(mAccountList);
        // Replaces the account adapter with the provider adapter and loads providers on first
        // entry.
        toggleToMoreUPIBanks();

        mBankAdapter.setShowOnlySelected(false);
        // The action stays disabled until a bank is picked.
        enableActionText(false);

        Tracker tracker = ((WalnutApp) getApplication()).getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The close button goes through onBackPressed, so on the fetch screen it returns to the bank
     * list instead of leaving.
     */
    private View.OnClickListener mHomeClickListener = v -> AddUPIBankActivity.this.onBackPressed();

    /**
     * Inflated without a parent, so layout params are set by hand; getUpiAccountProvider sets the
     * tile tags later, and a tile with no matching provider keeps a null tag.
     */
    private View getBankGridView() {

        View bgv = LayoutInflater.from(this).inflate(R.layout.bank_grid_layout, null);
        bgv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        bank1 = bgv.findViewById(R.id.bank_layout1);
        bank2 = bgv.findViewById(R.id.bank_layout2);
        bank3 = bgv.findViewById(R.id.bank_layout3);
        bank4 = bgv.findViewById(R.id.bank_layout4);
        bank5 = bgv.findViewById(R.id.bank_layout5);
        bank6 = bgv.findViewById(R.id.bank_layout6);

        bank1.setOnClickListener(mUPIBankClickListener);
        bank2.setOnClickListener(mUPIBankClickListener);
        bank3.setOnClickListener(mUPIBankClickListener);
        bank4.setOnClickListener(mUPIBankClickListener);
        bank5.setOnClickListener(mUPIBankClickListener);
        bank6.setOnClickListener(mUPIBankClickListener);

        return bgv;
    }

    /**
     * The tag is the UPIAccount that addUPIBankDetailView stored, or null on the placeholder row,
     * so tapping the placeholder changes nothing.
     */
    private View.OnClickListener mFetchedAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSelectedAccount = (UPIAccount) v.getTag();

            if(mSelectedAccount != null) {
                mSelectedView.setBackgroundResource(R.drawable.not_selected_bank);
                v.setBackgroundResource(R.drawable.selected_bank);
                mSelectedView = v;
            }
        }
    };

    /**
     * The placeholder row for the chosen provider, which setupUPIBankErrorView rewrites when the
     * fetch fails.
     */
    private View mProviderDetailsView = null;

    /**
     * With a provider, builds a "fetching" placeholder with a spinner; with an account, builds a
     * filled account row. Either way the row is appended to mFetchedUPIAccountsList and returned.
     */
    private View addUPIBankDetailView(UPIAccountProvider bank, UPIAccount res) {
        View v = mInflater.inflate(R.layout.upi_account_details_item, null);

        TextView bankNameTV = v.findViewById(R.id.upi_bank_name_tv);
        TextView bankAccNumberTV = v.findViewById(R.id.upi_acc_number_tv);
        ImageView bankLogoIV = v.findViewById(R.id.upi_bank_logo);
        TextView bankAddedOnUPITV = v.findViewById(R.id.addedon_upi_tv);
        ProgressBar fetchAccountPB = v.findViewById(R.id.upi_fetch_account_pb);
        LinearLayout bankDetailsLayout = v.findViewById(R.id.upi_bank_details_layout);
        TextView bankAccCodeTV = v.findViewById(R.id.upi_acc_type_tv);
        TextView bankIFSCTV = v.findViewById(R.id.upi_ifsc_tv);

        if(bank != null) {
            bankNameTV.setText(bank.getAccountProvider());
            bankAccNumberTV.setVisibility(View.VISIBLE);
            bankAccNumberTV.setText(getResources().getString(R.string.fetching_bank_detail));
            Integer resId = UPIUtil.getUPIBankIconFromName(bank);

            // When no icon is found, the fallback puck's colour is picked from the name length, so
            // a 10-character name always gets the colour for 10.
            if (resId == null) {
                bankLogoIV.setImageDrawable(WalnutResourceFactory.getFilledDrawablePuck(this, R.drawable.ic_bank
                        , WalnutResourceFactory.getAccountColor(this, bank.getAccountProvider().length())));
            } else {
                bankLogoIV.setImageResource(resId);
            }
            fetchAccountPB.setVisibility(View.VISIBLE);
            bankDetailsLayout.setVisibility(View.GONE);
        } else if(res != null) {

            // getAccountDetails clears the list before adding accounts, so the first account row
            // sees zero children and becomes the default selection.
            if(mFetchedUPIAccountsList.getChildCount() == 0) {
                mSelectedAccount = res;
                mSelectedView = v;
                v.setBackgroundResource(R.drawable.selected_bank);
            } else {
                v.setBackgroundResource(R.drawable.not_selected_bank);
            }

            fetchAccountPB.setVisibility(View.GONE);
            bankAddedOnUPITV.setVisibility(View.GONE);
            mShowMoreUPIBanks.setVisibility(View.VISIBLE);
            bankAccNumberTV.setVisibility(View.VISIBLE);

            bankNameTV.setText(res.getAccountProvider());
            // Shown when the account number is empty or null.
            String accountNumber = "XXXX";

            if (!TextUtils.isEmpty(res.getAccount())) {
                accountNumber = res.getAccount();
            }

            bankAccNumberTV.setText(accountNumber);
            bankAccCodeTV.setText("Account Type : " + res.getType());
            bankIFSCTV.setText("IFSC Code : " + res.getIfsc());
            bankDetailsLayout.setVisibility(View.VISIBLE);

            // getAccountDetails fills resId beforehand; the name lookup is only the fallback.
            if(res.resId == null) {
                Integer id = UPIUtil.getUPIBankIconFromName(res.getAccountProvider());
                if (id == null) {
                    bankLogoIV.setImageDrawable(WalnutResourceFactory.getFilledDrawablePuck(this, R.drawable.ic_bank
                            , WalnutResourceFactory.getAccountColor(this, res.getAccountProvider().length())));
                } else {
                    bankLogoIV.setImageResource(id);
                }
            } else {
                bankLogoIV.setImageResource(res.resId);
            }

        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, ((int) Util.dpToPx(this, 8)));
        v.setLayoutParams(params);
        // Null for the placeholder, which the fetched-account click listener uses to ignore taps
        // on it.
        v.setTag(res);
        v.setOnClickListener(mFetchedAccountClickListener);
        mFetchedUPIAccountsList.addView(v);
        return v;

    }

    /**
     * Handles three kinds of tap: an account row holder, a provider row holder from the list, and
     * a featured tile whose tag is the provider itself. The old selection is cleared first, so
     * only one bank is marked at a time.
     */
    private View.OnClickListener mUPIBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            resetAccountSelection();

            if(v.getTag() instanceof UPIAccountAdapter.WalnutBankHolder) {
                UPIAccountAdapter.WalnutBankHolder holder = (UPIAccountAdapter.WalnutBankHolder) v.getTag();
                mSelectedUPIAccount = holder.bank;
                mSelectedUPIAccount.selected = true;
                // Redraws the list so the new selected flag shows.
                mBankAdapter.notifyDataSetChanged();
            } else if(v.getTag() instanceof UPIAccountProviderAdapter.BankHolder){
                UPIAccountProviderAdapter.BankHolder holder = (UPIAccountProviderAdapter.BankHolder) v.getTag();
                if(holder.bank != null) {
                    mSelectedUPIAccountProvider = holder.bank;
                    mSelectedUPIAccountProvider.isSelected = true;
                } else {
                    Toast.makeText(AddUPIBankActivity.this, "Bank not found on UPI", Toast.LENGTH_SHORT).show();
                }
            } else {
                // The tile is highlighted even when its tag is null and only the toast follows.
                mSelectedbankGrid = v;
                mSelectedbankGrid.setBackgroundResource(R.drawable.selected_bank);
                UPIAccountProvider provider = (UPIAccountProvider) v.getTag();
                if(provider != null) {
                    mSelectedUPIAccountProvider = provider;
                    mSelectedUPIAccountProvider.isSelected = true;
                } else {
                    Toast.makeText(AddUPIBankActivity.this, "Bank not found on UPI", Toast.LENGTH_SHORT).show();
                }
            }

            // Redraws provider rows so the cleared and new isSelected flags show.
            if(mAllUPIBankAdapter != null)
                mAllUPIBankAdapter.notifyDataSetChanged();

            // Enabled on every branch; with no provider stored, the action handler's fetch branch
            // does nothing.
            enableActionText(true);
            mInputMethodManager.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
        }
    };

    /**
     * Goes back from the account rows to the bank list; emptying mFetchedUPIAccounts makes the
     * next action tap fetch instead of add.
     */
    private View.OnClickListener mShowMoreBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            enableActionText(false);
            mFetchedUPIAccounts.clear();
            toggleToMoreUPIBanks();
        }
    };

    private View.OnClickListener mSearchCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAccountSelection();
            enableActionText(false);
            // Clearing the text fires mTextWatcher, which restores the full list and the tile
            // header.
            mSearchET.setText(null);
        }
    };

    /**
     * Blocks a second submit while addBankAccountRx is still running.
     */
    boolean mAddBankInProgress = false;

    /**
     * Two modes depend on mFetchedUPIAccounts: with fetched accounts it adds mSelectedAccount,
     * otherwise it starts fetching accounts for the chosen provider.
     */
    private View.OnClickListener mAddBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.p(TAG, "---- OnAction ----- " + mFetchedUPIAccounts);

            if (mFetchedUPIAccounts != null && mFetchedUPIAccounts.size() > 0) {

                if (mAddBankInProgress)
                    return;

                // An account already in the database is returned at once, with no API call.
                UPIAccount existingAccount = WalnutApp.getInstance().getDbHelper().getExistingAccount(mSelectedAccount);
                if (existingAccount != null) {
                    Intent i = new Intent();
                    i.putExtra("account", mSelectedAccount);
                    AddUPIBankActivity.this.setResult(RESULT_OK, i);
                    AddUPIBankActivity.this.finish();
                    return;
                }

                // The action button and "see more" are disabled until the error or completion
                // callback turns them back on.
                mAddBankInProgress = true;
                mAddBankProgress.setVisibility(View.VISIBLE);
                enableActionText(false);
                mShowMoreUPIBanks.setEnabled(false);
                // The allowed credentials are sent as a JSON string made by Gson.
                mDisposable.add(UPIApi.addBankAccountRx(AddUPIBankActivity.this
                        , mSelectedAccount.getAccRefNumber()
                        , mSelectedAccount.getIfsc()
                        , new Gson().toJson(mSelectedAccount.getCredsAllowed())
                        , mSelectedAccount.getType()
                        , mSelectedAccount.getDefaultDebit()
                        , mSelectedAccount.getDefaultCredit(), false)
                        .subscribe(response -> {
                            // The account is stored only when the response succeeds with code "0";
                            // the completion callback below is what returns the result and
                            // finishes.
                            if(response.success && response.response.equals("0")) {
                                Log.p(TAG, "Updating DB ");

                                // The stored copy replaces mSelectedAccount, so the returned extra
                                // carries what the database holds.
                                mSelectedAccount = WalnutApp.getInstance().getDbHelper().createOrUpdateUPIAccount(mSelectedAccount);
                                UPIUtil.createWalnutAccount(AddUPIBankActivity.this, mDBHelper, mSelectedAccount);
                            }
                        }, e -> {
                            // On error the button, the "see more" link and the guard are reset so
                            // the user can try again.
                            Log.p(TAG, "error called");
                            enableActionText(true);
                            mShowMoreUPIBanks.setEnabled(true);
                            mAddBankInProgress = false;
                            mAddBankProgress.setVisibility(View.INVISIBLE);
                            e.printStackTrace();
                            Crashlytics.logException(e);
                            Toast.makeText(AddUPIBankActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }, () -> {
                            // Sends the "UPIBankAdded" stat and returns the account to the caller.
                            Log.p(TAG, "OnComplete called");
                            enableActionText(true);
                            mShowMoreUPIBanks.setEnabled(true);
                            mAddBankInProgress = false;
                            mAddBankProgress.setVisibility(View.INVISIBLE);
                            mActionTV.setText("DONE");
                            WalnutApp.getInstance().sendAppStatsHit("UPIBankAdded", "Added", 1L);
                            Intent i = new Intent();
                            i.putExtra("account", mSelectedAccount);
                            AddUPIBankActivity.this.setResult(RESULT_OK, i);
                            Toast.makeText(AddUPIBankActivity.this, "Bank added successfully", Toast.LENGTH_SHORT).show();
                            AddUPIBankActivity.this.finish();

                        }));
            } else {
                // Fetch mode: nothing happens until a provider is chosen; this is also where
                // "Retry" from setupUPIBankErrorView leads.
                if(mSelectedUPIAccountProvider != null) {
                    mSelectedUPIAccount = null;
                    toggleToFetchUPIBank(mSelectedUPIAccountProvider);
                }
            }
        }
    };

    /**
     * Switches to the account screen, where a hidden search field is the mode flag that
     * onBackPressed checks, then starts the fetch with a new sequence number.
     */
    final void toggleToFetchUPIBank(UPIAccountProvider selected) {
        mBankDetailsView.setVisibility(View.VISIBLE);
        // setText(null) runs mTextWatcher, whose resetAccountSelection clears
        // mSelectedUPIAccountProvider, so the provider is stored again on the next line.
        mSearchET.setText(null);
        mSelectedUPIAccountProvider = selected;
        mSearchET.setVisibility(View.GONE);
        mCancelSearchIB.setVisibility(View.GONE);
        mUPIBankListView.setVisibility(View.GONE);
        mShowMoreUPIBanks.setVisibility(View.GONE);
        mShowMoreUPIBanks.setText(getResources().getString(R.string.see_more));
        // Old account rows are dropped before the placeholder becomes the only child.
        mFetchedUPIAccountsList.removeAllViews();
        mProviderDetailsView = addUPIBankDetailView(selected, null);
        getAccountDetails(selected, UPIUtil.getNextSeqNo(this), false);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit clears the selection and disables the action until a new bank is tapped.
            resetAccountSelection();
            enableActionText(false);
            String query = s.toString().trim();
            mQuery = query.trim();

            // A non-empty query is filtered in the background by mSearchFilter; an empty one puts
            // back the full list with the tile grid header.
            if(!TextUtils.isEmpty(mQuery)) {
                mAllUPIBankAdapter.getFilter().filter(mQuery);
                mCancelSearchIB.setVisibility(View.VISIBLE);
            } else {
                mNoBankLayout.setVisibility(View.GONE);
                mCancelSearchIB.setVisibility(View.GONE);
                mSearchUPIBanks.clear();
                mSearchUPIBanks.addAll(mAllUPIBanks);
                mAllUPIBankAdapter.showHeaderView(true, mBankView);
                mAllUPIBankAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * A new provider adapter is built on each entry over mSearchUPIBanks; providers are loaded
     * from the database only while mAllUPIBanks is empty, so once per activity.
     */
    private void toggleToMoreUPIBanks() {

        mSelectedUPIAccount = null;
        mActionTV.setText("Next");

        mUPIBankListView.setVisibility(View.VISIBLE);
        mSearchET.setVisibility(View.VISIBLE);
        mShowMoreUPIBanks.setVisibility(View.GONE);
        mBankDetailsView.setVisibility(View.GONE);

        mAllUPIBankAdapter = new UPIAccountProviderAdapter(this, mSearchUPIBanks, mUPIBankClickListener);
        mAllUPIBankAdapter.showHeaderView(true, mBankView);
        mAllUPIBankAdapter.setSearchFilter(mSearchFilter);
        mUPIBankListView.setAdapter(mAllUPIBankAdapter);

        if (mAllUPIBanks.isEmpty())
            getUpiAccountProvider();
    }

    /**
     * performFiltering runs off the main thread and searches the database with the query in upper
     * case; publishResults then updates the shared list on the main thread.
     */
    private Filter mSearchFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String query = (String) constraint;

            // An empty query leaves count at 0, which publishResults shows as the no-results
            // layout.
            if (!TextUtils.isEmpty(query)) {
                List<UPIAccountProvider> providers = mDBHelper.searchUPIAccountProviders(query.toUpperCase());
                results.count = providers.size();
                results.values = providers;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            mSearchUPIBanks.clear();
            if (results.count > 0) {
                mSearchUPIBanks.addAll((ArrayList<UPIAccountProvider>) results.values);
                mNoBankLayout.setVisibility(View.GONE);
            } else {
                mNoBankLayout.setVisibility(View.VISIBLE);
            }

            // Search results are shown without the featured-tile header.
            mAllUPIBankAdapter.showHeaderView(false, null);
            mAllUPIBankAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Clears the tile highlight and the selected flags on both the account and the provider, and
     * nulls their fields.
     */
    private void resetAccountSelection() {

        if (mSelectedbankGrid != null) {
            mSelectedbankGrid.setBackgroundResource(R.drawable.not_selected_bank);
            mSelectedbankGrid = null;
        }
        if (mSelectedUPIAccount != null) {
            mSelectedUPIAccount.selected = false;
            mSelectedUPIAccount = null;
        }
        if(mSelectedUPIAccountProvider != null) {
            mSelectedUPIAccountProvider.isSelected = false;
            mSelectedUPIAccountProvider = null;
        }
    }

    /**
     * A disabled container ignores clicks, so this both greys the action and blocks
     * mAddBankClickListener.
     */
    final void enableActionText(boolean enable) {
        if (enable) {
            mActionContainer.setBackgroundResource(R.drawable.dark_blue);
            mActionContainer.setEnabled(true);
        } else {
            mActionContainer.setBackgroundResource(R.drawable.disabled_action_bg);
            mActionContainer.setEnabled(false);
        }
    }

    /**
     * Each provider whose name exactly matches one of six names is tagged onto its tile and kept
     * out of the list; all others go into mAllUPIBanks. The loop is synchronous, so the progress
     * layout is shown and hidden in the same call.
     */
    private void getUpiAccountProvider() {
        mBankView.setVisibility(View.GONE);
        findViewById(R.id.pb_layout).setVisibility(View.VISIBLE);
        for (UPIAccountProvider provider : mDBHelper.getAllUPIAccountProviders()) {
            if(TextUtils.equals(provider.getAccountProvider(), "Punjab National Bank"))
                bank1.setTag(provider);
            else if(TextUtils.equals(provider.getAccountProvider(), "HDFC BANK LTD"))
                bank2.setTag(provider);
            else if(TextUtils.equals(provider.getAccountProvider(), "ICICI Bank"))
                bank3.setTag(provider);
            else if(TextUtils.equals(provider.getAccountProvider(), "Axis Bank Ltd."))
                bank4.setTag(provider);
            else if(TextUtils.equals(provider.getAccountProvider(), "State Bank Of India"))
                bank5.setTag(provider);
            else if(TextUtils.equals(provider.getAccountProvider(), "Kotak Mahindra Bank"))
                bank6.setTag(provider);
            else
                mAllUPIBanks.add(provider);

            // Every provider, tile or list, gets its icon resolved once here.
            provider.resId = UPIUtil.getUPIBankIconFromName(provider);
        }
        findViewById(R.id.pb_layout).setVisibility(View.GONE);
        mBankView.setVisibility(View.VISIBLE);
        mSearchUPIBanks.addAll(mAllUPIBanks);
        mAllUPIBankAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the provider's accounts using the default account's name and the default VPA, so
     * both must exist in the database. reRequest is false on the first call and true on the single
     * retry.
     */
    private void getAccountDetails(UPIAccountProvider provider, String seqNo, boolean reRequest) {
        Log.p(TAG, "fetching account details for " + provider + " " + UPIUtil.getUPIVerifiedPhoneNumberStripped(this));
        enableActionText(false);

        UPIAccount defaultAccount = mDBHelper.getDefaultUPIAccount();
        Vpa defaultVpa = mDBHelper.getDefaultVpa();

        // Start time for the account-fetch timing stat sent on success.
        long startTime = System.currentTimeMillis();
        AddUPIBankActivity context = this;

        mDisposable.add(UPIApi.getAccountRx(this, provider, defaultAccount.getName(),
                    defaultVpa.getVirtualAddress(), seqNo, reRequest, false)
                .subscribe((Object obj) -> {
                    // An ArrayList carries the accounts; a UPIResponse means the call came back
                    // without them.
                    if(obj instanceof ArrayList) {
                        WalnutApp.getInstance().sendTimingStatsHit("UPIListAccountAPITime", TAG, System.currentTimeMillis() - startTime);
                        ArrayList<UPIAccount> accounts = (ArrayList<UPIAccount>) obj;
                        context.enableActionText(true);
                        // A fresh list and cleared rows replace any earlier result, including the
                        // placeholder, so the first matching account becomes selected.
                        context.mFetchedUPIAccounts = new ArrayList<>();
                        context.mFetchedUPIAccountsList.removeAllViews();

                        for (UPIAccount upiAccount : accounts) {
                            Log.p(TAG, "upiAccount.getAccountProvider() " + upiAccount.getAccountProvider());

                            // Only accounts whose provider id equals the chosen provider's id are
                            // shown and kept.
                            if (TextUtils.equals(provider.getId(), upiAccount.getAccountProviderId())) {
                                upiAccount.resId = UPIUtil.getUPIBankIconFromName(upiAccount.getAccountProvider());
                                addUPIBankDetailView(null, upiAccount);
                                // Each fetched account gets a new random UUID.
                                upiAccount.setUUID(UUID.randomUUID().toString());

                                // An account matching the default account by reference number and
                                // IFSC keeps its default credit and debit flags and its sync time,
                                // and is marked MPIN-set when getMbeba is "Y"; every other account
                                // gets "N" for both defaults.
                                if(TextUtils.equals(upiAccount.getAccRefNumber(), defaultAccount.getAccRefNumber())
                                        && TextUtils.equals(upiAccount.getIfsc(), defaultAccount.getIfsc())){
                                    if(TextUtils.equals(upiAccount.getMbeba(), "Y")) {
                                        upiAccount.setMPINSet(true);
                                        upiAccount.setMPINLastSetTime(System.currentTimeMillis());
                                    }
                                    upiAccount.setNPCILastSyncTime(System.currentTimeMillis());
                                    upiAccount.setDefaultCredit(defaultAccount.getDefaultCredit());
                                    upiAccount.setDefaultDebit(defaultAccount.getDefaultDebit());
                                } else {
                                    upiAccount.setDefaultCredit("N");
                                    upiAccount.setDefaultDebit("N");
                                }
                                Log.p(TAG, "UPIAccount " + upiAccount);
                                context.mFetchedUPIAccounts.add(upiAccount);
                            }
                        }
                        // Switches the action label so the next tap adds the selected account.
                        context.mActionTV.setText("Add");
                    } else if(obj instanceof UPIResponse) {
                        context.setupUPIBankErrorView("Something went wrong");
                    }
                }, (Throwable e) -> {
                    if(e instanceof ApiErrorException) {
                        ApiErrorException exp = (ApiErrorException) e;
                        // these error codes are retried once with reRequest set
                        if (TextUtils.equals(exp.errorCode, "W004") ||
                                TextUtils.equals(exp.errorCode, "W005")) {
                            // The retry reuses the same seqNo; a failure on the retry shows the
                            // error and stops.
                            boolean next = true;
                            if (reRequest) next = false;
                            if (reRequest) {
                                e.printStackTrace();
                                context.setupUPIBankErrorView(exp.errorMsg +
                                        "(" + exp.response.response + ")");
                            } else
                                context.getAccountDetails(provider, seqNo, next);
                            // Returning here keeps these codes out of the general error display
                            // below.
                            return;
                        }
                    }
                    e.printStackTrace();
                    if (e instanceof ApiErrorException) {
                        ApiErrorException exp = (ApiErrorException) e;
                        // Shows the error message with the server's response code in parentheses.
                        context.setupUPIBankErrorView(exp.errorMsg + "(" + exp.response.response + ")");
                    } else
                        context.setupUPIBankErrorView("Something went wrong");
                }, () -> {
                    Log.p(TAG, "onComplete getAccountDetails");
                }));
    }

    /**
     * Turns the placeholder row into an error message and makes the action a "Retry", which runs
     * the fetch again through mAddBankClickListener.
     */
    private void setupUPIBankErrorView(String msg) {
        if(mProviderDetailsView != null) {
            mProviderDetailsView.findViewById(R.id.upi_acc_number_tv).setVisibility(View.GONE);
            mProviderDetailsView.findViewById(R.id.upi_fetch_account_pb).setVisibility(View.GONE);
            TextView tv = mProviderDetailsView.findViewById(R.id.addedon_upi_tv);
            tv.setVisibility(View.VISIBLE);
            tv.setText(msg);
        }

        mActionTV.setText("Retry");
        enableActionText(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.p(TAG, "------- onStart --------");
    }

    @Override
    public void onBackPressed() {
        Log.p(TAG, "------- onBackPressed -------- ");
        // A hidden search field means the account screen is showing, so back returns to the bank
        // list with the selection cleared instead of closing.
        if (mSearchET.getVisibility() == View.GONE) {
            mSelectedAccount = null;
            mSelectedUPIAccountProvider = null;
            if (mFetchedUPIAccounts != null)
                mFetchedUPIAccounts.clear();
            resetAccountSelection();
            toggleToMoreUPIBanks();
            enableActionText(false);
        } else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the pending API calls keeps their callbacks from touching views after the
        // activity is gone.
        if(!mDisposable.isDisposed())
            mDisposable.dispose();
    }
}
