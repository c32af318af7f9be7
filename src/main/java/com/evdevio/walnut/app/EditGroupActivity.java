/*
 * Lets the user change the members and name of an existing group, then sends the change through
 * SplitApi and returns the group id to the caller. onCreate loads the group by id from the saved
 * state or the launching intent, fills mSelectedContacts from the group's members unless they were
 * restored, and wires up the member list, the add-member picker and the name field. Members are
 * added through a picker launched with request code 4495 and read back in onActivityResult, and
 * removed through a confirmation dialog. The done action checks the name, updateGroupAndSave
 * rebuilds the group's members, and updateGroupAndExit sends the group, with mSplitInProgress
 * blocking a second send until the callback ends.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.ContactAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;

import java.util.ArrayList;

public class EditGroupActivity extends AppCompatActivity {

    private static final String TAG = EditGroupActivity.class.getSimpleName();
    /**
     * -1 means no group; onCreate only queries the database when the id is zero or more.
     */
    private long groupId = -1;
    private String mAction;

    private Toolbar mToolbar;
    private LinearLayout mAddGroupMember;

    private Group mGroup;

    private EditText mGroupNameET;

    private DBHelper mDBHelper;

    /**
     * Current member choice without the user, shared with the adapter; every change must be
     * followed by notifyDataSetChanged so the list and the group-name row update.
     */
    private ArrayList<Contact> mSelectedContacts;
    private LinearListView mSelectedContactsList;
    private ContactAdapter mSelectedContactsAdapter;

    private ProgressBar mSplitProgress;
    /**
     * Set while an update request is outstanding; blocks member removal and a second request until
     * OnComplete clears it.
     */
    private boolean mSplitInProgress = false;

    private LinearLayout mContactNameContainer;

    private InputMethodManager mInputMethodManager;

    private LinearLayout mGroupNameLL;

    /**
     * Stops a second remove dialog from opening on a quick double tap; reset when the dialog is
     * dismissed.
     */
    private boolean mRemoveMemberDialogShown = false;

    /**
     * Screen that launched this one, passed to the analytics hit when the update completes.
     */
    private String GA_Origin = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Restored state takes precedence over the intent and also brings back the edited contact
        // list, so recreation does not reload members from the database; note the saved key is
        // GroupID while the intent key is GroupId.
        if(b != null) {
            Log.i(TAG, "-------onCreate------ with saved instance state");
            groupId = b.getLong("GroupID", -1);
            mAction = b.getString("Action", null);
            GA_Origin = b.getString("Origin", null);
            mSelectedContacts = (ArrayList<Contact>) b.getSerializable("Contact");
        } else {
            Log.i(TAG, "-------onCreate------ without saved instance state");
            Intent intent = getIntent();
            if(intent != null) {
                groupId = intent.getLongExtra("GroupId", -1);
                mAction = intent.getAction();
                GA_Origin = intent.getStringExtra("Origin");
            }
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        if(groupId >= 0) {
            mGroup = mDBHelper.getGroupById(groupId);
        }

        // Without a loaded group there is nothing to edit, so the else branch shows a toast and
        // finishes; the analytics code below still runs in that case.
        if(mGroup != null) {
            int primaryColor = WalnutResourceFactory.getGroupColor(this, mGroup);

            mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            setContentView(R.layout.activity_edit_group);
            mToolbar = (Toolbar) findViewById(R.id.editgroup_toolbar);
            mToolbar.setBackgroundColor(primaryColor);
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Setting the status bar colour needs API 21, and the translucent flag is cleared
            // first so the colour shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setStatusBarColor(primaryColor);
            }

            mGroupDone = mToolbar.findViewById(R.id.action_done);
            mGroupDone.setOnClickListener(mGroupDoneClickListener);

            // A restored list is kept; only a fresh start gets an empty list, which is filled from
            // the group further down.
            if (mSelectedContacts == null) {
                mSelectedContacts = new ArrayList<>();
            }

            mAddGroupMember = (LinearLayout) findViewById(R.id.add_group_member);
            mAddGroupMember.setOnClickListener(v -> {
                // The picker gets the current selection and the group id; its result comes back to
                // onActivityResult under the same 4495 code.
                startActivityForResult(SelectGroupMembersActivity.launchAddContactToGroupIntent(EditGroupActivity.this, mSelectedContacts, mGroup.get_id()), 4495);
            });

            mSelectedContactsList = (LinearListView) findViewById(R.id.selected_contacts_list);
            mSelectedContactsAdapter = ContactAdapter.getContactsInstance(EditGroupActivity.this,
                    R.layout.contact_small_unselectable_item, mSelectedContacts, v -> {
                // Removal is refused while an update is in flight, and only one confirmation
                // dialog may be open at a time.
                if (!mSplitInProgress && !mRemoveMemberDialogShown) {
                    mRemoveMemberDialogShown = true;
                    ContactAdapter.ContactHolder holder = (ContactAdapter.ContactHolder) v.getTag();
                    if (holder != null && holder.contact != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditGroupActivity.this, R.style.DialogTheme);
                        String displayName = holder.contact.getDisplayName();

                        builder.setMessage("Remove " + (TextUtils.isEmpty(displayName) ? holder.contact.getPhoneNo() : displayName) + " from \"" + mGroup.getGroupName(EditGroupActivity.this) + "\" group?");
                        builder.setPositiveButton("Ok", (dialog, which) -> {
                            mSelectedContacts.remove(holder.contact);
                            mSelectedContactsAdapter.notifyDataSetChanged();
                        }).setNegativeButton("Cancel", null).setOnDismissListener(dialog -> {
                            mRemoveMemberDialogShown = false;
                        }).show();
                    }
                }
            });
            // Re-checks the name row after every list change: a name is only asked for when more
            // than one member remains, so going from 3 members to 1 hides the row.
            mSelectedContactsAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();

                    if (mSelectedContacts.size() > 1) {
                        mGroupNameLL.setVisibility(View.VISIBLE);
                    } else {
                        mGroupNameLL.setVisibility(View.GONE);
                    }
                }
            });

            mGroupNameLL = (LinearLayout) findViewById(R.id.groupname_ll);

            mGroupNameET = (EditText) findViewById(R.id.edit_group_name);
            // Starts non-focusable so the keyboard does not open on entry; the touch listener
            // makes the field focusable on first touch and moves the cursor to the end, and
            // returning false lets the EditText still handle the touch.
            mGroupNameET.setFocusable(false);
            mGroupNameET.setFocusableInTouchMode(false);
            mGroupNameET.setOnTouchListener((v, event) -> {
                mGroupNameET.setFocusable(true);
                mGroupNameET.setFocusableInTouchMode(true);
                mGroupNameET.requestFocus();
                mGroupNameET.setSelection(mGroupNameET.getText().length());
                return false;
            });

            // The keyboard's Done key acts like the toolbar done button; null is passed because
            // the listener does not use its view.
            mGroupNameET.setOnEditorActionListener((textView, i, keyEvent) -> {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    mGroupDoneClickListener.onClick(null);
                    return true;
                }

                return false;
            });

            // On a fresh start, builds contacts from the group's members other than the user;
            // inserting at index 0 reverses their order, so members A, B, C end up as C, B, A.
            if (mSelectedContacts.isEmpty()) {
                for (Group.GroupMember member : mGroup.getMembersWithoutSelf()) {
                    Contact contact = Contact.newInstance(getApplicationContext(), member, 0);
                    mSelectedContacts.add(0, contact);
                }
                if (mSelectedContacts.size() > 1) {
                    mGroupNameLL.setVisibility(View.VISIBLE);
                    mGroupNameET.setText(mGroup.getName());
                } else {
                    mGroupNameLL.setVisibility(View.GONE);

                    // With one member the name row is hidden, and a group named DIRECT does not
                    // get that name put into the field.
                    if (!TextUtils.equals(mGroup.getName(), "DIRECT")) {
                        mGroupNameET.setText(mGroup.getName());
                    }
                }
            }
            // The adapter is attached only after the list is filled, so the first draw shows the
            // loaded members.
            mSelectedContactsList.setAdapter(mSelectedContactsAdapter);

            mContactNameContainer = (LinearLayout) findViewById(R.id.contact_name_container);
            mSplitProgress = (ProgressBar) findViewById(R.id.group_split_progress);

            String groupName = mGroup.getGroupName(this);
            TextView titleTV = (TextView) mToolbar.findViewById(R.id.group_title);
            titleTV.setText(groupName);
        } else {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            finish();
        }

        //GA
        WalnutApp application = (WalnutApp) getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());

        Log.d(TAG, "----- end of onCreate -----");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up navigation closes without saving; any other item also finishes before falling through
        // to the default handling.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private View mGroupDone;
    /**
     * With two or more members a non-empty name is required, and an empty one focuses the field
     * and shows an error; with exactly one member the group's current name is reused; with none,
     * nothing happens.
     */
    private View.OnClickListener mGroupDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns early only when a request is outstanding and the activity is already
            // closing.
            if (mSplitInProgress && isFinishing()) {
                return;
            }
            if (mSelectedContacts.size() > 1) {
                if (TextUtils.isEmpty(mGroupNameET.getText().toString())) {
                    mGroupNameET.setFocusable(true);
                    mGroupNameET.setFocusableInTouchMode(true);
                    mGroupNameET.requestFocus();
                    mGroupNameET.setError("Group name is required");
                } else {
                    updateGroupAndSave(mGroupNameET.getText().toString(), mSelectedContacts);
                }
            } else {
                if (mSelectedContacts.size() == 1) {
                    updateGroupAndSave(mGroup.getName(), mSelectedContacts);
                }
            }
        }
    };

    /**
     * The guard passes when a name is given or exactly one contact is chosen. A new group becomes
     * SELF for one contact and MULTI_USER otherwise. An existing group becomes MULTI_USER once it
     * has more than one member, and a MULTI_USER group stays MULTI_USER even when cut down to one
     * member.
     */
    private void updateGroupAndSave(String groupName, ArrayList<Contact> nameContactsList) {
        if (!TextUtils.isEmpty(groupName) || nameContactsList.size() == 1) {
            if(mGroup == null) {
                if (nameContactsList.size() == 1) {
                    mGroup = new Group("DIRECT", Group.Type.SELF);
                } else {
                    mGroup = new Group(groupName, Group.Type.MULTI_USER);
                }
            } else {
                if(nameContactsList.size() > 1 || mGroup.getType() == Group.Type.MULTI_USER) {
                    mGroup.setType(Group.Type.MULTI_USER);
                } else if (nameContactsList.size() == 1 && mGroup.getType() == Group.Type.SELF) {
                    mGroup.setType(Group.Type.SELF);
                }

                // Members are cleared and rebuilt from the list so that removed contacts drop out;
                // the name is only overwritten when it is non-empty.
                mGroup.getMembers().clear();
                if (!TextUtils.isEmpty(groupName)) {
                    mGroup.setName(groupName);
                }
            }

            // The owner is set to the current user on every save, before the chosen contacts are
            // added as members.
            mGroup.setOwner(Otp.getSelf());
            for (Contact contact : nameContactsList) {
                mGroup.addMember(new Group.GroupMember(contact));
            }

            mGroup.setPrivateGroup(mGroup.isPrivateGroup());
            updateGroupAndExit(mGroup, true);
        }
    }

    /**
     * With useNetwork, sends the group and on status 0 finishes with RESULT_OK and the group id;
     * on failure it shows the bundle's ErrorString in a Snackbar and stays open. The name field is
     * disabled while the request runs, and calls made while one is outstanding are ignored.
     * Without the network the result is returned at once.
     */
    private void updateGroupAndExit(final Group group, boolean useNetwork) {
        if (useNetwork) {
            if (!mSplitInProgress) {
                mSplitInProgress = true;
                SplitApi.updateGroup(this, group, false, mDBHelper,
                        new SplitApi.OnCompleteListenerHelper() {
                            @Override
                            public void OnComplete(int status, Bundle b) {
                                WalnutApp.getInstance().sendAppStatsHit("GroupModified", GA_Origin, group.getMembers().size());

                                // Progress and the name field are reset on every outcome, and
                                // mSplitInProgress is cleared last so the user can retry after an
                                // error.
                                mSplitProgress.setVisibility(View.GONE);
                                mGroupNameET.setEnabled(true);

                                if (status == 0) {
                                    Intent returnData = new Intent();
                                    returnData.putExtra("GroupId", group.get_id());
                                    EditGroupActivity.this.setResult(RESULT_OK, returnData);
                                    finish();
                                } else {
                                    if (b != null) {
                                        String err = b.getString("ErrorString");
                                        Snackbar.make(mContactNameContainer, err, Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                                mSplitInProgress = false;
                            }
                        });
                mGroupNameET.setEnabled(false);
            }
        } else {
            Intent returnData = new Intent();
            returnData.putExtra("GroupId", group.get_id());
            EditGroupActivity.this.setResult(RESULT_OK, returnData);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "------onStart-------");
    }

    /**
     * Saves the id, the current selection and the launch info so onCreate can rebuild the screen
     * from this bundle instead of the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "------onSaveInstanceState-------");

        if(mGroup != null) {
            outState.putLong("GroupID", mGroup.get_id());
        }
        if(mSelectedContacts != null) {
            outState.putSerializable("Contact", mSelectedContacts);
        }
        outState.putString("Action", mAction);
        outState.putString("Origin", GA_Origin);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the member-picker code 4495 is handled; any other code is logged.
        switch (requestCode) {
            case 4495: {
                if (resultCode == RESULT_OK) {
                    ArrayList<ContactInfo> selectedContacts = (ArrayList<ContactInfo>) data.getSerializableExtra("Contact");
                    if (selectedContacts != null) {
                        // The picker returns the full selection, so the list is replaced rather
                        // than merged, and notifying the adapter re-runs the name-row check; a
                        // non-OK result or a null list leaves the members unchanged.
                        mSelectedContacts.clear();
                        for (ContactInfo info : selectedContacts) {
                            mSelectedContacts.add(new Contact(info));
                        }
                        mSelectedContactsAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            default:
                Log.i(TAG, getString(R.string.error_invalid_activity_result, requestCode));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
