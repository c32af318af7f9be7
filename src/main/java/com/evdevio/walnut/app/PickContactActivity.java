/*
 * Lets the user choose a contact and hands it back to the caller through setResult, in a mode set
 * by the launching Intent's action string. onCreate builds a one-page pager holding the contact
 * list, wires a search bar, and starts FetchTask. FetchTask loads device contacts, and recent
 * contacts from the database outside pick mode, off the main thread. Its onPostExecute fills the
 * shared lists, and setup() rebuilds the list shown by the adapter. Typing three or more
 * characters fills a second list, shown in place of the pager. Tapping a local contact that has a
 * phone number ends the activity with RESULT_OK.
 */
package com.evdevio.walnut.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.ContactRecyclerAdapter;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class PickContactActivity extends AppCompatActivity {

    private static final String TAG = PickContactActivity.class.getSimpleName();
    private boolean mNearByEnabled = false;
    private View mBackground, mReveal;
    private ViewPager mViewPager;
    private SimplePagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;
    private EditText mSearchET;
    private LinearLayout mTabLL, mSearchResultLL;
    private TextView mTitleTV, mNoContactsText;
    private ImageButton mHomeIB, mCancelSearchIB;
    /**
     * Pages handed to SimplePagerAdapter; onCreate adds only the contacts page, so the tab strip
     * is hidden.
     */
    private ArrayList<View> mViews;
    private DBHelper mDBHelper;

    /**
     * Last trimmed query of at least three characters that was searched, or null when no search is
     * active; setupSearchView uses it to choose its no-result rows.
     */
    private String mQuery = null;
    /**
     * Mode string, taken from the Intent on first creation and from saved state afterwards; any
     * value other than PickContact also enables recent contacts and records picks as recent.
     */
    private String mAction;

    /**
     * Each factory sets only the action string that onCreate reads to pick the mode; the chosen
     * contact is delivered only through setResult.
     */
    public static Intent launchPickContactIntent(Context context) {
        Intent i = new Intent(context, PickContactActivity.class);
        i.setAction("PickContact");
        return i;
    }

    public static Intent launchSendMoneyIntent(Context context) {
        Intent i = new Intent(context, PickContactActivity.class);
        i.setAction("SendMoney");
        return i;
    }

    public static Intent launchRequestMoneyIntent(Context context) {
        Intent i = new Intent(context, PickContactActivity.class);
        i.setAction("RequestMoney");
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, " ------ onCreate ---------");
        setContentView(R.layout.activity_pick_contact);

        // Setting status bar background color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A fresh launch reads the mode from the Intent; on recreation the value written under the
        // same key by onSaveInstanceState is used.
        if (savedInstanceState == null) {
            mAction = getIntent().getAction();
        } else {
            mAction = savedInstanceState.getString("action");
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        // The field is declared further down but must be set here, before any listener that shows
        // or hides the keyboard can run.
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mTitleTV = (TextView) findViewById(R.id.toolbar_title);
        mViewPager = (ViewPager) findViewById(R.id.pickContactPager);
        mTabLayout = (TabLayout) findViewById(R.id.pagerTabs);
        mReveal = findViewById(R.id.reveal);
        mTabLL = (LinearLayout) findViewById(R.id.tab_ll);
        mSearchResultLL = (LinearLayout) findViewById(R.id.contactSearchList);
        mHomeIB = (ImageButton) findViewById(R.id.arrow);
        mCancelSearchIB = (ImageButton) findViewById(R.id.cancelSearchValue);
        mBackground = findViewById(R.id.pager_background);
        mSearchET = (EditText) findViewById(R.id.searchValue);

        mSearchET.addTextChangedListener(mTextWatcher);

        // fix to avoid opening of keyboard on activity entry
        mSearchET.setFocusableInTouchMode(false);
        mSearchET.setFocusable(false);
        // The first tap on the unfocusable field enters search mode: it makes the field focusable,
        // swaps the tab area for the search list, shows the keyboard and reveals the coloured bar.
        // Later taps find it focusable and do nothing until resetSearchBar makes it unfocusable
        // again.
        mSearchET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mSearchET.isFocusable()) {
                    mSearchET.setFocusable(true);
                    mSearchET.setFocusableInTouchMode(true);
                    mSearchET.requestFocus();

                    mSearchResultLL.setVisibility(View.VISIBLE);
                    mTabLL.setVisibility(View.GONE);

                    mInputMethodManager.showSoftInput(mSearchET, 0);

                    animateSearchBar(R.color.white, R.color.primary, true);
                }
            }
        });
        // While the field holds focus the arrow only leaves search mode; a second tap then closes
        // the activity.
        mHomeIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSearchET.hasFocus()) resetSearchBar();
                else finish();
            }
        });
        mCancelSearchIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSearchBar();
            }
        });

        // The search lists and adapter are created here so they exist before the first text change
        // reaches the watcher.
        initSearchView();

        mViews = new ArrayList<>();
        mViews.add(getContactsView());

        // With one page there is nothing to switch between, so the tabs are hidden and the
        // background behind the toolbar is 60dp tall instead of 108dp.
        if (mViews.size() <= 1) {
            mTabLayout.setVisibility(View.GONE);
            int heightInPx = (int) Util.dpToPx(this, 60);
            mBackground.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightInPx));
        } else {
            int heightInPx = (int) Util.dpToPx(this, 108);
            mBackground.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightInPx));
        }

        mPagerAdapter = new SimplePagerAdapter(mViews);
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.tabDefault), ContextCompat.getColor(this, R.color.primary));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.primary));

        mTabLayout.setupWithViewPager(mViewPager);
        // Always page 0, the only page.
        mViewPager.setCurrentItem(getCurrentItemToShow());
        mPagerAdapter.notifyDataSetChanged();

        mTitleTV.setText(getResources().getString(R.string.pick_contact_title));
        // Lists stay empty until FetchTask finishes and calls setup().
        readData();

        // Sends one screen-view hit, using the class name as the screen name.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private InputMethodManager mInputMethodManager;
    /**
     * Search results are gathered into two lists, and setupSearchView merges the second into
     * mSearchedContacts, the list the search adapter displays.
     */
    private ArrayList<ContactInfo> mSearchedContacts, mSearchedBeneficiary;
    private ContactRecyclerAdapter mSearchAdapter;
    /**
     * From here on the results are shown by changing mSearchedContacts in place and calling
     * notifyDataSetChanged; the list object is never replaced.
     */
    private void initSearchView() {
        RecyclerView searchList = (RecyclerView) findViewById(R.id.contactSearchListView);
        searchList.setLayoutManager(new LinearLayoutManager(this));
        mSearchedContacts = new ArrayList<>();
        mSearchedBeneficiary = new ArrayList<>();
        mSearchAdapter = new ContactRecyclerAdapter(this, mSearchedContacts);
        mSearchAdapter.setOnItemClickListener(mContactClickListener);
        searchList.setAdapter(mSearchAdapter);
    }

    /**
     * mAllContacts and mRecentContacts hold fetched data, and mContacts is the combined list given
     * to mAdapter, rebuilt by setup().
     */
    private ArrayList<ContactInfo> mAllContacts, mRecentContacts, mContacts;
    private ContactRecyclerAdapter mAdapter;
    private  ProgressBar mContactsProgressBar;
    /**
     * Inflates the pager's only page without a parent view and tags it CONTACTS.
     */
    private View getContactsView() {
        View contactsView = LayoutInflater.from(this).inflate(R.layout.contacts_layout, null);
        RecyclerView list = (RecyclerView) contactsView.findViewById(R.id.contactListView);
        mNoContactsText = (TextView) contactsView.findViewById(R.id.no_contacts_found);
        mContactsProgressBar = (ProgressBar) contactsView.findViewById(R.id.contacts_progress);

        list.setLayoutManager(new LinearLayoutManager(this));

        mContacts = new ArrayList<>();
        mAllContacts = new ArrayList<>();
        mRecentContacts = new ArrayList<>();
        mAdapter = new ContactRecyclerAdapter(this, mContacts);
        mAdapter.setOnItemClickListener(mContactClickListener);
        list.setAdapter(mAdapter);
        contactsView.setTag("CONTACTS");
        return contactsView;
    }

    private FetchTask mFetchTask = null;
    /**
     * At most one fetch runs at a time: mFetchTask stays non-null while loading and is reset in
     * onPostExecute, so calls made during a load are ignored.
     */
    private void readData() {
        if (mFetchTask == null) {
            mFetchTask = new FetchTask(this);
            mFetchTask.execute();
        }
    }

    /**
     * Turns the raw result lists into display rows and expects the caller to have cleared them
     * first. Example: two contact hits and one beneficiary give CONTACTS header, two rows,
     * BENEFICIARIES header, one row. With no hits, a null query adds nothing.
     */
    private void setupSearchView() {
        if (mSearchedContacts.size() > 0 || mSearchedBeneficiary.size() > 0) {
            if (mSearchedContacts.size() > 0) {
                ContactInfo header = new ContactInfo();
                header.isHeader = true;
                header.displayName = "CONTACTS";

                mSearchedContacts.add(0, header);
            }

            if (mSearchedBeneficiary.size() > 0) {
                ContactInfo header = new ContactInfo();
                header.isHeader = true;
                header.displayName = "BENEFICIARIES";
                mSearchedBeneficiary.add(0, header);

                // Beneficiaries go after the contacts, and their list is emptied so a later call
                // cannot add them twice.
                mSearchedContacts.addAll(mSearchedBeneficiary);
                mSearchedBeneficiary.clear();
            }
        }
        else {
            // no results found
            if (!TextUtils.isEmpty(mQuery)) {
                // Plus signs and spaces are removed before the digit test. Example: "+91 98"
                // becomes "9198", which is all digits, so a NOT IN CONTACTS header and a row with
                // the typed text are added. "abc" gets NO RESULTS instead, and "+ +" becomes empty
                // and adds nothing.
                String s = mQuery.replaceAll("[+ ]", "");
                if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
                    ContactInfo header = new ContactInfo();
                    header.isHeader = true;
                    header.displayName = "NOT IN CONTACTS";
                    mSearchedContacts.add(header);

                    ContactInfo contact = new ContactInfo();
                    contact.displayName = mQuery;
                    // A null phone number and contactExistLocally set to false send a tap on this
                    // row to the non-local branch of mContactClickListener rather than returning
                    // it.
                    contact.phoneNo = null;
                    contact.contactExistLocally = false;
                    contact.thumbnail = WalnutResourceFactory.getFilledDrawable(PickContactActivity.this,
                            R.drawable.contactmain, WalnutResourceFactory.getRandomColor(PickContactActivity.this, 0));
                    mSearchedContacts.add(contact);
                }
                else {
                    if (!TextUtils.isEmpty(s)) {
                        ContactInfo header = new ContactInfo();
                        header.isHeader = true;
                        header.displayName = "NO RESULTS";
                        mSearchedContacts.add(header);
                    }
                }
            }
        }

        // Called after every change to mSearchedContacts, so the adapter always gets the current
        // query with the refresh.
        mSearchAdapter.setQuery(mQuery);
        mSearchAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds mContacts with the recent block first, which already starts with a RECENT header
     * from FetchTask, then an ALL CONTACTS header and every contact. Example: two matched recents
     * and 50 contacts give 1 + 2 + 1 + 50 = 54 rows. The empty text depends only on mAllContacts.
     */
    private void setup() {
        mContacts.clear();
        if (mRecentContacts.size() > 0) mContacts.addAll(mRecentContacts);
        if (mAllContacts.size() > 0) {
            ContactInfo header = new ContactInfo();
            header.isHeader = true;
            header.displayName = "ALL CONTACTS";
            mContacts.add(header);
            mContacts.addAll(mAllContacts);
        }

        mNoContactsText.setVisibility(mAllContacts.size() == 0 ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimmed, so a query made only of spaces counts as empty.
            String query = s.toString().trim();
            // The cancel button is animated only when its state must change, checked through its
            // visibility, so each keystroke does not restart the animation.
            if (query.length() > 0) {
                if (mCancelSearchIB.getVisibility() == View.INVISIBLE) animateCancelSearchButton(true);
            }
            else {
                if (mCancelSearchIB.getVisibility() == View.VISIBLE) animateCancelSearchButton(false);
            }

            // Searching starts at three trimmed characters. Below that, old results are dropped
            // once: either rows remain to clear, or a leftover query must be reset. Example:
            // deleting from "abc" to "ab" clears the rows and sets mQuery to null, and the next
            // deletion changes nothing.
            if (query.length() >= 3) {
                mQuery = query;
                mSearchedContacts.clear();
                // Only pick mode queries device contacts; in the other modes the lists stay empty,
                // so setupSearchView adds its no-result rows.
                if (TextUtils.equals(mAction, "PickContact")) {
                    ArrayList<Contact> searchedContacts = ContactsUtil.getContactsStartingWith(PickContactActivity.this, mQuery);
                    for (Contact contact : searchedContacts) {
                        // Entries whose number equals the number from Otp.getSelf() are left out
                        // of the results.
                        if (!TextUtils.equals(contact.getPhoneNo(), Otp.getSelf().number)) {
                            mSearchedContacts.add(contact.contactInfo);
                        }
                    }
                }

                setupSearchView();
            }
            else if (mSearchedContacts.size() > 0) {
                mQuery = null;
                mSearchedContacts.clear();
                setupSearchView();
            }
            else if (!TextUtils.isEmpty(mQuery)) {
                mQuery = null;
                setupSearchView();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Rows carry their ContactHolder as the view tag; taps on header rows or rows without a
     * contact are ignored.
     */
    private View.OnClickListener mContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof ContactRecyclerAdapter.ContactHolder) {
                ContactRecyclerAdapter.ContactHolder holder = (ContactRecyclerAdapter.ContactHolder) view.getTag();
                if (holder != null) {
                    if (holder.contact != null && !holder.contact.isHeader) {
                        // Only local contacts with a non-empty number are returned; a local
                        // contact without a number ignores the tap.
                        if (holder.contact.contactExistLocally) {
                            if (!TextUtils.isEmpty(holder.contact.phoneNo)) {
                                // Outside pick mode the choice is stored as recent before its
                                // number and name are normalized below.
                                if (!TextUtils.equals(mAction, "PickContact")) {
                                    mDBHelper.addOrUpdateRecentContact(holder.contact);
                                }
                                // Edits the shared ContactInfo in place. Example: "+91 98765
                                // 43210" becomes "+919876543210", stripped to "9876543210". A
                                // display name of "98765 43210" then matches, so the name is
                                // replaced by the full number.
                                holder.contact.phoneNo = holder.contact.phoneNo.replaceAll(" ", "");
                                String strippedPhoneNumber = holder.contact.phoneNo.replace("+91", "");
                                String displayName = holder.contact.displayName.replaceAll(" ", "");
                                if (TextUtils.equals(strippedPhoneNumber, displayName)) {
                                    holder.contact.displayName = holder.contact.phoneNo;
                                }

                                // The chosen ContactInfo is returned under the extra key Contact,
                                // so it must be Parcelable or Serializable for putExtra to accept
                                // it.
                                Intent data = new Intent();
                                data.putExtra("Contact", holder.contact);
                                setResult(RESULT_OK, data);
                                PickContactActivity.this.finish();
                            }
                        } else {
                            // Leading zeros are removed, but a string made only of zeros keeps one
                            // because the lookahead stops at the end. Example: "09876543210"
                            // becomes "9876543210", 10 digits; any other length shows a toast.
                            if (!holder.contact.displayName.startsWith("+91")) {
                                String phoneNo = holder.contact.displayName.replaceFirst("^0+(?!$)", "");
                                if (phoneNo.length() == 10) {
                                    String beneficiaryNo = "+91" + phoneNo;
                                } else {
                                    Toast.makeText(PickContactActivity.this, "Invalid phone number", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Text starting with "+91" has no leading zeros to strip; removing
                                // "+91" from "+919876543210" leaves the 10 digits checked below.
                                String phoneNo = holder.contact.displayName.replaceFirst("^0+(?!$)", "");
                                phoneNo = phoneNo.replace("+91", "");
                                if (phoneNo.length() == 10) {
                                    String beneficiaryNo = "+91" + phoneNo;
                                } else {
                                    Toast.makeText(PickContactActivity.this, "Invalid phone number", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The result list keeps a fixed layout: index 0 always holds the device contacts, possibly
     * empty. Index 1 exists only when some recent contact matched a device contact, and it starts
     * with a RECENT header.
     */
    private class FetchTask extends AsyncTask<Void, Object, ArrayList<ArrayList<ContactInfo>>> {

        private Context mContext;
        private int recentContactsCnt = 0;

        FetchTask(Context context) {
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "------onPreExecute------");
        }

        @Override
        protected ArrayList<ArrayList<ContactInfo>> doInBackground(Void... voids) {
            Log.d(TAG, "------doInBackground------");

            ArrayList<ArrayList<ContactInfo>> results = new ArrayList<>();

            // Filled by getAllContacts and looked up below by phone number, to map recent entries
            // back to device contacts.
            HashMap<String, ContactInfo> localDuplicateRemovedContacts = new HashMap<>();
            ArrayList<ContactInfo> allContacts = ContactsUtil.getAllContacts(mContext, localDuplicateRemovedContacts, true, false);
            // Adding an empty list for a null result keeps the device contacts at index 0 in every
            // case.
            if (allContacts != null) results.add(allContacts);
            else results.add(new ArrayList<ContactInfo>());

            if (!TextUtils.equals(mAction, "PickContact")) {
                ArrayList<ContactInfo> recentContactsAll = mDBHelper.getAllRecentContacts(5);

                if (recentContactsAll != null && recentContactsAll.size() > 0) {
                    recentContactsCnt = recentContactsAll.size();

                    ContactInfo recentHeader = new ContactInfo();
                    recentHeader.isHeader = true;
                    recentHeader.displayName = "RECENT";

                    ArrayList<ContactInfo> recentContactInfo = new ArrayList<>();
                    for (ContactInfo recentContact : recentContactsAll) {
                        // A recent entry is kept only if its number matches a device contact and
                        // it has no instrumentUUID. The device contact object is used and marked
                        // local, so tapping it takes the returning branch.
                        if (localDuplicateRemovedContacts.containsKey(recentContact.phoneNo)
                                && TextUtils.isEmpty(recentContact.instrumentUUID)) {
                            ContactInfo contact = localDuplicateRemovedContacts.get(recentContact.phoneNo);
                            contact.contactExistLocally = true;
                            recentContactInfo.add(contact);
                        }
                    }
                    // The header is added only when something matched, so a block holding just a
                    // header is never returned.
                    if (recentContactInfo.size() > 0) {
                        recentContactInfo.add(0, recentHeader);
                        results.add(recentContactInfo);
                    }
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<ArrayList<ContactInfo>> arrayLists) {
            Log.d(TAG, "------onPostExecute------");
            // Reset before the cancel check, so readData can start a new fetch in either case.
            mFetchTask = null;

            if (isCancelled()) {
                return;
            }

            if (arrayLists != null) {
                if (arrayLists.size() >= 1) {
                    mAllContacts.clear();
                    mAllContacts.addAll(arrayLists.get(0));
                }

                // Cleared even when no recent block came back, so recents from an earlier fetch do
                // not remain.
                mRecentContacts.clear();
                if (arrayLists.size() >= 2) {
                    mRecentContacts.addAll(arrayLists.get(1));
                }

                // Runs on the main thread, where the adapter refresh in setup() is allowed.
                setup();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, " requestCode : " + requestCode + " resultCode : " + resultCode);

        // pass the picked result on to the caller
        switch (requestCode) {
            case 4480:
            case 4488:
            case 4489:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;

            default:
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, " ------ onStart ---------");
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "-------onSaveInstanceState-------");
        // Saved under the key onCreate reads on recreation, so the mode survives a rotation or
        // process restart.
        outState.putString("action", mAction);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, " ------ onStop ---------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, " ------ onDestroy ---------");
    }

    @Override
    public void onBackPressed() {
        // The back key acts like the home arrow: it first leaves search mode, and the finishing
        // check stops a second finish call.
        if (mSearchET.hasFocus()) resetSearchBar();
        else if (!isFinishing()) finish();
    }

    private void resetSearchBar() {
        // Clearing the text also fires the watcher, which may already drop results and hide the
        // cancel button; the steps below reset the same state again explicitly.
        mSearchET.setText(null);
        mSearchET.clearFocus();

        // Making the field unfocusable again lets the next tap go through the click listener that
        // re-enters search mode.
        mSearchET.setFocusable(false);
        mSearchET.setFocusableInTouchMode(false);

        if (mCancelSearchIB.getVisibility() == View.VISIBLE) animateCancelSearchButton(false);

        mSearchResultLL.setVisibility(View.GONE);
        mTabLL.setVisibility(View.VISIBLE);

        mSearchedContacts.clear();
        mQuery = null;
        mSearchAdapter.notifyDataSetChanged();

        mInputMethodManager.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
        // The colours are the reverse of those used on entry, and the false direction shrinks the
        // reveal.
        animateSearchBar(R.color.primary, R.color.white, false);
    }

    /**
     * The button is made visible as any animation starts and hidden only when a scale-down
     * finishes, which is the visibility the watcher checks.
     */
    private void animateCancelSearchButton(final boolean scaleUp) {
        Animation animation;
        if (scaleUp) animation = AnimationUtils.loadAnimation(PickContactActivity.this, R.anim.scale_up);
        else animation = AnimationUtils.loadAnimation(PickContactActivity.this, R.anim.scale_down);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCancelSearchIB.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!scaleUp) mCancelSearchIB.setVisibility(View.INVISIBLE);

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // 250 ms is set in code, replacing whatever duration the animation resource sets.
        animation.setDuration(250);
        mCancelSearchIB.startAnimation(animation);
    }

    /**
     * Before Lollipop the background only crossfades. Later versions run a circular reveal from
     * the view's centre. Example: a 1080 px wide bar grows its radius from 0 to 540 on opening,
     * with the new colour set at the start. On closing it shrinks from 540 to 0, and the colour
     * changes only at the end.
     */
    private void animateSearchBar(final int fromColor, final int toColor, final boolean directionOutwards) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Util.crossfadeBackground(this, mReveal, fromColor, toColor);
        } else {
            int startX = mReveal.getWidth() / 2;
            int startY = mReveal.getHeight() / 2;
            float startRadius = (directionOutwards ? 0 : mReveal.getWidth() / 2);
            float endRadius = (directionOutwards ? mReveal.getWidth() / 2 : 0);

            Animator animator = ViewAnimationUtils.createCircularReveal(mReveal, startX, startY,
                    startRadius, endRadius);

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (directionOutwards) {
                        mReveal.setBackgroundColor(ContextCompat.getColor(PickContactActivity.this, toColor));
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (!directionOutwards) {
                        mReveal.setBackgroundColor(ContextCompat.getColor(PickContactActivity.this, toColor));
                    }
                }
            });

            // Starts after 200 ms and runs for 300 ms.
            animator.setStartDelay(200);
            animator.setDuration(300);
            animator.start();
        }
    }

    /**
     * Always 0, since onCreate builds only one page.
     */
    private int getCurrentItemToShow() {
        return 0;
    }
}
