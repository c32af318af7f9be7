/*
 * Lets the user pick a group for an existing transaction. It loads the transaction by id from
 * saved state or the intent, lists all local groups newest sync first, and finishes with RESULT_OK
 * and the chosen group's database id. With no groups it shows an info view whose action, like the
 * add button, opens group creation; a newly created group's id is returned the same way. If the
 * transaction is missing, it shows a toast and finishes.
 */
package com.evdevio.walnut.app.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import cn.AppLogger;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.adapters.ContactAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.customviews.Info;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.repository.CurrentUserProvider;
import com.evdevio.walnut.app.repository.GroupItemMapper;
import com.evdevio.walnut.app.utility.AppUtils;

import h.AnalyticsTracker;

import y9.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collections;

public class RecentGroupsActivity extends AppCompatActivity {
    private static final String TAG = "RecentGroupsActivity";

  public ListView groupList;
  public WalnutDatabase database;
  public ArrayList<Contact> contacts;
  /**
   * Sorted in place in onCreate before contacts is built from it, so a list position indexes both
   * lists alike.
   */
  public ArrayList<Group> groups;
  public Toolbar toolbar;
  /**
   * -1 means no id was supplied; only values of 0 or more trigger a database lookup.
   */
  public long transactionId = -1;
  public Transaction transaction = null;
  public Info noGroupInfo;
  public LinearLayout addGroupButton;
  public String action, origin;
    public static final int NONE = 0;

    /**
     * Closing the info view does nothing; its action button opens group creation.
     */
    public final Info.ActionListener actionClickListener = new Info.ActionListener() {
        @Override
        public void onCloseClick() {
        }

        @Override
        public void OnActionButtonClick() {
            openCreateGroup(RecentGroupsActivity.this);
        }
    };
    public final View.OnClickListener addGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openCreateGroup(RecentGroupsActivity.this);
        }
    };

    /**
     * Does nothing without a loaded transaction. Otherwise it tracks an event and opens
     * SelectGroupMembersActivity with the CreateGroup action, the transaction id and the origin.
     * Request code 4450 is the one onActivityResult handles.
     */
    public static void openCreateGroup(RecentGroupsActivity activity) {
        if (activity.transaction != null) {
            AnalyticsTracker.getInstance(activity).track(AnalyticsEvent.CreateNewGroup.INSTANCE);
            Intent intent = new Intent(activity, SelectGroupMembersActivity.class);
            intent.setAction("CreateGroup");
            intent.putExtra("TransactionId", activity.transaction.get_id());
            intent.putExtra("Origin", activity.origin);
            activity.startActivityForResult(intent, 4450);
        }
    }
  /**
   * Only request 4450 with RESULT_OK and a GroupId of 0 or more passes the id back and finishes. A
   * missing extra reads as -1 and the screen stays open.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
          switch (requestCode) {
              case 4450:
                  if (resultCode == Activity.RESULT_OK) {
                      long groupId = data.getLongExtra("GroupId", -1);
                      if (groupId >= 0) {
                          Intent intent = new Intent();
                          intent.putExtra("GroupId", groupId);
                          setResult(Activity.RESULT_OK, intent);
                          finish();
                      }
                  }
                  break;
              default:
                  AppLogger.logDebug(TAG, getString(R.string.unknown_activity_request_code, requestCode));
                  break;
          }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      AppLogger.logDebug(TAG, "-------onCreate------");
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.groups_screen_background));
    // Saved state wins over the intent, so a recreated screen keeps the values onSaveInstanceState
    // wrote. The id key is "TxnId" there but "TransactionId" in the intent.
    if (savedInstanceState != null) {
      transactionId = savedInstanceState.getLong("TxnId", -1);

      action = savedInstanceState.getString("Action", null);
      origin = savedInstanceState.getString("Origin", null);
    } else if (getIntent() != null) {
      transactionId = getIntent().getLongExtra("TransactionId", -1);
      action = getIntent().getAction();
      origin = getIntent().getStringExtra("Origin");
     }
    database = WalnutDatabase.getInstance(this);

    if (transactionId >= 0)
      transaction = database.getTransactionById(transactionId);

      // Views are set up only when the transaction exists; otherwise the screen shows a toast and
      // finishes without a layout.
      if (transaction != null) {
        setContentView(R.layout.activity_recent_group_layout);

      toolbar = findViewById(R.id.ARGLToolbar);
      setSupportActionBar(toolbar);
      AppUtils.setupToolbar(toolbar);

      groupList = findViewById(R.id.STRLList);
      addGroupButton = findViewById(R.id.STRLAddGroupFABLL);
      addGroupButton.setOnClickListener(addGroupClickListener);
      noGroupInfo = findViewById(R.id.ARGLNoGroupInfo);

      noGroupInfo.setOnActionClickListener(actionClickListener);
      String toolbarTitle = null;

        // A title is set only for SplitTxnIntoGroup and prefers the place name over pos. A place
        // named "cafe" gives "Split (CAFE)"; other actions leave the title null.
        if (TextUtils.equals(action, "SplitTxnIntoGroup")) {
          String shop = transaction.getPlaceName() != null ? transaction.getPlaceName() : transaction.getPos();
          toolbarTitle = "Split (" + shop.toUpperCase() + ")";
        }
      ((TextView)toolbar.findViewById(R.id.ARGLToolbarTitle)).setText(toolbarTitle);
      findViewById(R.id.flBack).setOnClickListener(new da.IndexedClickListener(1, this));

      groups = database.getAllGroups();

      if (groups.size() >= 1) {
        groupList.setVisibility(View.VISIBLE);
        noGroupInfo.setVisibility(View.GONE);
        addGroupButton.setVisibility(View.VISIBLE);

        // Sorting happens before the contacts are built, so adapter rows follow the
        // newest-sync-first order.
        Collections.sort(groups, new GroupLastSyncComparator());

        contacts = new ArrayList<>();
        for (Group group : groups) {
            Contact contact = GroupItemMapper.toContact(this, group, CurrentUserProvider.getUser(this));
            contacts.add(contact);
        }

        ContactAdapter ca = new ContactAdapter(R.layout.split_txn_recent_layout_item, this, null, contacts);

        groupList.setAdapter(ca);
        groupList.setOnItemClickListener(itemClickListener);

      } else {
        groupList.setVisibility(View.GONE);
        noGroupInfo.setVisibility(View.VISIBLE);
        addGroupButton.setVisibility(View.GONE);
      }
    } else {
      Toast.makeText(this, getString(R.string.transaction_not_found), Toast.LENGTH_SHORT).show();
      finish();
    }
      AppLogger.logInfo(TAG, "----- end of onCreate -----");
  }

  /**
   * Indexes groups by the clicked position, which matches the adapter because contacts were built
   * from the sorted groups in the same order.
   */
  public final AdapterView.OnItemClickListener itemClickListener =  new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Group group = groups.get(position);

        Intent intent = new Intent();
        intent.putExtra("GroupId", group.get_id());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
  };

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
      AppLogger.logDebug(TAG, "------onSaveInstanceState-------");
    // The id is taken from the loaded transaction, so nothing is saved under "TxnId" when none was
    // found.
    if (transaction != null)
      outState.putLong("TxnId", transaction.get_id());
    outState.putString("Action", action);
    outState.putString("Origin", origin);
  }

 @Override
  public void onStart() {
    super.onStart();
      AppLogger.logDebug(TAG, "------onStart-------");
  }
}
