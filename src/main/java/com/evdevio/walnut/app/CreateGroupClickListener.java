/*
 * Handles the tap that starts creating a group. If contacts permission is already granted, it
 * opens the member picker for a result. Otherwise it asks for the permission and passes a
 * CreateGroupPermissionListener, which calls this handler again once access is granted.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.view.View;

import com.evdevio.walnut.app.components.ContactsPermissionModel;

class CreateGroupClickListener implements View.OnClickListener {
    final SummaryActivity activity;

    CreateGroupClickListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (ContactsPermissionModel.getInstance().hasContactsPermission(activity)) {
            Intent createGroupIntent = new Intent(activity, SelectGroupMembersActivity.class);
            createGroupIntent.setAction("CreateGroup");
            createGroupIntent.putExtra("Origin", SummaryActivity.class.getSimpleName());
            activity.startActivityForResult(createGroupIntent, 4454);

        } else {
            // The returned listener is kept on the activity and replaces any listener stored there
            // before.
            activity.mPermissionResultListener = ContactsPermissionModel.getInstance()
                    .checkContactsPermission(activity, "Walnut needs access to your contacts to create a new group.",
                            new CreateGroupPermissionListener(this));
        }
    }
}
