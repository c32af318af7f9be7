/*
 * Binds Group objects into rows of a LinearListView. Each row shows a display name, an avatar, the
 * net amount you owe or get, a message, a progress bar while group.fetching is set, a privacy icon
 * and a divider. getView does all the binding. notifyItemChanged and notifyItemRemoved act on one
 * of the LinearListView's existing child views, rebinding or removing it without rebuilding the
 * list. The context must be an Activity, since getView takes its layout inflater from it.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.linearlistview.LinearListView;
import com.garvanix.upisdk.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class GroupAdapter extends ArrayAdapter<Group> {
    private static final String TAG = "GroupAdapter";

    Context context;
    ArrayList<Group> data;
    DBHelper dbHelper;
    private NumberFormat nf;
    /**
     * notifyItemChanged and notifyItemRemoved touch this list's children; its child indexes are
     * taken to match positions in data.
     */
    private LinearListView mGroupList;
    private LinearListView.OnItemClickListener mFriendClickListener;

    public GroupAdapter(Context context, ArrayList<Group> data, LinearListView groupList) {
        super(context, R.layout.group_row_item, data);
        this.context = context;
        this.data = data;
        mGroupList = groupList;
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        dbHelper = WalnutApp.getInstance().getDbHelper();
        Log.d(TAG, "Initialised of length: " + data.size());
    }

    public void setOnFriendClickListener(LinearListView.OnItemClickListener friendClickListener) {
        mFriendClickListener = friendClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupHolder holder;
        View row = convertView;

        // Inflates only when nothing is recycled; the holder kept in the tag avoids repeated
        // lookups.
        if(row == null) {
            row = ((Activity)context).getLayoutInflater().
                    inflate(R.layout.group_row_item, parent, false);

            holder = new GroupHolder();
            holder.groupIcon = row.findViewById(R.id.gri_icon);
            holder.groupName = row.findViewById(R.id.gri_name);
            holder.groupStatus = row.findViewById(R.id.gri_status);
            holder.message = row.findViewById(R.id.gri_message);
            holder.groupSettleAmount = row.findViewById(R.id.gri_settle_amount);
            holder.highlighterIcon = row.findViewById(R.id.gri_highlighter);
            holder.groupProgress = row.findViewById(R.id.gri_progress);
            holder.privateGroupIcon = row.findViewById(R.id.gfi_grp_privacy);

            holder.divider = row.findViewById(R.id.gfi_divider);

            row.setTag(holder);
        } else {
            holder = (GroupHolder)row.getTag();
        }

        Group group = data.get(position);
        holder.group = group;
        Contact contact = group.convertToContact(context);

        String groupName = group.getName();
        // Types 1 and 5 are named after the first member other than the user. A missing name is
        // filled by a contacts lookup and written back to the member, so later binds skip the
        // lookup. If the name is still empty, the number is shown.
        if(group.getType() == 1 || group.getType() == 5) {
            ArrayList<Group.GroupMember> membersWithoutSelf = group.getMembersWithoutSelf();
            if (membersWithoutSelf.size() != 0) {
                Group.GroupMember groupMember = membersWithoutSelf.get(0);
                if (TextUtils.isEmpty(groupMember.name)) {
                    groupMember.name = ContactsUtil.contactNameLookup(context, groupMember.number);
                }
                if (!TextUtils.isEmpty(groupMember.name))
                    groupName = groupMember.name;
                else
                    groupName = groupMember.number;
            }
        } else {
            // Other types have only their first character capitalised, e.g. trip to goa becomes
            // Trip to goa.
            groupName = groupName.substring(0, 1).toUpperCase() + groupName.substring(1);
        }

        holder.groupName.setText(groupName);
        // The typeface is reset to normal before the flag check because a recycled row may still
        // be bold from an earlier group; flag bit 1 makes the name bold.
        holder.groupName.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        if((group.getFlags() & 1) == 1)
            holder.groupName.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Without a contact thumbnail, the icon is a filled drawable in the group's colour holding
        // the first code point of the display name.
        if(contact == null || contact.getThumbnail() == null) {
            holder.groupIcon.setBackgroundDrawable(WalnutResourceFactory.
                getFilledEmojiDrawable(context, WalnutResourceFactory.getGroupColor(context, group), groupName.codePointAt(0)));
        }
        else
            holder.groupIcon.setImageDrawable((contact.getThumbnail()));

        // The sign of getYouOwe picks the label: -120 shows You get and 120 in blue, 80 shows You
        // owe and 80 in red.
        double groupAmount = group.getYouOwe();

        if(groupAmount < 0.0) {
            holder.groupStatus.setText("You get");
            holder.groupSettleAmount.setTextColor(ContextCompat.getColor(context, R.color.dark_electric_blue));
            holder.groupSettleAmount.setText(nf.format(Math.abs(groupAmount)));
            holder.groupSettleAmount.setVisibility(View.VISIBLE);
        } else if(groupAmount > 0.0) {
            holder.groupStatus.setText("You owe");
            holder.groupSettleAmount.setTextColor(ContextCompat.getColor(context, R.color.turkish_red));
            holder.groupSettleAmount.setText(nf.format(groupAmount));
            holder.groupSettleAmount.setVisibility(View.VISIBLE);
        } else {
            // A zero balance reads Dues settled only when fetching is done and the user's share is
            // positive; otherwise the status is blank, and the amount view is hidden in both
            // cases.
            if(group.fetching == false && group.getYourShare() > 0.0 && groupAmount == 0.0) {
                holder.groupStatus.setText("Dues settled");
                holder.groupSettleAmount.setTextColor(ContextCompat.getColor(context, R.color.txn_text_dark));
                holder.groupSettleAmount.setText(nf.format(0));
                holder.groupSettleAmount.setVisibility(View.GONE);
            } else {
                holder.groupStatus.setText("");
                holder.groupSettleAmount.setVisibility(View.GONE);
            }
        }

        if(!TextUtils.isEmpty(group.getMessage())) {
            holder.message.setText(group.getMessage());
            holder.message.setVisibility(View.VISIBLE);
        } else {
            holder.message.setVisibility(View.GONE);
        }

        // Toggle progressbar if a background process is running
        if(holder.group.fetching)
            holder.groupProgress.setVisibility(View.VISIBLE);
        else
            holder.groupProgress.setVisibility(View.GONE);

        if (holder.group.isPrivateGroup()) {
            holder.privateGroupIcon.setVisibility(View.VISIBLE);
        } else {
            holder.privateGroupIcon.setVisibility(View.GONE);
        }

        // The last row hides its divider, e.g. with 4 groups only position 3 has none.
        if (position == data.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * Rebinds the visible child at this position in place by passing it as convertView, so its
     * holder is reused and nothing is inflated; positions at or beyond the child count are
     * ignored.
     */
    public void notifyItemChanged(int position) {
        if(mGroupList.getChildCount() > position) {
            View v = mGroupList.getChildAt(position);
            if(v != null)
                getView(position, v, null);
        }
    }

    /**
     * Removes only the child view at this position and leaves data untouched, so the caller must
     * keep the list and the views in step.
     */
    public void notifyItemRemoved(int position) {
        if(mGroupList.getChildCount() > position) {
            View v = mGroupList.getChildAt(position);
            if (v != null)
                mGroupList.removeViewAt(position);
        }
    }

    public class GroupHolder {
        public Group group;
        ImageView groupIcon;
        TextView groupStatus;
        ImageView highlighterIcon;
        TextView groupName;
        TextView message;
        TextView groupSettleAmount;
        ProgressBar groupProgress;
        ImageView privateGroupIcon;
        View divider;
    }

}
