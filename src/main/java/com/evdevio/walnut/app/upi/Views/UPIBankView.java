/*
 * Runs one step of UPI registration, the screen where the user picks a bank, and hands the choice
 * to the parent step host through RegistrationData. onShow builds the list from the database once
 * account providers have been fetched; otherwise it starts a fetch service and shows a spinner.
 * setupView either offers accounts to restore or offers a bank list built from providers. "Show
 * more" swaps the same RecyclerView to a searchable provider list, with six fixed bank tiles as
 * its header. The click listener records one selection at a time in shared fields, which
 * resetAccountSelection clears and onAction reads.
 */
package com.evdevio.walnut.app.upi.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.UPIAccountAdapter;
import com.evdevio.walnut.app.adapters.UPIAccountProviderAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.RegistrationData;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIAccountProvider;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.UPIRegistrationParentViewInterface;
import com.evdevio.walnut.app.upi.UPIRegistrationViewInterface;
import com.evdevio.walnut.app.upi.services.UPIApiService;

import java.util.ArrayList;

public class UPIBankView implements UPIRegistrationViewInterface {
    private final String TAG = UPIBankView.class.getSimpleName();

    private InputMethodManager mInputMethodManager;
    private UPIRegistrationParentViewInterface mParent;
    private RegistrationData mRegistrationData;

    /**
     * mSelectedbankGrid is the header tile whose background is currently drawn as selected, so it
     * can be restored when the selection changes.
     */
    private View mRootView, mSelectedbankGrid, mBankView;
    private TextView mTitle, mShowMoreUPIBanks;
    private RecyclerView mUPIBankListView;
    private UPIAccountProviderAdapter mAllUPIBankAdapter;
    private UPIAccountAdapter mBankAdapter;
    private ArrayList<UPIAccount> mAccountList;
    /**
     * mAllUPIBanks holds every provider not pinned to a header tile; mSearchUPIBanks is the list
     * the provider adapter actually shows, refilled either from mAllUPIBanks or from search
     * results.
     */
    private ArrayList<UPIAccountProvider> mAllUPIBanks, mSearchUPIBanks;
    private UPIAccount mSelectedUPIAccount;
    private UPIAccountProvider mSelectedUPIAccountProvider;
    private EditText mSearchET;
    private RelativeLayout mSearchRL;
    private View mNoBankLayout;
    /**
     * Header tiles; each one's tag is set to a matching provider in getUpiAccountProvider and
     * stays unset if no provider name matches.
     */
    private View bank1, bank2, bank3, bank4, bank5, bank6;
    private String mQuery = null;
    private ImageButton mCancelSearchIB;
    private DBHelper mDBHelper;
    private ProgressBar mProgress;
    private SharedPreferences mSp;

    /**
     * True when the screen is offering existing accounts to restore rather than banks to enable;
     * it drives the adapter's selector and restore display.
     */
    private boolean mIsRestore = false;
    private Context mContext;

    public UPIBankView(Context context, RegistrationData registrationData, UPIRegistrationParentViewInterface parent) {
        mContext = context;
        mParent = parent;
        mRegistrationData = registrationData;

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mSp = PreferenceManager.getDefaultSharedPreferences(context);

        // Inflated without a parent, and tagged with this object so code holding the view can
        // reach its controller.
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.upi_bank_view, null);
        mRootView.setTag(this);

        mProgress = (ProgressBar) mRootView.findViewById(R.id.progress);
        mProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

        mTitle = (TextView) mRootView.findViewById(R.id.titleTV);
        mShowMoreUPIBanks = (TextView) mRootView.findViewById(R.id.showMoreUPIBank);
        mUPIBankListView = (RecyclerView) mRootView.findViewById(R.id.upiBankListView);
        mNoBankLayout = mRootView.findViewById(R.id.no_bank_layout);

        mSearchET = (EditText) mRootView.findViewById(R.id.search_uf_edittext);
        mSearchRL = (RelativeLayout) mRootView.findViewById(R.id.layout_search_uf);
        mSearchET.addTextChangedListener(mTextWatcher);
        mCancelSearchIB = (ImageButton) mRootView.findViewById(R.id.cancel_search);
        mCancelSearchIB.setOnClickListener(mSearchCancelClickListener);

        // The tile grid is built once and later reused as the provider adapter's header view.
        mBankView = getBankGridView();

        mAccountList = new ArrayList<>();
        mAllUPIBanks = new ArrayList<>();
        mSearchUPIBanks = new ArrayList<>();
        // The adapter keeps this list instance; setupView clears and refills it in place, so it
        // must never be reassigned.
        mBankAdapter = UPIAccountAdapter.getWalnutAccountAdapter(mContext, mAccountList, mUPIBankClickListener);
        mBankAdapter.setHasStableIds(true);

        mUPIBankListView.setLayoutManager(new LinearLayoutManager(mContext));
        mUPIBankListView.setAdapter(mBankAdapter);

        mShowMoreUPIBanks.setOnClickListener(mShowMoreBankClickListener);
     }

     private void setupView() {
        // Cleared first because onShow can call setupView more than once.
        mAccountList.clear();
        ArrayList<UPIAccount> accounts = mDBHelper.getAllNotOnboardedUPIAccounts();
        Log.e(TAG, "setupView called " + accounts.size());
        // No accounts left to onboard, so the fresh flow is shown with accounts built from all
        // providers.
        if(accounts.size() == 0) {
            mTitle.setText("Select Bank to enable UPI");
            mParent.setActionText("NEXT");
            mIsRestore = false;
            accounts = UPIAccount.getWalnutAccounts(mDBHelper.getAllUPIAccountProviders());
            // The list is rebuilt from new objects on each call, so an earlier choice is carried
            // over by matching. A match needs a non-empty reference number or account number equal
            // to the old one, plus the same provider id; the matching new object becomes the
            // selection.
            if (mSelectedUPIAccount != null) {
                for (UPIAccount accountTemp : accounts) {
                    if(((!TextUtils.isEmpty(accountTemp.getAccRefNumber())
                            && TextUtils.equals(accountTemp.getAccRefNumber(), mSelectedUPIAccount.getAccRefNumber()))
                            || (!TextUtils.isEmpty(accountTemp.getAccount())
                            && TextUtils.equals(accountTemp.getAccount(), mSelectedUPIAccount.getAccount())))
                            && TextUtils.equals(accountTemp.getAccountProviderId()
                            , mSelectedUPIAccount.getAccountProviderId())) {
                        accountTemp.selected = true;
                        mSelectedUPIAccount = accountTemp;
                    }
                }
            } else {
                // Nothing is selected yet, so the action stays disabled until the user taps a
                // bank.
                mParent.enableActionText(false);
            }

            mShowMoreUPIBanks.setVisibility(View.VISIBLE);
            mShowMoreUPIBanks.setEnabled(true);

        } else {
            mTitle.setText("Restore BHIM UPI banks");
            mParent.setActionText("Restore");
            mIsRestore = true;
            mShowMoreUPIBanks.setVisibility(View.GONE);
            // In restore mode each account gets an icon and status 2, and the account flagged as
            // default becomes the selection; if several are flagged, the last one wins.
            for (UPIAccount accountTemp : accounts) {
                accountTemp.resId = UPIUtil.getUPIBankIconFromName(accountTemp.getAccountProvider());
                accountTemp.status = 2; // 2 to show Account not Onboarded on UPI
                if (accountTemp.isDefaultAccount()){
                    mSelectedUPIAccount = accountTemp;
                    mSelectedUPIAccount.selected = true;
                }
            }
            // With no default account, the first one is selected; get(0) is reached only in this
            // branch, where the list is non-empty.
            if(mSelectedUPIAccount == null) {
                mSelectedUPIAccount = accounts.get(0);
                mSelectedUPIAccount.selected = true;
            }
        }

        mAccountList.addAll(accounts);

        // The list can be empty only in the fresh flow when providers yield no accounts; the user
        // then goes straight to the provider list.
        if(mAccountList.isEmpty()) {
            toggleToMoreUPIBanks();
        } else {
            mBankAdapter.setDontShowSelector(mIsRestore);
            mBankAdapter.setShowRestoreView(mIsRestore);
            mBankAdapter.setShowOnlySelected(false);
            mBankAdapter.notifyDataSetChanged();
            // Restore mode always ends with one account selected, so the action can be enabled at
            // once.
            if(mIsRestore) mParent.enableActionText(true);
        }
    }

    /**
     * Shared by account rows, provider rows and header tiles, told apart by the view's tag type.
     * Clearing the old selection first keeps at most one pick across all three kinds.
     */
    private View.OnClickListener mUPIBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAccountSelection();
            if (v.getTag() instanceof UPIAccountAdapter.WalnutBankHolder) {
                UPIAccountAdapter.WalnutBankHolder holder = (UPIAccountAdapter.WalnutBankHolder) v.getTag();
                // Status 3 rows are refused with a toast and leave nothing selected.
                if(holder.bank.status == 3) { // 3 marks an account that cannot be selected
                    Toast.makeText(mContext, "Cannot select this bank", Toast.LENGTH_SHORT).show();
                } else {
                    mSelectedUPIAccount = holder.bank;
                    mSelectedUPIAccount.selected = true;
                    mBankAdapter.notifyDataSetChanged();
                }
            } else if(v.getTag() instanceof UPIAccountProviderAdapter.BankHolder){
                UPIAccountProviderAdapter.BankHolder holder = (UPIAccountProviderAdapter.BankHolder) v.getTag();
                if(holder.bank != null) {
                    mSelectedUPIAccountProvider = holder.bank;
                    mSelectedUPIAccountProvider.isSelected = true;
                } else {
                    Toast.makeText(mContext, "Bank not found on UPI", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Header tiles have no holder; their tag is the provider attached in
                // getUpiAccountProvider.
                mSelectedbankGrid = v;
                mSelectedbankGrid.setBackgroundResource(R.drawable.bank_grid_selected);
                UPIAccountProvider bank = (UPIAccountProvider) v.getTag();
                if(bank != null) {
                    mSelectedUPIAccountProvider = bank;
                    mSelectedUPIAccountProvider.isSelected = true;
                } else {
                    Toast.makeText(mContext, "Bank not found on UPI", Toast.LENGTH_SHORT).show();
                }
            }

            // The provider adapter exists only after the provider list has been opened once.
            if(mAllUPIBankAdapter != null) {
                mAllUPIBankAdapter.notifyDataSetChanged();
            }

            mParent.enableActionText(true);
            // Hides the keyboard that the search box may have opened.
            mInputMethodManager.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
        }
    };

    /**
     * Explicit layout params are needed because the view is inflated without a parent.
     */
    private View getBankGridView() {
        View bankView = LayoutInflater.from(mContext).inflate(R.layout.layout_upi_bank_listview, null);
        bankView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        bank1 = bankView.findViewById(R.id.bank1);
        bank2 = bankView.findViewById(R.id.bank2);
        bank3 = bankView.findViewById(R.id.bank3);
        bank4 = bankView.findViewById(R.id.bank4);
        bank5 = bankView.findViewById(R.id.bank5);
        bank6 = bankView.findViewById(R.id.bank6);

        bank1.setOnClickListener(mUPIBankClickListener);
        bank2.setOnClickListener(mUPIBankClickListener);
        bank3.setOnClickListener(mUPIBankClickListener);
        bank4.setOnClickListener(mUPIBankClickListener);
        bank5.setOnClickListener(mUPIBankClickListener);
        bank6.setOnClickListener(mUPIBankClickListener);

        return bankView;
    }

    private View.OnClickListener mShowMoreBankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleToMoreUPIBanks();
        }
    };

    /**
     * The cancel click clears the search text, which fires the text watcher; that watcher uses
     * mAllUPIBankAdapter, hence the null guard.
     */
    private void toggleToWalnutUPIBanks() {
        if(mAllUPIBankAdapter != null) mCancelSearchIB.performClick();

        mUPIBankListView.setVisibility(View.VISIBLE);
        mSearchRL.setVisibility(View.GONE);
        mShowMoreUPIBanks.setVisibility(View.VISIBLE);
        mTitle.setText("Select Bank to enable UPI");
        mParent.setActionText("NEXT");
        // The earlier selection is cleared just below, so the action starts disabled.
        mParent.enableActionText(false);

        mUPIBankListView.setAdapter(mBankAdapter);
        resetAccountSelection();
    }

    /**
     * The provider adapter is created first so the cancel click's text-watcher callback can use it
     * safely.
     */
    private void toggleToMoreUPIBanks() {
        setupUPIAccountProviderView();
        mParent.enableActionText(false);
        mCancelSearchIB.performClick();
        resetAccountSelection();
        mUPIBankListView.setVisibility(View.VISIBLE);
        mSearchRL.setVisibility(View.VISIBLE);
        mShowMoreUPIBanks.setVisibility(View.GONE);
        mParent.setActionText("NEXT");
        mUPIBankListView.setAdapter(mAllUPIBankAdapter);
    }

    /**
     * Back is consumed only while the provider list (with its search bar) is shown and there is an
     * account list to return to; otherwise the caller handles it.
     */
    public boolean backPressedHandled() {
        if(mSearchRL.getVisibility() == View.VISIBLE && mBankAdapter.getItemCount() > 0) {
            toggleToWalnutUPIBanks();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the provider adapter once. Loading providers fills mAllUPIBanks and tags the tiles,
     * and that list is then copied into mSearchUPIBanks, which the adapter displays.
     */
    private void setupUPIAccountProviderView() {
        if(mAllUPIBankAdapter == null)  {
            mAllUPIBankAdapter = new UPIAccountProviderAdapter(mContext, mSearchUPIBanks, mUPIBankClickListener);
            mAllUPIBankAdapter.showHeaderView(true, mBankView);
            mAllUPIBankAdapter.setSearchFilter(mSearchFilter);

            // Checked so repeated setup never appends the same providers twice.
            if (mAllUPIBanks.isEmpty()) {
                getUpiAccountProvider();
                mSearchUPIBanks.addAll(mAllUPIBanks);
            }
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The trimmed text is kept in mQuery; a blank query counts as empty.
            String query = s.toString().trim();
            mQuery = query.trim();

            // A non-empty query starts asynchronous filtering through mSearchFilter.
            if (!TextUtils.isEmpty(mQuery)) {
                mAllUPIBankAdapter.getFilter().filter(mQuery);
                mCancelSearchIB.setVisibility(View.VISIBLE);
            } else {
                mCancelSearchIB.setVisibility(View.GONE);
                // An empty query restores the full provider list and shows the tile header again.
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
     * performFiltering runs on a worker thread, as the Filter contract requires, and the
     * upper-cased query goes to the database search. publishResults runs on the UI thread and
     * swaps the shown list.
     */
    private Filter mSearchFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            String query = (String)constraint;
            if(!TextUtils.isEmpty(query)) {
                ArrayList<UPIAccountProvider> accounts = mDBHelper.searchUPIAccountProviders(query.toUpperCase());
                filterResults.count = accounts.size();
                filterResults.values = accounts;
            }
            // With an empty constraint the result count stays 0, which publishResults shows as the
            // no-bank layout.
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mSearchUPIBanks.clear();
            if(results.count > 0) {
                mSearchUPIBanks.addAll((ArrayList<UPIAccountProvider>) results.values);
                mNoBankLayout.setVisibility(View.GONE);
            } else {
                mNoBankLayout.setVisibility(View.VISIBLE);
            }
            // The tile header is hidden while search results are shown.
            mAllUPIBankAdapter.showHeaderView(false, null);
            mAllUPIBankAdapter.notifyDataSetChanged();
        }
    };


    private View.OnClickListener mSearchCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the text runs the text watcher's empty branch, which restores the full
            // list.
            mSearchET.setText(null);
            mNoBankLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Clears the selected flags on the model objects as well as the references, so adapters stop
     * drawing them as selected on their next refresh.
     */
    private void resetAccountSelection() {
        if(mSelectedbankGrid != null) {
            mSelectedbankGrid.setBackgroundResource(R.drawable.bank_grid_bg);
            mSelectedbankGrid = null;
        }

        if(mSelectedUPIAccount != null) {
            mSelectedUPIAccount.selected = false;
            mSelectedUPIAccount = null;
        }
        if(mSelectedUPIAccountProvider != null) {
            mSelectedUPIAccountProvider.isSelected = false;
            mSelectedUPIAccountProvider = null;
        }
    }
     /**
      * Six providers are pinned to header tiles by exact name match; all others go into
      * mAllUPIBanks. Icons are resolved for every provider, pinned or not.
      */
     private void getUpiAccountProvider() {
        ArrayList<UPIAccountProvider> allBanks = mDBHelper.getAllUPIAccountProviders();

        for (UPIAccountProvider bank : allBanks) {
            if(TextUtils.equals(bank.getAccountProvider(), "Punjab National Bank")) {
                bank1.setTag(bank);
            } else if(TextUtils.equals(bank.getAccountProvider(), "HDFC BANK LTD")) {
                bank2.setTag(bank);
            } else if(TextUtils.equals(bank.getAccountProvider(), "ICICI Bank")) {
                bank3.setTag(bank);
            } else if(TextUtils.equals(bank.getAccountProvider(), "Axis Bank Ltd.")) {
                bank4.setTag(bank);
            } else if(TextUtils.equals(bank.getAccountProvider(), "State Bank Of India")) {
                bank5.setTag(bank);
            } else if(TextUtils.equals(bank.getAccountProvider(), "Kotak Mahindra Bank")) {
                bank6.setTag(bank);
            } else {
                mAllUPIBanks.add(bank);
            }
            bank.resId = UPIUtil.getUPIBankIconFromName(bank);
        }
     }

    public View getView() {
        return mRootView;
    }

    @Override
    public void onShow() {
        Log.d(TAG, " ---- onShow ----- ");
        // A stored update time of 0, the default when the key is missing, means providers were
        // never fetched, so a fetch service is started and only the spinner is shown.
        if(mSp.getLong("Pref-Upi-AccountProviderLastUpdateTime", 0) != 0) {
            Log.e(TAG, "Account providers seems to be fetched .. going ahead");
            mProgress.setVisibility(View.GONE);
            setupView();
        } else {
            mProgress.setVisibility(View.VISIBLE);
            UPIApiService.startServiceToUPIAccountProviders(mContext, TAG);
            Log.e(TAG, "Fetching account providers");
        }
    }

    @Override
    public void onHide() {
        Log.d(TAG, " ----- onHide ----- ");
        // Hides the keyboard when the step leaves the screen.
        mInputMethodManager.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
    }

    public void onDestroy() {

    }

    @Override
    public void onAction() {
        // A selected account takes precedence over a selected provider; with neither set, the
        // parent is not notified and the step stays put.
        Log.d(TAG, "---- OnAction ----- " + mSelectedUPIAccount);
        if(mSelectedUPIAccount != null) {
            // The provider record is looked up by the account's provider name, and the account's
            // last 4 digits are stored alongside it.
            mRegistrationData.walnutAccount = mDBHelper.getAccountProviderByProvider(mSelectedUPIAccount.getAccountProvider());
            Log.e(TAG, "mSelectedUPIAccount.getAccountProvider() " + mSelectedUPIAccount.getAccountProvider());
            Log.e(TAG, "returned walnutAccount " + mRegistrationData.walnutAccount);
            mRegistrationData.walnutAccountLast4Digits = mSelectedUPIAccount.getLastNDigitsOfAccount(4);
            // The "show more" link is hidden and disabled once an account has been confirmed.
            mShowMoreUPIBanks.setVisibility(View.GONE);
            mShowMoreUPIBanks.setEnabled(false);
            WalnutApp.getInstance().sendFirebaseEvent("UPIBankSelected");
            mParent.onActionDone();
        } else if(mSelectedUPIAccountProvider != null) {
            Log.e(TAG, "mSelectedUPIAccountProvider " + mSelectedUPIAccountProvider);
            // A provider picked from the list or a tile is stored directly, with no account
            // digits.
            mRegistrationData.walnutAccount = mSelectedUPIAccountProvider;
            WalnutApp.getInstance().sendFirebaseEvent("UPIBankSelected");
            mParent.onActionDone();
        }
        Log.e(TAG, "mRegistrationData.walnutAccount " + mRegistrationData.walnutAccount);
    }
}
