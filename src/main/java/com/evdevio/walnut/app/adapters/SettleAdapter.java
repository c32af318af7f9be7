/*
 * Shows two-party settlements in a ListView, with one row per Settle naming who pays whom and how
 * much. getView inflates the row layout once per recycled view, caches its child views in a
 * SettleHolder kept as the view tag, and rebinds all fields on every call. The sender and receiver
 * areas carry their Contact as a tag, so the one shared click listener can tell which person was
 * tapped. Amounts are formatted with the app's currency format and their sign picks the arrow
 * icon.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.Settle;

import java.text.NumberFormat;
import java.util.ArrayList;

public class SettleAdapter extends ArrayAdapter<Settle> {

    private static final String TAG = "SettleAdapter";

    private ArrayList<Settle> mSettle;
    private LayoutInflater mInflater;
    private int mLayoutResId;
    private Context mContext;
    private NumberFormat mNf;

    private View.OnClickListener mClicklistener;

    /**
     * The list is passed to ArrayAdapter and also kept here, and the overridden getItem and
     * getCount read it directly.
     */
    public SettleAdapter(Context context, int resource, ArrayList<Settle> settle, View.OnClickListener listener) {
        super(context, resource, settle);
        mContext = context;
        mSettle = settle;
        mLayoutResId = resource;
        mClicklistener = listener;

        // The context is cast to Activity, so this adapter can only be built from an Activity.
        mInflater = ((Activity) context).getLayoutInflater();
        mNf = WalnutApp.getInstance().getCurrencyNumberFormat();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettleHolder holder = null;
        // Views are looked up and listeners attached only when a row is first inflated; recycled
        // rows get the cached holder back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutResId, parent, false);
            holder = new SettleHolder();
            holder.senderLayout = convertView.findViewById(R.id.sender);
            holder.senderPhotoLayout = convertView.findViewById(R.id.sender_photo);
            holder.senderName = convertView.findViewById(R.id.sender_name);
            holder.senderPhoneNo = convertView.findViewById(R.id.sender_phone_no);
            holder.senderPhoto = convertView.findViewById(R.id.sender_photo_image);
            holder.senderPhotoText = convertView.findViewById(R.id.sender_photo_text);

            holder.receiverLayout = convertView.findViewById(R.id.receiver);
            holder.receiverPhotoLayout = convertView.findViewById(R.id.receiver_photo);
            holder.receiverName = convertView.findViewById(R.id.receiver_name);
            holder.receiverPhoneNo = convertView.findViewById(R.id.receiver_phone_no);
            holder.receiverPhoto = convertView.findViewById(R.id.receiver_photo_image);
            holder.receiverPhotoText = convertView.findViewById(R.id.receiver_photo_text);

            holder.amount = convertView.findViewById(R.id.tv_amount);

            holder.settleIcon = convertView.findViewById(R.id.icon_arrow);

            holder.senderLayout.setOnClickListener(mClicklistener);
            holder.receiverLayout.setOnClickListener(mClicklistener);
            holder.senderPhotoLayout.setOnClickListener(mClicklistener);
            holder.receiverPhotoLayout.setOnClickListener(mClicklistener);
            convertView.setTag(holder);
        } else
            holder = (SettleHolder) convertView.getTag();

        holder.settle = getItem(position);
        // Each bind replaces the tags with the current Contacts, so a click on a recycled row
        // reports the person now shown, not the one first bound.
        holder.senderLayout.setTag(holder.settle.sender);
        holder.senderPhotoLayout.setTag(holder.settle.sender);
        holder.receiverLayout.setTag(holder.settle.receiver);
        holder.receiverPhotoLayout.setTag(holder.settle.receiver);

        // An empty display name shows "Unknown"; otherwise Contact.getShortName shortens it.
        if(TextUtils.isEmpty(holder.settle.sender.getDisplayName())) {
            holder.senderName.setText("Unknown");
        }
        else {
            holder.senderName.setText(Contact.getShortName(holder.settle.sender.getDisplayName()));
        }
        holder.senderPhoneNo.setText(holder.settle.sender.getPhoneNo());
        holder.senderPhoneNo.setSelected(true);
        if(holder.settle.sender.getThumbnail() != null) {
            holder.senderPhoto.setImageDrawable(holder.settle.sender.getThumbnail());
            holder.senderPhotoText.setVisibility(View.GONE);
        } else {
            // The image is cleared and the text placeholder shown, so a recycled row does not keep
            // the previous person's photo.
            holder.senderPhoto.setImageDrawable(null);
            holder.senderPhotoText.setVisibility(View.VISIBLE);
        }

        if(TextUtils.isEmpty(holder.settle.receiver.getDisplayName())) {
            holder.receiverName.setText("Unknown");
        }
        else
        {
            holder.receiverName.setText(Contact.getShortName(holder.settle.receiver.getDisplayName()));
        }
        holder.receiverPhoneNo.setText(holder.settle.receiver.getPhoneNo());
        holder.receiverPhoneNo.setSelected(true);
        if(holder.settle.receiver.getThumbnail() != null) {
            holder.receiverPhoto.setImageDrawable(holder.settle.receiver.getThumbnail());
            holder.receiverPhotoText.setVisibility(View.GONE);
        } else {
            holder.receiverPhoto.setImageDrawable(null);
            holder.receiverPhotoText.setVisibility(View.VISIBLE);
        }

        // Layouts without an amount view skip this block, but any layout that has one must also
        // have the arrow icon view.
        if(holder.amount != null)
        {
            // Positive amounts show the formatted value with the green arrow; negative ones show
            // the absolute value, for example -150 shows as 150, with the payment icon; exactly
            // zero shows "Settled" with the grey arrow.
            if(holder.settle.amount > 0) {
                holder.amount.setText(mNf.format(holder.settle.amount));
                holder.settleIcon.setImageResource(R.drawable.ic_expand_arrow_green);
            }
            else if(holder.settle.amount < 0) {
                holder.amount.setText(mNf.format(Math.abs(holder.settle.amount)));
                holder.settleIcon.setImageResource(R.drawable.ic_txn_payment);
            }
            else {
                holder.amount.setText("Settled");
                holder.settleIcon.setImageResource(R.drawable.ic_expand_arrow_grey);
            }
        }

        return convertView;
    }

    @Override
    public Settle getItem(int position) {
        return mSettle.get(position);
    }

    @Override
    public int getCount() {
        return mSettle.size();
    }

    public class SettleHolder {
        RelativeLayout senderLayout;
        FrameLayout senderPhotoLayout;
        TextView senderName;
        TextView senderPhoneNo;
        ImageView senderPhoto;
        TextView senderPhotoText;

        RelativeLayout receiverLayout;
        FrameLayout receiverPhotoLayout;
        TextView receiverName;
        TextView receiverPhoneNo;
        ImageView receiverPhoto;
        TextView receiverPhotoText;

        TextView amount;

        ImageView settleIcon;

        public Settle settle;
    }
}
