/*
 * Lists contacts with their settlement balance in a ListView, along with optional reminder, settle
 * and pay buttons and an embedded list of per-group balances. getView builds a ContactHolder once
 * per inflated row, wiring the click listeners and a FriendGroupAdapter, and then on every call
 * rebinds the name, amount, colours and button visibility from the Contact. The sign of
 * Contact.amount picks one of three states: they owe you, you owe, or settled. The listener
 * setters only affect rows inflated after they are called, so they must run before the list first
 * draws.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.GroupBalance;
import com.evdevio.walnut.app.components.Util;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.util.ArrayList;

public class SettlementContactAdapter extends ArrayAdapter<Contact> implements Filterable {

    private static final String TAG = "SettlementContactAdapter";

    private ArrayList<Contact> mContacts;
    LinearListView.OnItemClickListener mGroupClickListener;
    private View.OnClickListener mItemClickListener;
    private View.OnClickListener mReminderClickListener;
    private View.OnClickListener mSettleClickListener;
    private View.OnClickListener mWalnutPayClickListener;
    private LayoutInflater mInflater;
    private int mLayoutResId;
    private Context mContext;
    /**
     * Stored by setPaymentEnabled but not read by getView.
     */
    private boolean mPaymentEnabled = false;
    private NumberFormat nf;
    /**
     * Resolved once in the constructor: blue for amounts owed to you, red for amounts you owe, and
     * a third colour for settled rows.
     */
    private int mSettledColor, mYouOweColor, mYouGetColor;

    public SettlementContactAdapter(Context context, int resource, ArrayList<Contact> contacts, View.OnClickListener listener) {
        // The list is not passed to ArrayAdapter, whose own list stays empty; getItem and getCount
        // are overridden to read mContacts instead.
        super(context, resource);
        mInflater = LayoutInflater.from(context);
        mItemClickListener = listener;
        mContext = context;
        mContacts = contacts;
        mLayoutResId = resource;
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        mYouOweColor = ContextCompat.getColor(mContext, R.color.turkish_red);
        mYouGetColor = ContextCompat.getColor(mContext, R.color.dark_electric_blue);
        mSettledColor = ContextCompat.getColor(mContext, R.color.category_books_color);
    }

    /**
     * Handed to each row's group list only when the row is inflated, so it must be set before rows
     * are created.
     */
    public void setOnGroupClickListener(LinearListView.OnItemClickListener listener)
    {
        mGroupClickListener = listener;
    }

    public void setOnReminderClickListener(View.OnClickListener listener)
    {
        mReminderClickListener = listener;
    }

    public void setOnSettleClickListener(View.OnClickListener listener)
    {
        mSettleClickListener = listener;
    }

    public void setOnWalnutPayClickListener(View.OnClickListener listener)
    {
        mWalnutPayClickListener = listener;
    }

    public void setPaymentEnabled(boolean paymentEnabled)
    {
        mPaymentEnabled = paymentEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutResId, parent, false);
            holder = new ContactHolder();
            holder.name = convertView.findViewById(R.id.contact_display_name);
            holder.privateGroups = convertView.findViewById(R.id.group_label);
            holder.youOwe = convertView.findViewById(R.id.tv_you_owe);
            holder.owesYou = convertView.findViewById(R.id.tv_owes_you);
            holder.amount = convertView.findViewById(R.id.contact_amount);
            holder.photo = convertView.findViewById(R.id.contact_photo);
            // The layout's original image is saved here so rows with no thumbnail can go back to
            // it after showing another contact's photo.
            if(holder.photo != null)
                holder.defaultPhoto = holder.photo.getDrawable();
            holder.reminder = convertView.findViewById(R.id.contact_reminder);
            holder.settle = convertView.findViewById(R.id.contact_settle);
            holder.walnutpay = convertView.findViewById(R.id.contact_walnutpay);
            // Each button's tag is the holder, so its listener can read holder.contact, which is
            // refreshed on every bind.
            if(holder.reminder != null && mReminderClickListener != null) {
                holder.reminder.setTag(holder);
                holder.reminder.setOnClickListener(mReminderClickListener);
            }
            if(holder.settle != null && mSettleClickListener != null) {
                holder.settle.setTag(holder);
                holder.settle.setOnClickListener(mSettleClickListener);
            }
            if(holder.walnutpay != null && mWalnutPayClickListener != null) {
                holder.walnutpay.setTag(holder);
                holder.walnutpay.setOnClickListener(mWalnutPayClickListener);
            }
            holder.groups = convertView.findViewById(R.id.contact_groups);
            // Each row owns its own balance list and FriendGroupAdapter; later binds refill that
            // list instead of building a new adapter.
            if(holder.groups != null) {
                holder.groupBalances = new ArrayList<>();
                holder.groupAdapter = new FriendGroupAdapter(mContext, R.layout.friend_group_item, holder.groupBalances);
                holder.groups.setOnItemClickListener(mGroupClickListener);
                holder.groups.setAdapter(holder.groupAdapter);
            }
            convertView.setTag(holder);
            convertView.setOnClickListener(mItemClickListener);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }

        holder.contact = getItem(position);

        // Contacts without a display name are shown by phone number.
        if(TextUtils.isEmpty(holder.contact.getDisplayName()))
            holder.name.setText(holder.contact.getPhoneNo());
        else
            holder.name.setText(holder.contact.getDisplayName());

        if(holder.amount != null) {
            // Amounts that Util.isAmountSame counts as equal to 0 fall through to the settled
            // branch even if slightly positive or negative; for example 250 shows as 250 in blue
            // with "owes you" and the settle button.
            if(holder.contact.amount > 0 && !Util.isAmountSame(holder.contact.amount, 0)) {
                holder.amount.setText(nf.format(Math.abs(holder.contact.amount)));
                holder.amount.setTextColor(mYouGetColor);
                holder.owesYou.setVisibility(View.VISIBLE);
                holder.youOwe.setVisibility(View.GONE);
                // The reminder view's presence stands for all three buttons, which this code then
                // shows or hides together; private-group contacts get no reminder.
                if(holder.reminder != null) {
                    int vis = View.VISIBLE;
                    if(holder.contact.isPrivateGroup)
                        vis = View.GONE;
                    if(!holder.contact.isPrivateGroup)
                        vis = View.VISIBLE;
                    holder.reminder.setVisibility(vis);
                    holder.settle.setVisibility(View.VISIBLE);
                    holder.walnutpay.setVisibility(View.GONE);
                }
            } else if(holder.contact.amount < 0 && !Util.isAmountSame(holder.contact.amount, 0)) {
                holder.amount.setText(nf.format(Math.abs(holder.contact.amount)));
                holder.amount.setTextColor(mYouOweColor);
                holder.owesYou.setVisibility(View.GONE);
                holder.youOwe.setVisibility(View.VISIBLE);
                if(holder.reminder != null) {
                    holder.reminder.setVisibility(View.GONE);
                    holder.settle.setVisibility(View.GONE);
                    holder.walnutpay.setVisibility(View.VISIBLE);
                }
            } else {
                holder.amount.setTextColor(mSettledColor);
                holder.youOwe.setVisibility(View.GONE);
                holder.amount.setText("Settled");
                holder.owesYou.setVisibility(View.GONE);
                if(holder.reminder != null) {
                    holder.reminder.setVisibility(View.GONE);
                    // A near-zero total with group balances still shows the amount with a prompt
                    // to settle and the settle button, while one with no group balances simply
                    // shows "Settled".
                    if(holder.contact.groupBalances.size() > 0) {
                        holder.settle.setVisibility(View.VISIBLE);
                        holder.amount.setText(nf.format(Math.abs(holder.contact.amount)) + ", go ahead settle this");
                        holder.owesYou.setVisibility(View.VISIBLE);
                    } else {
                        holder.settle.setVisibility(View.GONE);
                        holder.amount.setText("Settled");
                        holder.owesYou.setVisibility(View.GONE);
                    }
                    holder.walnutpay.setVisibility(View.GONE);
                }
            }
        }

        if(holder.privateGroups != null) {
            if(holder.contact.isPrivateGroup)
                holder.privateGroups.setVisibility(View.VISIBLE);
            else
                holder.privateGroups.setVisibility(View.GONE);
        }

        // The photo shows the contact's thumbnail, or the layout's original image when it has none.
        if(holder.photo != null && holder.contact.getThumbnail() != null)
            holder.photo.setImageDrawable(holder.contact.getThumbnail());
        else if(holder.photo != null)
            holder.photo.setImageDrawable(holder.defaultPhoto);

        if(holder.groups != null) {
            // The shared list is cleared and refilled from the Contact before notifying, so the
            // embedded list never mixes in a recycled row's groups.
            holder.groupBalances.clear();
            holder.groupBalances.addAll(holder.contact.groupBalances);
            // The bottom margin is zeroed when there are no groups; nothing here sets it back when
            // a recycled row later has groups.
            if(holder.contact.groupBalances.size() == 0)
                ((ViewGroup.MarginLayoutParams)holder.groups.getLayoutParams()).bottomMargin = 0;
            holder.groupAdapter.notifyDataSetChanged();
        }

        return convertView;
    }

    @Override
    public Contact getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    public class ContactHolder {
        TextView name;
        TextView privateGroups;
        TextView youOwe;
        TextView owesYou;
        ImageView photo;
        Drawable defaultPhoto;
        TextView amount;
        LinearListView groups;
        FloatingActionButton reminder;
        FloatingActionButton settle;
        FloatingActionButton walnutpay;
        ArrayList<GroupBalance> groupBalances;
        FriendGroupAdapter groupAdapter;
        public Contact contact;
    }
}
