/*
 * Backs ListView and dropdown rows that show people with their photo, number and, in group or
 * balance layouts, how much they owe or are owed. It works in one of three set-ups, chosen by
 * factory method. The contacts instance lets ArrayAdapter hold the given list and has a remove
 * button. The balance instance (type 3) serves mContacts directly with a row click listener. The
 * search instance starts empty and is filled by nameFilter. A one-letter query loads matching
 * device contacts into mContacts, and longer queries narrow that list on a word boundary.
 * publishResults then refills the shown rows, dropping the user's own number and excluded numbers.
 * The last query is kept so getView can highlight it in names and numbers.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.upi.Components.UPIUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ContactAdapter extends ArrayAdapter<Contact> implements Filterable
{
	private static final String TAG = ContactAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Source list. Type 3 reads rows from it directly, and the search filter replaces it on each
     * one-letter query and then narrows it.
     */
    private ArrayList<Contact> mContacts;
    private int mLayoutResId;
    /**
     * Contacts whose phone numbers are never added to search results.
     */
    private ArrayList<Contact> mExcludeList;
    private View.OnClickListener mRemoveListener;
    private View.OnClickListener mClickListener;
    private View.OnClickListener mSettleListener;
    private LayoutInflater mInflater;
    private OnSearchResultChanged mOnSearchResultChanged;
    /**
     * 1 for the contacts and search set-ups and 3 for balances. Type 3 changes which list is read
     * and how amounts and pay buttons look.
     */
    private int mAdapterType = 1;
    /**
     * Last query that produced results, highlighted in names and numbers while not empty.
     */
    private String mQuery;
    private NumberFormat nf;
    /**
     * Read once when built. When true, the settle icon is hidden for contacts the user owes.
     */
    private boolean isP2PPaymentEnabled = false;
    private boolean mShowReminder = true;
    /** Whether the rows may be changed: without it no row offers its remove button. */
    public boolean isEditable = true;
    /** Whether the rows are shown as selected. */
    public boolean showSelection = false;

    public void setShowReminder(boolean showReminder)
    {
        mShowReminder = showReminder;
    }

    private ContactAdapter(Context context, int layoutResId, ArrayList<Contact> objects, int adapterType,
						   View.OnClickListener onClickListener)
    {
        // The list is not passed to ArrayAdapter here, so its own store stays empty, and getItem
        // and getCount must read mContacts for type 3.
        super(context, layoutResId);
        mInflater = LayoutInflater.from(context);
        mClickListener = onClickListener;
        mContext = context;
        mContacts = objects;
        mLayoutResId = layoutResId;
        mAdapterType = adapterType;
        this.nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        this.isP2PPaymentEnabled = UPIUtil.isUPIPaymentEnabled(mContext);
    }

    private ContactAdapter(Context context, int layoutResId, ArrayList<Contact> objects,
                           View.OnClickListener remove, int adapterType)
    {
        // Here ArrayAdapter holds the given list, so clear() and add() from the filter change what
        // is shown.
        super(context, layoutResId, objects);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mContacts = objects;
        mLayoutResId = layoutResId;
        mRemoveListener = remove;
        mAdapterType = adapterType;
        this.nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        this.isP2PPaymentEnabled = UPIUtil.isUPIPaymentEnabled(mContext);
    }
	
	public static ContactAdapter getContactsInstance(Context context, int layoutResId, ArrayList<Contact> objects,
													 View.OnClickListener onClickListener)
	{
		// The listener given here becomes the remove-button handler, not a row click listener.
		return new ContactAdapter(context, layoutResId, objects, onClickListener, 1);
	}

    public static ContactAdapter getBalanceInstance(Context context, int layoutResId, ArrayList<Contact> objects,
                                                    View.OnClickListener onClickListener)
    {
        // The only set-up with a row click listener, and the only one that uses type 3.
        return new ContactAdapter(context, layoutResId, objects, 3, onClickListener);
    }

	/**
	 * Picker that starts empty and is filled by the name filter from device contacts. Contacts in
	 * excludeList (e.g. the ones already selected) are left out of the results.
	 */
	public static ContactAdapter getSearchInstance(Context context, int layoutResId, ArrayList<Contact> excludeList)
	{
		// The new empty list is held by ArrayAdapter and also by mContacts, until the first
		// one-letter query replaces mContacts.
		ContactAdapter adapter = new ContactAdapter(context, layoutResId, new ArrayList<Contact>(), null, 1);
		adapter.mExcludeList = excludeList;
		return adapter;
	}

	public void setOnSearchResultChanged(OnSearchResultChanged onSearchResultChanged)
	{
		mOnSearchResultChanged = onSearchResultChanged;
	}

    /**
     * Views are looked up once per inflated row and reused on recycle. Any of them may be null
     * when the layout lacks that view.
     */
    public class ContactHolder
    {
        public Contact contact;
        TextView name;
        TextView phoneNo;
        ImageView photo;
        TextView photoText;
        TextView amount;
        TextView payBtn;
        ImageView remove;
        ImageView arrowBtn;
        ImageView settle;
        ImageView addContact;
        ImageView callContact;
        ImageView privateGroupIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
	{
        ContactHolder contactHolder;
		Contact current;

        if (convertView == null)
        {
            convertView = mInflater.inflate(mLayoutResId, parent, false);
            contactHolder = new ContactHolder();
            contactHolder.name = (TextView) convertView.findViewById(R.id.name);
            contactHolder.phoneNo = (TextView) convertView.findViewById(R.id.phoneno);
            contactHolder.photo = (ImageView) convertView.findViewById(R.id.photo);
            contactHolder.photoText = (TextView) convertView.findViewById(R.id.photo_text);
            contactHolder.amount = (TextView) convertView.findViewById(R.id.group_contact_amount);
            contactHolder.payBtn  = (TextView) convertView.findViewById(R.id.btnPayExp);
            contactHolder.remove = (ImageView) convertView.findViewById(R.id.expgrp_remove);
			contactHolder.settle = (ImageView) convertView.findViewById(R.id.mark_settle);
            contactHolder.addContact  = (ImageView) convertView.findViewById(R.id.btnAddContact);
            contactHolder.callContact  = (ImageView) convertView.findViewById(R.id.btnCallContact);
            contactHolder.arrowBtn = (ImageView) convertView.findViewById(R.id.btnPayArrow);
            contactHolder.privateGroupIcon = (ImageView) convertView.findViewById(R.id.private_group_icon);

            // Shown only when a remove listener exists. Each bind re-checks this along with
            // isEditable.
            if (contactHolder.remove != null)
            {
                contactHolder.remove.setVisibility((mRemoveListener != null) ? View.VISIBLE : View.GONE);
                contactHolder.remove.setOnClickListener(mRemoveListener);
            }

            // The holder is stored on the row so recycled rows skip the findViewById lookups.
            convertView.setTag(contactHolder);

            if (mClickListener != null)
                convertView.setOnClickListener(mClickListener);
        }
        else
            contactHolder = (ContactHolder) convertView.getTag();

        current = getItem(position);
        contactHolder.contact = current;
        if (contactHolder.remove != null)
            contactHolder.remove.setVisibility((mRemoveListener != null && isEditable) ? View.VISIBLE : View.GONE);
        // Every row gets the same activated state, since showSelection applies to the whole list.
        convertView.setActivated(showSelection);

		if (contactHolder.remove != null)
      	  contactHolder.remove.setTag(contactHolder);

		if (contactHolder.settle != null)
		{
			contactHolder.settle.setTag(contactHolder);
			if (mSettleListener != null)
				contactHolder.settle.setOnClickListener(mSettleListener);
		}
        if (contactHolder.phoneNo != null)
        {
	        contactHolder.phoneNo.setVisibility(View.VISIBLE);
	        // With an active query the matching part of the number is highlighted in black. An
	        // empty number hides the view.
	        if (!TextUtils.isEmpty(mQuery))
		        contactHolder.phoneNo.setText(Util.getSpannableText(contactHolder.contact.getPhoneNo(), mQuery, Color.BLACK));
	        else if (!TextUtils.isEmpty(contactHolder.contact.getPhoneNo()))
		        contactHolder.phoneNo.setText(contactHolder.contact.getPhoneNo());
	        else
	        	contactHolder.phoneNo.setVisibility(View.GONE);
        }

        // Name (a layout without a name view shows none)
        if (contactHolder.name == null)
        {
        }
        else if (TextUtils.isEmpty(contactHolder.contact.getDisplayName()))
        {
	        // Without a display name the phone number is shown, or "You" when it is the signed-in
	        // user's own number.
	        if (Otp.getSelf() != null && TextUtils.equals(contactHolder.contact.getPhoneNo(), Otp.getSelf().number))
		        contactHolder.name.setText("You");
	        else
		        contactHolder.name.setText(contactHolder.contact.getPhoneNo());
        }
        else if (Otp.getSelf() != null && TextUtils.equals(contactHolder.contact.getPhoneNo(), Otp.getSelf().number))
        {
            contactHolder.name.setText("You");
        }
	    else
        {
	        // The query is highlighted in the name using the primary dark colour.
	        if (!TextUtils.isEmpty(mQuery))
				contactHolder.name.setText(Util.getSpannableText(contactHolder.contact.getDisplayName(), mQuery,
                        mContext.getResources().getColor(R.color.primary_dark)));
	        else
		        contactHolder.name.setText(contactHolder.contact.getDisplayName());
        }

        //Call Contact
        if (contactHolder.callContact != null)
        {
            // Calling is offered only for contacts saved on the device, and adding only for those
            // that are not, so exactly one of the two buttons shows.
            contactHolder.callContact.setVisibility(contactHolder.contact.isLocal()? View.VISIBLE: View.GONE);
            contactHolder.callContact.setTag(contactHolder);
            contactHolder.callContact.setOnClickListener(callContact);
        }

        //Add Contact
        if (contactHolder.addContact != null)
        {
            contactHolder.addContact.setVisibility(!contactHolder.contact.isLocal()? View.VISIBLE: View.GONE);
            contactHolder.addContact.setTag(contactHolder);
            contactHolder.addContact.setOnClickListener(addToContact);
        }

        //Pic
        if (contactHolder.photo != null && contactHolder.contact.getThumbnail() != null)
        {
            contactHolder.photo.setImageDrawable(contactHolder.contact.getThumbnail());
            contactHolder.photoText.setVisibility(View.GONE);
        }
        else if (contactHolder.photo != null && contactHolder.contact.contactInfo.thumbnailId > 0)
        {
            // The device photo is fetched at 24dp converted to pixels for this screen and kept on
            // contactInfo, so later binds take the first branch if getThumbnail returns it.
            contactHolder.contact.contactInfo.thumbnail = ContactsUtil.contactPhotoLookup(mContext, contactHolder.contact.contactInfo.thumbnailId,
                    TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 24,  mContext.getResources().getDisplayMetrics()));
            contactHolder.photo.setImageDrawable(contactHolder.contact.contactInfo.thumbnail);
            contactHolder.photoText.setVisibility(View.GONE);
        }
        else if (contactHolder.photo != null && !TextUtils.isEmpty(contactHolder.contact.getDisplayName()))
        {
            // codePointAt reads a whole character even when it spans two chars, so a name starting
            // with an emoji keeps its full symbol.
            int actualAscii = contactHolder.contact.getDisplayName().codePointAt(0);
            // The colour comes from the name's length, so names of equal length share a colour.
            contactHolder.contact.contactInfo.thumbnail =
                    WalnutResourceFactory.getFilledEmojiDrawable(mContext,
                            WalnutResourceFactory.getRandomColor(mContext,
                                    contactHolder.contact.getDisplayName().length()), actualAscii);
            contactHolder.photoText.setVisibility(View.GONE);
            contactHolder.photo.setImageDrawable(contactHolder.contact.contactInfo.thumbnail);
        }
        else if (contactHolder.photo != null)
        {
            // With no name the circle's colour comes from the phone number's length, so a number
            // is required here.
            contactHolder.contact.contactInfo.thumbnail =
                    WalnutResourceFactory.getFilledDrawable(mContext, R.drawable.shapes_circle,
                            WalnutResourceFactory.getRandomColor(mContext, contactHolder.contact.getPhoneNo().length()));
            contactHolder.photoText.setVisibility(View.GONE);
            contactHolder.photo.setImageDrawable(contactHolder.contact.contactInfo.thumbnail);
        }

		if(contactHolder.amount != null)
		{
			// A positive amount means the contact owes the user, negative means the user owes
			// them, and zero is settled. For example -250 shows as "You owe " plus 250 formatted
			// by nf.
			if(contactHolder.contact.amount > 0)
			{
                // Balance rows show the bare amount and an arrow instead of the pay button.
                // arrowBtn must exist wherever payBtn does.
                if(mAdapterType == 3)
                {
                    contactHolder.amount.setText(nf.format(contactHolder.contact.amount));
                    if(contactHolder.payBtn != null)
                    {
                        contactHolder.payBtn.setVisibility(View.GONE);
                        contactHolder.arrowBtn.setVisibility(View.VISIBLE);
                    }
                }
                else
                    contactHolder.amount.setText("Owes you " + nf.format(contactHolder.contact.amount));

                if (contactHolder.settle != null)
                {
                    contactHolder.settle.setImageResource(R.drawable.ic_assignment_turned_in_black_24dp);
                    contactHolder.settle.setVisibility(View.VISIBLE);
                }
			}
			else if(contactHolder.contact.amount < 0)
			{
                if(mAdapterType == 3)
                {
                    // Negative amounts are shown as their absolute value, with the direction
                    // carried by wording or by the pay button.
                    contactHolder.amount.setText(""+nf.format(Math.abs(contactHolder.contact.amount)));
                    if(contactHolder.payBtn != null)
                    {
                        contactHolder.arrowBtn.setVisibility(View.GONE);
                        contactHolder.payBtn.setVisibility(View.VISIBLE);
                    }
                }
                else
                    contactHolder.amount.setText("You owe  "+nf.format(Math.abs(contactHolder.contact.amount)));

                if (contactHolder.settle != null)
                {
                    contactHolder.settle.setImageResource(R.drawable.icon_outgoings_comparison);
                    // When in-app payment is on, the settle icon is hidden for debts the user
                    // owes.
                    if(isP2PPaymentEnabled)
                    {
                        contactHolder.settle.setVisibility(View.GONE);
                    }
                    else {
                        contactHolder.settle.setVisibility(View.VISIBLE);
                    }
                }
			}
			else
			{
				contactHolder.amount.setText("Settled");
				if (contactHolder.settle != null)
				{
                    contactHolder.settle.setImageResource(R.drawable.ic_check_grey_24dp);
					contactHolder.settle.setVisibility(View.VISIBLE);
				}
				if(contactHolder.payBtn != null)
				{
                    contactHolder.arrowBtn.setVisibility(View.VISIBLE);
					contactHolder.payBtn.setVisibility(View.GONE);
				}
			}
		}

		if(contactHolder.privateGroupIcon != null){
		    if(contactHolder.contact.isPrivateGroup){
                contactHolder.privateGroupIcon.setVisibility(View.VISIBLE);
            }
            else
                contactHolder.privateGroupIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public Contact getItem(int position)
    {
        // Type 3 bypasses ArrayAdapter's store, which its constructor left empty.
        if (mAdapterType == 3)
            return mContacts.get(position);
        else
            return super.getItem(position);
    }

	@Override
	public int getCount()
	{
		if (mAdapterType == 3)
			return mContacts.size();
		else
			return super.getCount();
	}

	/**
	 * Runs performFiltering on a background thread and publishResults on the UI thread, as
	 * android.widget.Filter does.
	 */
	Filter nameFilter = new Filter()
	{
		@Override
		public String convertResultToString(Object resultValue)
		{
			// The text put into the input when a suggestion is picked is the contact's display
			// name.
			return ((Contact)resultValue).getDisplayName();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			// A null constraint returns zero results, which publishResults treats as "nothing
			// found".
			if (constraint == null) return new FilterResults();

			Log.d(TAG, "Perform filtering on constraint [" + constraint + "]");
			FilterResults results = new FilterResults();
			if (constraint.length() == 1)
			{
				// Each one-letter query reloads mContacts from device contacts that start with
				// that letter. That list is the pool later, longer queries narrow.
				results.values = mContacts = ContactsUtil.getContactsStartingWith(mContext, constraint.toString());
				results.count = mContacts.size();
				Log.d(TAG, "Got contacts #[" + results.count + "]");
			}
			else
			{
				ArrayList<Contact> filteredArray= new ArrayList<>();
				// Pattern.quote makes the typed text literal, and the \b requires it to start a
				// word. "ra" matches "amit rao" but not "karan".
				String regex = ".*(?:\\b)" + Pattern.quote(constraint.toString().toLowerCase()) + ".*";

				// A longer query searches the current mContacts, so it narrows the last one-letter
				// result, or the last narrowing, and finds nothing if no single letter was typed
				// first.
				for (Contact contact : mContacts)
					if (contact.getDisplayName().toLowerCase().matches(regex))
						filteredArray.add(contact);
				results.values = filteredArray;
				results.count = filteredArray.size();
				Log.d(TAG, "Contacts filtered down #[" + results.count + "]");
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Rows are replaced only when something matched and the user's own record is known.
			// Otherwise the shown rows stay as they were.
			if (results != null && results.count > 0 && Otp.getSelf() != null)
			{
				ArrayList<Contact> resultValues = (ArrayList<Contact>) results.values;
				clear();
				mQuery = constraint.toString();

				// Reports found as soon as the filter matched, before the user's own number and
				// excluded numbers are dropped below.
				if (mOnSearchResultChanged != null)
					mOnSearchResultChanged.contactFound(true);

				for (Contact contact : resultValues)
				{
					// Dont show SELF
					if (contact.getPhoneNo().equals(Otp.getSelf().number))
						continue;

					// Filter Exclude list
					boolean exists = false;
					if (mExcludeList != null)
					{
						for (Contact excl : mExcludeList)
						{
							// Exclusion compares phone numbers only, so the same number under
							// another name is still left out.
							if (excl.getPhoneNo().equals(contact.getPhoneNo()))
							{
								exists = true;
								break;
							}
						}
					}
					if (!exists)
						add(contact);
				}
			} else
			{
				if (mOnSearchResultChanged != null)
					if (TextUtils.isEmpty(constraint))
						mOnSearchResultChanged.contactFound(true);
					else
						mOnSearchResultChanged.contactFound(false);
			}
		}
	};

	@Override
	public Filter getFilter()
	{
		return nameFilter;
	}

    View.OnClickListener addToContact = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ContactHolder holder = (ContactHolder) v.getTag();
            Contact contact = holder.contact;

            // Opens the system's new-contact screen, filled with the number and, when present, the
            // name.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            if (!TextUtils.isEmpty(contact.getDisplayName()))
                intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getDisplayName());

            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getPhoneNo());
            mContext.startActivity(intent);
        }
    };

    View.OnClickListener callContact = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ContactHolder holder = (ContactHolder) v.getTag();
            String contact = "tel:"+ holder.contact.getPhoneNo();
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(contact));
            // Starts the dialer only if some app handles tel: links, so devices without one just
            // ignore the tap.
            if (mContext.getPackageManager().resolveActivity(intent, 0) != null)
                mContext.startActivity(intent);
        }
    };

	public interface OnSearchResultChanged
	{
		void contactFound(boolean show);
	}
}
