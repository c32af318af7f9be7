/*
 * Lets the user pick phone contacts as members of a group, either to edit an existing group (the
 * selection goes back to the caller) or to create one (the selection goes on to
 * CreateGroupActivity, optionally tied to a transaction split). onCreate reads the action, ids and
 * any earlier selection from saved state or the launching intent, checks that the action is
 * usable, wires the views and listeners, and then starts FetchTask unless OTP verification must
 * come first. FetchTask loads every contact, marks the members that were passed in and rebuilds
 * the row of selected-contact chips. mSelectedContacts and the children of
 * mSelectedContactContainerLL are kept in the same order, so removal by index stays aligned.
 * Search swaps the contents of mSearchedContacts between the full list and matches from
 * ContactsUtil as the text changes.
 */
package com.evdevio.walnut.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.ContactRecyclerAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectGroupMembersActivity extends AppCompatActivity
{
    /**
     * Used both as the log tag and as the analytics screen name sent at the end of onCreate.
     */
    private static final String TAG = SelectGroupMembersActivity.class.getSimpleName();

    private InputMethodManager mInputMethodManager;
    private Toolbar mToolbar;
    private ImageView mSearchIV;
    private ProgressBar mContactsProgressBar;
    private LinearLayout mSearchResultLL;
    private LinearLayout mSearchBarLL;
    private LinearLayout mSelectedContactLL;
    private HorizontalScrollView mHorizontalScrollView;
    private RecyclerView mAllContactsRV;
    /**
     * Full contact list produced by FetchTask and backing mAllContactsAdapter. Its contents are
     * replaced only when a fetch returns at least one contact.
     */
    private ArrayList<ContactInfo> mAllContacts;
    private ContactRecyclerAdapter mAllContactsAdapter;
    /**
     * Current selection, in the same order as the chip views in mSelectedContactContainerLL. It is
     * sent as the "Contact" extra and written to saved state.
     */
    private ArrayList<ContactInfo> mSelectedContacts;
    private LinearLayout mSelectedContactContainerLL;
    private LinearLayout mSearchViewLL;
    private EditText mSearchET;
    private ImageView mSearchCancelIV;
    private ImageButton mHomeIB;
    private RecyclerView mSearchContactRV;
    /**
     * Backs the search adapter. It holds a copy of all contacts, the filtered matches, or a single
     * header row built by setupSearchView.
     */
    private ArrayList<ContactInfo> mSearchedContacts;
    private ContactRecyclerAdapter mSearchContactAdapter;
    private FloatingActionButton mNextFab;
    private FrameLayout mFabContainer;
    private TextView mNoContactFoundTV;

    /**
     * -1 means no transaction. Only a non-negative id triggers a database lookup.
     */
    private long txnId = -1;
    /**
     * -1 means no group. Only a non-negative id triggers a database lookup.
     */
    private long groupId = -1;
    private Transaction mTxn = null;
    private Group mGroup;
    /**
     * Trimmed search text, or null when there is none. It decides whether a header row is added
     * and is handed to the search adapter.
     */
    private String mQuery = null;

    /**
     * Only "EditGroup" and "CreateGroup" lead to a working screen; any other value closes the
     * activity in onCreate.
     */
    private String mAction;

    private DBHelper mDBHelper;
    /**
     * Passed through unchanged to CreateGroupActivity and kept across state saves.
     */
    private String GA_Origin = null;
    /**
     * Selection restored from saved state. It is applied only when mGroupSelectedContact is null
     * or empty.
     */
    private ArrayList<ContactInfo> mSavedSelectedContact;
    /**
     * Members given by the launching intent or returned by a cancelled CreateGroupActivity. They
     * take precedence over mSavedSelectedContact when FetchTask finishes.
     */
    private ArrayList<Contact> mGroupSelectedContact;
    /**
     * Filled by ContactsUtil.getAllContacts during a fetch and read by phone number to match
     * passed-in members and search hits. It is cleared before each fetch.
     */
    HashMap<String, ContactInfo> mContactMap;

    /**
     * Non-null while a fetch is running, so readData does not start a second one.
     */
    private FetchTask mFetchTask = null;

    public SelectGroupMembersActivity()
    {
    }

    /**
     * Builds the edit-group launch intent. onCreate accepts the "EditGroup" action only if the
     * group id resolves to a group in the database.
     */
    public static Intent launchAddContactToGroupIntent(Context context, ArrayList<Contact> members , long id ){
        Intent launchIntent = new Intent(context, SelectGroupMembersActivity.class);
        launchIntent.putExtra("Contact", members);
        launchIntent.putExtra("GroupId", id);
        launchIntent.setAction("EditGroup");
        return launchIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The saved-state keys ("TxnId", "GroupID") differ from the intent keys ("TransactionId",
        // "GroupId") and match onSaveInstanceState. A restored selection goes into
        // mSavedSelectedContact, which FetchTask uses only as a fallback.
        if (savedInstanceState != null)
        {
            Log.i(TAG, "-------onCreate------ with saved instance state");
            txnId = savedInstanceState.getLong("TxnId", -1);
            groupId = savedInstanceState.getLong("GroupID", -1);
            mAction = savedInstanceState.getString("Action", null);
            GA_Origin = savedInstanceState.getString("Origin", null);
            mSavedSelectedContact = (ArrayList) savedInstanceState.getSerializable("Contact");
        }
        else
        {
            Log.i(TAG, "-------onCreate------ without saved instance state");

            if (getIntent() != null)
            {
                txnId = getIntent().getLongExtra("TransactionId", -1);
                groupId = getIntent().getLongExtra("GroupId", -1);
                mAction = getIntent().getAction();
                GA_Origin = getIntent().getStringExtra("Origin");
                mGroupSelectedContact = (ArrayList<Contact>) getIntent().getSerializableExtra("Contact");
            }
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();

        // When the lookup finds nothing, mTxn or mGroup stays null. An EditGroup launch with a
        // null group is treated as invalid below.
        if (txnId >= 0)
            mTxn = mDBHelper.getTransaction(txnId);

        if(groupId>=0)
            mGroup = mDBHelper.getGroupById(groupId);

        // Status bar color
        int statusBarColor = getResources().getColor(R.color.status_bar_color);
        // The status bar colour API exists only from Lollipop, so older devices keep their
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(statusBarColor);
        }

        // EditGroup also needs a loaded group. CreateGroup is always accepted, but it may first
        // launch OTP verification with request code 4481; in that case contacts are loaded only
        // when that activity returns.
        boolean isValidAction = false;

        if (TextUtils.equals(mAction, "EditGroup") && mGroup != null)
        {
            isValidAction = true;
        }
        else if (TextUtils.equals(mAction, "CreateGroup"))
        {
            isValidAction = true;

            if (Otp.isVerificationRequired(getApplicationContext()))
            {
                startActivityForResult(OtpActivity.launchIntentForPhoneVerification(this, "VerifyForSplit"), 4481);
            }
        }

        if (isValidAction)
        {
            mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            setContentView(R.layout.layout_select_group_members_activity);
            mToolbar = (Toolbar) findViewById(R.id.app_bar);
            Drawable d = getResources().getDrawable(R.drawable.app_toolbar_bg_drawable);
            mToolbar.setBackgroundDrawable(d);
            setSupportActionBar(mToolbar);

            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            mContactMap = new HashMap<>();
            // Creates the selection list if it does not exist yet, because FetchTask and the click
            // handlers add to it.
            if (mSelectedContacts == null)
                mSelectedContacts = new ArrayList<>();

            mSearchIV = (ImageView) mToolbar.findViewById(R.id.search_iv);
            mContactsProgressBar = (ProgressBar) findViewById(R.id.contacts_load_pb);
            mSearchResultLL = (LinearLayout) findViewById(R.id.search_result_ll);

            mSearchBarLL = (LinearLayout) findViewById(R.id.search_bar_ll);
            mSelectedContactLL = (LinearLayout) findViewById(R.id.selected_contacts_ll);
            mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.selected_contacts_hsv);
            mSearchViewLL = (LinearLayout) findViewById(R.id.search_view_ll);
            mSearchET = (EditText) findViewById(R.id.search_view_et);

            mSearchCancelIV = (ImageView) findViewById(R.id.search_cancel_iv);

            mHomeIB = (ImageButton) findViewById(R.id.home_ib);
            mNextFab = (FloatingActionButton) findViewById(R.id.next_fab);
            mFabContainer = (FrameLayout) findViewById(R.id.frame_fab_container);

            // With nothing selected, the button shows a toast and sets a cancelled result but
            // leaves the screen open. EditGroup returns the selection to the caller and finishes.
            // CreateGroup checks OTP again and otherwise opens CreateGroupActivity with request
            // code 4450, passing the selection, the origin and, if present, the transaction id.
            mNextFab.setOnClickListener(v -> {
                if(mSelectedContacts.size() == 0)
                {
                    Toast.makeText(this, "No group member selected",Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                }
                else {
                    if (TextUtils.equals(mAction, "EditGroup")) {
                        Intent intent = new Intent();
                        intent.putExtra("Contact", mSelectedContacts);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (TextUtils.equals(mAction, "CreateGroup")) {
                        if (Otp.isVerificationRequired(getApplicationContext())) {
                            startActivityForResult(new Intent(this, OtpActivity.class), 4481);
                        } else {
                            Intent intent = new Intent(this, CreateGroupActivity.class);
                            intent.putExtra("Contact", mSelectedContacts);
                            intent.putExtra("Origin", GA_Origin);
                            setResult(RESULT_OK, intent);

                            intent.setAction("CreateGroup");
                            if (mTxn != null) {
                                intent.putExtra("TransactionId", mTxn.get_id());
                            }
                            startActivityForResult(intent, 4450);
                        }

                    }
                }

            });

            mNoContactFoundTV = (TextView) findViewById(R.id.no_contact_tv);

            // Opening search shows the bar and results, attaches the text watcher (updateSearchBar
            // removes it again) and resets the search list to every contact. The reveal waits for
            // a layout pass, because the bar has no width until it has been measured.
            mSearchIV.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mSearchBarLL.setVisibility(View.VISIBLE);
                    mSearchResultLL.setVisibility(View.VISIBLE);
                    mSearchET.addTextChangedListener(mTextWatcher);
                    mSearchedContacts.clear();
                    if (mAllContacts.size() > 0)
                        mSearchedContacts.addAll(mAllContacts);

                    mQuery = null;
                    setupSearchView();

                    // The listener removes itself on its first call, so the reveal runs once per
                    // open. The removal method was renamed in Jelly Bean, which is why there is a
                    // version branch.
                    final ViewTreeObserver observer = mSearchBarLL.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                mSearchBarLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            else
                                mSearchBarLL.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            animateSearchBar(true);
                        }
                    });
                }
            });

            // The back arrow inside the search bar closes search with the reverse animation.
            mHomeIB.setOnClickListener(v -> {
                mQuery = null;
                animateSearchBar(false);
            });

            // setText(null) also fires the watcher, which sees empty text. The list is then
            // explicitly reset to all contacts and redrawn, so the result does not depend on what
            // the watcher did.
            mSearchCancelIV.setOnClickListener(v -> {
                mQuery = null;
                mSearchET.setText(null);
                mSearchET.clearFocus();
                if (mSearchCancelIV.getVisibility() == View.VISIBLE)
                    animateCancelSearchButton(false);

                mSearchedContacts.clear();

                if (mAllContacts.size() > 0)
                    mSearchedContacts.addAll(mAllContacts);

                setupSearchView();
                mSearchContactAdapter.notifyDataSetChanged();
            });

            mSearchedContacts = new ArrayList<ContactInfo>();
            mSearchContactRV = (RecyclerView) findViewById(R.id.search_contact_rv);
            mSearchContactRV.setLayoutManager(new LinearLayoutManager(this));
            mSearchContactAdapter = new ContactRecyclerAdapter(this, mSearchedContacts);

            // Taps on views whose tag is not a ContactHolder are ignored. Tapping a selected
            // contact removes it. Otherwise the contact is flagged, appended to the selection and
            // the chips (scrolling to the new chip), both adapters are refreshed and the search
            // text is cleared, which sends the watcher down its empty-text path.
            mSearchContactAdapter.setOnItemClickListener(v -> {
                if (!(v.getTag() instanceof ContactRecyclerAdapter.ContactHolder))
                    return;

                ContactRecyclerAdapter.ContactHolder contactHolder = (ContactRecyclerAdapter.ContactHolder) v.getTag();
                if (contactHolder.contact.isSelected)
                {
                    removeContactFromSelectedList(contactHolder.contact);
                }
                else
                {
                    contactHolder.contact.isSelected = true;
                    mSelectedContacts.add(contactHolder.contact);
                    addContactToSelectedList(contactHolder.contact, true);
                    mAllContactsAdapter.notifyDataSetChanged();
                    mSearchContactAdapter.notifyDataSetChanged();
                    mSelectedContactLL.setVisibility(View.VISIBLE);
                    mSearchET.setText("");
                }
            });

            mSearchContactRV.setAdapter(mSearchContactAdapter);

            mAllContactsRV = (RecyclerView) findViewById(R.id.all_contacts_rv);
            mAllContactsRV.setLayoutManager(new LinearLayoutManager(this));
            mAllContacts = new ArrayList<ContactInfo>();
            mAllContactsAdapter = new ContactRecyclerAdapter(this, mAllContacts);

            // Same toggle as in search results, for the full list. The tag is cast without a
            // check, so every clickable row here must carry a ContactHolder.
            mAllContactsAdapter.setOnItemClickListener(v -> {
                ContactRecyclerAdapter.ContactHolder contactHolder = (ContactRecyclerAdapter.ContactHolder) v.getTag();
                if (contactHolder.contact.isSelected)
                {
                    removeContactFromSelectedList(contactHolder.contact);
                }
                else
                {
                    contactHolder.contact.isSelected = true;
                    mSelectedContacts.add(contactHolder.contact);
                    addContactToSelectedList(contactHolder.contact, true);
                    mAllContactsAdapter.notifyDataSetChanged();
                    mSelectedContactLL.setVisibility(View.VISIBLE);
                    mSearchET.setText("");
                }
            });

            mAllContactsRV.setAdapter(mAllContactsAdapter);
            mSelectedContactContainerLL = (LinearLayout) findViewById(R.id.selected_contacts_container_ll);

            // Animates chips in and out with scale animators over 200 ms, and new chips start
            // without delay.
            LayoutTransition transitioner = new LayoutTransition();
            transitioner.setDuration(200);
            transitioner.setStartDelay(LayoutTransition.APPEARING, 0);
            transitioner.setAnimator(LayoutTransition.APPEARING, Util.Animation.getScaleAnimator(this, true));
            transitioner.setAnimator(LayoutTransition.DISAPPEARING, Util.Animation.getScaleAnimator(this, false));
            mSelectedContactContainerLL.setLayoutTransition(transitioner);

            // CreateGroup without a transaction uses the create_group string. With a transaction,
            // the place name (or the POS text when the place name is null) is upper-cased, so a
            // place name "cafe" gives "Split (CAFE)". EditGroup shows the group's own name.
            CharSequence titleCS = null;

            if (TextUtils.equals(mAction, "CreateGroup"))
            {
                if (mTxn == null)
                    titleCS = getString(R.string.create_group);
                else
                {
                    String title = mTxn.getPlaceName() != null ? mTxn.getPlaceName() : mTxn.getPos();

                    title = "Split (" + title.toUpperCase() + ")";
                    titleCS = title;
                }
            } else if (TextUtils.equals(mAction, "EditGroup"))
                titleCS = mGroup.getGroupName(this);

            showSearchView();
            TextView titleTV = (TextView) mToolbar.findViewById(R.id.title_tv);
            titleTV.setText(titleCS);

            TextView subTitleTV = (TextView) mToolbar.findViewById(R.id.sub_title_tv);
            subTitleTV.setText("Add Members");

            // When verification is still pending, loading is deferred to onActivityResult for
            // request code 4481.
            if (!Otp.isVerificationRequired(getApplicationContext()))
            {
                readData();
            }
        }
        else
        {
            // Reached for an unknown action, or for EditGroup whose group could not be loaded.
            Toast.makeText(this, "Transaction not found", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Runs on every onCreate, including the path that has just called finish.
        Tracker tracker = ((WalnutApp) getApplication()).getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());

        Log.d(TAG, "----- end of onCreate -----");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any other menu item also finishes the activity before being passed to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.i(TAG, "------onStart-------");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "------onSaveInstanceState-------");

        // Saves the ids of the loaded objects rather than txnId and groupId, so an id that found
        // nothing is not saved. The keys match the restore branch in onCreate.
        if (mTxn != null)
            outState.putLong("TxnId", mTxn.get_id());

        if (mGroup != null)
            outState.putLong("GroupID", mGroup.get_id());

        // Restored into mSavedSelectedContact on recreation and re-applied after the next fetch.
        if(mSelectedContacts != null)
            outState.putSerializable("Contact", mSelectedContacts);

        outState.putString("Action", mAction);
        outState.putString("Origin", GA_Origin);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // Result of OTP verification. Any result other than OK closes the screen; OK starts
            // the contact load for CreateGroup.
            case 4481:
            {
                if (resultCode != RESULT_OK)
                    finish();
                else
                {
                    if (TextUtils.equals(mAction, "CreateGroup"))
                    {
                        readData();
                    }
                }
                break;
            }
            // Result of CreateGroupActivity. OK with a non-negative "GroupId" forwards that id to
            // this activity's caller and finishes; OK without a valid id leaves the screen open.
            // CANCELED takes the returned "Contact" list and reloads, so the user's selection
            // reappears.
            case 4450:
                switch (resultCode)
                {
                    case RESULT_OK:
                        long newGroupId = intent.getLongExtra("GroupId", -1);
                        if (newGroupId >= 0)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("GroupId", newGroupId);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }
                        break;
                    case RESULT_CANCELED:
                        mGroupSelectedContact = (ArrayList<Contact>) intent.getSerializableExtra("Contact");
                        readData();
                        break;
                }
                break;
            // Unexpected request codes are only logged.
            default:
                Log.i(TAG, getString(R.string.calling_on_activity_result_with_request_code, requestCode));
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A call made while a fetch is running is dropped. mFetchTask is cleared in onPostExecute,
     * which allows the next load.
     */
    private void readData()
    {
        if (mFetchTask == null)
        {
            mFetchTask = new FetchTask(this);
            mFetchTask.execute();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes search first; the activity finishes only when search is not open.
        if (mSearchBarLL.getVisibility() == View.VISIBLE)
        {
            animateSearchBar(false);
        }
        else
            finish();
    }

    /**
     * Loads contacts off the main thread. The UI work happens in onPreExecute and onPostExecute,
     * which run on the main thread around the background call.
     */
    private class FetchTask extends AsyncTask<Void, Object, ArrayList<ContactInfo>>
    {
        private Context mContext;

        FetchTask(Context context)
        {
            mContext = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Log.d(TAG, "------onPreExecute------");

            // Clears the chips, the selection and the map before reloading, so a second fetch (for
            // example after CreateGroupActivity is cancelled) rebuilds the selection instead of
            // duplicating it.
            mContactsProgressBar.setVisibility(View.VISIBLE);
            mSelectedContactContainerLL.removeAllViews();
            mSelectedContacts.clear();
            mContactMap.clear();
            mSelectedContactLL.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<ContactInfo> doInBackground(Void... params)
        {
            Log.d(TAG, "------doInBackground------");
            // Besides returning the list, this call fills mContactMap, which onPostExecute and the
            // text watcher rely on.
            return ContactsUtil.getAllContacts(mContext, mContactMap,true, false);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactInfo> result)
        {
            Log.d(TAG, "------onPostExecute------");

            // Reset before the cancellation check, so readData can start a new fetch even after a
            // cancelled one.
            mFetchTask = null;

            if(!isCancelled()) {
                mContactsProgressBar.setVisibility(View.GONE);

                // A null or empty result leaves the previous lists untouched.
                if(result != null && result.size()>=1) {
                    mAllContacts.clear();
                    mAllContacts.addAll(result);
                    mSearchedContacts.clear();
                    mSearchedContacts.addAll(result);
                }
                // Each member is looked up by phone number and counts as found only when both the
                // phone number and the display name match. For example, a member with a matching
                // number but the name "A", against a contact named "B", is not found, and the
                // member's own ContactInfo becomes the chip. Chips are added here without
                // scrolling.
                if(mGroupSelectedContact != null && !mGroupSelectedContact.isEmpty()){
                    for (Contact  contact : mGroupSelectedContact ){
                        boolean isFound = false;
                        if (mContactMap != null && !mContactMap.isEmpty()){
                            ContactInfo dbContact = mContactMap.get(contact.getPhoneNo());
                            if (dbContact != null && TextUtils.equals(contact.getPhoneNo(), dbContact.phoneNo)
                                    && TextUtils.equals(contact.getDisplayName(), dbContact.displayName))
                            {
                                isFound = true;
                                dbContact.isSelected = true;
                                mSelectedContacts.add(dbContact);
                                addContactToSelectedList(dbContact, false);
                            }
                        }
                        if(!isFound) {
                            mSelectedContacts.add(contact.contactInfo);
                            addContactToSelectedList(contact.contactInfo, false);
                        }
                    }
                } else if(mSavedSelectedContact != null && !mSavedSelectedContact.isEmpty()){
                    // Fallback for a recreated activity, using the same phone-and-name matching
                    // against the fresh map.
                    for (ContactInfo  contactInfo : mSavedSelectedContact ){
                        boolean isFound = false;
                        if (mContactMap != null && !mContactMap.isEmpty()){
                            ContactInfo dbContact = mContactMap.get(contactInfo.phoneNo);
                            if (dbContact != null && TextUtils.equals(contactInfo.phoneNo, dbContact.phoneNo)
                                    && TextUtils.equals(contactInfo.displayName, dbContact.displayName))
                            {
                                isFound = true;
                                dbContact.isSelected = true;
                                mSelectedContacts.add(dbContact);
                                addContactToSelectedList(dbContact, false);
                            }
                        }
                        if(!isFound) {
                            mSelectedContacts.add(contactInfo);
                            addContactToSelectedList(contactInfo, false);
                        }
                    }
                }
                // Updates visibility and refreshes both adapters now that the lists and the
                // selection are final.
                setup();
            }
        }
    }

    /**
     * Shows the chip row only when something is selected, and the empty message only when the full
     * list is empty.
     */
    private void setup()
    {
        if (mSelectedContacts.size() > 0)
            mSelectedContactLL.setVisibility(View.VISIBLE);
        else
            mSelectedContactLL.setVisibility(View.GONE);

        if (mAllContacts.size() == 0)
            mNoContactFoundTV.setVisibility(View.VISIBLE);
        else
            mNoContactFoundTV.setVisibility(View.GONE);

        mAllContactsAdapter.notifyDataSetChanged();
        mSearchContactAdapter.notifyDataSetChanged();
    }

    private void showSearchView()
    {
        mSearchViewLL.setVisibility(View.VISIBLE);
        mSearchIV.setVisibility(View.VISIBLE);
    }

    /**
     * Attached only while the search bar is open, between the search icon click and
     * updateSearchBar(false).
     */
    private TextWatcher mTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The cancel button is animated only when its visibility actually has to change, so
            // typing more characters does not replay the animation.
            String str = s.toString().trim();
            if (str.length() > 0)
            {
                if (mSearchCancelIV.getVisibility() == View.INVISIBLE)
                    animateCancelSearchButton(true);
            }
            else
            {
                if (mSearchCancelIV.getVisibility() == View.VISIBLE)
                    animateCancelSearchButton(false);
            }

            // Searches ContactsUtil for contacts starting with the query and skips the user's own
            // number from Otp.getSelf(). A hit is kept only when mContactMap has the same number
            // with the same display name, and the map's object is shown so that its selection flag
            // is used.
            if (str.length() > 0)
            {
                mQuery = str;
                ArrayList<Contact> matchedContacts = ContactsUtil.getContactsStartingWith(SelectGroupMembersActivity.this, mQuery);
                mSearchedContacts.clear();

                for (Contact contact : matchedContacts)
                {
                    if (TextUtils.equals(contact.getPhoneNo(), Otp.getSelf().number))
                        continue;

                    ContactInfo contactInfo = mContactMap.get(contact.getPhoneNo());
                    if (contactInfo != null)
                    {
                        if (TextUtils.equals(contact.getPhoneNo(), contactInfo.phoneNo) &&
                                TextUtils.equals(contact.getDisplayName(), contactInfo.displayName))
                            mSearchedContacts.add(contactInfo);
                    }
                }

                setupSearchView();
            }
            else
            {
                // For empty text with entries listed, the full list is restored. With nothing
                // listed but an old query still set, only the query is cleared, so setupSearchView
                // drops the header row.
                if (mSearchedContacts.size() > 0)
                {
                    mQuery = null;
                    mSearchedContacts.clear();
                    if (mAllContacts.size() > 0)
                        mSearchedContacts.addAll(mAllContacts);

                    setupSearchView();
                }
                else if (!TextUtils.isEmpty(mQuery))
                {
                    mQuery = null;
                    setupSearchView();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    private void setupSearchView()
    {
        // A header row is added only when nothing matched and a query exists. After removing '+'
        // and spaces, digits only give "NOT IN CONTACTS" and anything else gives "NO RESULTS". For
        // example, "+12 34" becomes "1234", while "Ann" gives NO RESULTS; a query of only "+ "
        // strips to empty and adds no header.
        if (mSearchedContacts.size() == 0 && !TextUtils.isEmpty(mQuery))
        {
            String strippedQuery = mQuery.replaceAll("[+ ]", "");
            if (!TextUtils.isEmpty(strippedQuery) && TextUtils.isDigitsOnly(strippedQuery))
            {
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.isHeader = true;
                contactInfo.displayName = "NOT IN CONTACTS";

                mSearchedContacts.add(contactInfo);
            }
            else if (!TextUtils.isEmpty(strippedQuery))
            {
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.isHeader = true;
                contactInfo.displayName = "NO RESULTS";

                mSearchedContacts.add(contactInfo);
            }
        }

        // The adapter gets the current query, which may be null, on every refresh.
        mSearchContactAdapter.setQuery(mQuery);
        mSearchContactAdapter.notifyDataSetChanged();
    }

    /**
     * Below Lollipop there is no circular reveal, so the state change is applied at once.
     */
    private void animateSearchBar(boolean appear)
    {
        float from, to;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            updateSearchBar(appear);
            return;
        }

        // The radius grows from 0 to half the bar width, or shrinks back, centred on the bar. A
        // width of 601 px gives 300 because of integer division.
        if (appear)
        {
            from = 0;
            to = (mSearchBarLL.getWidth() / 2);
        }
        else
        {
            from = (mSearchBarLL.getWidth() / 2);
            to = 0;
        }

        Animator animator = ViewAnimationUtils.createCircularReveal(mSearchBarLL,
                mSearchBarLL.getWidth() / 2,
                mSearchBarLL.getHeight() / 2,
                from, to);

        // The visibility change waits until the animation ends, so a closing bar stays visible
        // while it shrinks.
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                updateSearchBar(appear);
            }
        });

        animator.setDuration(300);
        animator.start();
    }

    /**
     * When closing, the watcher is removed before the text is cleared, so clearing it does not run
     * a search. The list is reset to all contacts and the keyboard is hidden. When opening, the
     * search icon is hidden and the keyboard is requested for the focused field.
     */
    private void updateSearchBar(boolean appear)
    {
        if (!appear)
        {
            mSearchIV.setVisibility(View.VISIBLE);
            mSearchBarLL.setVisibility(View.GONE);
            mSearchResultLL.setVisibility(View.GONE);
            mSearchCancelIV.setVisibility(View.INVISIBLE);
            mSearchET.removeTextChangedListener(mTextWatcher);
            mSearchET.setText(null);
            mSearchedContacts.clear();
            if (mAllContacts.size() > 0)
                mSearchedContacts.addAll(mAllContacts);
            mSearchContactAdapter.notifyDataSetChanged();
            mInputMethodManager.hideSoftInputFromWindow(mSearchET.getApplicationWindowToken(), 0);
        }
        else
        {
            mSearchIV.setVisibility(View.GONE);
            mSearchET.setFocusable(true);
            mSearchET.setFocusableInTouchMode(true);
            mSearchET.requestFocus();
            mInputMethodManager.showSoftInput(mSearchET, 0);
        }
    }

    /**
     * The button becomes visible as the animation starts and is hidden at the end only when
     * scaling down, so it stays on screen while it animates out. Callers check the current
     * visibility first.
     */
    private void animateCancelSearchButton(boolean scaleUp)
    {
        int animResId = scaleUp ? R.anim.translucent_scale_just_less_than_identity : R.anim.translucent_just_less_than_identity;
        Animation anim = AnimationUtils.loadAnimation(this, animResId);

        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                mSearchCancelIV.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (!scaleUp)
                    mSearchCancelIV.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        anim.setDuration(250);
        mSearchCancelIV.startAnimation(anim);
    }

    /**
     * Builds one chip for the contact. The phone line is shown only when a number exists, and the
     * name falls back to the phone number.
     */
    private void addContactToSelectedList(ContactInfo contactInfo, boolean scrollToEnd)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View selectedContactView = inflater.inflate(R.layout.layout_selected_contact_view, null);

        TextView nameTV = (TextView) selectedContactView.findViewById(R.id.name_tv);
        TextView phoneTV = (TextView) selectedContactView.findViewById(R.id.phone_tv);
        ImageView thumbIV = (ImageView) selectedContactView.findViewById(R.id.thumbnail_iv);
        ImageView removeIV = (ImageView) selectedContactView.findViewById(R.id.cancel_iv);

        if (!TextUtils.isEmpty(contactInfo.phoneNo))
        {
            phoneTV.setText(contactInfo.phoneNo);
            phoneTV.setVisibility(View.VISIBLE);
        }
        else
            phoneTV.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(contactInfo.displayName))
        {
            nameTV.setText(contactInfo.displayName);
            nameTV.setVisibility(View.VISIBLE);
        }
        else
        {
            nameTV.setText(contactInfo.phoneNo);
        }

        // Thumbnail order: an already cached drawable, then a photo looked up by thumbnailId at 24
        // dp, then a letter drawable from the name's first code point coloured by the name's
        // length, then a person icon coloured by the phone number's length. The result is stored
        // on the contact so later chips reuse it.
        if (contactInfo.thumbnail != null)
        {
            thumbIV.setImageDrawable(contactInfo.thumbnail);
        }
        else if (contactInfo.thumbnailId > 0)
        {
            contactInfo.thumbnail = ContactsUtil.contactPhotoLookup(this, contactInfo.thumbnailId
                    , TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
            thumbIV.setImageDrawable(contactInfo.thumbnail);
        }
        else if (!TextUtils.isEmpty(contactInfo.displayName))
        {
            int codePoint = contactInfo.displayName.codePointAt(0);
            int color = WalnutResourceFactory.getRandomColor(this, contactInfo.displayName.length());
            contactInfo.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(this, color, codePoint);
            thumbIV.setImageDrawable(contactInfo.thumbnail);
        }
        else
        {
            int color = WalnutResourceFactory.getRandomColor(this, contactInfo.phoneNo.length());
            contactInfo.thumbnail = WalnutResourceFactory.getFilledDrawable(this, R.drawable.ic_person_white_24dp, color);
            thumbIV.setImageDrawable(contactInfo.thumbnail);
        }

        if (removeIV != null)
        {
            removeIV.setVisibility(View.VISIBLE);
            removeIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_close_light));
        }

        // The tag carries the contact so that the chip's click handler can find which entry to
        // remove.
        selectedContactView.setTag(contactInfo);
        mSelectedContactContainerLL.addView(selectedContactView);

        // Scrolling waits for the next layout pass so the width includes the new chip. The
        // listener then removes itself.
        if (scrollToEnd)
        {
            final ViewTreeObserver observer = mSelectedContactContainerLL.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        mSelectedContactContainerLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        mSelectedContactContainerLL.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int w = mSelectedContactContainerLL.getWidth();
                    mHorizontalScrollView.scrollTo(w, 0);
                }
            });
        }

        // Removes the chip only if the contact is still flagged as selected.
        selectedContactView.setOnClickListener(v -> {
            ContactInfo contactInfo1 = (ContactInfo) v.getTag();
            if (contactInfo1.isSelected)
            {
               removeContactFromSelectedList(contactInfo1);
            }
        });
    }

    /**
     * The index is taken before the list removal and then used to remove the chip view, which
     * relies on the list order matching the chip order. indexOf and remove both use equals, so
     * duplicates resolve to the first match.
     */
    private void removeContactFromSelectedList(ContactInfo contactInfo)
    {
        contactInfo.isSelected = false;
        int index = mSelectedContacts.indexOf(contactInfo);
        mSelectedContacts.remove(contactInfo);
        mSelectedContactContainerLL.removeViewAt(index);
        mAllContactsAdapter.notifyDataSetChanged();
        mSearchContactAdapter.notifyDataSetChanged();

        if (mSelectedContacts.size() > 0)
            mSelectedContactLL.setVisibility(View.VISIBLE);
        else
            mSelectedContactLL.setVisibility(View.GONE);
    }
}
