/*
 * Lets the user pick a group to split a transaction into, and returns the chosen group's id to the
 * caller as a RESULT_OK result. onCreate restores the transaction id, action and origin from saved
 * state or the launching intent. It then loads the transaction and lists groups with the most
 * recently synced first, or shows an empty state. Tapping a group returns its id directly. The add
 * button and the empty-state action both start SelectGroupMembersActivity with request code 4450,
 * and onActivityResult forwards a non-negative group id from it as this activity's own result.
 * Without a transaction, the activity shows a toast and finishes.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.ContactAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.Info;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecentGroupsActivity extends AppCompatActivity{
    private static final String TAG = RecentGroupsActivity.class.getSimpleName();

    /**
     * -1 means no transaction. Saved state stores this under "TxnId", but the launching intent
     * supplies it as "TransactionId".
     */
    private long txnId = -1;
    private Transaction mTxn = null;
    /**
     * Carried through saved state and passed on to the create-group screen.
     */
    private String GA_Origin = null;

    private Toolbar mToolbar;
    private ListView mRecentGroupsList;
    private LinearLayout mNoGroupEmptyStateLL;
    private ContactAdapter mRecentGroupAdapter;
    private ArrayList<Group> mRecentGroups;
    private DBHelper mDBHelper;
    private ArrayList<Contact> mRecentGroupContacts;
    private LinearLayout mAddNewGroupFABLL;

    private Info mNoGroupInfo;
    /**
     * Both the empty-state action and the add button lead to the same create-group flow.
     */
    private Info.OnActionClickListener noGroupInfoActionClickListener = new Info.OnActionClickListener() {
        @Override
        public void OnActionClick(View v) {
            createGroupAndSplitTxn();
        }
    };

    private View.OnClickListener mAddNewGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            createGroupAndSplitTxn();
        }
    };

    /**
     * Only the action "SplitTxnIntoGroup" produces a toolbar heading; any other value leaves the
     * heading text null.
     */
    private String mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "-------onCreate------");
        // Saved state takes priority, so a recreated activity uses the values saved in
        // onSaveInstanceState rather than the intent extras.
        if (savedInstanceState != null) {
            txnId = savedInstanceState.getLong("TxnId", -1);
            mAction = savedInstanceState.getString("Action", null);
            GA_Origin = savedInstanceState.getString("Origin", null);
        } else if(getIntent() != null) {
            txnId = getIntent().getLongExtra("TransactionId", -1);
            mAction = getIntent().getAction();
            GA_Origin = getIntent().getStringExtra("Origin");
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();

        // A negative id skips the lookup, so mTxn stays null and the activity closes below.
        if(txnId >= 0) mTxn = mDBHelper.getTransaction(txnId);

        if (mTxn != null) {
            setContentView(R.layout.activity_recent_groups);
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            Util.adjustCutoutDisplay(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            mRecentGroupsList = (ListView) findViewById(R.id.recent_groups_list_id);
            mNoGroupEmptyStateLL = (LinearLayout) findViewById(R.id.no_groups_empty_state);

            mAddNewGroupFABLL = (LinearLayout) findViewById(R.id.small_fab_add_proposed_txn);
            mAddNewGroupFABLL.setOnClickListener(mAddNewGroupListener);

            mNoGroupInfo = (Info) findViewById(R.id.info_no_group);
            mNoGroupInfo.SetOnActionClickListener(noGroupInfoActionClickListener);

            String toolbarHeadingText = null;
            // The place name is preferred over pos; for example, a place name of "cafe" gives
            // "Split (CAFE)".
            if (TextUtils.equals(mAction, "SplitTxnIntoGroup")) {
                String name = mTxn.getPlaceName() != null ? mTxn.getPlaceName() : mTxn.getPos();
                toolbarHeadingText = "Split (" + name.toUpperCase() + ")";
            }
            TextView mToolbarHeading = (TextView) mToolbar.findViewById(R.id.toolbar_title_id);
            mToolbarHeading.setText(toolbarHeadingText);

            mRecentGroups = mDBHelper.getGroups();
            if (mRecentGroups != null && mRecentGroups.size() >= 1) {
                mRecentGroupsList.setVisibility(View.VISIBLE);
                mNoGroupEmptyStateLL.setVisibility(View.GONE);
                mAddNewGroupFABLL.setVisibility(View.VISIBLE);

                //Sort recent groups by last synced date keeping the recent first
                Collections.sort(mRecentGroups, new Comparator<Group>() {
                    @Override
                    public int compare(Group first, Group second) {
                        // Returns 1 when the first group synced earlier. For example, times 100
                        // and 200 give 1, so the group at 200 sorts ahead. Comparing instead of
                        // subtracting avoids narrowing a long difference into an int.
                        long firstHeadDate = first.getLastSyncTime();
                        long secondHeadDate = (second.getLastSyncTime());

                        if (firstHeadDate == secondHeadDate) return 0;
                        else if (firstHeadDate < secondHeadDate) return 1;
                        else return -1;
                    }
                });

                //Setup contact adapter
                mRecentGroupContacts = new ArrayList<Contact>();
                // Contacts are built in sorted order, so adapter positions line up with indexes
                // into mRecentGroups, which the item click listener relies on.
                for (Group g : mRecentGroups) {
                    mRecentGroupContacts.add(g.convertToContact(this));
                }

                mRecentGroupAdapter = ContactAdapter.getContactsInstance(this, R.layout.item_select_people_contact, mRecentGroupContacts, null);
                mRecentGroupsList.setAdapter(mRecentGroupAdapter);
                mRecentGroupsList.setOnItemClickListener(mGroupItemClickListener);
            } else {
                mRecentGroupsList.setVisibility(View.GONE);
                mNoGroupEmptyStateLL.setVisibility(View.VISIBLE);
                mAddNewGroupFABLL.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(this, "Transaction not found", Toast.LENGTH_SHORT).show();
            finish();
        }

        // The screen hit is sent even when the activity is finishing because the transaction was
        // missing.
        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
        Log.d(TAG, "----- end of onCreate -----");
    }

    /**
     * Request code 4450 is the one onActivityResult matches to forward the created group.
     */
    private void createGroupAndSplitTxn(){
        if(mTxn != null) {
            Intent createGroupIntent = new Intent(this, SelectGroupMembersActivity.class);
            createGroupIntent.setAction("CreateGroup");
            createGroupIntent.putExtra("TransactionId", mTxn.get_id());
            createGroupIntent.putExtra("Origin", GA_Origin);
            startActivityForResult(createGroupIntent, 4450);
        }
    }

    private AdapterView.OnItemClickListener mGroupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // pos indexes mRecentGroups directly, which works because the adapter list was built
            // in the same order.
            Group selectedGroup = mRecentGroups.get(pos);
            Intent result = new Intent();
            result.putExtra("GroupId", selectedGroup.get_id());
            setResult(RESULT_OK, result);
            finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; every other item also finishes it before the call reaches
        // the superclass.
        switch (item.getItemId()) {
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
        // Only written when a transaction was loaded; otherwise a restore reads -1 and the
        // activity closes.
        if (mTxn != null) outState.putLong("TxnId", mTxn.get_id());
        outState.putString("Action", mAction);
        outState.putString("Origin", GA_Origin);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4450:
                // A cancelled result or a negative group id leaves this activity open, so the user
                // can still pick an existing group.
                if (resultCode == RESULT_OK) {
                    long groupId = data.getLongExtra("GroupId", -1);
                    if (groupId >= 0) {
                        Intent result = new Intent();
                        result.putExtra("GroupId", groupId);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                }
                break;
            default:
                // Any other request code is only logged.
                Log.i(TAG, getString(R.string.unsupported_request_error, requestCode));
                break;
        }
    }
}
