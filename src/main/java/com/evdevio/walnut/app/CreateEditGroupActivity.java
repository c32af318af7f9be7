/*
 * Lets the user pick contacts, and a name when there is more than one, to create a new split group
 * or edit an existing one, then saves it through SplitApi and returns the group id to the caller.
 * onCreate reads the transaction id, group id, action and origin from saved state or the intent,
 * loads the transaction and group from DBHelper, and builds the screen only for "EditGroup" with a
 * found group or for "CreateGroup". mSelectedContacts is the shared list behind the search
 * adapter, the selected-contacts adapter and the done handler. The done handler validates input,
 * checks for stored groups with the same members and privacy, and then reuses one, asks the user
 * in a dialog, or calls createGroupAndSave, which fills mGroup and passes it to
 * createOrUpdateGroupAndExit. mSplitInProgress marks a running SplitApi call so contacts cannot be
 * removed meanwhile.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.ContactAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;

import java.util.ArrayList;

public class CreateEditGroupActivity extends AppCompatActivity {
  private static final String TAG = CreateEditGroupActivity.class.getSimpleName();

  private DBHelper mDBHelper;

  private Toolbar mToolbar;

  private AutoCompleteTextView mContactsACTV;
  private TextView mNoContactFoundTV;
  private LinearListView mSelectedContactsList;
  private EditText mGroupNameET;
  private LinearLayout mContactNameContainer;
  private ProgressBar mSplitProgress;
  private ContactAdapter mSearchContactsAdapter, mSelectedContactsAdapter;

  private InputMethodManager mInputMethodManager;
  /**
   * A value of -1 means none was given; only ids of zero or more are looked up in the database.
   */
  private long txnId = -1;
  private long groupId = -1;
  private Transaction mTxn = null;
  private Group mGroup;
  private Snackbar mSnackBar;
  /**
   * "CreateGroup" or "EditGroup" picks the flow; any other value, or "EditGroup" without a stored
   * group, makes onCreate show a toast and finish.
   */
  private String mAction;
  /**
   * Shared by both adapters and the done handler; new picks go to index 0, so the newest contact
   * is listed first.
   */
  private ArrayList<Contact> mSelectedContacts;
  /**
   * Set true when a SplitApi call starts and reset in its callback; while true, tapping a selected
   * contact does not remove it.
   */
  private boolean mSplitInProgress = false;
  /**
   * Passed along with every stats hit sent after a save.
   */
  private String GA_Origin = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Saved-state keys ("TxnId", "GroupID") differ from the intent extras ("TransactionId",
    // "GroupId"), so they must stay in step with onSaveInstanceState rather than with the caller.
    if(savedInstanceState != null) {
      Log.i(TAG, "-------onCreate------ with saved instance state");
      txnId = savedInstanceState.getLong("TxnId", -1);
      groupId = savedInstanceState.getLong("GroupID", -1);
      mAction = savedInstanceState.getString("Action", null);
      GA_Origin = savedInstanceState.getString("Origin", null);
    }else {
      Log.i(TAG, "-------onCreate------ without saved instance state");
      if (getIntent() != null) {
        txnId = getIntent().getLongExtra("TransactionId", -1);
        groupId = getIntent().getLongExtra("GroupId", -1);
        mAction = getIntent().getAction();
        GA_Origin = getIntent().getStringExtra("Origin");
      }
    }

    boolean valid = false;
    mDBHelper = WalnutApp.getInstance().getDbHelper();

    if(txnId >= 0) {
      mTxn = mDBHelper.getTransaction(txnId);
    }

    if(groupId >= 0){
      mGroup = mDBHelper.getGroupById(groupId);
    }

    // Gray is the toolbar color for new groups; only an edited group replaces it with its own
    // color.
    int groupColor = getResources().getColor(R.color.Gray_500);

    if(TextUtils.equals(mAction, "EditGroup") && mGroup != null){
      valid = true;
      groupColor = WalnutResourceFactory.getGroupColor(CreateEditGroupActivity.this, mGroup);
    }
    else if(TextUtils.equals(mAction, "CreateGroup")) {
      // valid is still set below, so the screen is built while OtpActivity runs; onActivityResult
      // finishes this activity if verification does not return RESULT_OK.
      if (Otp.isVerificationRequired(getApplicationContext())) {
        Intent intent = new Intent(this, OtpActivity.class);
        startActivityForResult(intent, 4481);
      }

      valid = true;
    }

    // When not valid, no layout is set and none of the view fields are assigned, so only the
    // tracker code after this block runs before finishing.
    if(valid){
      mInputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

      setContentView(R.layout.activity_creategroup_edittext);

      mToolbar = (Toolbar) findViewById(R.id.toolbar);
      mToolbar.setBackgroundColor(groupColor);
      setSupportActionBar(mToolbar);

      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

      mGroupDone = mToolbar.findViewById(R.id.actionbar_done);
      mGroupDone.setOnClickListener( mGroupDoneClickListener);

      mSelectedContacts = new ArrayList<>();

      mContactsACTV = (AutoCompleteTextView) findViewById(R.id.tags);
      mSearchContactsAdapter = ContactAdapter.getSearchInstance(CreateEditGroupActivity.this, R.layout.contact_search_item, mSelectedContacts);
      mContactsACTV.setAdapter(mSearchContactsAdapter);

      mContactsACTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          final Contact contact = (Contact) parent.getAdapter().getItem(position);
          mContactsACTV.dismissDropDown();
          mContactsACTV.getText().clear();

          // notifyDataSetChanged also fires the observer registered below, which shows or hides
          // the group name field for the new count.
          mSelectedContacts.add(0, contact);
          mSelectedContactsAdapter.notifyDataSetChanged();
        }
      });

      mContactsACTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean processed = false;

          if (actionId == EditorInfo.IME_ACTION_DONE) {
            // With exactly one contact, Done saves a direct split at once; with none or several it
            // first sends focus to an empty group name, else saves, and the done handler itself
            // does nothing when the list is empty.
            if(mSelectedContacts.size() != 1){
              if(TextUtils.isEmpty(mGroupNameET.getText().toString()))
                mGroupNameET.requestFocus();
              else
                mGroupDoneClickListener.onClick(null);
            }
            else{
              mGroupDoneClickListener.onClick(null);
            }
            processed = true;
          }
          return processed;
        }
      });

      mSearchContactsAdapter.setOnSearchResultChanged(new ContactAdapter.OnSearchResultChanged() {
        @Override
        public void contactFound(boolean found) {
          mNoContactFoundTV.setVisibility(found?View.GONE:View.VISIBLE);
        }
      });

      mNoContactFoundTV = (TextView) findViewById(R.id.no_contact_found);

      mSelectedContactsList = (LinearListView) findViewById(R.id.selected_contact_list);
      mSelectedContactsAdapter = ContactAdapter.getContactsInstance(CreateEditGroupActivity.this, R.layout.contact_selected_item, mSelectedContacts,
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Removal is blocked during a save so the list on screen keeps matching the members
              // being sent.
              if(!mSplitInProgress) {
                ContactAdapter.ContactHolder holder = (ContactAdapter.ContactHolder) v.getTag();
                if ((holder != null) && (holder.contact != null)) {
                  mSelectedContacts.remove(holder.contact);
                  mSelectedContactsAdapter.notifyDataSetChanged();
                }
              }
            }
          });

      // A name is needed only for real groups: two contacts make the field visible, and removing
      // one of them hides it again.
      mSelectedContactsAdapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          super.onChanged();
          if (mSelectedContacts.size() > 1) {
            mGroupNameET.setVisibility(View.VISIBLE);
          } else {
            mGroupNameET.setVisibility(View.GONE);
          }
        }
      });

      mGroupNameET = (EditText) findViewById(R.id.action_group);

      mGroupNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean processed = false;

          if (actionId == EditorInfo.IME_ACTION_DONE) {
            mGroupDoneClickListener.onClick(null);
            processed = true;
          }
          return processed;
        }
      });

      if(mGroup != null){
        // Each member other than self is inserted at index 0, so the list shows them in reverse of
        // the group's order.
        for(Group.GroupMember member: mGroup.getMembersWithoutSelf()){
          mSelectedContacts.add(0, Contact.newInstance(getApplicationContext(), member, 0.0));
        }

        if (mSelectedContacts.size() > 1) {
          mGroupNameET.setVisibility(View.VISIBLE);
          mGroupNameET.setText(mGroup.getName());
        } else {
          // A direct group stored with the name "DIRECT" leaves the hidden name field empty; any
          // other name is kept so a later save can reuse it.
          mGroupNameET.setVisibility(View.GONE);
          if(!TextUtils.equals(mGroup.getName(), "DIRECT"))
            mGroupNameET.setText(mGroup.getName());
        }
      }

      mSelectedContactsList.setAdapter(mSelectedContactsAdapter);

      mContactNameContainer = (LinearLayout) findViewById(R.id.hiddenWhenKbhidden);
      mSplitProgress = (ProgressBar) findViewById(R.id.Progress);

      mGroupContainer = findViewById(R.id.group_container);
      mGroupInfo = (TextView) findViewById(R.id.group_type_info);
      mGroupTitle = (TextView) findViewById(R.id.group_title);
      mPrivateGroupIcon = (ImageView) findViewById(R.id.private_group_icon);
      mPrivateGroupCB = (CheckBox) findViewById(R.id.private_group_cb);

      mGroupContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mPrivateGroupCB.setChecked(!mPrivateGroupCB.isChecked());
        }
      });

      // Checked means shared; every place that builds a group stores the private flag as the
      // inverse of this checkbox.
      mPrivateGroupCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if(isChecked) {
            mGroupTitle.setText("Shared Group");
            mGroupInfo.setText("Group members can see this group");
            mPrivateGroupIcon.setVisibility(View.GONE);
          }else {
            mGroupTitle.setText("Private Group");
            mGroupInfo.setText("Split expenses privately, group members won't see this group");
            mPrivateGroupIcon.setVisibility(View.VISIBLE);
          }
        }
      });

      // An edited group shows its stored privacy and cannot change it; a new group starts as
      // shared.
      if(TextUtils.equals(mAction, "EditGroup") && mGroup != null) {
        mPrivateGroupCB.setChecked(!mGroup.isPrivateGroup());
        mPrivateGroupCB.setEnabled(false);
        mGroupContainer.setEnabled(false);
      }else {
        mPrivateGroupCB.setChecked(true);
      }

      // With a transaction the title uses its place name, or its pos when no place name is set,
      // upper-cased: a place named "cafe" gives "Split (CAFE)".
      String title = null;
      if(TextUtils.equals(mAction, "CreateGroup")){
        if(mTxn == null) {
          title = getString(R.string.new_split_action_title);
        }
        else {
          if(mTxn.getPlaceName() != null){
            title = mTxn.getPlaceName();
          }else {
            title = mTxn.getPos();
          }
          title = "Split" + " (" + title.toUpperCase() + ")";
        }
      }
      else if(TextUtils.equals(mAction, "EditGroup")){
        title = getGroupName(mGroup);
      }

      TextView titleTV = (TextView) mToolbar.findViewById(R.id.toolbar_title);
      titleTV.setText(title);

    }else {
      Toast.makeText(CreateEditGroupActivity.this, "Transaction not found", Toast.LENGTH_SHORT).show();
      finish();
    }

    // The screen-view hit is sent even when onCreate is about to finish.
    Tracker t = ((WalnutApp) getApplication()).getTracker();
    t.setScreenName(TAG);
    t.send(new HitBuilders.AppViewBuilder().build());
    Log.d(TAG, "----- end of onCreate -----");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int itemId = item.getItemId();
    // Home and any other menu item both close the activity.
    switch (itemId) {
      case android.R.id.home:
        finish();
        return true;

      default:
        finish();
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * SELF-type groups have no meaningful stored name, so the member names without self are shown; a
   * null group gives null.
   */
  private String getGroupName(Group group){
    String groupName = null;
    if (group != null) {
      if (group.getType() == Group.Type.SELF) {
        groupName = group.getFormattedMemberNamesWithoutSelf(CreateEditGroupActivity.this, -1);
      } else {
        groupName = group.getName();
      }
    }
    return groupName;
  }

  /**
   * Builds a probe MULTI_USER group of self plus the given contacts with the current privacy, then
   * scans every stored group for the same member set and the same privacy. The group being edited
   * is skipped by UUID. Returns null rather than an empty list when nothing matches.
   */
  private ArrayList<Group> getGroupsWithSameMembers(ArrayList<Contact> members) {
    Log.d(TAG, "Getting groups with same members");
    ArrayList<Group> sameMembersGroups = null;
    Group srcGroup = new Group("", Group.Type.MULTI_USER);

    srcGroup.addMember(Otp.getSelf());
    for (Contact member : members) {
      srcGroup.addMember(new Group.GroupMember(member));
    }

    srcGroup.setPrivateGroup(!mPrivateGroupCB.isChecked());

    ArrayList<Group> groups = mDBHelper.getGroups();

    for (Group group : groups) {
      if (Group.doesContainSameMembers(group, srcGroup)
          && group.isPrivateGroup() == srcGroup.isPrivateGroup()) {
        if(mGroup != null && TextUtils.equals(mGroup.getUUID(), group.getUUID()))
          continue;

        if (sameMembersGroups == null) {
          sameMembersGroups = new ArrayList<>();
        }

        sameMembersGroups.add(group);
      }
    }
    return sameMembersGroups;
  }

  private View.OnClickListener mGroupDoneClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if(mSplitInProgress && isFinishing())
        return;

      // More than one contact needs a name; creating checks for duplicates first, while editing
      // saves straight away without that check.
      if (mSelectedContacts.size() > 1) {//Group with more than one contact
        if(!TextUtils.equals(mAction, "EditGroup")){
          if(TextUtils.isEmpty(mGroupNameET.getText().toString())) {
            mGroupNameET.requestFocus();
            mGroupNameET.setError("Group name is required");
          }else {
            ArrayList<Group> groupsWithSameMembers = getGroupsWithSameMembers(mSelectedContacts);
            if (groupsWithSameMembers == null || groupsWithSameMembers.size() == 0) {
              createGroupAndSave(mGroupNameET.getText().toString(), mSelectedContacts);
            } else {
              showDuplicateGroupDialog();
            }
          }
        }
        else if(TextUtils.equals(mAction, "EditGroup")){
          if(TextUtils.isEmpty(mGroupNameET.getText().toString())) {
            mGroupNameET.requestFocus();
            mGroupNameET.setError("Group name is required");
          } else {
            createGroupAndSave(mGroupNameET.getText().toString(), mSelectedContacts);
          }
        }
      } else if (mSelectedContacts.size() == 1) {//Direct Group with user only
        // One contact: editing keeps the group's stored name, while creating reuses the first
        // stored group with the same member and privacy, returning its id without any SplitApi
        // call, or else creates a new direct group.
        mInputMethodManager.hideSoftInputFromWindow(mContactsACTV.getApplicationWindowToken(), 0);

        if(TextUtils.equals(mAction, "EditGroup")) {
          createGroupAndSave(mGroup.getName(), mSelectedContacts);
        }
        else {
          ArrayList<Group> groupsWithSameMembers = getGroupsWithSameMembers(mSelectedContacts);
          if (groupsWithSameMembers != null && groupsWithSameMembers.size() >= 1) {
            Log.d(TAG, "Found a dup Group " + groupsWithSameMembers.size());
            createOrUpdateGroupAndExit(groupsWithSameMembers.get(0), false);
          } else {
            createGroupAndSave(null, mSelectedContacts);
          }
        }
      }

    }
  };

  /**
   * Views and data of the duplicate-group dialog, filled each time showDuplicateGroupDialog runs.
   */
  private AlertDialog dialog = null;
  private TextView mGroupTitle, mGroupInfo, mExistingGroupTitle;
  private CheckBox mPrivateGroupCB;
  private View mGroupContainer, mGroupDone;
  private ArrayList<Group> mExistingGroups;
  private LinearListView mExistingGroupList;
  private ImageView mPrivateGroupIcon;

  /**
   * Queries the duplicates again. The confirm button creates a new group anyway, and tapping a
   * listed group returns that group's id without saving anything.
   */
  private void showDuplicateGroupDialog() {
    mExistingGroups = getGroupsWithSameMembers(mSelectedContacts);

    AlertDialog.Builder builder = new AlertDialog.Builder(CreateEditGroupActivity.this, R.style.DanimalAlertDialogTheme);
    LayoutInflater inflater = LayoutInflater.from(CreateEditGroupActivity.this);

    View view = inflater.inflate(R.layout.alert_duplicate_group, null);

    mExistingGroupTitle = (TextView) view.findViewById(R.id.have_existing_group_title);
    mExistingGroupList = (LinearListView) view.findViewById(R.id.group_list);

    Button willSplitButton = (Button) view.findViewById(R.id.confirm_use_alt_group_button);

    builder.setView(view);
    dialog = builder.show();

    willSplitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        createGroupAndSave(mGroupNameET.getText().toString(), mSelectedContacts);
        mInputMethodManager.hideSoftInputFromWindow(mGroupNameET.getApplicationWindowToken(), 0);
        dialog.dismiss();
      }
    });

    boolean isEditGroup = TextUtils.equals(mAction, "EditGroup");
    // The list of existing groups is filled only when creating; each group is turned into a
    // Contact so ContactAdapter can show it.
    if(mExistingGroups != null && mExistingGroups.size() > 0 && !isEditGroup) {
      mExistingGroupTitle.setVisibility(View.VISIBLE);
      mExistingGroupList.setVisibility(View.VISIBLE);

      ArrayList<Contact> groupList = new ArrayList<>(mExistingGroups.size());

      for (Group group: mExistingGroups) {
        groupList.add(group.convertToContact(CreateEditGroupActivity.this));
      }

      ContactAdapter existingGroupAdapter = ContactAdapter.getContactsInstance(CreateEditGroupActivity.this, R.layout.group_list_item, groupList, null);
      mExistingGroupList.setAdapter(existingGroupAdapter);
      mExistingGroupList.setOnItemClickListener(new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {
          Group splitWithGroup = mExistingGroups.get(position);
          Log.d(TAG, "Split with group " + splitWithGroup);
          createOrUpdateGroupAndExit(splitWithGroup, false);
        }
      });
    }
  }

  /**
   * Does nothing unless a name is given or there is exactly one member. A new group with one
   * member becomes SELF named "DIRECT"; with more it becomes MULTI_USER with the given name. An
   * existing group becomes MULTI_USER if it has several members or already was one, so editing a
   * direct group to two contacts turns it into a named MULTI_USER group. Its members are cleared
   * and refilled, and the name is replaced only when a non-empty one is given.
   */
  private void createGroupAndSave(String groupName, ArrayList<Contact> members) {
    if (!TextUtils.isEmpty(groupName) || (members.size() == 1)) {
      if (mGroup == null) {
        if (members.size() == 1){
          mGroup = new Group("DIRECT", Group.Type.SELF);
        } else {
          mGroup = new Group(groupName, Group.Type.MULTI_USER);
        }
      } else {
        if (members.size() > 1 || mGroup.getType() == Group.Type.MULTI_USER) {
          mGroup.setType(Group.Type.MULTI_USER);
        } else if (members.size() == 1 && mGroup.getType() == Group.Type.SELF) {
          mGroup.setType(Group.Type.SELF);
        }

        mGroup.getMembers().clear();
        if (!TextUtils.isEmpty(groupName))
          mGroup.setName(groupName);
      }

      mGroup.setOwner(Otp.getSelf());
      for (Contact contact : members) {
        mGroup.addMember(new Group.GroupMember(contact));
      }

      mGroup.setPrivateGroup(!mPrivateGroupCB.isChecked());
      createOrUpdateGroupAndExit(mGroup, true);
    }
  }

  /**
   * With false the group is already stored, so its local id is returned at once; with true a
   * SplitApi create or update call runs according to mAction, unless one is already in progress.
   */
  private void createOrUpdateGroupAndExit(final Group group, boolean createOrUpdateGroup) {
    if(createOrUpdateGroup){
      if(!mSplitInProgress){
        if(mAction.equals("CreateGroup")){
          mSplitInProgress = true;

          SplitApi.createGroup(CreateEditGroupActivity.this, group, mDBHelper, new SplitApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Bundle data) {
              // The stats event name depends on privacy, and the count is the group's member
              // count.
              if(group.isPrivateGroup()) {
                WalnutApp.getInstance().sendAppStatsHit("PrivateGroupAdded", GA_Origin, group.getMembers().size());
              }
              else {
                WalnutApp.getInstance().sendAppStatsHit("GroupAdded", GA_Origin, group.getMembers().size());
              }

              if(mSnackBar != null){
                mSnackBar.dismiss();
                mSnackBar = null;
              }

              mSplitProgress.setVisibility(View.GONE);
              mContactsACTV.setEnabled(true);
              mGroupNameET.setEnabled(true);

              mSplitInProgress = false;

              // Status 0 means success: the server's GroupId is returned, and GroupViewActivity is
              // opened only when this activity is the task root, so there is a screen to land on;
              // the activity finishes even when no id came back.
              if(status == 0){

                if(data != null) {
                  long groupId = data.getLong("GroupId", -1);
                  if(groupId != -1) {
                    Intent intent = new Intent();
                    intent.putExtra("GroupId", groupId);
                    setResult(RESULT_OK, intent);

                    if (isTaskRoot()) {
                      Intent groupIntent = new Intent(CreateEditGroupActivity.this, GroupViewActivity.class);
                      groupIntent.putExtra("GroupID", groupId);
                      startActivity(groupIntent);
                    }
                  }
                }

                finish();
              }
              else if(data != null){
                // On failure the inputs stay enabled and the ErrorString from data is shown so the
                // user can retry.
                String errorString = data.getString("ErrorString", null);
                Log.d(TAG, errorString);
                Snackbar.make(mContactNameContainer, errorString, Snackbar.LENGTH_SHORT).show();
              }
            }
          });
          // The indefinite snackbar stays up until the create callback dismisses it.
          mSnackBar = Snackbar.make(mContactNameContainer, R.string.group_creation_in_progress, Snackbar.LENGTH_INDEFINITE);
          mSnackBar.show();
        }
        else if (mAction.equals("EditGroup")) {
          mSplitInProgress = true;
          // The update result carries the group's local id rather than one from the response data.
          SplitApi.updateGroup(CreateEditGroupActivity.this, group, false, mDBHelper, new SplitApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Bundle data) {
              WalnutApp.getInstance().sendAppStatsHit("GroupModified", GA_Origin, group.getMembers().size());

              mSplitProgress.setVisibility(View.GONE);

              mContactsACTV.setEnabled(true);
              mGroupNameET.setEnabled(true);

              if(status == 0){
                Intent intent = new Intent();
                intent.putExtra("GroupId", group.get_id());
                setResult(RESULT_OK, intent);
                finish();
              }
              else if(data != null){
                String errorString = data.getString("ErrorString");
                Snackbar.make(mContactNameContainer, errorString, Snackbar.LENGTH_SHORT).show();
              }

              // Reset only after the result is handled, so removals stay blocked until the
              // callback ends.
              mSplitInProgress = false;
            }
          });
        }

        // Runs after either call has been dispatched; both callbacks hide the progress and
        // re-enable the inputs.
        mSplitProgress.setVisibility(View.VISIBLE);
        mContactsACTV.setEnabled(false);
        mGroupNameET.setEnabled(false);
      }
    }
    else {
      Intent intent = new Intent();
      intent.putExtra("GroupId", group.get_id());
      setResult(RESULT_OK, intent);
      finish();
    }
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

    // Keys must match the saved-state reads at the top of onCreate.
    if(mTxn != null)
      outState.putLong("TxnId", mTxn.get_id());

    if(mGroup != null){
      outState.putLong("GroupID", mGroup.get_id());
    }

    outState.putString("Action", mAction);
    outState.putString("Origin", GA_Origin);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode){
      // Matches the OTP request sent from onCreate; any result other than RESULT_OK closes this
      // screen, since the user did not finish verification.
      case 4481:
        switch(resultCode){
          case RESULT_OK:
            break;
          default:
            finish();
            break;
        }
        break;
      default:
        Log.i(TAG, getString(R.string.err_unhandled_switch_case, requestCode));
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

}
