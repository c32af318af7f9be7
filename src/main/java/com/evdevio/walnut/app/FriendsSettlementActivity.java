/*
 * Shows the user's net balances with each friend, built from locally stored groups and filtered by
 * launch mode. From each row the user can send a reminder, record a settlement or start a UPI
 * payment. Friends come from saved state or the launch intent, or, when neither carries any, from
 * a per-phone summary of all groups. getFriendsGroupSettlements then rebuilds mFriends, the list
 * backing the adapter, from the database groups whenever data changes. Settling goes through a
 * bottom sheet that checks the typed amount, splits it across group balances and sends it with
 * SplitApi.settleFriend, while the static settleState blocks a second settlement.
 */
package com.evdevio.walnut.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;
import com.evdevio.walnut.app.adapters.FriendGroupAdapter;
import com.evdevio.walnut.app.adapters.SettlementContactAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.GroupBalance;
import com.evdevio.walnut.app.components.GroupBalanceSettlement;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.VPAValidationDialog;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * The activity keeps two lists: mGlobalFriends, the unfiltered source that survives recreation,
 * and mFriends, the rows built from it. finish always sets a result, so a caller gets
 * RESULT_CANCELED (0) unless a settlement request or a group reload set RESULT_OK.
 */
public class FriendsSettlementActivity extends AppCompatActivity {

    private static final String TAG = FriendsSettlementActivity.class.getSimpleName();

    private Contact mFriend;
    /**
     * Rows shown in the list. The adapter holds this same list, so getFriendsGroupSettlements
     * clears and refills it in place and callers only need notifyDataSetChanged; assigning a new
     * list here would leave the adapter showing the old one.
     */
    private ArrayList<Contact> mFriends;
    /**
     * Result data returned by finish; setReloadData replaces it with one carrying the action
     * ReloadData, and finish supplies an empty intent when it is still null.
     */
    private Intent mResultIntent;
    private String mAction = null;
    /**
     * Result code passed to setResult in finish. It starts at 0, the value of RESULT_CANCELED, and
     * becomes RESULT_OK after a settlement request is sent or a group screen asks for a reload.
     */
    private int mResultCode = 0;
    // 1 = you owe, 2 = you get, 3 = single friend
    private int mLaunchMode;
    /**
     * Unfiltered friends from saved state, the intent or getUniqueFriends, with contact info
     * re-resolved. getFriendsGroupSettlements reads it and onSaveInstanceState writes it, so a
     * recreated activity refilters the same friends.
     */
    private ArrayList<Contact> mGlobalFriends;
    private ListView mFriendsList;
    private SettlementContactAdapter mFriendsAdapter;
    private SharedPreferences sp;
    private DBHelper mDbHelper;
    private LinearListView mBSGroupList;
    private EditText mBSTotalAmount;
    private FriendGroupAdapter mBSGroupAdapter;
    private View mBSTopContainer;
    private View mBSSettleContainer;
    private TextView mBSSettleText;
    private ProgressBar mBSSettleProgress;
    /**
     * Settlement progress, shared by every instance of this activity because the field is static.
     * 0 lets the settle and pay buttons act. settleFriend sets 1 while its request runs and 2 once
     * it succeeds. A group-update broadcast, a failed request, a finishing activity or a sync that
     * could not start puts it back to 0.
     */
    public static int settleState;
    /**
     * Clones of the selected friend's group balances, ordered by calculateFriendsBalances and
     * backing the bottom-sheet list; the settle button writes the split amounts into them.
     */
    private ArrayList<GroupBalance> mFriendBalances;
    private TextView mBSTitleText;
    // 1 = settle with friend, otherwise pay
    private int mBottomSheetLaunchAction;
    private View mListContainer;
    private LocalBroadcastManager mLocalBroadcastManager;
    private InputMethodManager mInputMethodManager;
    private BottomSheetDialog mBottomSheetDialog;

    /**
     * nf formats the editable bottom-sheet amount with at most two decimals and no grouping, so
     * Double.parseDouble can read it back; nf2 formats whole numbers for the UPI limit message.
     */
    private NumberFormat nf, nf2;
    /**
     * Only one validation dialog is shown at a time: sendMoney opens one only while this is null,
     * and both of its callbacks clear it.
     */
    private VPAValidationDialog mVPAValidationDialog = null;
    private LinearLayout mEmptyStateLL;
    private TextView mEmptyStateText;

    /**
     * Builds the start intent. Its extra keys match those read in onCreate; friends travels as a
     * Serializable list, and mode selects the owe, get or single-friend filter.
     */
    public static Intent launchIntent(Context context, ArrayList<Contact> friends, int mode) {
        Intent intent = new Intent(context, FriendsSettlementActivity.class);
        intent.putExtra("FRIEND_SETTLEMENTS", friends);
        intent.putExtra("LaunchMode", mode);
        return intent;
    }

    private TextView mToolbarSubtitle;

    /**
     * Reads the friends and mode from saved state first, else from the intent; mode defaults to 1
     * when either source lacks it. The layout must be set before any view lookup.
     * getFriendsGroupSettlements runs only after mToolbarSubtitle is found, since it writes the
     * total there, and before the adapter is built, so the adapter starts with the filtered rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored state carries mGlobalFriends from onSaveInstanceState. It becomes the
        // source list and is filtered again below.
        ArrayList<Contact> spArray = null;
        if (savedInstanceState != null) {
            Log.i(TAG, "-------onCreate------ with saved instance state ");
            spArray = (ArrayList<Contact>) savedInstanceState.getSerializable("FRIEND_SETTLEMENTS");
            mLaunchMode = savedInstanceState.getInt("LaunchMode", 1);
        } else {
            Log.i(TAG, "-------onCreate------ without saved instance state");
            if(getIntent() != null){
                mAction = getIntent().getAction();
                spArray = (ArrayList<Contact>) getIntent().getSerializableExtra("FRIEND_SETTLEMENTS");
                mLaunchMode = getIntent().getIntExtra("LaunchMode", 1);
                // A NotificationId extra other than -1 cancels that notification.
                int nId = getIntent().getIntExtra("NotificationId", -1);
                if (nId != -1) {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel(nId);
                }
            }
        }

        setContentView(R.layout.activity_friends_settlement);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mDbHelper = WalnutApp.getInstance().getDbHelper();

        /** Initialize number format objects for formatting double numbers **/
        nf = NumberFormat.getInstance(new Locale("en", "in"));
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(false);

        nf2 = NumberFormat.getIntegerInstance();
        nf2.setMaximumFractionDigits(0);
        nf2.setGroupingUsed(false);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.settlement_toolbar);
        setSupportActionBar(mToolbar);
        Util.adjustCutoutDisplay(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);

        mGlobalFriends = new ArrayList<Contact>();
        mFriends = new ArrayList<Contact>();

        // When neither source carried a list, friends are derived from every stored group, one
        // entry per phone number.
        if (spArray == null) {
            spArray = getUniqueFriends();
        }

        // Each branch colours the toolbar and re-resolves each contact's info through
        // ContactInfo.getInstance from its stored phone and name before adding it to
        // mGlobalFriends.
        if (mLaunchMode == 1) {
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.home_navbg_maroon));
            ((TextView) findViewById(R.id.toolbar_subheading)).setText("You Owe");

            if (spArray != null) {
                for (Contact c : spArray) {
                    c.contactInfo = ContactInfo.getInstance(this, c.contactInfo.phoneNo, c.contactInfo.displayName);
                    mGlobalFriends.add(c);
                }
            }
        } else if (mLaunchMode == 2) {
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.home_navbg_teal));
            ((TextView) findViewById(R.id.toolbar_subheading)).setText("You Get");

            if (spArray != null) {
                for (Contact c : spArray) {
                    c.contactInfo = ContactInfo.getInstance(this, c.contactInfo.phoneNo, c.contactInfo.displayName);
                    mGlobalFriends.add(c);
                }
            }
        } else {
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.home_navbg_blue));
            if (spArray != null) {
                // Single-friend mode keeps only the first contact and uses its name as the
                // heading; the loop breaks after one pass.
                for (Contact c : spArray) {
                    ((TextView) findViewById(R.id.toolbar_subheading)).setText(c.contactInfo.displayName);
                    c.contactInfo = ContactInfo.getInstance(this, c.contactInfo.phoneNo, c.contactInfo.displayName);
                    mGlobalFriends.add(c);
                    break;
                }
            }
        }

        // mFriend has not been assigned at this point, so the rows depend only on balances and
        // mode; the selected-friend fallback applies only on later refreshes.
        getFriendsGroupSettlements(mFriend);

        mEmptyStateText = (TextView) findViewById(R.id.friend_settlement_empty_text);
        mEmptyStateLL = (LinearLayout) findViewById(R.id.friend_settlement_empty_ll);

        mFriendsList = (ListView) findViewById(R.id.friend_settlement_list);
        mFriendsAdapter = new SettlementContactAdapter(FriendsSettlementActivity.this, R.layout.row_settlements_simple, mFriends, mFriendClickListener);
        mFriendsAdapter.setOnReminderClickListener(mReminderClickListener);
        mFriendsAdapter.setOnSettleClickListener(mSettleClickListener);
        mFriendsAdapter.setOnWalnutPayClickListener(mWalnutPayClickListener);
        mFriendsAdapter.setOnGroupClickListener(mGroupClickListener);
        // Payment buttons are enabled only when there is at least one row at creation and UPI
        // payments are enabled; later refreshes do not revisit this.
        if(!mFriends.isEmpty() && UPIUtil.isUPIPaymentEnabled(this)){
            mFriendsAdapter.setPaymentEnabled(true);
        }
        mFriendsList.setAdapter(mFriendsAdapter);

        // An empty list swaps in the empty-state layout; modes 1 and 2 show their own message, and
        // mode 3 hides the text.
        mFriendsList.setVisibility((mFriends.size() == 0)?View.GONE:View.VISIBLE);
        mEmptyStateLL.setVisibility((mFriends.size() == 0)?View.VISIBLE:View.GONE);

        if (mFriends.size() == 0) {
            mEmptyStateText.setVisibility(View.VISIBLE);
            if (mLaunchMode == 2) {
                mEmptyStateText.setText(getResources().getString(R.string.nothing_to_collect));
            } else if (mLaunchMode == 1) {
                mEmptyStateText.setText(getResources().getString(R.string.nothing_to_pay));
            } else {
                mEmptyStateText.setVisibility(View.GONE);
            }
        }

        // Local broadcasts for group and payment-transaction updates drive refreshes; onDestroy
        // unregisters the receiver.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter ift = new IntentFilter();
        ift.addAction("walnut.app.WALNUT_UPDATE_GROUP");
        ift.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, ift);

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Set the Analytics screen name for the current view
        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);

        // Send a screen view (hit) with any additional parameters.
        t.send(new HitBuilders.AppViewBuilder().build());
        Log.d(TAG, "----- end of onCreate -----");
    }

    @Override
    protected void onDestroy() {
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation and any other item both finish the activity; only the home case returns
        // before reaching the superclass.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "------onStart-------");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "------onSaveInstanceState-------");
        // Saves the unfiltered source list rather than the rows, because onCreate filters the
        // restored list again.
        outState.putSerializable("FRIEND_SETTLEMENTS", mGlobalFriends);
        outState.putInt("LaunchMode", mLaunchMode);
    }

    /**
     * Sets the result on every exit through finish, so the caller always receives mResultCode with
     * a non-null intent.
     */
    @Override
    public void finish() {
        if (mResultIntent == null) {
            mResultIntent = new Intent();
        }

        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    /**
     * Rebuilds mFriends from the stored groups. For each friend in mGlobalFriends it makes two
     * clones, one for non-private and one for private groups. Each clone sums its balances as
     * negative where the user owes and positive where the user is owed. A clone is kept if it has
     * balances and its sign fits the mode. The kept clones' balances are then ordered, and the
     * absolute sum goes to the subtitle. friend is the selected contact or null.
     */
    public void getFriendsGroupSettlements(Contact friend) {
        if(mGlobalFriends != null) {
            DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
            ArrayList<Group> groups = dbHelper.getGroups();

            // Cleared in place because the adapter shares this list.
            mFriends.clear();

            for (Contact contact : mGlobalFriends) {
                Contact tempContact = Contact.cloneInstance(contact);
                tempContact.groupBalances = new ArrayList<GroupBalance>();
                tempContact.amount = 0;
                tempContact.isPrivateGroup = false;

                Contact privateContact = Contact.cloneInstance(contact);
                privateContact.groupBalances = new ArrayList<GroupBalance>();
                privateContact.amount = 0;
                privateContact.isPrivateGroup = true;

                for (Group group : groups) {
                    if (group.getMemberBalances() != null) {
                        for (WalnutMBalance mBalance : group.getMemberBalances()) {
                            // Only balances directly between the user and this friend count, in
                            // either direction; balances between other members are skipped.
                            if (!(
                                    (Otp.getSelf().equals(mBalance.getMFrom()) && contact.getPhoneNo().equals(mBalance.getMTo().getMobileNumber())) ||
                                            (Otp.getSelf().equals(mBalance.getMTo()) && contact.getPhoneNo().equals(mBalance.getMFrom().getMobileNumber()))
                            )) {
                                continue;
                            }

                            // A friend without a name takes the name from whichever side of the
                            // balance matches the friend's phone number.
                            if (TextUtils.isEmpty(contact.getDisplayName())) {
                                if (contact.getPhoneNo().equals(mBalance.getMTo().getMobileNumber())) {
                                    contact.setDisplayName(mBalance.getMTo().getName());
                                } else {
                                    contact.setDisplayName(mBalance.getMFrom().getName());
                                }
                            }

                            GroupBalance gb = new GroupBalance();
                            gb.balance = GroupBalanceSettlement.newInstance(mBalance);
                            gb.groupName = group.getName();
                            // Single-user group names get a capital first letter and a lower-case
                            // rest, so "hOME tRIP" becomes "Home trip".
                            if (group.isSingleUserGroup()) {
                                gb.groupName = String.valueOf(gb.groupName.charAt(0)).toUpperCase() + gb.groupName.substring(1, gb.groupName.length()).toLowerCase();
                            }
                            gb.isMultiUserGroup = !group.isSingleUserGroup();
                            gb.groupUUID = group.getUUID();
                            gb.isPrivateGroup = group.isPrivateGroup();

                            // A balance the user pays (the user is mFrom) lowers the amount, and
                            // one the user receives raises it. Example: owing 300 in one group and
                            // being owed 100 in another gives -200.
                            if (group.isPrivateGroup()) {
                                privateContact.groupBalances.add(gb);
                                if (Otp.getSelf().equals(mBalance.getMFrom())) {
                                    privateContact.amount = Util.subtract(privateContact.amount, mBalance.getAmount());
                                } else {
                                    privateContact.amount = Util.add(privateContact.amount, mBalance.getAmount());
                                }
                            } else {
                                tempContact.groupBalances.add(gb);
                                if (Otp.getSelf().equals(mBalance.getMFrom())) {
                                    tempContact.amount = Util.subtract(tempContact.amount, mBalance.getAmount());
                                } else {
                                    tempContact.amount = Util.add(tempContact.amount, mBalance.getAmount());
                                }
                            }
                        }
                    }
                }

                // In single-friend mode the heading follows each friend processed, so it ends with
                // the last one's name.
                if(mLaunchMode == 3){
                    ((TextView) findViewById(R.id.toolbar_subheading)).setText(contact.contactInfo.displayName);
                }

                // A clone is kept when it has balances and its net amount is at or below zero for
                // mode 1, at or above zero for mode 2, or anything for mode 3; so -200 shows under
                // mode 1 but not mode 2. The else branch keeps the selected friend's clone of the
                // same privacy even with no balances left, because its amount is then 0, which
                // passes every mode's test.
                if(tempContact.groupBalances.size() > 0 && (
                                (mLaunchMode == 1 && Util.isAmountLesserOrEqual(tempContact.amount, 0)) ||
                                (mLaunchMode == 2 && Util.isAmountGreaterOrEqual(tempContact.amount, 0)) ||
                                mLaunchMode == 3
                            )
                )
                    mFriends.add(tempContact);
                else if(friend != null && TextUtils.equals(tempContact.getPhoneNo(), friend.getPhoneNo()) &&
                            tempContact.isPrivateGroup == friend.isPrivateGroup && (
                                    (mLaunchMode == 1 && Util.isAmountLesserOrEqual(tempContact.amount, 0)) ||
                                            (mLaunchMode == 2 && Util.isAmountGreaterOrEqual(tempContact.amount, 0)) ||
                                            mLaunchMode == 3)
                )
                    mFriends.add(tempContact);

                // The private-group clone follows the same rules and is added after the
                // non-private one, so a friend can fill two rows.
                if(privateContact.groupBalances.size() > 0 && (
                        (mLaunchMode == 1 && Util.isAmountLesserOrEqual(privateContact.amount, 0)) ||
                        (mLaunchMode == 2 && Util.isAmountGreaterOrEqual(privateContact.amount, 0)) ||
                        mLaunchMode == 3
                        )
                )
                    mFriends.add(privateContact);
                else if(friend != null && TextUtils.equals(privateContact.getPhoneNo(), friend.getPhoneNo()) &&
                        privateContact.isPrivateGroup == friend.isPrivateGroup && (
                            (mLaunchMode == 1 && Util.isAmountLesserOrEqual(privateContact.amount, 0)) ||
                            (mLaunchMode == 2 && Util.isAmountGreaterOrEqual(privateContact.amount, 0)) ||
                            mLaunchMode == 3)
                )
                    mFriends.add(privateContact);
            }

            // Sums the signed amounts of the kept rows; the subtitle shows the magnitude, so in
            // mode 1 rows of -200 and -50 display 250.
            double totalAmount = 0;
            /* Order each group balance list: balances the user owes first,
             * then balances owed to the user, each ascending by amount
             */
            for (Contact tempContact : mFriends) {
                totalAmount += tempContact.amount;

                // Insertion sort into a new list. A balance the user owes goes before the first
                // entry that is larger or is owed to the user. A balance owed to the user goes
                // only after an entry owed to the user has been seen, before the first larger such
                // entry, else at the end. Example: inserting owe 100 into [owe 50, owe 200, get
                // 30] lands at index 1; inserting get 100 lands at index 3.
                ArrayList<GroupBalance> arrayList = new ArrayList<GroupBalance>();
                for (GroupBalance gb : tempContact.groupBalances) {
                    boolean amountPositive = Otp.getSelf().equals(gb.balance.getMFrom());
                    boolean insertAfterSelf = false;
                    int index = 0;
                    for (GroupBalance insertedGb: arrayList) {
                        if (Otp.getSelf().equals(insertedGb.balance.getMTo())) {
                            insertAfterSelf = true;
                        }

                        if ((amountPositive && (insertedGb.balance.getAmount() > gb.balance.getAmount() || Otp.getSelf().equals(insertedGb.balance.getMTo())))
                                || (!amountPositive && insertAfterSelf && insertedGb.balance.getAmount() > gb.balance.getAmount())) {
                            break;
                        }
                        index++;
                    }
                    arrayList.add(index, gb.clone());
                }

                tempContact.groupBalances = arrayList;
            }

            mToolbarSubtitle.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(Math.abs(totalAmount)));
        }
    }

    /**
     * Shows a reminder dialog for one row. The header colour is picked from the length of the
     * display name, or of the phone number when the name is empty. The title shows the name or
     * phone and the row's formatted amount.
     */
    private void showSettleReminderDialog(final Contact contact){
        View view = getLayoutInflater().inflate(R.layout.remind_settlement_dialog,null);

        LinearLayout imageColor= view.findViewById(R.id.remainder_image_color);

        imageColor.setBackgroundColor(!TextUtils.isEmpty(contact.getDisplayName()) ? WalnutResourceFactory.getRandomColor(this, contact.getDisplayName().length()) : WalnutResourceFactory.getRandomColor(this, contact.getPhoneNo().length()));

        TextView title = view.findViewById(R.id.textview_title);
        final EditText editText = view.findViewById(R.id.message_body_edittext);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        String uName = !TextUtils.isEmpty(contact.getDisplayName()) ? contact.getDisplayName() : contact.getPhoneNo();
        title.setText(getResources().getString(R.string.msg_settle_reminder, uName, WalnutApp.getInstance().getCurrencyNumberFormat().format(contact.amount)));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setView(view);
        final AlertDialog alertDialog = builder.show();

        // The button looked up as cancel_button closes the dialog and then sends the reminder with
        // the message as edited, covering the group UUID of every balance in the row.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                ArrayList<String> groupIds = getGroupUUIDs(contact.groupBalances);
                settleTransactionReminder(groupIds, contact, editText.getText().toString());
            }
        });
    }

    /**
     * Collects each balance's group UUID in order, keeping duplicates; a null list yields an empty
     * list.
     */
    private ArrayList<String> getGroupUUIDs(ArrayList<GroupBalance> groupBalances) {
        ArrayList<String> groupIds = new ArrayList<String>();

        if (groupBalances != null) {
            for (GroupBalance groupBalance: groupBalances) {
                groupIds.add(groupBalance.groupUUID);
            }
        }

        return groupIds;
    }

    /**
     * Sends the reminder through SplitApi. The stats hit is sent whatever the status, with the
     * amount cast to long, so -250.75 is logged as -250. Status 0 shows success. Status 1 shows
     * the returned ErrorString, or the no-internet text when that is empty. No snackbar is shown
     * once the activity is finishing.
     */
    private void settleTransactionReminder(ArrayList<String> groupIds, final Contact contact, String reminderTxt) {
        SplitApi.settleFriendReminder(FriendsSettlementActivity.this, groupIds, contact, reminderTxt, new SplitApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Bundle data) {
                WalnutApp.getInstance().sendAppStatsHit("SendReminder", null, (long) contact.amount);

                if (!isFinishing()) {
                    if (status == 0) {
                        Snackbar.make(mFriendsList, getResources().getString(R.string.msg_reminder_push_success), Snackbar.LENGTH_LONG).show();
                    } else if (status == 1) {
                        String error = data.getString("ErrorString");
                        if (TextUtils.isEmpty(error)) {
                            error = getResources().getString(R.string.no_internet_message);
                        }
                        Snackbar.make(mFriendsList, error, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Row views carry their ContactHolder as a tag; a view without one is ignored.
     */
    public View.OnClickListener mReminderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SettlementContactAdapter.ContactHolder ch = (SettlementContactAdapter.ContactHolder) v.getTag();
            if (ch != null) {
                showSettleReminderDialog(ch.contact);
            }
        }
    };

    /**
     * Opens the settle sheet with action 1 only when no sheet is open and settleState is 0. While
     * a settlement runs it shows a toast, and while a sheet is open the tap does nothing.
     */
    private View.OnClickListener mSettleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SettlementContactAdapter.ContactHolder ch = (SettlementContactAdapter.ContactHolder) v.getTag();
            if (ch != null) {
                if(mBottomSheetDialog == null) {
                    if (settleState == 0) {
                        showFriendSettlementBottomSheet(ch.contact, 1);
                    } else {
                        Toast.makeText(FriendsSettlementActivity.this, "Settlement in progress, please try again in sometime", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Starts a UPI payment for a row's net amount. A null view replays the view saved before the
     * user was sent to UPI registration, which onActivityResult does when registration returns
     * RESULT_OK.
     */
    private View.OnClickListener mWalnutPayClickListener = new View.OnClickListener() {
        // View remembered when registration starts, so the payment can resume for the same row.
        public View prevView;

        @Override
        public void onClick(View view) {
            if(view == null) {
                if(prevView != null) {
                    view = prevView;
                } else {
                    return;
                }
            }
            final SettlementContactAdapter.ContactHolder ch = (SettlementContactAdapter.ContactHolder) view.getTag();
            if (ch != null) {
                if(mBottomSheetDialog == null) {
                    if (settleState == 0) {
                        if(UPIUtil.isUPIRegistrationComplete(FriendsSettlementActivity.this)) {
                            // Selecting the friend here also makes later list refreshes keep this
                            // friend's row.
                            mFriend = ch.contact;
                            // The payment uses the magnitude of the net amount, so a row of -200
                            // pays 200.
                            final Double amount = Math.abs(ch.contact.amount);
                            final ArrayList<GroupBalance> friendBalances = new ArrayList<GroupBalance>();
                            calculateFriendsBalances(ch.contact, friendBalances);

                            // Check for transaction amount limits
                            double maxLimit = UPIUtil.getUPIMaxTxnLimit(FriendsSettlementActivity.this);
                            // Amounts above the configured UPI limit or below 1 open a dialog
                            // stating the limit range; its positive button still calls
                            // payToAContact with the same amount. Amounts within the limits start
                            // the payment at once.
                            if (Util.isAmountGreater(amount, maxLimit) || Util.isAmountLesser(amount, 1.0)) {
                                String msgStr = getResources().getString(R.string.upi_txn_limit_msg, nf2.format(1.0), nf2.format(maxLimit));
                                AlertDialog.Builder builder = new AlertDialog.Builder(FriendsSettlementActivity.this, R.style.AlertDialogCustom);
                                builder.setTitle(getResources().getString(R.string.upi_txn_limit_title))
                                        .setMessage(msgStr)
                                        .setPositiveButton(getResources().getString(R.string.upi_pay_now),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        payToAContact(ch.contact, amount, friendBalances);
                                                    }
                                                });
                                builder.show();
                            }
                            else {
                                payToAContact(ch.contact, amount, friendBalances);
                            }
                        } else {
                            // Request code 4547 returns to onActivityResult, which replays this
                            // click when registration succeeded.
                            prevView = view;
                            Intent intent = UPIRegistrationActivity.launchIntent(FriendsSettlementActivity.this);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(intent, 4547);
                        }
                    } else {
                        Toast.makeText(FriendsSettlementActivity.this, "Payment in progress, please try again in sometime", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Set while a payment is being prepared, so repeated taps are ignored. It is cleared when the
     * pre-payment screen returns under 4463 or the validation dialog is cancelled.
     */
    private boolean isProcessing = false;
    /**
     * Does nothing unless UPI registration is complete. Reuses the stored UPI instrument for the
     * friend's phone number; otherwise it builds a new one here with a random UUID, the phone, the
     * name and the current time.
     */
    private void payToAContact(Contact c, double receivedAmount, ArrayList<GroupBalance> friendBalances) {
        if(UPIUtil.isUPIRegistrationComplete(FriendsSettlementActivity.this)) {
            if (isProcessing) {
                return;
            }
            isProcessing = true;
            UPIInstrument instrument = mDbHelper.getUPIInstrumentByPhoneNumber(c.getPhoneNo());
            if(instrument == null) {
                instrument = new UPIInstrument();
                instrument.setUUID(UUID.randomUUID().toString());
                instrument.setNumber(c.getPhoneNo());
                instrument.setName(c.getDisplayName());
                instrument.setUpdatedTime(System.currentTimeMillis());
            }

            sendMoney(instrument, receivedAmount, friendBalances);
        }
    }

    /**
     * An instrument that is neither confirmed nor a bank account first goes to the validation
     * dialog. Its add callback calls sendMoney again with the returned instrument, which takes the
     * other branch only if that instrument is confirmed or a bank account. Otherwise the
     * pre-payment screen opens with the amount and the friend's balances, and the instrument sync
     * service is started.
     */
    private void sendMoney(UPIInstrument instrument, final double receivedAmount, final ArrayList<GroupBalance> friendBalances) {
        if (!instrument.isConfirmed() && !instrument.isBankAccount()) {
            if (mVPAValidationDialog == null) {
                mVPAValidationDialog = new VPAValidationDialog(FriendsSettlementActivity.this, new VPAValidationDialog.VPAValidationCallback() {
                    @Override
                    public void OnInstrumentAdd(UPIInstrument instrument) {
                        mVPAValidationDialog = null;
                        sendMoney(instrument, receivedAmount, friendBalances);
                    }

                    @Override
                    public void OnCancel() {
                        isProcessing = false;
                        mVPAValidationDialog = null;
                    }
                }).addAction("SendMoney").addInstrument(instrument).show();
            }
        } else {
            Intent intent = UPIPrePaymentActivity.launchIntentForSendMoney(this, receivedAmount, instrument, TAG);
            intent = UPIPrePaymentActivity.addGroupBalances(intent, friendBalances);
            // The result comes back under 4463, which clears isProcessing.
            startActivityForResult(intent, 4463);

            UPIApiService.startServiceToSyncInstruments(this, TAG);
        }
    }

    private View.OnClickListener mFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "settlement click listener");
        }
    };

    /**
     * Opens the tapped balance's group by its database id; a missing UUID or a group no longer
     * stored is ignored. The result returns under 4477 and may ask this screen to reload.
     */
    private LinearListView.OnItemClickListener mGroupClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {
            Log.d(TAG, "group click listener");
            FriendGroupAdapter.GroupHolder gh = (FriendGroupAdapter.GroupHolder) view.getTag();
            if (gh != null && gh.groupBalance != null) {
                String uuid = gh.groupBalance.groupUUID;
                if (!TextUtils.isEmpty(uuid)) {
                    Group group = mDbHelper.getGroupByUUID(uuid);
                    if (group != null) {
                        Intent intent = new Intent(FriendsSettlementActivity.this, GroupViewActivity.class);
                        intent.putExtra("GroupID", group.get_id());
                        startActivityForResult(intent, 4477);
                    }
                }
            }
        }
    };

    /**
     * Opens the settlement sheet for a contact. Action 1 titles it for money received and labels
     * the button SETTLE. The amount listeners are attached before calculateTotal fills the field,
     * so that fill runs the watcher once. The watcher compares the field with mReceivedAmt and
     * sets the button label and mNeedVerification, which is how other actions get their PAY label.
     */
    public void showFriendSettlementBottomSheet(Contact contact, int action) {
        this.mFriend = contact;
        mBottomSheetLaunchAction = action;
        mShowingGroupDetails = false;

        View view = View.inflate(this, R.layout.bottom_sheet_friend_settlement, null);

        mBSGroupList = (LinearListView) view.findViewById(R.id.bs_group_list);
        mListContainer = view.findViewById(R.id.list_container);

        mBSTotalAmount = (EditText) view.findViewById(R.id.bs_total_amount);
        mBSTopContainer = view.findViewById(R.id.top_container);
        mBSSettleContainer = view.findViewById(R.id.settle_container);
        mBSSettleText = (TextView) view.findViewById(R.id.settle_text);
        mBSTitleText = (TextView) view.findViewById(R.id.bs_title);
        mBSSettleProgress = (ProgressBar) view.findViewById(R.id.settle_progress);

        mBSSettleContainer.setOnClickListener(mSettleBtnClickListener);

        mBSTotalAmount.setOnEditorActionListener(mEditorActionListener);

        mBSTotalAmount.addTextChangedListener(mAmountTextWatcher);

        // calculateTotal reads mFriend and mBottomSheetLaunchAction, so both must be set first;
        // mFriendBalances is rebuilt afterwards from the same friend.
        calculateTotal();
        mFriendBalances = new ArrayList<GroupBalance>();
        calculateFriendsBalances(mFriend, mFriendBalances);
        mBSGroupAdapter = new FriendGroupAdapter(this,
                R.layout.row_settlements_balance,
                mFriendBalances);
        mBSGroupList.setAdapter(mBSGroupAdapter);


        int color = !TextUtils.isEmpty(mFriend.getDisplayName()) ? WalnutResourceFactory.getRandomColor(this, mFriend.getDisplayName().length()) : WalnutResourceFactory.getRandomColor(this, mFriend.getPhoneNo().length());

        mBSTopContainer.setBackgroundColor(color);

        if(mBottomSheetLaunchAction == 1) {
            mBSTitleText.setText("Money Received");
            mBSSettleText.setText("SETTLE");
            mBSSettleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_autorenew_white_18dp, 0, 0, 0);
        }

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        // Clearing the field on dismiss is what lets the settle and pay buttons open a new sheet,
        // since both act only while it is null.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
        mBottomSheetDialog.show();

        // Set the peek height to the full content height so the whole sheet is shown
        View parent = (View) view.getParent();
        // The sheet's parent is laid out in a CoordinatorLayout; its behavior is adjusted only
        // when it is a BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int peekHeight = view.getMeasuredHeight();

            ((BottomSheetBehavior) behavior).setPeekHeight(peekHeight);
        }
    }

    private boolean mShowingGroupDetails = false;

    /**
     * Compares the typed amount with mReceivedAmt. A different value, or text that fails to parse
     * and is read as -1, turns the button into NEXT and sets mNeedVerification, so the next tap
     * recomputes the split. The same value restores SETTLE for action 1 or PAY otherwise and
     * clears the flag.
     */
    private TextWatcher mAmountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            double amount = -1;
            try {
                amount = Double.parseDouble(mBSTotalAmount.getText().toString());
            } catch (NumberFormatException e) {
            }
            if (!Util.isAmountSame(amount, mReceivedAmt)) {
                if(mBottomSheetLaunchAction == 1) {
                    mBSSettleText.setText("NEXT");
                    mBSSettleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    mBSSettleText.setText("NEXT");
                    mBSSettleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                mNeedVerification = true;
            } else {
                if(mBottomSheetLaunchAction == 1) {
                    mBSSettleText.setText("SETTLE");
                    mBSSettleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_autorenew_white_18dp, 0, 0, 0);
                } else {
                    mBSSettleText.setText("PAY");
                    mBSSettleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_payment_white_18dp, 0, 0, 0);
                }
                mNeedVerification = false;
            }
        }

        // While a settlement runs, the field is reset to mReceivedAmt, so edits are undone. That
        // setText runs the watcher again, but the text then equals the target string, so it stops
        // there.
        @Override
        public void afterTextChanged(Editable s) {
            if (settleState != 0 && !TextUtils.equals(mBSTotalAmount.getText().toString(), String.valueOf(mReceivedAmt)))
                mBSTotalAmount.setText(String.valueOf(mReceivedAmt));
        }
    };

    /**
     * Set by the watcher when the field differs from the last applied amount; the settle button
     * then recomputes the split instead of submitting.
     */
    private boolean mNeedVerification = false;
    /**
     * The keyboard's Done key acts as a tap on the settle button; the listener ignores its view
     * argument, so null is passed.
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mSettleBtnClickListener.onClick(null);
                return true;
            }
            return false;
        }
    };

    /**
     * mTotalAmt is the signed total from calculateTotal. mReceivedAmt is the amount last applied
     * to the split and starts as that total's magnitude.
     */
    private double mTotalAmt = 0d;
    private double mReceivedAmt = 0d;
    /**
     * Handles the sheet's button in two steps. The amount must parse and be zero or more, and
     * every balance's group must still be stored. If the field changed since the last split, the
     * amount is spread over mFriendBalances and the button is relabelled. Otherwise, for action 1,
     * one settlement transaction per balance is built and sent.
     */
    private View.OnClickListener mSettleBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            double amount;
            try {
                amount = Double.parseDouble(mBSTotalAmount.getText().toString());
            } catch (NumberFormatException e) {
                amount = -1;
                e.printStackTrace();
            }

            // Empty or unparseable text is read as -1 and rejected with the negative case.
            if(amount < 0) {
                mBSTotalAmount.setError("Settlement amount cant be negative or empty");
                return;
            } else if (mFriendBalances != null) {
                for (GroupBalance gb: mFriendBalances) {
                    Group group = mDbHelper.getGroupByUUID(gb.groupUUID);
                    if (group == null) {
                        Toast.makeText(FriendsSettlementActivity.this, "You are no longer part of this group", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            // The parsed amount becomes the applied one, so the watcher treats the current text as
            // matching until the next edit.
            mReceivedAmt = amount;
            // Handle payment or settlement with specified amount
            if(mNeedVerification) {
                // calculateFriendsBalances puts balances the user owes first, so they are added to
                // the received amount before balances owed to the user are paid from it in list
                // order. gb.amount takes the share, and insufficientOrExcessAmount is set to 1 for
                // a whole balance, 2 for the remainder of a smaller amount, and 4 when nothing is
                // left. Example: received 250, user owes 200 in B, friend owes 500 in A gives 450,
                // and A gets 450 marked 2.
                if(mBottomSheetLaunchAction == 1) {
                    for (GroupBalance gb: mFriendBalances) {
                        if (Otp.getSelf().equals(gb.balance.getMFrom())) {
                            gb.insufficientOrExcessAmount = 1;
                            amount += gb.balance.getAmount();
                            gb.amount = gb.balance.getAmount();
                        } else {
                            if (gb.balance.getAmount() <= amount) {
                                gb.insufficientOrExcessAmount = 1;
                                amount -= gb.balance.getAmount();
                                gb.amount = gb.balance.getAmount();
                            } else {
                                if (amount > 0) {
                                    gb.amount = amount;
                                    gb.insufficientOrExcessAmount = 2;
                                    amount = 0;
                                }
                                else {
                                    gb.amount = 0;
                                    gb.insufficientOrExcessAmount = 4;
                                }
                            }
                        }
                    }
                    // Any amount left after all balances goes on top of the last balance, marked
                    // 3. Example: received 400 against owe 200 and get 500 leaves 100, so the last
                    // balance, 500, becomes 600.
                    if (!Util.isAmountSame(amount, 0) && amount > 0 && mFriendBalances.size() > 0) {
                        GroupBalance gb = mFriendBalances.get(mFriendBalances.size() - 1);
                        gb.amount = gb.balance.getAmount() + amount;
                        gb.insufficientOrExcessAmount = 3;
                    }

                    mBSSettleText.setText("SETTLE");
                    mBSSettleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_autorenew_white_18dp, 0, 0, 0);
                } else {
                    // A payment needs a non-zero amount. Balances owed to the user are first added
                    // to it, then balances the user owes are paid in list order with the same
                    // marks. Example: paying 150 while owing 300 in A and being owed 100 in B
                    // gives 250 for A, marked 2.
                    if (Util.isAmountSame(amount, 0)) {
                        mBSTotalAmount.setError("Payment amount cant be 0");
                        return;
                    }
                    for (GroupBalance gb: mFriendBalances) {
                        if (Otp.getSelf().equals(gb.balance.getMTo())) {
                            gb.insufficientOrExcessAmount = 1;
                            amount += gb.balance.getAmount();
                            gb.amount = gb.balance.getAmount();
                        }
                    }
                    for (GroupBalance gb: mFriendBalances) {
                        if (Otp.getSelf().equals(gb.balance.getMFrom())) {
                            if (gb.balance.getAmount() <= amount) {
                                gb.insufficientOrExcessAmount = 1;
                                amount -= gb.balance.getAmount();
                                gb.amount = gb.balance.getAmount();
                            } else {
                                if (amount > 0) {
                                    gb.amount = amount;
                                    gb.insufficientOrExcessAmount = 2;
                                    amount = 0;
                                }
                                else {
                                    gb.amount = 0;
                                    gb.insufficientOrExcessAmount = 4;
                                }
                            }
                        }
                    }

                    if (!Util.isAmountSame(amount, 0) && amount > 0 && mFriendBalances.size() > 0) {
                        GroupBalance gb = mFriendBalances.get(mFriendBalances.size() - 1);
                        gb.amount = gb.balance.getAmount() + amount;
                        gb.insufficientOrExcessAmount = 3;
                    }
                    mBSSettleText.setText("PAY");
                    mBSSettleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_payment_white_18dp, 0, 0, 0);
                }
                // Redraws the sheet's rows with the new shares, and the flag is cleared so the
                // next tap submits.
                mBSGroupAdapter.notifyDataSetChanged();
                mNeedVerification = false;
            } else {
                if (mBottomSheetLaunchAction == 1) {

                    // Each balance becomes one settlement transaction. It uses gb.amount when
                    // insufficientOrExcessAmount is non-zero and the full balance otherwise, and
                    // skips zero or negative values. The friend pays the user where the user is
                    // the balance's mTo; otherwise the user pays the friend.
                    ArrayList<SplitTransaction> stxnArray = new ArrayList<SplitTransaction>(mFriendBalances.size());
                    for (GroupBalance balance : mFriendBalances) {
                        double amt;
                        if(balance.insufficientOrExcessAmount == 0){
                            amt = balance.balance.getAmount();
                        }else{
                            amt = balance.amount;
                        }

                        if(amt <= 0)
                            continue;

                        String uuid = UUID.randomUUID().toString();
                        Group.GroupMember from, to;
                        if(Otp.getSelf().equals(balance.balance.getMTo())) {
                            from = new Group.GroupMember(mFriend.getDisplayName(), mFriend.getPhoneNo());
                            to = new Group.GroupMember(Otp.getSelf().name, Otp.getSelf().number);
                        } else {
                            from = new Group.GroupMember(Otp.getSelf().name, Otp.getSelf().number);
                            to = new Group.GroupMember(mFriend.getDisplayName(), mFriend.getPhoneNo());
                        }
                        SplitTransaction stxn = SplitTransaction.newIncompleteSettleInstance(uuid, balance.groupUUID, Math.abs(amt), from, to, null, null, false, false);
                        stxn.set_id(-stxn.hashCode());
                        stxnArray.add(stxn);
                    }

                    // amount here is the parsed field value, passed on as the settlement total.
                    settleFriend(stxnArray, mFriend, amount);
                    mResultCode = RESULT_OK;
                }
            }
        }
    };

    /**
     * Appends clones of the contact's balances to friendBal in the same order as the list rows:
     * those the user owes first, then those owed to the user, each ascending. Each clone's amount
     * is set to its full balance. Entries already in friendBal take part in the ordering; both
     * callers here pass a new empty list.
     */
    private void calculateFriendsBalances(Contact contact, ArrayList<GroupBalance> friendBal) {
        for (GroupBalance gb: contact.groupBalances) {
            boolean amountPositive = Otp.getSelf().equals(gb.balance.getMFrom());
            boolean insertAfterSelf = false;
            int index = 0;
            for (GroupBalance gb2: friendBal) {
                if (Otp.getSelf().equals(gb2.balance.getMTo())) {
                    insertAfterSelf = true;
                }

                if ((amountPositive && (gb2.balance.getAmount() > gb.balance.getAmount() || Otp.getSelf().equals(gb2.balance.getMTo())))
                        || (!amountPositive && insertAfterSelf && gb2.balance.getAmount() > gb.balance.getAmount())) {
                    break;
                }
                index++;
            }
            GroupBalance gb3 = gb.clone();
            gb3.amount = gb3.balance.getAmount();
            friendBal.add(index, gb3);
        }
    }

    /**
     * Sums the selected friend's balances, signed by action. For action 1, amounts owed to the
     * user count as plus; otherwise amounts the user owes count as plus. Example: friend owes 500
     * in A and user owes 200 in B gives 300 for action 1 and -300 otherwise.
     */
    private void calculateTotal() {
        mTotalAmt = 0d;
        for (GroupBalance gb: mFriend.groupBalances) {
            if(mBottomSheetLaunchAction == 1) {
                if(Otp.getSelf().equals(gb.balance.getMTo())) {
                    mTotalAmt += gb.balance.getAmount();
                } else {
                    mTotalAmt -= gb.balance.getAmount();
                }
            } else {
                if(Otp.getSelf().equals(gb.balance.getMFrom())) {
                    mTotalAmt += gb.balance.getAmount();
                } else {
                    mTotalAmt -= gb.balance.getAmount();
                }
            }
        }
        mReceivedAmt = Math.abs(mTotalAmt);
        // The field and mReceivedAmt both hold the magnitude. nf uses at most two
        // decimals and no grouping, so 1234.567 becomes "1234.57", which Double.parseDouble
        // accepts.
        mBSTotalAmount.setText(nf.format(Math.abs(mTotalAmt)));

        int length = mBSTotalAmount.getText().toString().length();
        mBSTotalAmount.setSelection(length); // set cursor at the end of string
    }

    /**
     * Does nothing unless settleState is 0. Otherwise it shows the progress bar, sets state 1 and
     * sends the transactions through SplitApi.settleFriend. The stats hit is sent whatever the
     * status, with the total cast to long. On success, state 2 holds until a group-update
     * broadcast resets it and closes the sheet. On failure, state returns to 0, each transaction's
     * type becomes 11 and the button reads RETRY.
     */
    private void settleFriend(final ArrayList<SplitTransaction> stxnArray, Contact friend, double staticBalanceAmt) {
        if (settleState != 0) /* 2 = 'execution complete' */
            return;

        mBSSettleProgress.setVisibility(View.VISIBLE);
        settleState = 1;

        final double totalAmt = staticBalanceAmt;
        SplitApi.settleFriend(FriendsSettlementActivity.this, stxnArray, friend.toWalnutSplitUser(), staticBalanceAmt, new SplitApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Bundle data) {
                WalnutApp.getInstance().sendAppStatsHit("SettlementAdded", null, (long) totalAmt);
                Log.d(TAG, "Settle Friend Complete");
                if (!isFinishing()) {
                    if (status == 0) {
                        settleState = 2;
                        // A failure to start the sync service ends the settlement as a group
                        // update would, since none will follow, and the transactions are still
                        // marked afterwards.
                        try {
                            PaymentService.startServiceToSyncGroups(FriendsSettlementActivity.this, false);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            settleState = 0;
                            mBSSettleProgress.setVisibility(View.GONE);
                            if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                                mBottomSheetDialog.dismiss();
                            }
                        }
                        for (SplitTransaction sptxn: stxnArray) {
                            sptxn.setType(3);
                        }
                    } else if (status == 1) {
                        settleState = 0;
                        for (SplitTransaction sptxn: stxnArray) {
                            sptxn.setType(11);
                        }
                        mBSSettleProgress.setVisibility(View.GONE);
                        mBSSettleText.setText("RETRY");
                    }
                } else {
                    settleState = 0;
                }

            }
        });
    }

    /**
     * Sets each group's mySettlements to one net amount per friend and returns a cross-group list
     * with one entry per phone number and privacy flag. Amounts are negative where the user owes.
     * Example: owing a friend 100 in one non-private group and being owed 40 by them in another
     * gives -60. Balances not involving the user are ignored. When Otp.getSelf() is null, every
     * balance is skipped, but mySettlements is still reset to empty.
     */
    public static ArrayList<Contact> setupAndGetFriendLevelSettlements(Context context, ArrayList<Group> groups) {

        ArrayList<Contact> allFriends = new ArrayList<Contact>();
        for (Group group : groups) {
            if (group.getMemberBalances() != null) {
                // Replaced on every call, so repeated calls do not accumulate amounts.
                group.mySettlements = new ArrayList<Contact>();
                for (WalnutMBalance balance : group.getMemberBalances()) {
                    if (Otp.getSelf() == null) {
                        continue;
                    }

                    if (Otp.getSelf().equals(balance.getMFrom())) {
                        boolean added = false;
                        // Every matching entry is updated; a new one is added only when none
                        // matched, which keeps one entry per phone within a group.
                        for (Contact existingFriend : group.mySettlements) {
                            if (TextUtils.equals(existingFriend.getPhoneNo(), balance.getMTo().getMobileNumber())) {
                                existingFriend.amount += -balance.getAmount();
                                added = true;
                            }
                        }

                        boolean absoluteAdded = false;
                        if (!added) {
                            group.mySettlements.add(Contact.newInstance(context, balance.getMTo(), -balance.getAmount()));
                        }

                        for (Contact existingFriend : allFriends) {
                            if (TextUtils.equals(existingFriend.getPhoneNo(), balance.getMTo().getMobileNumber()) && existingFriend.isPrivateGroup == group.isPrivateGroup()) {
                                existingFriend.amount += -balance.getAmount();
                                absoluteAdded = true;
                            }
                        }

                        if (!absoluteAdded) {
                            allFriends.add(Contact.newInstance(context, balance.getMTo(), -balance.getAmount(), group.isPrivateGroup()));
                        }
                    } else if (Otp.getSelf().equals(balance.getMTo())) {
                        boolean added = false;
                        for (Contact existingFriend : group.mySettlements) {
                            if (TextUtils.equals(existingFriend.getPhoneNo(), balance.getMFrom().getMobileNumber())) {
                                existingFriend.amount += balance.getAmount();
                                added = true;
                            }
                        }

                        if (!added) {
                            group.mySettlements.add(Contact.newInstance(context, balance.getMFrom(), balance.getAmount()));
                        }

                        boolean absoluteAdded = false;
                        for (Contact existingFriend : allFriends) {
                            if (TextUtils.equals(existingFriend.getPhoneNo(), balance.getMFrom().getMobileNumber()) && existingFriend.isPrivateGroup == group.isPrivateGroup()) {
                                existingFriend.amount += balance.getAmount();
                                absoluteAdded = true;
                            }
                        }

                        if (!absoluteAdded) {
                            allFriends.add(Contact.newInstance(context, balance.getMFrom(), balance.getAmount(), group.isPrivateGroup()));
                        }
                    }
                }
            }
        }

        return allFriends;
    }

    /**
     * Keeps the first entry per phone number, so a friend with both private and non-private
     * balances appears once here. getFriendsGroupSettlements later rebuilds both kinds from the
     * groups by phone number.
     */
    private ArrayList<Contact> getUniqueFriends(){
        DBHelper helper = mDbHelper;
        ArrayList<Group> groups = helper.getGroups();

        ArrayList<Contact> all = setupAndGetFriendLevelSettlements(this, groups);

        ArrayList<Contact> uniqueFriends = new ArrayList<Contact>();
        for(Contact c: all) {
            boolean found = false;
            for (Contact uc : uniqueFriends) {
                if (TextUtils.equals(uc.getPhoneNo(), c.getPhoneNo())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                uniqueFriends.add(c);
            }
        }

        return uniqueFriends;
    }

    /**
     * A group update carrying a group UUID extra refreshes the rows for the selected friend. Any
     * group update, with or without the extra, ends a running settlement: it resets settleState,
     * hides the progress bar and dismisses the sheet. A payment-transactions update starts a group
     * sync.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive" + intent);
            if("walnut.app.WALNUT_UPDATE_GROUP".equals(intent.getAction())) {
                if (intent.getStringExtra("walnut.app.WALNUT_UPDATE_GROUP_UUID") != null) {
                    getFriendsGroupSettlements(mFriend);
                    mFriendsAdapter.notifyDataSetChanged();
                }
                settleState = 0;
                if (mBSSettleProgress != null)
                    mBSSettleProgress.setVisibility(View.GONE);
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                    mBottomSheetDialog.dismiss();
                }
            } else if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction())) {
                PaymentService.startServiceToSyncGroups(context, false);
            }
        }
    };

    /**
     * Request codes match the startActivityForResult calls above. 4463, from the pre-payment
     * screen, clears isProcessing whatever the result. 4477, from the group screen, reloads on
     * RESULT_OK with action ReloadData. 4547, from registration, replays the pay click for the
     * saved row on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4463:
                isProcessing = false;
                break;
            case 4477:
                if(resultCode == RESULT_OK && TextUtils.equals(data.getAction(), "ReloadData")){
                    getFriendsGroupSettlements(mFriend);
                    mEmptyStateLL.setVisibility((mFriends.size() == 0)?View.VISIBLE:View.GONE);

                    if(mFriends.size() == 0){
                        mEmptyStateText.setVisibility(View.VISIBLE);
                        if(mLaunchMode == 2){
                            mEmptyStateText.setText(getResources().getString(R.string.nothing_to_collect));
                        }else if(mLaunchMode == 1){
                            mEmptyStateText.setText(getResources().getString(R.string.nothing_to_pay));
                        }else{
                            mEmptyStateText.setVisibility(View.GONE);
                        }
                    }
                    mFriendsAdapter.notifyDataSetChanged();

                    // Passes the reload on to this screen's own caller through finish.
                    setReloadData();
                }
                break;
            case 4547:
                if(resultCode == RESULT_OK) {
                    mWalnutPayClickListener.onClick(null);
                }
                break;
        }
    }

    /**
     * Replaces the result so finish returns RESULT_OK with action ReloadData, the same signal this
     * screen accepts from the group screen.
     */
    private void setReloadData() {
        mResultIntent = new Intent();
        mResultIntent.setAction("ReloadData");
        mResultCode = RESULT_OK;
    }
}
