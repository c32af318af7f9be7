/*
 * Lets the user turn a list of chosen contacts into a group and save it, or reuse an existing
 * group with the same members, then hand the group id back to the calling screen. onCreate reads
 * the transaction id, group id, action, origin and contacts from saved state or the intent, loads
 * the transaction and group, builds the views and fills selectedContacts. The done button, or the
 * keyboard's Done action, runs doneClickListener. That listener checks the input, looks for
 * duplicates with findGroupsWithSameMembers, and then calls saveGroup or createOrReturnGroup. The
 * isSaving flag, shared by these methods, stops a second save while the network task runs. Results
 * go back through setResult with a "GroupId" extra, or with the current contacts when the user
 * backs out.
 */
package com.evdevio.walnut.app.groups;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewbinding.ViewBindings;

import logging.AppLogger;

import com.evdevio.walnut.app.adapters.ContactAdapter;
import com.evdevio.walnut.app.api.ApiClient;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.customviews.CustomInsetLinearLayout;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.repository.CurrentUserProvider;
import com.evdevio.walnut.app.repository.GroupItemMapper;
import com.google.android.gms.internal.measurement.d9_2;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.linearlistview.LinearListView;

import dialogs.ConfirmationBottomSheet;

import analytics.AnalyticsTracker;

import listeners.BackNavigationListener;
import listeners.CreateNewGroupListener;
import listeners.DismissListener;
import listeners.DuplicateGroupClickListener;
import listeners.RemoveContactListener;

import databinding.CreateGroupBinding;

import events.AnalyticsEvent;

import java.util.ArrayList;

public class CreateGroupActivity extends AppCompatActivity {
    private static final String TAG = "CreateGroupActivity";
    public CreateGroupBinding binding;
    public long txnId = -1; // mTxnId is valid if greater than or equal to zero
    public long groupId = -1; // mGroupId is valid if greater than or equal to zero
    /**
     * Loaded only when txnId is zero or more; when set, it changes the toolbar title to a split
     * title.
     */
    public Transaction transaction = null;
    /**
     * The working member list shown in the adapter; built in onCreate from contactInfos, and it
     * does not include the current user.
     */
    public ArrayList<Contact> selectedContacts;

    public EditText groupNameInput;
    public TextView memberCountView;
    public LinearLayout snackbarContainer;
    public LinearListView selectedContactsList;
    public ImageView addMemberButton;
    public LinearLayout groupNameContainer;
    public Snackbar snackbar;
    public InputMethodManager inputMethodManager;
    /**
     * True from the start of a create request until its callback runs; doneClickListener and
     * createOrReturnGroup both return early while it is set.
     */
    public boolean isSaving = false;
    public WalnutDatabase database;
    public String action, origin = null;
    /**
     * Contacts as received from the intent or saved state; onSaveInstanceState stores this list,
     * not selectedContacts.
     */
    public ArrayList<ContactInfo> contactInfos;
    public TextView duplicateTitle;
    public LinearListView duplicateList;
    public ContactAdapter contactAdapter = null;
    public ArrayList<Group> duplicateGroups;
    /**
     * Group being edited, loaded from groupId; saveGroup reuses it instead of making a new one,
     * and findGroupsWithSameMembers leaves it out of its duplicate results.
     */
    public Group group;

    public RelativeLayout privateGroupRow;
    public RadioButton privateGroupRadio;
    public RadioButton sharedGroupRadio;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.groups_screen_background));

        // Saved state takes priority over the intent, so a recreated activity uses the ids written
        // by onSaveInstanceState rather than the launch extras.
        if (savedInstanceState != null) {
            AppLogger.info(TAG, "-------onCreate------ with saved instance state");

            txnId = savedInstanceState.getLong("TxnId", -1);
            groupId = savedInstanceState.getLong("GroupID", -1);
            action = savedInstanceState.getString("Action", null);
            origin = savedInstanceState.getString("Origin", null);

            contactInfos = (ArrayList<ContactInfo>)savedInstanceState.getSerializable("Contact");
        } else {
            AppLogger.info(TAG, "-------onCreate------ without saved instance state");

            if (getIntent() != null) {
                txnId = getIntent().getLongExtra("TransactionId", -1);
                groupId = getIntent().getLongExtra("GroupId", -1);
                action = getIntent().getAction();
                origin = getIntent().getStringExtra("Origin");

                contactInfos = (ArrayList<ContactInfo>)getIntent().getSerializableExtra("Contact");
            }
        }

        database = WalnutDatabase.getInstance(this);
        // Negative ids mean nothing was passed, so no lookup is made and transaction and group
        // stay null.
        if (txnId >= 0) {
            transaction = database.getTransaction(txnId);
        }
        if (groupId >= 0) {
            group = database.getGroup(groupId);
        }

        // For a logged-in user, this starts the activity whose class is named by d9_2.x, using
        // request code 4481. onActivityResult finishes this screen unless that activity returns
        // RESULT_OK. If the class cannot be found, the stack trace is printed and setup goes on.
        if(CurrentUserProvider.isLoggedIn(getApplicationContext())) {
            try {
                Class cls = Class.forName(d9_2.x);
                startActivityForResult(new Intent(CreateGroupActivity.this, cls), 4481);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Each view is looked up by id through requireView, so a layout missing any listed id
        // fails here with a named NullPointerException. Lookups with no assignment are made only
        // for that check.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_group_create_layout, null, false);
        EditText groupNameField = requireView(view, R.id.AGCLGroupName);
        LinearLayout groupNameLayout = requireView(view, R.id.AGCLGroupNameLL);
        requireView(view, R.id.AGCLGroupPrivateInfo);
        requireView(view, R.id.AGCLGroupPrivateTitle);
        requireView(view, R.id.AGCLGroupSharedInfo);
        requireView(view, R.id.AGCLGroupSharedTitle);
        LinearLayout infoContainer = requireView(view, R.id.AGCLInfoContainerLL);
        TextView membersCount = requireView(view, R.id.AGCLMembersCount);
        RadioButton privateRadio = requireView(view, R.id.AGCLRadioPrivateGroup);
        RelativeLayout privateRow = requireView(view, R.id.AGCLRadioPrivateGroupRL);
        RadioButton sharedRadio = requireView(view, R.id.AGCLRadioSharedGroup);
        RelativeLayout sharedRow = requireView(view, R.id.AGCLRadioSharedGroupRL);
        Toolbar toolbar = requireView(view, R.id.AGCLToolbar);
        TextView titleView = requireView(view, R.id.AGCLToolbarTitle);
        requireView(view, R.id.STCLScrollContainer);
        FrameLayout backLayout = requireView(view, R.id.flBack);
        ImageView addMemberView = requireView(view, R.id.ivAddGroupMember);
        TextView doneView = requireView(view, R.id.llDone);
        LinearListView contactsListView = requireView(view, R.id.lvSelectedContacts);
        CustomInsetLinearLayout root = (CustomInsetLinearLayout) view;
        binding = new CreateGroupBinding(root, groupNameField, groupNameLayout, infoContainer, membersCount,
                privateRadio, privateRow, sharedRadio, sharedRow, toolbar, titleView, backLayout, addMemberView,
                doneView, contactsListView);
        setContentView(root);
        setSupportActionBar(binding.toolbar);

        binding.backButton.setOnClickListener(new BackNavigationListener(0, this));
        binding.doneButton.setOnClickListener(doneClickListener);


        memberCountView = binding.memberCountView;
        selectedContactsList = binding.selectedContactsList;
        addMemberButton = binding.addMemberButton;

        // selectedContacts is still null on a fresh instance, so a new list is always made here
        // before contacts are added.
        if(selectedContacts == null) {
            selectedContacts = new ArrayList<>();
        }

        // Contacts passed in the intent or restored from saved state
        if(contactInfos != null) {
            for (ContactInfo info : contactInfos) {
                Contact contact = new Contact(info);
                selectedContacts.add(contact);
            }
        }

        // Each row's view tag must hold its ContactViewHolder; a click on a view with no tag does
        // nothing.
        View.OnClickListener removeContactClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object obj = view.getTag();
                if (obj != null) {
                    ContactAdapter.ContactViewHolder itemToBeDeleted = (ContactAdapter.ContactViewHolder) obj;

                    ConfirmationBottomSheet confirmationBSD = ConfirmationBottomSheet.Builder
                            .newInstance("Remove " + itemToBeDeleted.contact.getDisplayName() + " from group?", null, false);
                    confirmationBSD.setNegativeButton(getString(R.string.cancel), new DismissListener());
                    // Inside this anonymous class, this is the click listener, not the activity,
                    // so RemoveContactListener gets the listener instance.
                    confirmationBSD.setPositiveButton(getString(R.string.ok), new RemoveContactListener(this, itemToBeDeleted));

                    confirmationBSD.show(getSupportFragmentManager(), "ConfirmationBSD");
                }
            }
        };

        contactAdapter = new ContactAdapter(R.layout.split_txn_contact_layout_item, this, removeContactClickListener, selectedContacts);
        selectedContactsList.setAdapter(contactAdapter);

        // Adding a member leaves this screen through onBackPressed, which returns the current
        // selection with RESULT_CANCELED.
        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Proxy action for back navigation
                onBackPressed();
            }
        });

        groupNameContainer = binding.groupNameContainer;
        groupNameInput = binding.groupNameInput;
        groupNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only IME_ACTION_DONE is handled. It runs the same save path as the done button,
                // passing a null view, which that listener never reads.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    doneClickListener.onClick(null);
                    return true;
                }
                return false;
            }
        });

        memberCountView.setText(getResources().getQuantityString(R.plurals.group_member,
                selectedContacts.size(), selectedContacts.size()));
        // A name is asked for only when there are two or more contacts. With one contact,
        // saveGroup makes an unnamed direct group.
        if (selectedContacts.size() > 1) {
            groupNameContainer.setVisibility(View.VISIBLE);
        } else {
            groupNameContainer.setVisibility(View.GONE);
        }

        snackbarContainer = binding.snackbarContainer;

        privateGroupRow = binding.privateGroupRow;
        sharedGroupRadio = binding.sharedGroupRadio;
        privateGroupRadio = binding.privateGroupRadio;

        // Tapping anywhere on a row forwards the click to its radio button, so the row and the
        // button behave alike.
        binding.sharedGroupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedGroupRadio.performClick();
            }
        });
        privateGroupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateGroupRadio.performClick();
            }
        });

        // Without a transaction the title is the create-group string. With one, it uses the place
        // name, or getPos when the place name is null, in upper case: a place name of "Cafe" gives
        // "Split (CAFE)".
        String title = (transaction == null) ? getString(R.string.create_group) :
                "Split (" + ((transaction.getPlaceName() != null) ? transaction.getPlaceName() : transaction.getPos()).toUpperCase() + ")";

        binding.toolbarTitle.setText(title);
        AppLogger.debug(TAG, "----- end of onCreate -----");
    }

    // Looks up a required child view, failing the same way generated view bindings do
    @SuppressWarnings("unchecked")
    private static <T extends View> T requireView(View root, int id) {
        View view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
        }
        return (T) view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        AppLogger.info(TAG, "------onStart-------");
    }

    @Override
    public final void onBackPressed() {
        // The selected contacts go back under "Contact" even on cancel, so the caller can keep any
        // additions or removals. The extra holds Contact objects, while the incoming extra with
        // the same key holds ContactInfo.
        Intent data = new Intent();
        data.putExtra("Contact", selectedContacts);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home item acts like back. Any other item finishes the activity first and
        // then goes to the superclass handler.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        finish();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the login-time launch in onCreate uses 4481; any result other than RESULT_OK closes
        // this screen. Other codes are only logged.
        if(requestCode == 4481) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        } else {
            AppLogger.info(TAG, getString(R.string.unknown_activity_request_code, requestCode));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLogger.info(TAG, "------onSaveInstanceState-------");

        // Ids are taken from the loaded objects, not from txnId and groupId, so an id that failed
        // to load is not saved and reads back as -1.
        if (transaction != null)
            outState.putLong("TxnId", transaction.get_id());

        if(group != null)
            outState.putLong("GroupID", group.get_id());

        if (contactInfos != null)
            outState.putSerializable("Contact", contactInfos);

        outState.putString("Action", action);
        outState.putString("Origin", origin);
    }

    public final View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ArrayList<Group> groups;

            // A second tap during a save, or after finish has begun, is ignored.
            if (CreateGroupActivity.this.isSaving || CreateGroupActivity.this.isFinishing())
                return;

            // Two or more contacts form a named shared group. Exactly one forms a direct group and
            // skips the name check. An empty list only shows a toast.
            if (selectedContacts.size() > 1) {
                // Save group with more than one member (one is the user)
                String enteredGroupName = groupNameInput.getText().toString().trim();
                if (TextUtils.isEmpty(enteredGroupName)) {
                    groupNameInput.requestFocus();
                    groupNameInput.setError(CreateGroupActivity.this.getString(R.string.group_name_required));
                } else {
                    // A null or empty result means no other group has the same members and
                    // privacy, so the group is saved at once.
                    groups = findGroupsWithSameMembers(selectedContacts);
                    if (groups == null || groups.size() == 0) {
                        saveGroup(CreateGroupActivity.this, groupNameInput.getText().toString().trim(),
                                selectedContacts);
                    } else {
                        // When matches exist, the keyboard is hidden and a bottom sheet lists
                        // them. Its button can create the new group anyway through
                        // CreateNewGroupListener, and tapping a listed group goes to
                        // DuplicateGroupClickListener.
                        inputMethodManager.hideSoftInputFromWindow(groupNameInput.getApplicationWindowToken(),
                                0);

                        duplicateGroups = findGroupsWithSameMembers(selectedContacts);

                        final BottomSheetDialog dialog = new BottomSheetDialog(CreateGroupActivity.this,
                                R.style.BottomSheetDialogStyle);
                        View contentView = LayoutInflater.from(CreateGroupActivity.this)
                                .inflate(R.layout.duplicate_group_dialog, null, false);

                        Button createNewButton = requireView(contentView, R.id.DGDCreateNew);
                        LinearListView groupsListView = requireView(contentView, R.id.DGDList);
                        TextView titleView = requireView(contentView, R.id.DGDTitle);
                        LinearLayout dialogRoot = (LinearLayout) contentView;

                        duplicateTitle = titleView;
                        duplicateList = groupsListView;
                        dialog.setContentView(dialogRoot);
                        dialog.show();

                        createNewButton.setOnClickListener(new CreateNewGroupListener(CreateGroupActivity.this, dialog));

                        if (duplicateGroups !=null && duplicateGroups.size() > 0) {
                            duplicateTitle.setVisibility(View.VISIBLE);
                            duplicateList.setVisibility(View.VISIBLE);
                            ArrayList duplicateContacts = new ArrayList<>(duplicateGroups.size());
                            for (Group g : duplicateGroups) {
                                // Each duplicate group is mapped to a list item for the current
                                // user, so the same ContactAdapter can show groups in the
                                // recent-item layout.
                                duplicateContacts.add(GroupItemMapper.map(CreateGroupActivity.this , g, CurrentUserProvider.getCurrentUser(CreateGroupActivity.this)));
                            }

                            ContactAdapter contactAdapter = new ContactAdapter(R.layout.split_txn_recent_layout_item,
                                    CreateGroupActivity.this, null, duplicateContacts);

                            duplicateList.setAdapter(contactAdapter);
                            duplicateList.setOnItemClickListener(new DuplicateGroupClickListener(CreateGroupActivity.this));
                        }
                    }
                }
            } else if (selectedContacts.size() == 1) {

                // For a single contact, an existing matching group is reused: the first match is
                // returned to the caller without creating anything.
                groups = findGroupsWithSameMembers(selectedContacts);
                if (groups == null || groups.size() < 1) {
                    saveGroup(CreateGroupActivity.this, null, selectedContacts);
                    return;
                }
                AppLogger.debug(TAG, "Found a dup Group " + groups.size());
                createOrReturnGroup(groups.get(0), false);
            } else {
                Toast.makeText(CreateGroupActivity.this, getString(R.string.no_group_members_selected), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Builds or updates the group from the selected members and starts the create request. A blank
     * name is accepted only for a single member; with any other count it returns without doing
     * anything.
     */
    public static void saveGroup(CreateGroupActivity createGroupActivity, String groupName,
                          ArrayList<Contact> selectedMembers) {

        if(TextUtils.isEmpty(groupName) && selectedMembers.size() != 1)
            return;
        // A new group with one member becomes type 1 named "DIRECT"; one with more members becomes
        // type 2 with the entered name.
        if(createGroupActivity.group == null) {
            if (selectedMembers.size() == 1) {
                createGroupActivity.group = new Group("DIRECT", 1);
            } else {
                createGroupActivity.group = new Group(groupName, 2);
            }
        }else{
            // On an existing group, the type moves to 2 when there are several members or it is
            // already 2, so a shared group never falls back to direct. A type 1 group with three
            // members becomes type 2. One member on a type 1 group stays 1.
            if(selectedMembers.size() > 1 || createGroupActivity.group.getType() == 2) {
                createGroupActivity.group.setType(2);
            }else if(selectedMembers.size() == 1 && createGroupActivity.group.getType() == 1){
                createGroupActivity.group.setType(1);
            }
            // Old members are cleared before the current ones are added, so removed contacts do
            // not stay in the group. The name is kept when no new name is given.
            createGroupActivity.group.getMembers().clear();
            if (!TextUtils.isEmpty(groupName))
                createGroupActivity.group.setName(groupName);
        }

        createGroupActivity.group.setOwner(CurrentUserProvider.getCurrentUser(createGroupActivity));
        for (Contact contact : selectedMembers) {
            createGroupActivity.group.addMember(new Group.GroupMember(contact));
        }
        // Privacy comes from the private radio button at save time, the same source
        // findGroupsWithSameMembers uses when matching.
        createGroupActivity.group.setPrivateGroup(createGroupActivity.privateGroupRadio.isChecked());

        createGroupActivity.createOrReturnGroup(createGroupActivity.group, true);

    }

    /**
     * With create false, it returns the given group's id with RESULT_OK and finishes. With create
     * true, it sends the group to the server through GroupCreateTask, unless a save is already
     * running.
     */
    public final void createOrReturnGroup(Group group, boolean create) {
        if (create) {
            if(isSaving) {
                return;
            }

            // The flag is set before the task starts and cleared in its callback, which also
            // enables the name field again after the failure path.
            isSaving=true;
            AnalyticsTracker.getInstance(this).track(
                    new AnalyticsEvent.GroupCreatedEvent(group.getMembers().size(), group.isPrivateGroup()));

            new ApiClient.GroupCreateTask(this, group, database, new ApiClient.ApiCallback() {
                @Override
                public void onResult(int errorCode, Bundle data) {
                    if(snackbar != null) {
                        // The progress snackbar made below is taken down and its reference
                        // cleared, so a later request starts with no stale snackbar.
                        snackbar.b(3);
                        snackbar = null;
                    }
                    groupNameInput.setEnabled(true);
                    isSaving = false;

                    // Error code 0 always finishes the activity. RESULT_OK with the id is set only
                    // when the data holds a GroupId other than -1. If this activity is the task
                    // root, GroupViewActivity is opened for the new group so the user does not
                    // land outside the app.
                    if (errorCode == 0) {
                        if(data != null) {
                            long groupId = data.getLong("GroupId", -1);
                            if (groupId != -1) {
                                Intent intent = new Intent();
                                intent.putExtra("GroupId", groupId);
                                setResult(RESULT_OK, intent);
                                if(isTaskRoot()) {
                                    Intent voothiKarupu = new Intent(CreateGroupActivity.this,
                                            GroupViewActivity.class);
                                    voothiKarupu.putExtra("GroupID", groupId);
                                    startActivity(voothiKarupu);
                                }
                            }
                        }
                        finish();
                    }else if(data != null) {
                        final String errorString = data.getString("ErrorString", null);
                        AppLogger.debug(TAG, errorString);
                        Snackbar.make(snackbarContainer, errorString, BaseTransientBottomBar.LENGTH_SHORT).show();
                    }
                }
            }).executeOnExecutor(ApiClient.getExecutor());

            // These run right after the task is handed to the executor: an indefinite snackbar
            // shows progress, and the name field is locked until the callback.
            snackbar = Snackbar.make(snackbarContainer, R.string.split_txn_create_group, BaseTransientBottomBar.LENGTH_INDEFINITE);
            snackbar.show();
            groupNameInput.setEnabled(false);

        } else {
            Intent intent = new Intent();
            intent.putExtra("GroupId", group.get_id());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Builds a search group of the current user plus each given contact, with privacy from the
     * radio button. It then returns every stored group with the same members and the same privacy.
     * It returns null, not an empty list, when nothing matches, so callers must check both.
     */
    public final ArrayList<Group> findGroupsWithSameMembers(ArrayList<Contact> orderedList) {

        AppLogger.debug(TAG, "Getting groups with same members");

        Group searchGroup = new Group("", 2);
        searchGroup.addMember(CurrentUserProvider.getCurrentUser(this));
        for (Contact contact : orderedList) {
            searchGroup.addMember(new Group.GroupMember(contact));
        }
        searchGroup.setPrivateGroup(privateGroupRadio.isChecked());

        ArrayList<Group> groups = null;
        for (Group g : database.getAllGroups()) {
            if (Group.doesContainSameMembers(g, searchGroup) &&
                    g.isPrivateGroup() == searchGroup.isPrivateGroup()) {
                // The group being edited matches its own members, so it is skipped by UUID to
                // avoid reporting itself as a duplicate.
                if (group != null && TextUtils.equals(group.getUUID(), g.getUUID())) {
                    continue;
                }
                if(groups == null)
                    groups = new ArrayList<>();
                groups.add(g);
            }
        }
        return groups;
    }

    /**
     * The two radio buttons sit in separate rows, so checking one here unchecks the other.
     * Unchecking a button changes nothing else.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        if (view.getId() == R.id.AGCLRadioPrivateGroup) {
            if (checked) {
                sharedGroupRadio.setChecked(false);
            }
        } else if (view.getId() == R.id.AGCLRadioSharedGroup) {
            if (checked) {
                privateGroupRadio.setChecked(false);
            }
        }
    }
}
