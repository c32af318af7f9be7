/*
 * Lets the user turn a set of picked contacts into a split group, or reuse a stored group with the
 * same members, and returns that group's id to the caller. onCreate reads ids and the picked
 * ContactInfo list from the saved state or the launching intent, loads the transaction and group
 * from the database, and builds one member tile per contact through updateGroupMembers, which also
 * fills the parallel Contact list. The done action checks the member count and name, looks for
 * stored groups with the same members and privacy, and then reuses one, offers a choice dialog, or
 * saves through SplitApi. Saving or reusing a group sets a result carrying "GroupId" before
 * finishing, while back or the Add Member tile returns the current contacts with RESULT_CANCELED.
 */
package com.evdevio.walnut.app;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.ContactAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.linearlistview.LinearListView;

import java.util.ArrayList;

public class CreateGroupActivity extends AppCompatActivity {

    static final private String TAG = CreateGroupActivity.class.getSimpleName();

    /**
     * Request code for the OTP screen; onActivityResult matches on it to close this screen when
     * verification does not succeed.
     */
    private static final int OTP_VERIFY_REQUEST_CODE = 4481;
    /**
     * Status value that SplitApi reports to the completion listener when the group was created;
     * any other status is handled as an error.
     */
    private static final int SPLIT_CREATE_SUCCESS = 0;

    private DBHelper mDBHelper;
    /**
     * Both ids use -1 to mean "none"; the transaction or group is only loaded from the database
     * when the id is zero or more.
     */
    private long txnId = -1;
    private long groupId = -1;
    private Transaction mTxn = null;
    /**
     * Group being edited, or null for a new one. createGroupAndSave reuses and rewrites it, and
     * getGroupsWithSameMembers leaves it out of the duplicate search by UUID.
     */
    private Group mGroup = null;
    /**
     * Set while a SplitApi create request is pending, so that repeated done taps do not send a
     * second request; the completion callback clears it.
     */
    private boolean mSplitInProgress = false;
    private String mAction;

    private String GA_Origin = null;

    /**
     * Picked contacts as received, kept in the same order as mSelectedContacts. Removals touch
     * both lists at the same index, and only this list is saved across recreation.
     */
    private ArrayList<ContactInfo> mGroupSelectedContact;
    /**
     * Contact wrappers built from mGroupSelectedContact by updateGroupMembers; the member count,
     * the duplicate search and the saved group all read from this list.
     */
    private ArrayList<Contact> mSelectedContacts;

    private Toolbar         mToolbar;
    private LinearLayout    mGroupContainer;
    private LinearLayout    mGroupNameLL;
    private EditText        mGroupNameET;
    private View            mGroupDone;
    private TextView        mGroupMemberCount;
    private RelativeLayout  mGroupSharedRL;
    private RadioButton     mGroupSharedRB;

    private RelativeLayout  mGroupPrivateRL;
    private RadioButton     mGroupPrivateRB;

    private LinearLayout    mSelectedMembersLL;

    private Snackbar        mSnackBar;

    private TextView mExistingGroupTitle;
    private LinearListView mExistingGroupList;

    private ArrayList<Group> mExistingGroups;
    private InputMethodManager mInputMethodManager;
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int color;
        if (savedInstanceState != null) {
            Log.i(TAG, "-------onCreate------ with saved instance state");
            // The saved-state keys ("TxnId", "GroupID") differ from the intent extras
            // ("TransactionId", "GroupId") and must match the keys written in onSaveInstanceState.
            txnId = savedInstanceState.getLong("TxnId", -1);
            groupId = savedInstanceState.getLong("GroupID", -1);
            mAction = savedInstanceState.getString("Action", null);
            GA_Origin = savedInstanceState.getString("Origin", null);
            mGroupSelectedContact = (ArrayList<ContactInfo>) savedInstanceState.getSerializable("Contact");
        } else {
            Log.i(TAG, "-------onCreate------ without saved instance state");
            if(getIntent() != null) {
                txnId = getIntent().getLongExtra("TransactionId", -1);
                groupId = getIntent().getLongExtra("GroupId", -1);
                mAction = getIntent().getAction();
                GA_Origin = getIntent().getStringExtra("Origin");
                mGroupSelectedContact = (ArrayList<ContactInfo>) getIntent().getSerializableExtra("Contact");
            }
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();

        if(txnId >= 0) {
            mTxn = mDBHelper.getTransaction(txnId);
        }

        if(groupId >= 0) {
            mGroup = mDBHelper.getGroupById(groupId);
        }

        color = getResources().getColor(R.color.walnut_green);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(color);
        }

        // The OTP screen is started for a result while this screen keeps building; if it does not
        // return RESULT_OK, onActivityResult finishes this activity.
        if(Otp.isVerificationRequired(getApplicationContext())) {
            Intent intent = new Intent(CreateGroupActivity.this, OtpActivity.class);
            startActivityForResult(intent, OTP_VERIFY_REQUEST_CODE);
        }

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        setContentView(R.layout.activity_create_group);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.shadow));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mGroupDone = mToolbar.findViewById(R.id.group_done_icon);
        mGroupDone.setOnClickListener(mGroupDoneClickListener);

        mGroupMemberCount = (TextView) findViewById(R.id.group_members_count);
        mSelectedMembersLL = (LinearLayout) findViewById(R.id.selected_contact);

        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(200);
        transition.setAnimator(LayoutTransition.DISAPPEARING, Util.Animation.getScaleAnimator(CreateGroupActivity.this, false));
        mSelectedMembersLL.setLayoutTransition(transition);

        // The field is still null in a fresh instance, so an empty list is made here;
        // updateGroupMembers must run before the member count and name box below are set, because
        // it fills this list.
        if(mSelectedContacts == null) {
            mSelectedContacts = new ArrayList<Contact>();
        }

        updateGroupMembers();

        mGroupNameLL = (LinearLayout) findViewById(R.id.group_name_container);
        mGroupNameET = (EditText) findViewById(R.id.group_name);
        mGroupNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    mGroupDoneClickListener.onClick(null);
                    return true;
                }
                return false;
            }
        });

        // Example: three picked contacts give "3 Group Members", and one gives "1 Group Member".
        mGroupMemberCount.setText(mSelectedContacts.size()+" Group "+(mSelectedContacts.size()>1?"Members":"Member"));

        // A group name is only asked for when there are two or more members; a single member is
        // saved as a direct group with no name.
        if(mSelectedContacts.size() > 1) {
            mGroupNameLL.setVisibility(View.VISIBLE);
        } else {
            mGroupNameLL.setVisibility(View.GONE);
        }

        mGroupContainer = (LinearLayout) findViewById(R.id.container);
        mGroupSharedRL = (RelativeLayout) findViewById(R.id.group_shared_container);
        mGroupPrivateRL = (RelativeLayout) findViewById(R.id.group_private_container);
        mGroupSharedRB = (RadioButton) findViewById(R.id.group_shared);
        mGroupPrivateRB = (RadioButton) findViewById(R.id.group_private);
        // Tapping either row forwards a click to its radio button, which in turn goes through
        // onRadioButtonClicked to uncheck the other.
        mGroupSharedRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGroupSharedRB.performClick();
            }
        });
        mGroupPrivateRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGroupPrivateRB.performClick();
            }
        });

        String title;
        if(mTxn != null) {
            // The title uses the transaction's place name, or its POS text when there is no place
            // name, in upper case; for example a place of "Cafe" shows "Split (CAFE)".
            title = "Split ("+((mTxn.getPlaceName() != null)?mTxn.getPlaceName():mTxn.getPos()).toUpperCase()+")";
        } else {
            title = getString(R.string.create_new_split);
        }
        TextView titletv = (TextView)mToolbar.findViewById(R.id.toolbar_title);
        titletv.setText(title);

        TextView subtitletv = (TextView)mToolbar.findViewById(R.id.toolbar_subtitle);
        subtitletv.setVisibility(View.GONE);



        Tracker tracker = ((WalnutApp) getApplication()).getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());

        Log.d(TAG, "----- end of onCreate -----");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves exactly like back and returns at once; every other item reaches finish()
        // below and then the default handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a throwaway multi-user group holding the user plus every picked contact, with the
     * privacy chosen on screen, and compares it with each stored group. A stored group matches
     * when doesContainSameMembers agrees, the private flag is equal, and it is not the group being
     * edited (same UUID). For two picked contacts the probe holds three members. The result is
     * null, not an empty list, when nothing matches, so callers test for both.
     */
    private ArrayList<Group> getGroupsWithSameMembers(ArrayList<Contact> groupMembers) {
        Log.d(TAG, "Getting groups with same members");
        ArrayList<Group> m = null;
        Group tmp = new Group("", Group.Type.MULTI_USER);
        tmp.addMember(Otp.getSelf());
        for(Contact cntct : groupMembers) {
            Group.GroupMember someoneElse = new Group.GroupMember(cntct);
            tmp.addMember(someoneElse);
        }

        tmp.setPrivateGroup(mGroupPrivateRB.isChecked());

        ArrayList<Group> allGroups = mDBHelper.getGroups();
        for(Group group:allGroups) {
            if(Group.doesContainSameMembers(group, tmp)
                    && (group.isPrivateGroup() == tmp.isPrivateGroup())
                    && !((mGroup != null)
                    && TextUtils.equals(mGroup.getUUID(), group.getUUID()))) {

                if (m == null) {
                    m = new ArrayList<Group>();
                }
                m.add(group);
            }
        }
        return m;
    }


    private void showDuplicateGroupDialog() {

        // The duplicate list is recomputed here rather than passed in, and is kept in a field so
        // the item click listener can map a position back to its Group.
        mExistingGroups = getGroupsWithSameMembers(mSelectedContacts);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from((this));
        View dialogView = inflater.inflate(R.layout.fragment_group_create, null);
        mExistingGroupTitle = (TextView) dialogView.findViewById(R.id.existing_group_title);
        mExistingGroupList = (LinearListView) dialogView.findViewById(R.id.existing_group_list);
        Button createNew = (Button) dialogView.findViewById(R.id.create_new_group);

        builder.setView(dialogView);
        dialog = builder.show();

        // Creating a new group ignores the duplicates: it saves with the typed name, hides the
        // keyboard and closes the dialog.
        createNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createGroupAndSave(mGroupNameET.getText().toString(), mSelectedContacts);
                mInputMethodManager.hideSoftInputFromWindow(mGroupNameET.getApplicationWindowToken(), 0);
                dialog.dismiss();
            }
        });

        if(mExistingGroups != null && mExistingGroups.size() > 0) {
            mExistingGroupTitle.setVisibility(View.VISIBLE);
            mExistingGroupList.setVisibility(View.VISIBLE);
            // Each duplicate group is shown through the contact list adapter, so it is converted
            // to a Contact first; positions in this list line up with mExistingGroups.
            ArrayList<Contact> existingGroupList = new ArrayList<Contact>(mExistingGroups.size());
            for (Group group : mExistingGroups) {
                Contact grp = group.convertToContact(CreateGroupActivity.this);
                existingGroupList.add(grp);
            }
            ContactAdapter adapter = ContactAdapter.getContactsInstance(this, R.layout.item_contact, existingGroupList, null);
            mExistingGroupList.setAdapter(adapter);

            mExistingGroupList.setOnItemClickListener(new LinearListView.OnItemClickListener() {
                @Override
                public void onItemClick(LinearListView parent, View view, int position, long id) {
                    Group group = mExistingGroups.get(position);
                    Log.d(TAG, "Split with group "+group);
                    // Choosing a listed group returns its id without saving anything.
                    createGroupAndExit(group, false);
                }
            });

        }
    }

    private void createGroupAndSave(String groupName, ArrayList<Contact> groupMembers) {
        // Saving needs a name unless exactly one member is picked. With no contacts and no name
        // nothing happens.
        if(!TextUtils.isEmpty(groupName) || groupMembers.size() == 1) {
            if(mGroup == null) {
                // A new group with one member becomes a SELF group named "DIRECT"; with more
                // members it becomes a MULTI_USER group with the typed name.
                if(groupMembers.size() == 1) {
                    mGroup = new Group("DIRECT", Group.Type.SELF);
                } else {
                    mGroup = new Group(groupName, Group.Type.MULTI_USER);
                }
            } else {
                // An edited group turns MULTI_USER when it now has several members, and a group
                // that was already MULTI_USER stays so even if cut down to one member; a SELF
                // group with one member keeps its type.
                if(groupMembers.size() > 1 || mGroup.getType() == Group.Type.MULTI_USER) {
                    mGroup.setType(Group.Type.MULTI_USER);
                } else if(groupMembers.size() == 1 && mGroup.getType() == Group.Type.SELF) {
                    mGroup.setType(Group.Type.SELF);
                }
                // Old members are dropped and the list is rebuilt from the current selection
                // below; an empty name leaves the stored name as it was. Example: editing a group
                // named "Trip" with two picked contacts and an empty name keeps "Trip" and holds
                // those two contacts.
                mGroup.getMembers().clear();
                if(!TextUtils.isEmpty(groupName)) {
                    mGroup.setName(groupName);
                }
            }
            mGroup.setOwner(Otp.getSelf());
            for(Contact cntct : groupMembers) {
                Group.GroupMember someoneElse = new Group.GroupMember(cntct);
                mGroup.addMember(someoneElse);
            }

            mGroup.setPrivateGroup(mGroupPrivateRB.isChecked());
            createGroupAndExit(mGroup, true);
        }
    }

    /**
     * With saveGroup false the group already exists, so its id is returned directly. With
     * saveGroup true the group is sent through SplitApi and the screen waits for its callback
     * before finishing.
     */
    private void createGroupAndExit(final Group group, boolean saveGroup) {
        if(saveGroup) {
            if(!mSplitInProgress) {
                mSplitInProgress = true;
                // The callback first undoes the waiting state: it sends the stats hit, hides the
                // progress snackbar, re-enables the name field and clears mSplitInProgress, so a
                // failed attempt can be retried.
                SplitApi.createGroup(this, group, mDBHelper, new SplitApi.OnCompleteListenerHelper() {
                    @Override
                    public void OnComplete(int status, Bundle data) {

                        if(group.isPrivateGroup()) {
                            WalnutApp.getInstance().sendAppStatsHit("PrivateGroupAdded", GA_Origin,  group.getMembers().size());
                        } else {
                            WalnutApp.getInstance().sendAppStatsHit("GroupAdded", GA_Origin, group.getMembers().size());
                        }

                        if(mSnackBar != null) {
                            mSnackBar.dismiss();
                            mSnackBar = null;
                        }

                        mGroupNameET.setEnabled(true);
                        mSplitInProgress = false;
                        // On success the screen finishes even when no group id came back; the
                        // result with "GroupId" is only set when an id was found.
                        if (status == SPLIT_CREATE_SUCCESS) {
                            if (data != null) {
                                long groupId = data.getLong("GroupId", -1);

                                if (groupId != -1) {

                                    Intent intent = new Intent();
                                    intent.putExtra("GroupId", groupId);
                                    setResult(RESULT_OK, intent);

                                    // When this screen is the task root there is no caller to
                                    // receive the result, so the new group is opened in
                                    // GroupViewActivity instead, using the "GroupID" extra key.
                                    if (CreateGroupActivity.this.isTaskRoot()) {
                                        Intent groupIntent = new Intent(CreateGroupActivity.this, GroupViewActivity.class);
                                        groupIntent.putExtra("GroupID", groupId);
                                        startActivity(groupIntent);
                                    }
                                }
                            }
                            finish();
                        } else if (data != null) {
                            String errString = data.getString("ErrorString", null);
                            Log.d(TAG, errString);
                            Snackbar.make(mGroupContainer, errString, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });

                // The indefinite progress snackbar and the disabled name field mark the pending
                // request until the callback clears them.
                mSnackBar = Snackbar.make(mGroupContainer, R.string.add_group_progress, Snackbar.LENGTH_INDEFINITE);
                mSnackBar.show();
                mGroupNameET.setEnabled(false);
            }
        } else {
            Intent data = new Intent();
            data.putExtra("GroupId", group.get_id());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private View.OnClickListener mGroupDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Taps are only ignored when a request is pending and the activity is already
            // finishing; a pending request alone is guarded again inside createGroupAndExit.
            if(mSplitInProgress && isFinishing()) {return;}

            // Several members need a name; then a new group is saved at once when no stored group
            // has the same members, otherwise the user chooses in the duplicate dialog.
            if(mSelectedContacts.size() > 1) {
                if(TextUtils.isEmpty(mGroupNameET.getText().toString())) {
                    mGroupNameET.requestFocus();
                    mGroupNameET.setError("Group name is required");
                } else {
                    ArrayList<Group> groups = getGroupsWithSameMembers(mSelectedContacts);
                    if(groups == null || groups.size() == 0) {
                        createGroupAndSave(mGroupNameET.getText().toString(), mSelectedContacts);
                    } else {
                        showDuplicateGroupDialog();
                    }
                }
            } else if(mSelectedContacts.size() == 1) {
                ArrayList<Group> groups = getGroupsWithSameMembers(mSelectedContacts);
                if(groups != null && groups.size() >= 1) {
                    Log.d(TAG, "Found a dup Group "+groups.size());
                    createGroupAndExit(groups.get(0), false);
                } else {
                    createGroupAndSave(null, mSelectedContacts);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "------onStart-------");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.i(TAG, "------onSaveInstanceState-------");
        // Ids are taken from the loaded objects, so a transaction or group that was not found in
        // the database is not restored after recreation.
        if(mTxn != null) {
            outState.putLong("TxnId", mTxn.get_id());
        }

        if(mGroup != null) {
            outState.putLong("GroupID", mGroup.get_id());
        }

        // The ContactInfo list is saved, not mSelectedContacts; removals made by long press are
        // applied to it too, so they survive recreation.
        if(mGroupSelectedContact != null) {
            outState.putSerializable("Contact", mGroupSelectedContact);
        }

        outState.putString("Action", mAction);
        outState.putString("Origin", GA_Origin);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case OTP_VERIFY_REQUEST_CODE:
                // Leaving OTP verification without success closes this screen as well.
                if(resultCode != RESULT_OK) {
                    finish();
                }
                break;

            default:
                Log.i(TAG, getString(R.string.unknown_requestcode, requestCode));
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The current selection, including any removals, goes back to the caller under "Contact"
        // so it can restore its list; the result is RESULT_CANCELED.
        Intent data = new Intent();
        data.putExtra("Contact", mSelectedContacts);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Fills the member strip: first an "Add Member" tile that acts like back, then one tile per
     * picked contact, each adding a Contact to mSelectedContacts in the same order. Because the
     * first tile sits at index 0, contact i's view sits at index i+1.
     */
    private void updateGroupMembers() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        View contactView = inflater.inflate(R.layout.item_contact, null);
        ImageView thumbnailIv = (ImageView) contactView.findViewById(R.id.thumnail);
        TextView nameTv = (TextView) contactView.findViewById(R.id.name);
        TextView numberTv = (TextView) contactView.findViewById(R.id.number);

        nameTv.setText("Add Member");
        nameTv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The number text is filled but made INVISIBLE, so the view still takes its space in the
        // layout.
        numberTv.setText("+910000000000");
        numberTv.setVisibility(View.INVISIBLE);

        thumbnailIv.setImageDrawable(WalnutResourceFactory.getFilledEmojiDrawable(this, getResources().getColor(R.color.cp_yellow_dark), "+".codePointAt(0), true));
        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mSelectedMembersLL.addView(contactView);

        if(mGroupSelectedContact != null) {
            for (ContactInfo contactInfo : mGroupSelectedContact) {
                contactView = inflater.inflate(R.layout.item_contact, null);
                thumbnailIv = (ImageView) contactView.findViewById(R.id.thumnail);
                nameTv = (TextView) contactView.findViewById(R.id.name);
                numberTv = (TextView) contactView.findViewById(R.id.number);

                nameTv.setText(contactInfo.displayName);
                numberTv.setText(contactInfo.phoneNo);
                // The thumbnail comes from, in order: a drawable already cached on the
                // ContactInfo, a photo looked up by thumbnailId at 24dp converted to pixels, or a
                // letter drawable made from the first code point of the name, with a color chosen
                // by name length. The result is cached on the ContactInfo so later passes reuse
                // it. With no name and no photo the tile keeps its default image.
                if(contactInfo.thumbnail != null) {
                    thumbnailIv.setImageDrawable(contactInfo.thumbnail);
                } else if(contactInfo.thumbnailId > 0) {
                    contactInfo.thumbnail = ContactsUtil.contactPhotoLookup(this, contactInfo.thumbnailId, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
                    thumbnailIv.setImageDrawable(contactInfo.thumbnail);
                } else if(contactInfo.displayName != null){
                    contactInfo.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(this,
                            WalnutResourceFactory.getRandomColor(this, contactInfo.displayName.length()),
                            contactInfo.displayName.codePointAt(0));
                    thumbnailIv.setImageDrawable(contactInfo.thumbnail);
                }

                Contact contact = new Contact(contactInfo);
                mSelectedContacts.add(contact);

                // The tag carries the Contact so the long-press handler can find which entry to
                // remove.
                contactView.setTag(contact);
                mSelectedMembersLL.addView(contactView);

                contactView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final Contact tappedContact = (Contact) v.getTag();
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(CreateGroupActivity.this, R.style.AppCompatAlertDialogStyle);
                        builder.setMessage("Remove "+tappedContact.getDisplayName()+" from group?");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeContactFromSelectedList(tappedContact);
                            }
                        }).setNegativeButton("Cancel", null).show();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Uses one index for both parallel lists and for the view, which relies on the order kept by
     * updateGroupMembers. Example: with A, B and C, removing B uses index 1, removes view 2 and
     * shows "2 Group Members" with the name box still visible.
     */
    private void removeContactFromSelectedList(Contact contact) {
        int contactIdx = mSelectedContacts.indexOf(contact);
        mSelectedContacts.remove(contact);
        mGroupSelectedContact.remove(contactIdx);

        // index 0 of the layout holds the "Add Member" item
        mSelectedMembersLL.removeViewAt(contactIdx+1);

        if(mSelectedContacts.size() == 0) {
            mGroupMemberCount.setText("No Group Members");
        } else {
            mGroupMemberCount.setText(mSelectedContacts.size() + " Group " + ((mSelectedContacts.size() > 1) ? "Members" : "Member"));
        }

        // Dropping to one member hides the name box, matching the rule that a single member needs
        // no name.
        if(mSelectedContacts.size() > 1) {
            mGroupNameLL.setVisibility(View.VISIBLE);
        } else {
            mGroupNameLL.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps the shared and private choices mutually exclusive: checking one unchecks the other.
     * The private button's state is what getGroupsWithSameMembers and createGroupAndSave read.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.group_shared:
                if (checked)
                    mGroupPrivateRB.setChecked(false);
                break;
            case R.id.group_private:
                if (checked)
                    mGroupSharedRB.setChecked(false);
                break;
        }
    }
}
