/*
 * Backs a RecyclerView of ContactInfo entries that mixes section headers, contact rows and an
 * optional caller-supplied custom view. getItemViewType picks the row kind for each item, and
 * onCreateViewHolder builds the matching holder. Each holder takes the click listeners when it is
 * created and stores itself as its view's tag, so a click handler can get the holder and its bound
 * contact back from the clicked view. onBindViewHolder fills a contact row from its ContactInfo,
 * highlights the current search query, shows "You" for the user's own number and caches looked-up
 * photos on the contact.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.payments.Instrument;

import java.util.ArrayList;

public class ContactRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "ContactRecyclerAdapter";

    /**
     * The constructor stores the caller's list itself, not a copy, so later edits to it show after
     * a notify call. mSelfNumber is compared with each contact's phoneNo to label the user's own
     * row.
     */
    private ArrayList<ContactInfo> mContacts; private String mSelfNumber;

    private LayoutInflater mInflater = null; private Context mContext;

    private View.OnClickListener mItemClickListener, mDeleteClickListener = null;
    private View.OnLongClickListener mItemLongClickListener = null;
    private ICustomViewInterface mCustomViewInterface;
    private boolean showBankSubIcon=false;
    private String mQuery;

    public ContactRecyclerAdapter(Context context, ArrayList<ContactInfo> contacts) {
        super();
        mContext = context;
        mContacts = contacts; mInflater = LayoutInflater.from(context);
        mSelfNumber = Otp.isVerificationRequired(context)? "" : Otp.getSelf().number;
        setHasStableIds(true);
        // Overwrites the value assigned above, so the self number is Otp.getSelf().number when
        // that exists and an empty string otherwise. A contact with a null phoneNo then never
        // matches it in TextUtils.equals.
        if (Otp.getSelf() != null)
            mSelfNumber = Otp.getSelf().number;
        else
            mSelfNumber = "";
    }

    /**
     * Listeners are copied into each holder when it is created, so they must be set before the
     * list first lays out. Holders created earlier keep the listener they were given.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        mItemClickListener = listener;
    }
    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    /**
     * The query is only read while binding, so rows already on screen keep their old highlight
     * until they are bound again.
     */
    public void setQuery(String query) {
        mQuery = query;
    }

    /**
     * Some child views may be missing from the layout; phoneNo, photo, delete and selectionStatus
     * are null-checked during binding.
     */
    public class ContactHolder extends RecyclerView.ViewHolder {
        View row;
        public ContactInfo contact;
        TextView name;
        TextView phoneNo;
        ImageView photo;
        ImageView delete;
        ImageView selectionStatus;

        public ContactHolder(View v) {
            super(v);

            row = v;
            name = (TextView) v.findViewById(R.id.name);
            phoneNo = (TextView) v.findViewById(R.id.phonenumber);
            photo = (ImageView) v.findViewById(R.id.photo);
            delete = (ImageView) v.findViewById(R.id.delete);
            selectionStatus = (ImageView) v.findViewById(R.id.selection_status_icon);
            // The tag lets the shared click listeners reach the holder, and through it the bound
            // contact, from the clicked view.
            v.setTag(this);

            v.setOnClickListener(mItemClickListener);
            if(mItemLongClickListener!=null)
                v.setOnLongClickListener(mItemLongClickListener);

            if(mDeleteClickListener != null && delete != null) {
                delete.setTag(this);
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(mDeleteClickListener);
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        View view;private TextView header;
        /**
         * Header rows also get the item click listener and a tag, so a tap on a header reaches the
         * same handler as a contact tap, which can tell them apart by the tag's type.
         */
        public ContactInfo contact; public HeaderViewHolder(View v) {
            super(v); view = v;
            header = (TextView) v.findViewById(R.id.header);
            header.setBackgroundDrawable(null);
            v.setTag(this);
            v.setOnClickListener(mItemClickListener);
        }
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        View view;
        public ContactInfo contact; public CustomViewHolder(View v) {
            super(v); view = v;
        }
    }

    /**
     * Fallback for any unknown view type: an empty plain View that binding leaves untouched.
     */
    private class VoidHolder extends RecyclerView.ViewHolder { private VoidHolder(View v) { super(v);v.setTag(this);}}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        switch (viewType){
            case 0:
                v = mInflater.inflate(R.layout.header, viewGroup, false);
                return new HeaderViewHolder(v);
            case 1:
                v = mInflater.inflate(R.layout.contact_info, viewGroup, false);
                return new ContactHolder(v);
            case 2:
                v = mCustomViewInterface.getCustomView();
                return new CustomViewHolder(v);
            default:
                return new VoidHolder(new View(mContext));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A custom view is chosen only when an interface is present. For example, a contact with
        // both useCustomView and isHeader set becomes type 2 with an interface and type 0 without
        // one.
        ContactInfo contact = mContacts.get(position);
        // 0 = header, 1 = contact row, 2 = custom view
        return contact.useCustomView && mCustomViewInterface != null ? 2 : contact.isHeader ?
                0 : 1;
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so with stable ids an item's id changes whenever an item before it
        // is inserted or removed.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactInfo contact;

        // Holders are matched by class, so a VoidHolder falls through every branch and stays
        // empty.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            contact = mContacts.get(position);
            headerHolder.contact = contact;
            headerHolder.header.setText(contact.displayName);
        } else if (holder instanceof CustomViewHolder) {
            CustomViewHolder customViewHolder = (CustomViewHolder) holder;
            contact = mContacts.get(position);
            customViewHolder.contact = contact;
         }else if (holder instanceof ContactHolder) {
            ContactHolder holder_ = (ContactHolder) holder;
            contact = mContacts.get(position);

            holder_.contact = contact;

            if (holder_.phoneNo != null) {
                // The VPA takes precedence over the phone number on the second line. The query is
                // highlighted in black in whichever one is shown, and the line is hidden when both
                // are empty.
                if (!TextUtils.isEmpty(holder_.contact.vpa)) {
                    if (!TextUtils.isEmpty(mQuery)) {
                        holder_.phoneNo.setText(Util.getSpannableText(holder_.contact.vpa, mQuery, Color.BLACK));
                    } else {
                        holder_.phoneNo.setText(holder_.contact.vpa);
                    }
                    holder_.phoneNo.setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(holder_.contact.phoneNo)) {
                    if (!TextUtils.isEmpty(mQuery)) {
                        holder_.phoneNo.setText(Util.getSpannableText(holder_.contact.phoneNo, mQuery, Color.BLACK));
                    } else {
                        holder_.phoneNo.setText(holder_.contact.phoneNo);
                    }
                    holder_.phoneNo.setVisibility(View.VISIBLE);
                } else {
                    holder_.phoneNo.setVisibility(View.GONE);
                }
            }

            // Without a display name, a layout that has a phone line shows "You" or "Unknown",
            // while a layout without one puts the raw phone number in the name field.
            if (TextUtils.isEmpty(holder_.contact.displayName)) {
                if (holder_.phoneNo != null) {
                    if (TextUtils.equals(holder_.contact.phoneNo, mSelfNumber)) {
                        holder_.name.setText("You");
                    } else {
                        holder_.name.setText("Unknown");
                    }
                } else {
                    holder_.name.setText(holder_.contact.phoneNo);
                }
            }else{
                // The self check runs first, so the user's row reads "You" even during a search.
                // Query highlighting in material_blue camel-cases only locally stored contacts,
                // and bank-account names are shown as stored.
                if(TextUtils.equals(holder_.contact.phoneNo, mSelfNumber)){
                    holder_.name.setText("You");
                }else if (!TextUtils.isEmpty(mQuery)){
                    if(contact.contactExistLocally){
                        holder_.name.setText(Util.getSpannableText(Util.toCamelCaseName(holder_.contact.displayName), mQuery,
                                mContext.getResources().getColor(R.color.material_blue)));
                    }else{
                        holder_.name.setText(Util.getSpannableText(holder_.contact.displayName, mQuery, mContext.getResources()
                                .getColor(R.color.material_blue)));
                    }
                }else if(holder_.contact.isBankAccount){
                    holder_.name.setText(holder_.contact.displayName);
                } else {
                    holder_.name.setText(Util.toCamelCaseName(holder_.contact.displayName));
                }
            }
            // Photo sources are tried in this order: a thumbnail already cached on the contact; a
            // contact photo looked up at 24dp (48 px at density 2.0) and then cached; a
            // placeholder for instruments, colored by _id; otherwise no image, so a reused row
            // drops its old photo.
            if (holder_.photo != null && holder_.contact.thumbnail != null) {
                holder_.photo.setImageDrawable(holder_.contact.thumbnail);
            } else if (holder_.photo != null && holder_.contact.thumbnailId > 0){
                Resources resources = mContext.getResources();
                float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
                holder_.contact.thumbnail = ContactsUtil.contactPhotoLookup(mContext, holder_.contact.thumbnailId, size);
                holder_.photo.setImageDrawable(holder_.contact.thumbnail);
            } else if(holder_.photo != null && !TextUtils.isEmpty(holder_.contact.instrumentUUID)) {
                holder_.contact.thumbnail = WalnutResourceFactory.getFilledDrawable(mContext, R.drawable.photo5, ContextCompat.getColor(mContext,Instrument.getCardColor(holder_.contact._id)));
                holder_.photo.setImageDrawable(holder_.contact.thumbnail);
            } else if (holder_.photo != null) {
                holder_.photo.setImageDrawable(null);
            }

            if (holder_.delete != null) {
                if (!TextUtils.isEmpty(holder_.contact.instrumentUUID) && mDeleteClickListener != null)
                    holder_.delete.setVisibility(View.VISIBLE);
                else
                    holder_.delete.setVisibility(View.GONE);
            }
            if(holder_.selectionStatus != null){
                if(holder_.contact.isSelected){
                    holder_.selectionStatus.setVisibility(View.VISIBLE);
                }else
                {
                    holder_.selectionStatus.setVisibility(View.GONE);
                }
            }
            // Set on every bind because holders move between contacts with and without the
            // underline flag.
            if (holder_.contact.hasUnderline) {
                holder_.row.setBackgroundResource(R.drawable.border_bottom);
            } else {
                holder_.row.setBackgroundResource(R.drawable.ripple);
            }

            // Runs after the selection block and can override it. A bank account with the sub icon
            // turned on shows the bank icon, and any other unselected row hides the icon.
            if(showBankSubIcon && holder_.contact.isBankAccount){
                holder_.selectionStatus.setImageResource(R.drawable.ic_account_balance_nickel_24dp);
                holder_.selectionStatus.setVisibility(View.VISIBLE);
            }else if(!holder_.contact.isSelected){
                holder_.selectionStatus.setVisibility(View.GONE);
            }
        }
    }

    public void showBankSubIcon(boolean show)
    {
        showBankSubIcon = show;
    }

    public interface ICustomViewInterface{
        abstract public View getCustomView();
    }
}
