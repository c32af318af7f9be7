/*
 * Lets the user pick a payee to pay or to request money from over UPI. Device contacts, saved UPI
 * IDs and bank accounts appear in swipeable tabs, with a search mode on top, and the chosen payee
 * is handed to UPIPrePaymentActivity. The intent action, "SendMoney" or "RequestMoney", is kept in
 * mAction and decides which tabs exist, which database queries run and which payment flow a pick
 * starts. readData loads the lists on a background thread and refills the adapters' shared lists
 * on the main thread, while searchContacts and setupSearchView build the search list. Unconfirmed
 * payees go through a single VPAValidationDialog first, and results from the add-bank, QR-scan and
 * payment screens come back through onActivityResult by request code.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.ContactRecyclerAdapter;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ContactsPermissionModel;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.QrCodeScanActivity;
import com.evdevio.walnut.app.upi.Components.QrPaymentData;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.VPAValidationDialog;
import com.evdevio.walnut.app.upi.UPIAddBankActivity;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.evdevio.walnut.app.views.WalnutEmptyState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.rxbinding2.view.RxView;
import com.garvanix.upisdk.components.CollectRequestTxn;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class PickUPIInstrumentActivity extends AppCompatActivity {
    /**
     * Used as the log tag, the analytics screen name and the source tag passed to
     * UPIPrePaymentActivity for QR payments.
     */
    private static final String TAG = PickUPIInstrumentActivity.class.getSimpleName();

    /**
     * Holds the readData subscription; disposing it in onDestroy keeps a load that finishes later
     * from touching this activity's views.
     */
    private CompositeDisposable mDisposable;
    private DBHelper mDBHelper;

    private Context mContext;
    private View mContactsPermissionBtn;
    private RecyclerView mRecentListView;
    private View mRecentView;
    private ProgressBar mRecentProgressBar;
    private RecyclerView mBanksList;
    private WalnutEmptyState mNoBanksWES;

    /**
     * At most one validation dialog exists at a time: every creation site checks for null first,
     * and each callback sets it back to null when the dialog adds an instrument or is cancelled.
     */
    VPAValidationDialog mVPAValidationDialog = null;
    private SharedPreferences mSp;

    /**
     * Set from the launch intent or restored from saved state; every mode-specific branch in this
     * class compares it with "SendMoney" or "RequestMoney".
     */
    String mAction;

    /**
     * Listener returned by the latest contacts permission request; onRequestPermissionsResult
     * forwards results to it, and a newer request replaces it.
     */
    private RequestPermissionResultListener mPermissionResultListener = null;

    /**
     * Builds the intent for pay mode; the action string becomes mAction in onCreate and adds the
     * bank and QR tabs.
     */
    public static Intent launchIntentForSendMoney(Context context){
        Intent intent = new Intent(context, PickUPIInstrumentActivity.class);
        intent.setAction("SendMoney");
        return intent;
    }

    /**
     * Builds the intent for request mode, which shows only the recent and contacts tabs and hides
     * the add-bank row.
     */
    public static Intent launchIntentForRequestMoney(Context context){
        Intent intent = new Intent(context, PickUPIInstrumentActivity.class);
        intent.setAction("RequestMoney");
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG," ------ onCreate ---------");
        setContentView(R.layout.activity_pick_upi_instrument);

        // The coloured status bar needs API 21, and the translucent flag is cleared first because
        // a window with a translucent status bar ignores the status bar colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.pick_upi_status_bar));
        }



        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        // A recreated activity takes its action and promotion values from the bundle written in
        // onSaveInstanceState rather than from the intent.
        if(savedInstanceState != null){
            mPromotionUUID = savedInstanceState.getString("PromotionUUID");
            mGIFUUID = savedInstanceState.getString("GIFUUID");
            mPromotionMessage = savedInstanceState.getString("PromotionMessage");
            mGIFUrl = savedInstanceState.getString("GIFURL");
            mAction = savedInstanceState.getString("Action");
        }else {
            mAction = getIntent().getAction();
            mPromotionUUID = getIntent().getStringExtra("PromotionUUID");
            mGIFUUID = getIntent().getStringExtra("GIFUUID");
            mPromotionMessage = getIntent().getStringExtra("PromotionMessage");
            mGIFUrl = getIntent().getStringExtra("GIFURL");
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        mContext = this;

        mDisposable = new CompositeDisposable();

        mTitleTV = (TextView) findViewById(R.id.title_tv);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mReveal = findViewById(R.id.reveal);
        mTabLL = (LinearLayout) findViewById(R.id.ll_tab);
        mSearchResultLL = (LinearLayout) findViewById(R.id.ll_result);
        mHomeIB = (ImageButton) findViewById(R.id.ib_home);
        mCancelSearchIB = (ImageButton) findViewById(R.id.ib_cancel_search);
        mBottomLayout = findViewById(R.id.bottom_layout);
        mAddUPIAddress = (LinearLayout) findViewById(R.id.ll_add_upi_address);
        mAddUPIBank = (LinearLayout) findViewById(R.id.ll_add_upi_bank);

        final PickUPIInstrumentActivity activity = this;

        // Tapping the add-UPI-ID row opens the validation dialog unless one is already showing. An
        // instrument the dialog adds is sent to the flow for the current mode, and the lists are
        // reloaded so it appears in them.
        RxView.clicks(mAddUPIAddress)
                .subscribe((a) -> {
                    if (mVPAValidationDialog == null) {
                        mVPAValidationDialog = new VPAValidationDialog(activity, new VPAValidationDialog.VPAValidationCallback() {
                            @Override
                            public void OnInstrumentAdd(UPIInstrument instrument) {
                                mVPAValidationDialog = null;
                                if(TextUtils.equals(activity.mAction, "SendMoney")) {
                                    sendMoney(instrument);
                                }
                                else if(TextUtils.equals(activity.mAction, "RequestMoney")) {
                                    requestMoney(instrument);
                                }
                                readData();
                            }

                            @Override
                            public void OnCancel() {
                                mVPAValidationDialog = null;
                            }
                        }).addAction(TextUtils.equals(activity.mAction, "SendMoney")?"SendMoney":"RequestMoney").show();
                    }
                });

        // Opens the add-bank screen under request code 4542; onActivityResult then reloads the
        // lists and starts a payment to the new account.
        RxView.clicks(mAddUPIBank)
                .subscribe((v) -> {
                    startActivityForResult(UPIAddBankActivity.launchIntent(activity), 4542);
                });

        // The search field starts non-focusable, so the first tap only reaches the click listener
        // below, which switches the screen into search mode. resetSearchBar makes the field
        // non-focusable again so the next tap repeats this.
        mSearchET = findViewById(R.id.et_search);
        mSearchET.addTextChangedListener(mTextWatcher);
        mSearchET.setFocusableInTouchMode(false);
        mSearchET.setFocusable(false);
        mSearchET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering search mode: the results panel replaces the tabs and bottom bar, and
                // the keyboard is shown for the now-focused field.
                if(!mSearchET.isFocusable()){
                    mSearchET.setFocusable(true);
                    mSearchET.setFocusableInTouchMode(true);
                    mSearchET.requestFocus();
                    mSearchResultLL.setVisibility(View.VISIBLE);
                    mBottomLayout.setVisibility(View.GONE);
                    mTabLL.setVisibility(View.GONE);
                    mInputMethodManager.showSoftInput(mSearchET, 0);
                }
            }
        });

        // The home button doubles as the search close button: with the field focused it leaves
        // search mode, otherwise it closes the screen, matching onBackPressed.
        mHomeIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSearchET.hasFocus()){
                    resetSearchBar();
                }else {
                    finish();
                }
            }
        });

        mCancelSearchIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSearchBar();
            }
        });


        // Tab order depends on these additions: contacts first, then bank accounts and the QR page
        // in pay mode. The recent view is built here but not added; readData inserts it at
        // position 0 only once recent payees exist. In pay mode the QR page must stay last,
        // because refreshPagerAdapter and the tab listener treat the last tab as QR.
        initSearchView();
        mViews = new ArrayList<>();
        getRecentView();
        mViews.add(getContactsView());
        View nearByView = null;
        if(mNearByEnabled){
            nearByView = getNearByView();
        }
        if(TextUtils.equals(mAction, "SendMoney")){
            mViews.add(getBanksView());
        }
        if(nearByView != null && TextUtils.equals(mAction, "SendMoney")) {
            mViews.add(nearByView);
        }
        if(TextUtils.equals(mAction, "SendMoney")) {
            mViews.add(getQRView());
        }
        mPagerAdapter = new SimplePagerAdapter(mViews);
        mViewPager.setAdapter(mPagerAdapter);

        mTabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.pick_upi_tab_text), ContextCompat.getColor(this, R.color.white));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(onTabSelectedListener);
        // Runs after setupWithViewPager has created the tabs, so the QR tab exists when it is
        // restyled.
        refreshPagerAdapter();

        // In request mode the add-bank row and its separator are hidden, leaving the add-UPI-ID
        // row as the way to add a payee.
        if(TextUtils.equals(mAction, "SendMoney")){
            mTitleTV.setText(getResources().getString(R.string.pick_upi_send_money_title));
        }else if(TextUtils.equals(mAction, "RequestMoney")){
            mTitleTV.setText(getResources().getString(R.string.pick_upi_request_money_title));
            mAddUPIBank.setVisibility(View.GONE);
            findViewById(R.id.ll_add_upi_bank_separator).setVisibility(View.GONE);
        }
        // First load of the recent, contacts and bank lists; it runs in the background, and the
        // progress bars stay visible until it finishes.
        readData();


        WalnutApp app = (WalnutApp)getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Must run after any change to mViews so the pager and tabs match the list. In pay mode the
     * last tab is treated as the QR tab: its title is replaced by the QR icon at alpha 128, about
     * half of the 255 maximum, and its tab view is given half weight. Reaching the tab view relies
     * on the support TabLayout's first child being the LinearLayout strip that holds one view per
     * tab.
     */
    private void refreshPagerAdapter() {
        mPagerAdapter.notifyDataSetChanged();
        if(TextUtils.equals(mAction, "SendMoney")) {
            TabLayout.Tab qrTab = mTabLayout.getTabAt(mTabLayout.getTabCount()-1);
            if(qrTab != null){
                // mutate() gives this tab its own drawable state, so setting the alpha does not
                // also fade other users of the same cached resource.
                Drawable tabIcon = getResources().getDrawable(R.drawable.ic_pick_upi_qr_tab).mutate();
                tabIcon.setAlpha(128);
                qrTab.setIcon(tabIcon).setText("");
                LinearLayout tabStrip = (LinearLayout)mTabLayout.getChildAt(0);
                LinearLayout tab = (LinearLayout)tabStrip.getChildAt(mTabLayout.getTabCount()-1);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
                layoutParams.weight = 0.5f;
                tab.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the last registered listener; with none registered they
        // are dropped.
        if(mPermissionResultListener != null) {
            mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The search list has one adapter, backed by mSearchedContacts. setupSearchView merges bank
     * and UPI ID results into that list, so the other two lists only stage results.
     */
    private void initSearchView() {
        RecyclerView searchListView = (RecyclerView)findViewById(R.id.rv_search);
        searchListView.setLayoutManager(new LinearLayoutManager(this));
        mSearchedContacts = new ArrayList<>();
        mSearchedBeneficiary = new ArrayList<>();
        mSearchedInstruments = new ArrayList<>();
        mSearchAdapter = new ContactRecyclerAdapter(this, mSearchedContacts);
        mSearchAdapter.setOnItemClickListener(mContactClickListener);
        mSearchAdapter.setOnItemLongClickListener(mContactLongClickListener);
        searchListView.setAdapter(mSearchAdapter);
    }

    /**
     * Builds the recent page and keeps it in mRecentView, so readData can add or remove it from
     * mViews by identity. The page is tagged "Recent", and its adapter has the bank sub-icon
     * enabled.
     */
    private View getRecentView(){
        mRecentView = LayoutInflater.from(this).inflate(R.layout.pick_upi_instrument_list, null);
        mRecentListView = (RecyclerView)mRecentView.findViewById(R.id.rv_contacts);
        mRecentProgressBar = (ProgressBar)mRecentView.findViewById(R.id.progress_bar);
        mRecentListView.setLayoutManager(new LinearLayoutManager(this));
        mRecentInstruments = new ArrayList<>();
        mRecentAdapter = new ContactRecyclerAdapter(this, mRecentInstruments);
        mRecentAdapter.showBankSubIcon(true);
        mRecentAdapter.setOnItemClickListener(mContactClickListener);
        mRecentAdapter.setOnItemLongClickListener(mContactLongClickListener);
        mRecentListView.setAdapter(mRecentAdapter);
        mRecentView.setTag("Recent");
        return mRecentView;
    }

    /**
     * Builds the contacts page. Its adapter is backed by mContacts, which readData refills in
     * place, so that field must not be replaced by a new list.
     */
    private View getContactsView() {
        View contactsView = LayoutInflater.from(this).inflate(R.layout.pick_upi_instrument_list, null);
        RecyclerView contactsList = (RecyclerView)contactsView.findViewById(R.id.rv_contacts);
        mNoContactsText = (TextView)contactsView.findViewById(R.id.no_contact_text);
        mContactsProgressBar = (ProgressBar)contactsView.findViewById(R.id.progress_bar);
        mContactsPermissionContainer = contactsView.findViewById(R.id.permission_container);
        mContactsPermissionBtn = contactsView.findViewById(R.id.btn_contacts_permission);

        // The permission button shows only when the ask-once preference has already been turned
        // off, which only the prompt in onTabSelectedListener does, and the permission is still
        // missing. The preference defaults to true, so on a first visit the container stays hidden
        // and the tab prompt asks instead. Visibility is decided only here, so after a denial the
        // button appears the next time this screen is created.
        if(mSp.getBoolean("Pref-AskForContactsInPickUPIInstrument", true)
                || ContactsPermissionModel.getInstance().hasContactsPermission(this)) {
            mContactsPermissionContainer.setVisibility(View.GONE);
        }else {
            mContactsPermissionContainer.setVisibility(View.VISIBLE);
            final PickUPIInstrumentActivity activity = this;
            // The button asks for the permission again. A grant hides the container. A permanent
            // denial shows a snackbar that opens this app's details page in settings, falls back
            // to the general settings screen when no activity handles the first intent, and does
            // nothing if neither resolves.
            mContactsPermissionBtn.setOnClickListener(ev -> {
                        mPermissionResultListener = ContactsPermissionModel.getInstance()
                                .showOurDialog(false)
                                .checkContactsPermission(activity,
                                        getResources().getString(R.string.pick_upi_contacts_permission_rationale),
                                        new PermissionModel.PermissionsGrantedListenerHelper() {
                                            @Override
                                            public void OnPermissionsGranted() {
                                                mContactsPermissionContainer.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void OnPermissionsDeniedForever() {
                                                Snackbar.make(mTabLayout, "Contacts permission needed. Please enable it from Settings", Snackbar.LENGTH_LONG)
                                                .setAction("Settings", viewSettings -> {
                                                    Intent intentSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    intentSettings.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                                    if (activity.getPackageManager().resolveActivity(intentSettings, 0) != null) {
                                                        activity.startActivity(intentSettings);
                                                    } else {
                                                        intentSettings = new Intent(Settings.ACTION_SETTINGS);
                                                        if (activity.getPackageManager().resolveActivity(intentSettings, 0) != null) {
                                                            activity.startActivity(intentSettings);
                                                        }
                                                    }
                                                }).show();
                                            }
                                        });
                    });

        }

        contactsList.setLayoutManager(new LinearLayoutManager(this));
        mContacts = new ArrayList<>();
        mAdapter = new ContactRecyclerAdapter(this, mContacts);
        mAdapter.setOnItemClickListener(mContactClickListener);
        mAdapter.setOnItemLongClickListener(mContactLongClickListener);
        contactsList.setAdapter(mAdapter);
        contactsView.setTag("CONTACTS");
        return contactsView;
    }

    /**
     * The QR page is an empty layout; choosing its tab launches the scanner instead of showing
     * content.
     */
    private View getQRView() {
        View qrView = getLayoutInflater().inflate(R.layout.activity_blank, null);
        qrView.setTag("QR");
        return  qrView;
    }

    /**
     * Builds the bank page. In pay mode this runs after getContactsView and points
     * mContactsProgressBar at this page's bar, so readData shows and hides this bar through that
     * field.
     */
    private View getBanksView(){
        View banksView = LayoutInflater.from(this).inflate(R.layout.pick_upi_instrument_list, null);
        mBanksList = (RecyclerView)banksView.findViewById(R.id.rv_contacts);
        mContactsProgressBar = (ProgressBar) banksView.findViewById(R.id.progress_bar);
        mNoBanksWES = (WalnutEmptyState)banksView.findViewById(R.id.WES);

        mNoBanksWES.setImage(R.drawable.account_puck_generic);
        int sizeInPX = (int) Util.dpToPx(this,22);
        int paddingInPX = (int) Util.dpToPx(this,2);
        // Offsets count into the message: the newline is at index 41, "on" ends at 49, and three
        // spaces follow at 50 to 52. So 51 to 52 falls on the middle space, and the colour and
        // bold spans from 52 to 64 cover the last space plus "TO BANK A/C" at 53 to 63. Editing
        // the text means recounting these numbers.
        SpannableString spannableStringMessage = WalnutResourceFactory.getSpannableString(this, R.drawable.ic_pick_upi_bank_inline
                , getResources().getColor(R.color.pick_upi_bank_account_highlight), sizeInPX, paddingInPX, "Pay to bank account number and IFSC code.\nClick on   TO BANK A/C below to begin.", 51, 52, Integer.MIN_VALUE);
        spannableStringMessage.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pick_upi_bank_account_highlight)),52,64, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringMessage.setSpan(new StyleSpan(Typeface.BOLD), 52, 64, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNoBanksWES.setMessageSize(14f);
        mNoBanksWES.setSpannableMessage(spannableStringMessage, false);
        mBanksList.setLayoutManager(new LinearLayoutManager(this));
        mBanks = new ArrayList<>();
        mBankAdapter = new ContactRecyclerAdapter(this, mBanks);
        mBankAdapter.setOnItemClickListener(mContactClickListener);
        mBankAdapter.setOnItemLongClickListener(mContactLongClickListener);
        mBanksList.setAdapter(mBankAdapter);
        banksView.setTag("BANK A/C");
        return banksView;
    }

    private View getNearByView(){
        View nearByView = new View(this);
        nearByView.setTag("NEARBY");
        return nearByView;
    }



    /**
     * True while a load is running; during that time further readData calls return at once and the
     * QR tab does not launch the scanner.
     */
    private boolean isProcessing = false;
    /**
     * Loads recent payees, contacts merged with saved UPI IDs and, in pay mode, bank accounts on a
     * new thread, then swaps them into the adapters' lists on the main thread. A call made while
     * another load is running is dropped rather than queued, so it is not repeated once the
     * running load ends.
     */
    final void readData() {
        if(isProcessing)
            return;
        isProcessing = true;
        mContactsProgressBar.setVisibility(View.VISIBLE);
        mRecentProgressBar.setVisibility(View.VISIBLE);

        final PickUPIInstrumentActivity activity = this;
        mDisposable.add(Observable.fromCallable(() -> {
            ListData data = new ListData();

            ArrayList<UPIInstrument> instruments = new ArrayList<>();
            // Recent instruments come from a separate query for each mode; any other action leaves
            // the recent list empty.
            if(TextUtils.equals(mAction, "SendMoney")) {
                instruments = mDBHelper.getMostRecentlyUsedInstrumentsForSendMoney("20");
            }
            else if(TextUtils.equals(mAction, "RequestMoney")) {
                instruments = mDBHelper.getMostRecentlyUsedInstrumentsForRequestMoney("20");
            }

            if(instruments != null && instruments.size()>0) {
                if (data.recent == null) {
                    data.recent = new ArrayList<>();
                } else {
                    data.recent.clear();
                }

                // The user's own UPI IDs are skipped, so they never appear as recent payees.
                for (UPIInstrument instrument : instruments) {
                    if(!TextUtils.isEmpty(instrument.getVpa()) && UPIInstrument.isOwnVpa(mDBHelper, instrument.getVpa())) {
                        continue;
                    }
                    ContactInfo contactInfo = instrument.toContactInfo(mContext, true);
                    data.recent.add(contactInfo);
                }
            }

            // The map is handed to ContactsUtil.getAllContacts and then looked up by phone number
            // or UPI ID below. This lets a saved UPI ID attach to the device contact that shares
            // its key instead of adding a second row.
            HashMap<String, ContactInfo> contactsHashMap = new HashMap<>();
            ArrayList<ContactInfo> allContacts = ContactsUtil.getAllContacts(mContext, contactsHashMap, true, false);
            // If the contacts query returns null, saved UPI IDs are not merged and data.contacts
            // stays null, so the contacts page shows its empty text.
            if(allContacts != null){
                data.contacts = allContacts;
                ArrayList<UPIInstrument> allVPAInstruments = mDBHelper.getAllVPAInstruments();
                for (UPIInstrument instrument : allVPAInstruments) {
                    // The user's own UPI IDs and every kind of merchant are left out of the
                    // contacts page.
                    if(!TextUtils.isEmpty(instrument.getVpa()) && (UPIInstrument.isOwnVpa(mDBHelper, instrument.getVpa())
                            || instrument.isMerchant() || instrument.isOfflineMerchant() || instrument.isVerifiedMerchant())) {
                        continue;
                    }

                    ContactInfo contactInfo = instrument.toContactInfo(mContext, true);

                    // Example: a saved UPI ID whose phone is "+919876543210", with a map entry
                    // under exactly that string, only copies its VPA, thumbnail and instrument
                    // UUID onto the existing contact row. Keys are compared as exact strings, so
                    // the same number stored as "9876543210" does not merge. A bank account, or a
                    // number not in the map, becomes its own row and is put in the map, so a later
                    // instrument with the same key merges into it.
                    if (!TextUtils.isEmpty(contactInfo.phoneNo)) {
                        if (contactsHashMap.containsKey(contactInfo.phoneNo) && !instrument.isBankAccount()) {
                            //This UPIInstrument is not bankAccount and
                            //it has a phone number which is in the contacts
                            ContactInfo prevObject = contactsHashMap.get(contactInfo.phoneNo);
                            prevObject.vpa = contactInfo.vpa;
                            prevObject.thumbnail = contactInfo.thumbnail;
                            prevObject.instrumentUUID = contactInfo.instrumentUUID;
                        } else {
                            //This UPIInstrument is not bankAccount and
                            //it has a phone number which is not in the contacts
                            //Or this UPIInstrument is a bankAccount (so we shouldn't touch the prev UPIInstrument),
                            //  no matter what phone number it has
                            contactsHashMap.put(contactInfo.phoneNo, contactInfo);
                            data.contacts.add(contactInfo);
                        }
                    } else {
                        // Without a phone number the UPI ID itself is the key, so a second
                        // non-bank instrument with the same UPI ID merges into the first row
                        // instead of adding another.
                        if (contactsHashMap.containsKey(contactInfo.vpa) && !instrument.isBankAccount()) {
                            //This UPIInstrument is not bankAccount and
                            //it does not have a phone number and
                            //it has a vpa which is in the contacts
                            ContactInfo prevObject = contactsHashMap.get(contactInfo.vpa);
                            prevObject.vpa = contactInfo.vpa;
                            prevObject.thumbnail = contactInfo.thumbnail;
                            prevObject.instrumentUUID = contactInfo.instrumentUUID;
                        } else {
                            //This UPIInstrument is not bankAccount and
                            //it does not have a phone number and
                            //it has a vpa which is not in the contacts
                            //Or
                            //This UPIInstrument is a bankAccount (so we shouldn't touch the prev UPIInstrument)
                            contactsHashMap.put(contactInfo.vpa, contactInfo);
                            data.contacts.add(contactInfo);
                        }
                    }
                }
            }

            // Bank accounts go into a fresh list, so reusing the variable name leaves the contacts
            // list assigned above untouched.
            if(TextUtils.equals(mAction, "SendMoney")) {
                allContacts = new ArrayList<>();
                ArrayList<UPIInstrument> allBanks = mDBHelper.getAllBankAccounts();
                for (UPIInstrument instrument : allBanks) {
                    ContactInfo contactInfo = instrument.toContactInfo(mContext, true);
                    allContacts.add(contactInfo);
                    contactsHashMap.put(contactInfo.phoneNo, contactInfo);
                }
                data.banks = allContacts;
            }

            return data;
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe((ListData data) -> {
            mContactsProgressBar.setVisibility(View.GONE);
            mRecentProgressBar.setVisibility(View.GONE);
            // The recent page is in the pager only while there are recent payees: it is inserted
            // at index 0 when data arrives and removed when the list becomes empty. The tab strip
            // is shown once the pager holds more than one page.
            mRecentInstruments.clear();
            if(data.recent != null && data.recent.size() > 0){
                mRecentInstruments.addAll(data.recent);
                if(!mViews.contains(mRecentView)) {
                    mViews.add(0, mRecentView);
                }
                if(mViews.size() > 1) {
                    mTabLayout.setVisibility(View.VISIBLE);
                }
                refreshPagerAdapter();
            }else if(mViews.contains(mRecentView)){
                mViews.remove(mRecentView);
                int index = 0;
                if(mDeletedInstrument!=null && mDeletedInstrument.isBankAccount()){
                    index = 1;
                }
                refreshPagerAdapter();
                TabLayout.Tab tab = mTabLayout.getTabAt(index);
                if(tab != null){
                    tab.select();
                }
            }
            mDeletedInstrument = null;
            mRecentAdapter.notifyDataSetChanged();

            // Lists are cleared and refilled in place because each adapter holds a reference to
            // its list.
            mContacts.clear();
            if(data.contacts != null && data.contacts.size() > 0){
                mContacts.addAll(data.contacts);
                mNoContactsText.setVisibility(View.GONE);
            }else {
                mNoContactsText.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();

            // The bank page shows either its list or the empty-state message, never both.
            if(TextUtils.equals(mAction, "SendMoney")){
                mBanks.clear();
                if(data.banks != null && data.banks.size() > 0){
                    mNoBanksWES.setVisibility(View.GONE);
                    mBanksList.setVisibility(View.VISIBLE);
                    mBanks.addAll(data.banks);
                }else {
                    mBanksList.setVisibility(View.GONE);
                    mNoBanksWES.setVisibility(View.VISIBLE);
                }
                mBankAdapter.notifyDataSetChanged();
            }

            isProcessing = false;
        }));
    }

    /**
     * Search results staged by searchContacts: contacts, bank beneficiaries and UPI IDs. After
     * setupSearchView runs, the last two are always empty, because any rows they held have been
     * moved into mSearchedContacts.
     */
    private ArrayList<ContactInfo> mSearchedContacts;
    private ArrayList<ContactInfo> mSearchedBeneficiary;
    private ArrayList<ContactInfo> mSearchedInstruments;
    /**
     * Turns the staged results into the single list the search adapter shows. With no matches, a
     * query of digits, plus signs and spaces offers a "New Contact" row. Any other query offers a
     * pay-to-UPI-ID row whose phoneNo carries the typed text, which the click listener passes to
     * the validation dialog. With matches, each non-empty group gets a header, and groups are
     * appended in the order contacts, banks, UPI IDs.
     */
    private void setupSearchView() {
        if(mSearchedContacts.size() <= 0 && mSearchedBeneficiary.size() <= 0 && mSearchedInstruments.size() <= 0){
            if(!TextUtils.isEmpty(mQuery)){
                // '+' and spaces are removed only to test the query. Example: "+91 98765 43210"
                // becomes "919876543210", which is all digits. The row then offers a new contact
                // whose phoneNo is the cleaned query, with "+" restored before a 91 country code.
                String cleaned = mQuery.replaceAll("[+ ]", "");

                if(!TextUtils.isEmpty(cleaned) && TextUtils.isDigitsOnly(cleaned)){
                    ContactInfo headerContact = new ContactInfo();
                    headerContact.isHeader = true;
                    headerContact.displayName = "NOT IN CONTACTS";
                    mSearchedContacts.add(headerContact);
                    ContactInfo noResultContact = new ContactInfo();
                    noResultContact.displayName = "New Contact";
                    // A 10-digit entry such as "9876543210" is stored without a prefix here; the
                    // click listener adds +91 when the row is tapped.
                    noResultContact.phoneNo = (cleaned.length() == 12 && cleaned.startsWith("91")) ? "+" + cleaned : cleaned;
                    noResultContact.contactExistLocally = false;
                    noResultContact.thumbnail = WalnutResourceFactory.getFilledDrawable(this, R.drawable.ic_person_white_24dp,
                            WalnutResourceFactory.getRandomColor(this, 0) );
                    mSearchedContacts.add(noResultContact);
                }else if(!TextUtils.isEmpty(cleaned)){
                    ContactInfo headerContact = new ContactInfo();
                    headerContact.isHeader = true;
                    headerContact.displayName = "NO RESULTS";
                    mSearchedContacts.add(headerContact);
                    ContactInfo noResultContact = new ContactInfo();
                    noResultContact.displayName = getString(R.string.pick_upi_pay_to_upi_id);
                    noResultContact.phoneNo = cleaned;
                    noResultContact.contactExistLocally = false;
                    noResultContact.thumbnail = WalnutResourceFactory.getFilledDrawable(this, R.drawable.ic_pick_upi_vpa, ContextCompat.getColor(this, R.color.white) );
                    mSearchedContacts.add(noResultContact);
                }
            }
        }else {
            // Each header is inserted at index 0 of its own group before merging, so it lands
            // directly above that group's rows.
            if(mSearchedContacts.size() > 0) {
                ContactInfo header = new ContactInfo();
                header.isHeader = true;
                header.displayName = "CONTACTS";
                mSearchedContacts.add(0, header);
            }

            if(mSearchedBeneficiary.size() > 0){
                ContactInfo header = new ContactInfo();
                header.isHeader = true;
                header.displayName = "BANKS";
                mSearchedBeneficiary.add(0, header);

                mSearchedContacts.addAll(mSearchedBeneficiary);
                mSearchedBeneficiary.clear();
            }

            if(mSearchedInstruments.size() > 0){
                ContactInfo header = new ContactInfo();
                header.isHeader = true;
                header.displayName = "VPA";
                mSearchedInstruments.add(0, header);

                mSearchedContacts.addAll(mSearchedInstruments);
                mSearchedInstruments.clear();
            }
        }

        // When mQuery is null and the staged lists are empty, this leaves the search list blank.
        mSearchAdapter.setQuery(mQuery);
        mSearchAdapter.notifyDataSetChanged();

    }

    private InputMethodManager mInputMethodManager;

    private ContactRecyclerAdapter mAdapter;
    private ContactRecyclerAdapter mBankAdapter;
    private ContactRecyclerAdapter mRecentAdapter;
    private ContactRecyclerAdapter mSearchAdapter;

    private ViewPager mViewPager;
    private EditText mSearchET;
    private ArrayList<View> mViews;
    private LinearLayout mTabLL;
    private SimplePagerAdapter mPagerAdapter;
    private TextView mTitleTV;
    private View mReveal;
    private LinearLayout mSearchResultLL;
    private View mBottomLayout;
    private ImageButton mHomeIB;
    private ImageButton mCancelSearchIB;

    private TextView mNoContactsText;
    private ProgressBar mContactsProgressBar;

    View mContactsPermissionContainer;

    private ArrayList<ContactInfo> mContacts;
    private ArrayList<ContactInfo> mBanks;
    private ArrayList<ContactInfo> mRecentInstruments;
    TabLayout mTabLayout;

    private LinearLayout mAddUPIBank;
    private LinearLayout mAddUPIAddress;





    private boolean mNearByEnabled = false;

    /**
     * Active search text: set only once at least three trimmed characters are typed, and null
     * otherwise. showDeleteInstrumentDialog treats a non-null value as search mode.
     */
    private String mQuery = null;
    private String mPromotionUUID = null;
    private String mGIFUUID = null;
    private String mGIFUrl = null;

    private String mPromotionMessage = null;

    /**
     * The instrument removed by the last delete; the next readData uses it to choose which tab to
     * select and then clears it.
     */
    private UPIInstrument mDeletedInstrument;

    /**
     * In pay mode the last tab is the QR page: selecting it opens the scanner under request code
     * 4551. onActivityResult then selects tab 0 so the empty page is not left showing. The launch
     * is skipped while readData is running.
     */
    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log.d(TAG, tab.toString() + " mTabLayout.getTabCount() " + mTabLayout.getTabCount());
            if(tab.getPosition() == (mTabLayout.getTabCount()-1) && TextUtils.equals(mAction, "SendMoney")){
                if(!isProcessing) {
                    Log.d(TAG, "**QR tab selected**" + tab.getTag());
                    startActivityForResult(QrCodeScanActivity.getLaunchIntent(PickUPIInstrumentActivity.this), 4551);
                }
            }

            // The first visit to the contacts tab without the permission prompts once. Whatever
            // the outcome, the preference is turned off, so the tab never prompts again, and
            // getContactsView shows the permission button from then on while the permission is
            // missing. The tab text is compared with "CONTACTS", the tag the contacts page
            // carries.
            if(!ContactsPermissionModel.getInstance().hasContactsPermission(PickUPIInstrumentActivity.this)
                    && TextUtils.equals(tab.getText(), "CONTACTS") && mSp.getBoolean("Pref-AskForContactsInPickUPIInstrument", true)){
                            mPermissionResultListener = ContactsPermissionModel.getInstance()
                                    .checkContactsPermission(PickUPIInstrumentActivity.this, getResources().getString(R.string.pick_upi_contacts_permission_rationale), new PermissionModel.PermissionsGrantedListener() {
                                        @Override
                                        public void OnPermissionsGranted() {
                                            mSp.edit().putBoolean("Pref-AskForContactsInPickUPIInstrument", false).apply();
                                        }

                                        @Override
                                        public void OnPermissionsDenied() {
                                            mSp.edit().putBoolean("Pref-AskForContactsInPickUPIInstrument", false).apply();
                                        }

                                        @Override
                                        public void OnPermissionsDeniedForever() {
                                            mSp.edit().putBoolean("Pref-AskForContactsInPickUPIInstrument", false).apply();

                                        }
                                    });
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Long-pressing a row offers to remove or delete its saved instrument. Only rows whose
     * instrument UUID still resolves in the database open the dialog, whether or not the contact
     * exists locally; headers and contacts without an instrument do nothing. The press is reported
     * as handled in every case, so no normal click follows it.
     */
    private View.OnLongClickListener mContactLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(v.getTag() instanceof ContactRecyclerAdapter.ContactHolder){
                ContactRecyclerAdapter.ContactHolder holder = (ContactRecyclerAdapter.ContactHolder) v.getTag();
                if(holder != null && holder.contact != null && !holder.contact.isHeader) {
                    if (holder.contact.contactExistLocally) {
                        if (!TextUtils.isEmpty(holder.contact.instrumentUUID)) {
                            UPIInstrument instrument = mDBHelper.getUPIInstrumentByUUID(holder.contact.instrumentUUID);
                            if (instrument != null) {
                                showDeleteInstrumentDialog(instrument);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(holder.contact.instrumentUUID)) {
                            UPIInstrument instrument = mDBHelper.getUPIInstrumentByUUID(holder.contact.instrumentUUID);
                            if (instrument != null) {
                                showDeleteInstrumentDialog(instrument);
                            }
                        }
                    }
                }

            }

            return true;
        }
    };

    /**
     * Handles taps in every list and in search. Rows are told apart by whether the contact exists
     * locally and whether it carries an instrument UUID. Synthetic rows are told apart by
     * comparing displayName with resource strings, so changing those strings or a row's display
     * name changes which action runs.
     */
    private View.OnClickListener mContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() instanceof ContactRecyclerAdapter.ContactHolder){
                ContactRecyclerAdapter.ContactHolder holder = (ContactRecyclerAdapter.ContactHolder) v.getTag();
                if(holder != null && holder.contact != null && !holder.contact.isHeader) {
                    if (holder.contact.contactExistLocally) {
                        if (!TextUtils.isEmpty(holder.contact.instrumentUUID)) {
                            // Local rows are recorded as recent contacts before the pay or request
                            // flow starts.
                            mDBHelper.addOrUpdateRecentContact(holder.contact);
                            UPIInstrument instrument = mDBHelper.getUPIInstrumentByUUID(holder.contact.instrumentUUID);
                            if(TextUtils.equals(mAction, "SendMoney")) {
                                sendMoney(instrument);
                            }
                            else if(TextUtils.equals(mAction, "RequestMoney")) {
                                requestMoney(instrument);
                            }
                        }else if (!TextUtils.isEmpty(holder.contact.phoneNo)) {
                            mDBHelper.addOrUpdateRecentContact(holder.contact);
                            // Spaces are stripped from the stored number, and a contact whose name
                            // is just its number gets the cleaned number as its name. Example:
                            // phone "+91 98765 43210" with name "98765 43210" becomes phone
                            // "+919876543210"; removing "+91" gives "9876543210", which equals the
                            // spaceless name, so the name becomes "+919876543210". This changes
                            // the contact object held in the adapter's list.
                            holder.contact.phoneNo = holder.contact.phoneNo.replaceAll(" ", "");
                            if(TextUtils.equals(holder.contact.phoneNo.replace("+91", ""), holder.contact.displayName.replaceAll(" ", ""))){
                                holder.contact.displayName = holder.contact.phoneNo;
                            }
                            if(TextUtils.equals(mAction, "SendMoney")) {
                                sendMoney(new Contact(holder.contact));
                            }
                            else if(TextUtils.equals(mAction, "RequestMoney")) {
                                requestMoney(new Contact(holder.contact));
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(holder.contact.instrumentUUID)) {
                            UPIInstrument instrument = mDBHelper.getUPIInstrumentByUUID(holder.contact.instrumentUUID);
                            if(TextUtils.equals(mAction, "SendMoney")) {
                                sendMoney(instrument);
                            }
                            else if(TextUtils.equals(mAction, "RequestMoney")) {
                                requestMoney(instrument);
                            }
                        }else{
                            // Synthetic rows without an instrument: the add-bank and scan-QR rows
                            // open those screens under the same request codes as the button and
                            // tab paths.
                            if (TextUtils.equals(holder.contact.displayName, getString(R.string.pick_upi_add_bank_account))) {
                                startActivityForResult(UPIAddBankActivity.launchIntent(PickUPIInstrumentActivity.this)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        , 4542);
                            }else if (TextUtils.equals(holder.contact.displayName, getString(R.string.pick_upi_scan_qr_code))) {
                                startActivityForResult(QrCodeScanActivity.getLaunchIntent(PickUPIInstrumentActivity.this)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        , 4551);

                            }
                            else if (TextUtils.equals(holder.contact.displayName, getString(R.string.pick_upi_pay_to_upi_id))) {
                                // callOnClick runs the add-UPI-ID click handler synchronously, so
                                // the dialog exists by the next line and receives the typed text
                                // as the UPI ID to verify. If a dialog was already open, that
                                // dialog receives it.
                                mAddUPIAddress.callOnClick();
                                if (mVPAValidationDialog != null && !TextUtils.isEmpty(holder.contact.phoneNo)) {
                                    mVPAValidationDialog.setVPAAndPerformVerification(holder.contact.phoneNo);
                                }
                            } else if (!holder.contact.phoneNo.startsWith("+91")) {
                                String phoneNo = holder.contact.phoneNo.replaceFirst("^0+(?!$)", "");
                                if(phoneNo.length() == 10) {
                                    phoneNo = "+91" + phoneNo;
                                    if (TextUtils.equals(mAction, "SendMoney")) {
                                        sendMoney(new Contact(phoneNo, phoneNo));
                                    } else if (TextUtils.equals(mAction, "RequestMoney")) {
                                        requestMoney(new Contact(phoneNo, phoneNo));
                                    }
                                }else {
                                    Toast.makeText(PickUPIInstrumentActivity.this,"Invalid phone number", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A number already starting with +91 has the prefix removed and
                                // re-added after the ten-digit check: "+919876543210" passes and
                                // "+9198765" is rejected. Here any action other than pay goes to
                                // the request flow.
                                String phoneNo = holder.contact.phoneNo.replaceFirst("^0+(?!$)", "");
                                phoneNo = phoneNo.replace("+91", "");
                                if(phoneNo.length() == 10) {
                                    phoneNo = "+91" + phoneNo;
                                    if (TextUtils.equals(mAction, "SendMoney")) {
                                        sendMoney(new Contact(phoneNo, phoneNo));
                                    } else {
                                        requestMoney(new Contact(phoneNo, phoneNo));
                                    }
                                }else {
                                    Toast.makeText(PickUPIInstrumentActivity.this,"Invalid phone number", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Asks before removing an instrument. On the recent tab, meaning tab 0 while the recent page
     * is in the pager and no search is active, Yes only removes it from the recent list. Anywhere
     * else, Yes marks the instrument deleted, deletes it and keeps it in mDeletedInstrument for
     * readData's tab choice. The same condition is checked again when Yes is pressed, so it
     * reflects the state at that moment.
     */
    private void showDeleteInstrumentDialog(final UPIInstrument instrument) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        if(mTabLayout.getSelectedTabPosition() == 0 && mViews.contains(mRecentView) && mQuery == null) {
            if(instrument.isBankAccount()){
                alertDialog.setTitle("Remove Bank Account from recent");
                alertDialog.setMessage("Are you sure you want to remove this Bank Account from recent list?");
            }else {
                alertDialog.setTitle("Remove BHIM UPI ID from recent");
                alertDialog.setMessage("Are you sure you want to remove this BHIM UPI ID from recent list?");
            }
        }else {
            if(instrument.isBankAccount()){
                alertDialog.setTitle("Delete Bank Account");
                alertDialog.setMessage("Are you sure you want to delete this Bank Account?");
            }else {
                alertDialog.setTitle("Delete BHIM UPI ID");
                alertDialog.setMessage("Are you sure you want to delete this BHIM UPI ID?");
            }
        }
        alertDialog.setPositiveButton("Yes", (dialog, which) -> {
            // An instrument with an empty UUID is left untouched.
            if(!TextUtils.isEmpty(instrument.getUUID())) {
                if(mTabLayout.getSelectedTabPosition() == 0 && mViews.contains(mRecentView)  && mQuery == null){
                    mDBHelper.removeUPIInstrumentFromRecent(instrument.getUUID());
                }else {
                    instrument.setDeleted(true);
                    mDBHelper.deleteUPIInstrument(instrument.getUUID());
                    mDeletedInstrument = instrument;
                }
                // After the change the lists are reloaded, an active search is rerun so the
                // removed row leaves the results, and the instrument sync service is started.
                readData();
                if(mQuery!=null){
                    searchContacts();
                }
                UPIApiService.startServiceToSyncInstruments(this, TAG);
            }
        });

        alertDialog.setNegativeButton("No", (dialog, which) -> {
        });
        // Not cancelable, so only the two buttons dismiss the dialog.
        alertDialog.setCancelable(false);

        alertDialog.show();
    }


    /**
     * Request flow for a contact picked by phone number. An existing UPI ID instrument for the
     * number is reused; otherwise a temporary instrument holding a random UUID, the number and the
     * name is built and not saved here. Unlike the pay flow, only confirmation lets an instrument
     * skip the validation dialog. A contact without a phone number does nothing.
     */
    private void requestMoney(Contact contact){
        if(!TextUtils.isEmpty(contact.getPhoneNo())) {
            UPIInstrument instrument = mDBHelper.getUPIVPAInstrumentByPhoneNumber(contact.getPhoneNo());

            if (instrument == null) {
                instrument = new UPIInstrument();
                instrument.setUUID(UUID.randomUUID().toString());
                instrument.setNumber(contact.getPhoneNo());
                instrument.setName(contact.getDisplayName());
            }

            if (instrument.isConfirmed()) {
                requestMoney(instrument);
            }else {
                if (mVPAValidationDialog == null) {
                    mVPAValidationDialog = new VPAValidationDialog(this, new VPAValidationDialog.VPAValidationCallback() {
                        @Override
                        public void OnInstrumentAdd(UPIInstrument instrument) {
                            mVPAValidationDialog = null;
                            requestMoney(instrument);
                            readData();
                        }

                        @Override
                        public void OnCancel() {
                            mVPAValidationDialog = null;
                        }
                    })
                            .addAction("RequestMoney")
                            .addInstrument(instrument)
                            .show();
                }
            }
        }
    }

    /**
     * Starts the request screen under code 4541 for a confirmed instrument, or verifies the
     * instrument first. The dialog callback calls this method again with the added instrument and
     * reloads the lists.
     */
    private void requestMoney(UPIInstrument instrument){
        if(instrument.isConfirmed()) {
            startActivityForResult(UPIPrePaymentActivity.launchIntentForRequestMoney(this, instrument).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP), 4541);
        }else {
            if (mVPAValidationDialog == null) {
                mVPAValidationDialog = new VPAValidationDialog(this, new VPAValidationDialog.VPAValidationCallback() {
                    @Override
                    public void OnInstrumentAdd(UPIInstrument instrument) {
                        mVPAValidationDialog = null;
                        requestMoney(instrument);
                        readData();
                    }

                    @Override
                    public void OnCancel() {
                        mVPAValidationDialog = null;
                    }
                })
                        .addAction("RequestMoney")
                        .addInstrument(instrument)
                        .show();
            }
        }
    }

    /**
     * Pay flow for a contact picked by phone number. It follows the request flow's lookup and
     * temporary-instrument rule, but uses a different database lookup and lets a bank account
     * proceed without verification.
     */
    public  void sendMoney(Contact contact) {
        if(!TextUtils.isEmpty(contact.getPhoneNo())) {
            UPIInstrument instrument = mDBHelper.getUPIInstrumentByPhoneNumber(contact.getPhoneNo());
            if (instrument == null) {
                instrument = new UPIInstrument();
                instrument.setUUID(UUID.randomUUID().toString());
                instrument.setNumber(contact.getPhoneNo());
                instrument.setName(contact.getDisplayName());
            }

            if (instrument.isBankAccount() || instrument.isConfirmed()) {
                sendMoney(instrument);
            }else {
                if (mVPAValidationDialog == null) {
                    mVPAValidationDialog = new VPAValidationDialog(this, new VPAValidationDialog.VPAValidationCallback() {
                        @Override
                        public void OnInstrumentAdd(UPIInstrument instrument) {
                            mVPAValidationDialog = null;
                            sendMoney(instrument);
                            readData();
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
            }
        }
    }


    /**
     * Starts the pay screen with amount 0 under code 4537 when the instrument is confirmed or a
     * bank account. Otherwise the validation dialog verifies it, and its callback re-enters this
     * method with the added instrument.
     */
    public void sendMoney(UPIInstrument instrument) {
        if (instrument.isConfirmed() || instrument.isBankAccount()) {
            startActivityForResult(UPIPrePaymentActivity.launchIntentForSendMoney(this, 0d, instrument, "PickContactSendToVPA").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP), 4537);
        }else {
            if (mVPAValidationDialog == null) {
                mVPAValidationDialog = new VPAValidationDialog(this, new VPAValidationDialog.VPAValidationCallback() {
                    @Override
                    public void OnInstrumentAdd(UPIInstrument instrument) {
                        mVPAValidationDialog = null;
                        sendMoney(instrument);
                        readData();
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
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG," requestCode : " + requestCode + " resultCode : " + resultCode);
        // Results are routed by request code: 4542 is the add-bank screen, 4536, 4537 and 4541 are
        // payment screens, and 4551 is the QR scanner.
        switch(requestCode){
            case 4542: {
                // A new bank account is reloaded into the lists and then paid to directly, in
                // either mode.
                if (resultCode == Activity.RESULT_OK) {
                    String instrumentUUID = data.getStringExtra("InstrumentUUID");
                    Log.d(TAG," instrumentUUID : " + instrumentUUID);
                    if(!TextUtils.isEmpty(instrumentUUID)) {
                        UPIInstrument  instrument = mDBHelper.getUPIInstrumentByUUID(instrumentUUID);
                        if(instrument != null){
                            readData();
                            sendMoney(instrument);
                        }
                    }
                }
            }
            break;
            case 4536:
            case 4537:
            case 4541:
                // A completed payment or request passes its result data back to whoever started
                // this screen and closes it; a cancelled one leaves the user here to pick again.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
            case 4551:
                if(resultCode == Activity.RESULT_OK){
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    Log.d(TAG, "QR DATA ::" + scanResult);
                    // The scanned text is parsed by QrPaymentData; any exception while parsing or
                    // launching shows an "Invalid QR Code" toast instead of crashing.
                    try {
                        QrPaymentData qrPaymentData = new QrPaymentData(scanResult, this);
                        launchPayment(qrPaymentData);

                    } catch (Exception e) {
                        //invalid qr code
                        Log.d(TAG, "exception = " + e.toString());
                        e.printStackTrace();
                        Toast.makeText(PickUPIInstrumentActivity.this, "Invalid QR Code", Toast.LENGTH_SHORT).show();
                    }
                }
                // Tab 0 is selected whatever the scan result. This moves off the empty QR page, so
                // choosing the QR tab later counts as a new selection and opens the scanner again.
                TabLayout.Tab tab = mTabLayout.getTabAt(0);
                if(tab != null){
                    tab.select();
                }
                break;
            default:
                break;
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG," ------ onStart ---------");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG," ------ onPause ---------");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG," ------ onResume ---------");
    }

    /**
     * Saves the action and promotion values that onCreate restores; the lists are not saved,
     * because readData reloads them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "-------onSaveInstanceState-------");

        super.onSaveInstanceState(outState);

        outState.putString("PromotionUUID", mPromotionUUID);
        outState.putString("GIFUUID", mGIFUUID);
        outState.putString("PromotionMessage", mPromotionMessage);
        outState.putString("GIFURL", mGIFUrl);

        outState.putString("Action", mAction);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG," ------ onStop ---------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG," ------ onDestroy ---------");
        // The open validation dialog is destroyed and the load subscription disposed, so a load
        // finishing later does not update these views.
        if(mVPAValidationDialog != null){
            mVPAValidationDialog.destroy();
        }
        if(mDisposable != null){
            mDisposable.dispose();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes search mode first, and finishes the screen only when search is not active.
        if(mSearchET.hasFocus()){
            resetSearchBar();
        }else if (!isFinishing()){
            finish();
        }
    }

    /**
     * Returns to tab mode and restores the non-focusable field, so the next tap re-enters search
     * mode through the click listener. setText(null) runs the text watcher with empty text first.
     * mQuery is then cleared, so the delete dialog treats the screen as out of search.
     */
    private void resetSearchBar() {
        mSearchET.setText(null);
        mSearchET.clearFocus();
        mSearchET.setFocusable(false);
        mSearchET.setFocusableInTouchMode(false);
        if(mCancelSearchIB.getVisibility() == View.VISIBLE){
            animateCancelSearchButton(false);
        }
        mSearchResultLL.setVisibility(View.GONE);
        mTabLL.setVisibility(View.VISIBLE);
        mBottomLayout.setVisibility(View.VISIBLE);
        mSearchedContacts.clear();
        mQuery = null;
        mSearchAdapter.notifyDataSetChanged();
        mInputMethodManager.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
    }

    /**
     * A search runs once the trimmed text reaches three characters: "ab" does nothing, while "abc"
     * queries contacts and the database synchronously on the main thread. Dropping below three
     * rebuilds the results only if there were some or a query was active. The cancel button is
     * animated in only from INVISIBLE and out only from VISIBLE.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String query = s.toString().trim();
            if(query.length() > 0){
                if(mCancelSearchIB.getVisibility() == View.INVISIBLE) {
                    animateCancelSearchButton(true);
                }

            }else {
                if(mCancelSearchIB.getVisibility() == View.VISIBLE){
                    animateCancelSearchButton(false);
                }
            }

            if(query.length() >= 3){
                mQuery = query;
                searchContacts();
            }else {
                if(mSearchedContacts.size() > 0) {
                    mQuery = null;
                    mSearchedContacts.clear();
                    setupSearchView();
                }else {
                    if(!TextUtils.isEmpty(mQuery)) {
                        mQuery = null;
                        setupSearchView();
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Scale animation for the cancel button, forced to 250 ms. The button is made visible when
     * either animation starts, so the shrink can be seen, and it becomes INVISIBLE, keeping its
     * space, only when a hide finishes.
     */
    private void animateCancelSearchButton(boolean show) {
        Animation anim = AnimationUtils.loadAnimation(this, show ? R.anim.scale_up : R.anim.scale_down);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCancelSearchIB.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (!show)
                    mCancelSearchIB.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(250);
        mCancelSearchIB.startAnimation(anim);
    }

    /**
     * Runs synchronously and fills the three staged lists. It collects device contacts matched by
     * ContactsUtil.getContactsStartingWith, bank beneficiaries in pay mode, and matching saved UPI
     * IDs minus the user's own, then calls setupSearchView to merge them.
     */
    private void searchContacts(){
        ArrayList<Contact> allContacts = ContactsUtil.getContactsStartingWith(this, mQuery);

        if(TextUtils.equals(mAction, "SendMoney")) {
            ArrayList<ContactInfo> banks = mDBHelper.getMatchingBanks(mQuery);
            mSearchedBeneficiary.clear();
            mSearchedBeneficiary.addAll(banks);
        }
        ArrayList<ContactInfo> contactInfos = mDBHelper.getMatchingVPAs(mQuery);
        mSearchedInstruments.clear();
        for(ContactInfo info : contactInfos){
            if(!TextUtils.isEmpty(info.vpa) && UPIInstrument.isOwnVpa(mDBHelper, info.vpa)) {
                continue;
            }
            mSearchedInstruments.add(info);
        }

        mSearchedContacts.clear();
        ArrayList<UPIInstrument> allVPAInstruments = mDBHelper.getAllVPAInstruments();
        for(Contact contact : allContacts){
            // The user's number from Otp.getSelf() is skipped by exact string comparison. When no
            // self record exists, no device contact is added at all.
            if(Otp.getSelf() != null && !TextUtils.equals(contact.getPhoneNo(), Otp.getSelf().number)){
                //set VPA
                for(UPIInstrument instrument :allVPAInstruments){
                    // The inner loop stops at the first instrument whose number equals the
                    // contact's, so when one number has several saved UPI IDs, the first returned
                    // by getAllVPAInstruments is shown.
                    if(!TextUtils.isEmpty(contact.getPhoneNo()) && TextUtils.equals(contact.getPhoneNo(), instrument.getNumber())) {
                        contact.contactInfo.vpa = instrument.getVpa();
                        break;
                    }
                }
                mSearchedContacts.add(contact.contactInfo);
            }
        }
        setupSearchView();
    }


    /**
     * Result of one background load. A field stays null when its query was not run, such as banks
     * outside pay mode or recent when there are no recent instruments, or when contacts could not
     * be read; the subscriber treats null like empty.
     */
    private class ListData {
        ArrayList<ContactInfo> banks;
        ArrayList<ContactInfo> recent;
        ArrayList<ContactInfo> contacts;

    }

    /**
     * Turns parsed QR data into a payment. An amount or minimum amount that is missing or not a
     * number becomes 0. A code with a UPI ID pays a saved instrument for that ID, or a temporary
     * unsaved one with a random UUID, verifying it first when it is not confirmed. A code without
     * a UPI ID is treated as a bank transfer: an instrument built from the account number and IFSC
     * is saved, and the instrument the database returns is paid. These payments use startActivity,
     * so their results never reach onActivityResult and this screen stays open.
     */
    private void launchPayment(QrPaymentData dataObject) {
        Double amount;
        Double minAmount;
        try {
            amount = Double.parseDouble(dataObject.getAmount());
        } catch (NumberFormatException | NullPointerException nfe) {
            amount = 0d;
        }

        try {
            minAmount = Double.parseDouble(dataObject.getMinAmount());
        } catch (NumberFormatException | NullPointerException nfe) {
            minAmount = 0d;
        }

        CollectRequestTxn mCollectRequestTxn = new CollectRequestTxn(dataObject.getTxnId(),
                dataObject.getVpa(), dataObject.getPayeeName(), dataObject.getMerchantCode(), dataObject.getTxnId(),
                dataObject.getTxnRef(), dataObject.getTxnNote(), amount, minAmount, dataObject.getCurrencyCode(), dataObject.getUrl(),null);
        mCollectRequestTxn.setIsQRPayment(true);
        if(!TextUtils.isEmpty(dataObject.getVpa())) {

            UPIInstrument upiInstrument = mDBHelper.getUPIInstrumentByPayeeVPA(dataObject.getVpa());

            if (upiInstrument == null) {
                upiInstrument = new UPIInstrument();
                upiInstrument.setUUID(UUID.randomUUID().toString());
                upiInstrument.setVpaName(dataObject.getPayeeName());
                upiInstrument.setVpa(dataObject.getVpa());
            }

            if (upiInstrument.isConfirmed()) {
                Intent intent = UPIPrePaymentActivity.launchIntentForPay(this, mCollectRequestTxn.getAmount(), upiInstrument, mCollectRequestTxn, TAG);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                if (mVPAValidationDialog == null) {
                    // The dialog is marked as a QR payment. Once it adds the verified instrument,
                    // the lists are reloaded and the payment starts with the amount taken from the
                    // scanned code.
                    mVPAValidationDialog = new VPAValidationDialog(this, new VPAValidationDialog.VPAValidationCallback() {
                        @Override
                        public void OnInstrumentAdd(UPIInstrument instrument) {
                            mVPAValidationDialog = null;
                            readData();
                            Intent intent = UPIPrePaymentActivity.launchIntentForPay(PickUPIInstrumentActivity.this, mCollectRequestTxn.getAmount(), instrument, mCollectRequestTxn, TAG);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }

                        @Override
                        public void OnCancel() {
                            mVPAValidationDialog = null;
                        }
                    })
                            .addAction("SendMoney")
                            .addInstrument(upiInstrument)
                            .setAsQrPayment()
                            .show();
                }
            }
        }else {
            UPIInstrument instrument = new UPIInstrument();
            instrument.setUUID(UUID.randomUUID().toString());
            instrument.setAccountNumber(dataObject.getAccountNumber());
            instrument.setAccountIFSC(dataObject.getIfsc());
            instrument.setName(dataObject.getPayeeName());
            instrument.setModifiedCnt(1);
            UPIInstrument confirmedInstrument =  mDBHelper.addOrUpdateInstrument(instrument);
            Intent intent = UPIPrePaymentActivity.launchIntentForPay(this, mCollectRequestTxn.getAmount(), confirmedInstrument, mCollectRequestTxn, TAG);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        }
    }
}
