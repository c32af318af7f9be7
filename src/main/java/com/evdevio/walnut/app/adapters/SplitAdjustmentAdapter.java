/*
 * Shows one editable row per WalnutMSplit so that a transaction amount can be divided among group
 * members, by typed amounts or by share counts. The constructor builds or reconciles the split
 * list. getView binds each row to a SplitHolder, and mHolders keeps those holders. Typed amounts
 * go through AmountChangeListener, setValues and resetValues, while the plus and minus buttons go
 * through distributeRemainingBalance. Both paths end in evaluateTotal, which tells the listener
 * whether the splits add up. mAmountPerShare is the value of one share, and isAmtSetByCode is
 * shared by all rows so that amounts written by code are not taken as user input.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplit;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitTransaction;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

public class SplitAdjustmentAdapter extends ArrayAdapter<WalnutMSplit> {

    private static final String TAG = "SplitAdjustmentAdapter";
    private int mLayoutResId;
    private Context mContext;
    private ArrayList<WalnutMSplit> mSplits;
    private ArrayList<Contact> mContacts;
    /**
     * Holds one holder per inflated row view, in inflation order, which need not match split
     * order.
     */
    private ArrayList<SplitHolder> mHolders;
    private LayoutInflater mInflater;
    private SplitAdapterListener mSplitListener;
    /**
     * The value of one share: either the smallest positive split amount or the amount divided by
     * the total share count.
     */
    private Double mAmount;
    private Double mAmountPerShare;
    private NumberFormat nf;

    /**
     * Raised just before code calls setText on an amount field, so the text watcher skips that
     * change; the watcher lowers it again after each change it handles.
     */
    boolean isAmtSetByCode = false;

    public interface SplitAdapterListener {
        /**
         * Called with true when the splits add up to the transaction amount, and with balance =
         * amount minus the rounded sum of splits.
         */
        void OnSettlementState(boolean state, double balance);
    }

    /**
     * Create a new instance.
     */
    public SplitAdjustmentAdapter(Context context, int resource, ArrayList<WalnutMSplit> splits, ArrayList<Group.GroupMember> members, Double amount, SplitAdapterListener listener) {
        super(context, resource);
        // Set when an existing split belongs to a number not in the member list, which forces an
        // equal redivision.
        boolean resetAll = false;
        mInflater = LayoutInflater.from(context);
        mLayoutResId = resource;
        mContext = context;
        mSplits = splits;
        mContacts = new ArrayList<>(members.size());
        mHolders = new ArrayList<>(members.size());
        mSplitListener = listener;
        nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(false);
        // With grouping off and exactly two fraction digits, 1234.5 formats as "1234.50"; these
        // strings are later parsed back with Double.valueOf.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        mAmount = amount;

        if(mSplits.size() == 0) {
            //mSplits could be zero when this SplitAdjustmentFragment is used for
            //setting new adjustments, rather than viewing existing adjustments
            mAmountPerShare = mAmount/members.size();

            // Truncates to whole cents: 100 among 3 members gives 33.333... per share, then 33.33.
            double floorPerShare = Math.floor(mAmountPerShare*100)/100;
            //the current user takes what is left after rounding the others' shares down to 2 digits
            double mCurrentUserShareRounded = Math.round(mAmount*100 - (members.size()-1)*floorPerShare*100);
            double currentUserShare = mCurrentUserShareRounded/100;

            // The self split is always placed first; the loop below skips self so that it is not
            // added twice, but still adds a Contact for every member.
            mSplits.add(SplitTransaction.Split.newWalnutSplitInstance(currentUserShare, Otp.getSelf().number));

            for(Group.GroupMember member: members ) {
                mContacts.add(Contact.newInstance(context, member, 0));
                if(member.equals(Otp.getSelf()))continue;
                mSplits.add(SplitTransaction.Split.newWalnutSplitInstance(floorPerShare, member.number));
            }
        } else {
            //mSplits could be non-zero when existing adjustments are being viewed

            //a group member without a split gets one with amount 0
            //if a split belongs to a number that is no longer in the group, all splits are reset
            //to an equal division and the stale splits are kept with amount 0

            ArrayList<WalnutMSplit> splitAdjustmentsToAdd = new ArrayList<>();
            // Maps number to member, so the next pass can find splits whose number is no longer in
            // the member list.
            HashMap<String, Group.GroupMember> groupMembersLookup = new HashMap<>();
            for(Group.GroupMember member: members ) {
                mContacts.add(Contact.newInstance(context, member, 0));
                groupMembersLookup.put(member.number, member);
                boolean inGroup = false;
                // Scans every split with no early exit; any split with a matching number marks the
                // member as covered.
                for(WalnutMSplit split: mSplits) {
                    if( TextUtils.equals(split.getMobileNumber(),member.number ) ) {
                        inGroup = true;
                    }
                }
                if(inGroup == false) {
                    // A member who has no split yet gets one with amount 0, so every member has a
                    // row.
                    splitAdjustmentsToAdd.add(SplitTransaction.Split.newWalnutSplitInstance(0, member.number));
                }
            }

            if(splitAdjustmentsToAdd.size() > 0) {
                mSplits.addAll(splitAdjustmentsToAdd);
            }

            double minShare = Double.MAX_VALUE;
            mAmountPerShare = 0.0;
            ArrayList<WalnutMSplit> splitAdjustmentsToRemove = new ArrayList<>();

            for(WalnutMSplit split: mSplits ) {
                // A split whose number has no member is zeroed and set aside, and the whole
                // division is reset below.
                if(!groupMembersLookup.containsKey(split.getMobileNumber())) {
                    split.setAmount(0.0);
                    splitAdjustmentsToRemove.add(split);
                    resetAll = true;
                    continue;
                }
                // Finds the smallest positive amount, which becomes one share; splits of 50, 25
                // and 25 give a share of 25, so the counts are 2, 1 and 1. If no amount is
                // positive, mAmountPerShare stays 0.
                if(minShare>split.getAmount() && split.getAmount()>0){
                    //the lowest positive amount is taken as one share
                    minShare = split.getAmount();
                    mAmountPerShare = minShare;
                }
            }

            if(resetAll) {

                // Rebuilds the same equal division as a new split list, then appends the stale
                // zero-amount splits at the end so they still show as rows.
                mSplits.clear();
                mAmountPerShare = mAmount/members.size();

                double floorPerShare = Math.floor(mAmountPerShare*100)/100;
                //the current user takes what is left after rounding the others' shares down to 2 digits
                double mCurrentUserShareRounded = Math.round(mAmount*100 - (members.size()-1)*floorPerShare*100);
                double currentUserShare = mCurrentUserShareRounded/100;

                mSplits.add(SplitTransaction.Split.newWalnutSplitInstance(currentUserShare, Otp.getSelf().number));

                for(Group.GroupMember member: members ) {
                    mContacts.add(Contact.newInstance(context, member, 0));
                    if(member.equals(Otp.getSelf()))continue;
                    mSplits.add(SplitTransaction.Split.newWalnutSplitInstance(floorPerShare, member.number));
                }

                mSplits.addAll(splitAdjustmentsToRemove);
            }
        }
    }

    public void updateTransactionAmount(double amount) {
        // Only stores the amount; existing splits and share counts stay as they are until
        // distributeRemainingBalance, resetValues or evaluateTotal runs against the new value.
        mAmount = amount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SplitHolder holder;
        // A new row view gets a new holder, which is added to mHolders; a recycled view keeps its
        // holder and is bound here to the split at this position.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutResId, parent, false);
            holder = new SplitHolder(convertView);
            mHolders.add(holder);
        } else {
            holder = (SplitHolder) convertView.getTag();
        }

        holder.mSplit = getItem(position);
        holder.mContact = getContact(holder.mSplit);
        // Restores the enabled, primary-colored state on every bind, because a recycled view may
        // have been greyed out for a non-member.
        holder.name.setTextColor(mContext.getResources().getColor(R.color.primary_text));
        holder.addShare.setEnabled(true);
        holder.addShare.setImageDrawable(getTintedDrawable(mContext.getResources().getDrawable(R.drawable.ic_add_black_24dp), mContext.getResources().getColor(R.color.colorPrimary)));
        holder.subtractShare.setImageDrawable(getTintedDrawable(mContext.getResources().getDrawable(R.drawable.ic_remove_black_24dp), mContext.getResources().getColor(R.color.colorPrimary)));
        holder.subtractShare.setEnabled(true);
        holder.amount.setFocusable(true);
        holder.amount.setEnabled(true);
        holder.amount.setTextColor(mContext.getResources().getColor(R.color.primary_text));
        holder.isGroupMember = true;


        // Only a contact whose phone number equals the current user's number is labelled as the
        // user's own share.
        if(holder.mContact!=null && TextUtils.equals(holder.mContact.getPhoneNo(),Otp.getSelf().number)) {
            holder.name.setText("Your share");
        } else {
            String userDisplayString;
            if(holder.mContact == null) {
                //can only happen is a member is removed from group but still exists in the splits
                //in which case, we should show the possible names associated with this number
                ContactInfo maybeContact = ContactInfo.getInstance(mContext, holder.mSplit.getMobileNumber());
                if(!TextUtils.isEmpty(maybeContact.displayName)) {
                    userDisplayString = maybeContact.displayName + " (Not a group member)";
                } else {
                    userDisplayString = holder.mSplit.getMobileNumber() + " (Not a group member)";
                }
                holder.isGroupMember = false;
                // A non-member row is given a share count of 0 and has its inputs disabled;
                // distributeRemainingBalance skips such rows.
                holder.mSharePerUser = 0.0;
                holder.name.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
                holder.addShare.setEnabled(false);
                holder.subtractShare.setEnabled(false);
                holder.amount.setFocusable(false);
                holder.amount.setEnabled(false);
                holder.amount.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
                holder.addShare.setImageDrawable(getTintedDrawable(mContext.getResources().getDrawable(R.drawable.ic_add_black_24dp), mContext.getResources().getColor(R.color.secondary_text)));
                holder.subtractShare.setImageDrawable(getTintedDrawable(mContext.getResources().getDrawable(R.drawable.ic_remove_black_24dp), mContext.getResources().getColor(R.color.secondary_text)));
            } else {
                if(TextUtils.isEmpty(holder.mContact.getDisplayName())) {
                    userDisplayString = holder.mContact.getPhoneNo();
                    // A bare number is shortened at its start so that its last digits stay
                    // visible, while a name is shortened at its end.
                    holder.name.setEllipsize(TextUtils.TruncateAt.START);
                } else {
                    userDisplayString = holder.mContact.getDisplayName().trim();
                    holder.name.setEllipsize(TextUtils.TruncateAt.END);
                }
            }

            holder.name.setText(userDisplayString + "'s share");
        }

        // Marks the next setText as made by code, so the watcher does not write the formatted
        // value back into the split.
        isAmtSetByCode = true;
        holder.amount.setText(nf.format(holder.mSplit.getAmount()));
        if(mAmountPerShare>0) {
            // The share count is the amount divided by one share, rounded to two digits: 50 / 25
            // gives "2.00".
            holder.share.setText(String.format("%.2f",holder.mSplit.getAmount()/mAmountPerShare));
            try {
                // Parses the displayed text, so mSharePerUser holds exactly the rounded value the
                // user sees.
                holder.mSharePerUser = Double.valueOf(holder.share.getText().toString());
            }catch (NumberFormatException e)
            {
                //If decimal seperator is "," instead of dot
                holder.mSharePerUser = Double.valueOf( holder.share.getText().toString().replaceAll(",", "."));
            }
        }
        else {
            // With no share value known, the holder's current count is shown: 1.00 for a newly
            // made holder, or whatever it held before.
            holder.share.setText(String.format("%.2f",holder.mSharePerUser));
        }

        return convertView;
    }

    /**
     * Linear search by phone number; it returns null when the split's number has no member
     * contact, and getView treats that as a non-member.
     */
    public Contact getContact(WalnutMSplit split) {
        for (Contact contact : mContacts) {
            if(TextUtils.equals(contact.getPhoneNo(),split.getMobileNumber())) {
                return contact;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        // The count and the items come from mSplits, not from the super class's own list, which is
        // never filled here.
        return mSplits.size();
    }

    @Override
    public WalnutMSplit getItem(int position) {
        return mSplits.get(position);
    }

    /**
     * Adjust fields when an item has changed.
     */
    public boolean setValues(SplitHolder holder, int flags) {
        int resetFlags = 0;

        //Flags Used
        //Bit 3 - 0 means share per user is evaluated from the lowest split amount, 1 means do not evaluate
        //Bit 2 - 0 means resetValues is called afterwards, 1 means it is skipped
        //Bit 1 - inidcates whether to set amount based on share per user - 0 means yes, 1 means no

        if((flags & 1<<3) == 0) {
            if((flags & 1<<1) != 0) { //amount was set directly
                // Passes "amount was typed" on to resetValues, so the other rows get their share
                // counts recomputed but keep their amounts.
                resetFlags = 1<<1;
            }

            mAmountPerShare = 0.0;
            double minShare = Double.MAX_VALUE;

            // The share is the smallest positive amount among the bound rows, rounded to two
            // decimals through nf.
            for(SplitHolder splitHolder: mHolders) {
                if(minShare>splitHolder.mSplit.getAmount() && splitHolder.mSplit.getAmount()>0){
                    minShare = splitHolder.mSplit.getAmount();
                    mAmountPerShare = Double.valueOf(nf.format(minShare));
                }
            }

            // No positive amount exists in any row, so this row's share count is shown and stored
            // as 0.
            if(minShare == Double.MAX_VALUE || minShare == 0.0){
                if(mAmountPerShare == 0.0) {
                    //no split has a positive amount, so the share is 0
                    holder.share.setText(String.format("%.2f",0.0f));
                    holder.mSharePerUser = Double.valueOf(holder.share.getText().toString());
                }
            } else {
                // Example: an amount of 40 with a share of 20 gives "2.00", which is then parsed
                // back as 2.0.
                holder.share.setText(String.format("%.2f",holder.mSplit.getAmount()/mAmountPerShare));
                holder.mSharePerUser = Double.valueOf(holder.share.getText().toString());
            }
        }

        if((flags & 1<<1) == 0) {
            // set the amount as per share per user
            holder.mSplit.setAmount(mAmountPerShare * holder.mSharePerUser);
            isAmtSetByCode = true;
            // The hint keeps a pending computed amount for the focus listener; it is cleared and
            // focus removed so a focus change cannot overwrite the value just set.
            holder.inputLayout.setHint("");
            holder.amount.clearFocus();
            holder.amount.setText(nf.format(mAmountPerShare * holder.mSharePerUser));
            resetFlags = 1<<3;
        }

        //If the reset process has already been done for this event, this value is set to
        //true (i.e. bit[2] = 1) in which case this step is skipped.
        if((flags & 1<<2) == 0) {
            // Marks this row as changed by the user, so resetValues recalculates only the other
            // rows.
            holder.isModified = true;
            return resetValues(true, resetFlags);
        }

        return true;
    }

    /**
     * Once either amount, share count or add or subtract icone is changed,
     * call this method to re-calculate amount, share count or amount associated
     * with the remaining splits.
     * @param reset if true, the modified splits are counted and, if not all are modified,
     * the non-modified ones are recalculated. If false, all modified marks are cleared
     * and every split is recalculated.
     * @return whether the splits add up to the transaction amount
     */
    public boolean resetValues(boolean reset, int flags) {

        //Flags are passed on to setValues, see there

        int modifiedIndex = 0;
        if(reset) {
            for (SplitHolder splitHolder : mHolders) {
                if (splitHolder.isModified) {
                    modifiedIndex++;
                }
            }
        } else {
            for(SplitHolder splitHolder : mHolders) {
                splitHolder.isModified = false;
            }
        }

        // Recalculates only when some rows are not marked modified; bit 4 is added so those
        // setValues calls do not reenter resetValues.
        if(modifiedIndex<mContacts.size()) {
            for (int i = 0; i < mHolders.size(); i++) {
                SplitHolder splitHolder = mHolders.get(i);
                if (!splitHolder.isModified) {
                    setValues(splitHolder, flags |(1<<2));
                }
            }

            // Reports a settled state with balance 0 first; evaluateTotal below then reports the
            // actual state.
            mSplitListener.OnSettlementState(true, 0);
        }

        mAmountPerShare = 0.0;
        double minShare = Double.MAX_VALUE;

        // Finds the smallest positive amount again, because the recalculation above may have
        // changed amounts.
        for(SplitHolder splitHolder: mHolders) {
            if(minShare>splitHolder.mSplit.getAmount() && splitHolder.mSplit.getAmount()>0){
                minShare = splitHolder.mSplit.getAmount();
                mAmountPerShare = Double.valueOf(nf.format(minShare));
            }
        }

        if(minShare != Double.MAX_VALUE && minShare != 0.0){
            for(SplitHolder splitHolder: mHolders) {
                // Rewrites every row's share count against the smallest amount: amounts 40, 20 and
                // 20 give 2.00, 1.00 and 1.00.
                splitHolder.share.setText(String.format("%.2f",splitHolder.mSplit.getAmount()/minShare));
                splitHolder.mSharePerUser = Double.valueOf(splitHolder.share.getText().toString());
            }
        }

        return evaluateTotal();
    }

    /**
     * Compares the total amount from the transaction with the one that has
     * been set.
     */
    public boolean evaluateTotal() {
        boolean result = false;
        double sum = 0;

        for(SplitHolder holder: mHolders) {
            sum += holder.mSplit.getAmount();
        }

        // Rounds the sum to cents before comparing, so 33.33 + 33.33 + 33.34 compares as 100.0
        // despite floating-point error.
        double r_sum = Math.round(100 * sum);
        sum = r_sum/100;
        // A positive balance means part of the amount is not yet assigned; a negative one means
        // the splits exceed the amount.
        double balance = mAmount - sum;

        if(sum == mAmount) {
            result = true;
            mSplitListener.OnSettlementState(true, balance);
        } else {
            mSplitListener.OnSettlementState(false, balance);
        }

        return result;
    }


    /**
     * Recomputes the amounts of group members from their share counts. The member with the
     * smallest positive share count takes the remainder left by rounding.
     */
    public void distributeRemainingBalance() {
        //do not consider non group members in evaluation
        double totalShareCount = 0;
        SplitHolder anchorHolder = null;
        int memberCount = 0;
        for(SplitHolder holder: mHolders) {
            if(!holder.isGroupMember) {
                continue;
            } else {
                // The anchor is the member with the smallest positive share count; the strict
                // comparison keeps the first one found on ties.
                if(
                        (anchorHolder==null && holder.mSharePerUser>0) ||
                        (anchorHolder!=null &&
                                (anchorHolder.mSharePerUser>holder.mSharePerUser && holder.mSharePerUser>0))) {
                    anchorHolder = holder;
                }

                // Clears the modified marks, so the next typed edit starts with every row open to
                // recalculation.
                holder.isModified = false;
                totalShareCount+=holder.mSharePerUser;
                memberCount++;
            }
        }

        if(totalShareCount!=0) {
            // Example: amount 100 with counts 2, 1 and 1 gives a total of 4 and 25 per share.
            mAmountPerShare = mAmount/totalShareCount;
        } else {
            if(totalShareCount==0) {
                //all of them are zero, lets choose the first member as anchor holder
                anchorHolder = mHolders.get(0);
                mAmountPerShare = mAmount/memberCount;
            } else {
                mAmountPerShare = 0.0;
            }
        }

        double othersAmount = 0;
        for(SplitHolder holder: mHolders) {
            if(!holder.isGroupMember) {
                continue;
            }
            if(holder.equals(anchorHolder)) {
                continue;
            }
            double sharePerUser = mAmountPerShare;
            if(totalShareCount==0) {
                // Every non-anchor member is set to one share, so that the equal division in this
                // case is shown as 1.00 each.
                holder.mSharePerUser = 1;
            }

            sharePerUser *= holder.mSharePerUser;

            // Non-anchor amounts are truncated to cents: amount 10 with counts 1, 1 and 1 gives
            // 3.33 to each of them.
            double floorPerShare = Math.floor(sharePerUser*100)/100;

            othersAmount+=floorPerShare;

            setAmountToHolder(holder,floorPerShare);
        }

        // The anchor takes the rounded remainder, 10 - 6.66 = 3.34, so the amounts always total
        // the full amount.
        double r_anchor = Math.round(mAmount*100 - othersAmount*100);
        double remainingAmount = r_anchor/100;
        if(totalShareCount==0) {
            anchorHolder.mSharePerUser = 1;
        }

        setAmountToHolder(anchorHolder, remainingAmount);

        Log.d(TAG,"mAmount:"+mAmount+" othersAmount:"+othersAmount+" remainingAmount:"+remainingAmount);

        // Reports to the listener whether the new amounts add up.
        evaluateTotal();
    }

    /**
     * Writes a computed amount into a row. The flag is raised before setText so the watcher does
     * not treat the new text as a typed edit.
     */
    private void setAmountToHolder(SplitHolder holder, double amount) {
        isAmtSetByCode = true;
        holder.share.setText(String.format("%.2f",holder.mSharePerUser));
        holder.mSplit.setAmount(amount);
        // The hint is cleared before clearFocus, because the focus listener would otherwise refill
        // the field from an older hint.
        holder.inputLayout.setHint("");
        holder.amount.clearFocus();
        holder.amount.setText(nf.format(holder.mSplit.getAmount()));
    }

    public static Drawable getTintedDrawable(Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        // The drawable is mutated before tinting, so the tint does not spread to other drawables
        // that share state from the same resource.
        DrawableCompat.setTint(wrappedDrawable.mutate(), color);
        DrawableCompat.setTintMode(wrappedDrawable.mutate(), PorterDuff.Mode.SRC_IN);

        return wrappedDrawable;
    }

    /**
     * Holds one row's views, the split and contact bound to it, its share count, whether the user
     * edited it, and whether it belongs to a group member.
     */
    public class SplitHolder {
        public TextView name;
        public EditText amount;
        public TextInputLayout inputLayout;
        public TextView share;
        public ImageView addShare;
        public ImageView subtractShare;
        public WalnutMSplit mSplit;
        public Contact mContact;
        public double mSharePerUser;
        public boolean isModified = false;
        public boolean isGroupMember = true;

        public SplitHolder(View itemView) {
            name = (TextView)itemView.findViewById(R.id.split_name);
            amount = (EditText)itemView.findViewById(R.id.split_amount);
            inputLayout = (TextInputLayout) itemView.findViewById(R.id.split_amount_layout);
            share = (TextView)itemView.findViewById(R.id.split_share);
            addShare = (ImageView)itemView.findViewById(R.id.split_share_add);
            subtractShare = (ImageView)itemView.findViewById(R.id.split_share_subtract);
            mSharePerUser = 1.0;

            // Each child view and the row itself carry this holder as a tag; the click, focus and
            // text listeners read the holder back from the tag, and getView reads it on recycling.
            share.setTag(this);
            addShare.setTag(this);
            subtractShare.setTag(this);
            amount.setTag(this);
            itemView.setTag(this);

            addShare.setOnClickListener(addShareClickListener);
            subtractShare.setOnClickListener(subtractShareClickListener);
            amount.addTextChangedListener(new AmountChangeListener(amount));

            amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    SplitHolder holder = (SplitHolder)v.getTag();
                    if (hasFocus == false) {
                        if(holder.inputLayout.getHint() != null) {
                            // The hint stores either the last valid computed amount, after a typed
                            // expression, or the split's amount, after invalid input.
                            String amt = holder.inputLayout.getHint().toString(); //This is where we store the computed amount

                            if (!TextUtils.isEmpty(amt))
                            {
                                holder.amount.setTextColor(mContext.getResources().getColor(R.color.primary_text));
                                // On leaving the field, the field is rewritten with that amount,
                                // so "10+5" becomes "15.00" and invalid text is replaced.
                                // isAmtSetByCode is not raised here, so the watcher parses this
                                // text as a typed edit.
                                holder.amount.setText( nf.format( Double.valueOf(amt) ) ); //When user deselects the amount input field, the computed amount is filled by us.
                            }
                        }
                        holder.inputLayout.setHint("");
                    }
                    else
                    {
                        //Text Cursor moves to the end when in focus
                        holder.amount.setSelection(SplitHolder.this.amount.getText().toString().length());
                    }
                }
            });

        }
    }

    View.OnClickListener addShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SplitHolder holder = (SplitHolder)v.getTag();

            // Raises the count to the next whole number: 1.5 becomes 2, and an already whole 2
            // becomes 3.
            double perShare = Math.ceil(holder.mSharePerUser);
            if(perShare - holder.mSharePerUser == 0) {
                perShare++;
            }

            holder.mSharePerUser = perShare;
            holder.share.setText(String.format("%.2f",holder.mSharePerUser));

            distributeRemainingBalance();
        }
    };

    View.OnClickListener subtractShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SplitHolder holder = (SplitHolder)v.getTag();

            // Lowers the count to a whole number: 2.5 becomes 2, a whole 2 becomes 1, and 0 stays
            // 0.
            double perShare = Math.floor(holder.mSharePerUser);
            if(perShare - holder.mSharePerUser == 0) {
                if(perShare > 0) perShare--;
                else perShare = 0;
            }

            holder.mSharePerUser = perShare;
            holder.share.setText(String.format("%.2f",holder.mSharePerUser));

            // Sums the share counts of group members only; non-member rows are not counted.
            double totalShareCount = 0.0;
            for(SplitHolder splitHolder: mHolders) {
                if(splitHolder.isGroupMember) {
                    totalShareCount+=splitHolder.mSharePerUser;
                }
            }

            // When no member has any share left, only this row is zeroed, because
            // distributeRemainingBalance would treat an all-zero total as one share for every
            // member.
            if(totalShareCount == 0) {
                setAmountToHolder(holder, 0.0);
                evaluateTotal();
            } else {
                distributeRemainingBalance();
            }
        }
    };

    private class AmountChangeListener implements TextWatcher {

        private EditText amount;

        public AmountChangeListener(EditText amount) {
            this.amount = amount;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The watcher belongs to one EditText and gets its holder from that field's tag.
            SplitHolder holder = (SplitHolder) amount.getTag();


            // Empty text skips parsing, so it leaves 0 as the new amount.
            double newAmount = 0;

            if(!TextUtils.isEmpty(s.toString()))
            {
                try
                {
                    // The text is evaluated with exp4j as an arithmetic expression with commas
                    // removed, so "1,000" gives 1000 and "100/3" gives 33.33 after formatting.
                    Expression e = new ExpressionBuilder(s.toString().replace(",","")).build(); //Commas are dropped before parsing.
                    ValidationResult res = e.validate();
                    if(res.isValid()) {

                        if(holder.isGroupMember == true) {
                            // Valid input is shown in the row's normal color: primary for members
                            // and secondary for non-members.
                            amount.setTextColor(mContext.getResources().getColor(R.color.primary_text));
                        } else {
                            amount.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
                        }

                        // Rounds the result to two decimals through nf and turns a comma decimal
                        // separator into a dot before parsing; negative results are raised to 0.
                        newAmount = Double.valueOf(nf.format(e.evaluate()).replace(",", "."));
                        if(newAmount < 0 ) {
                            newAmount = 0;
                        }
                    } else {
                        //Invalid Expression

                        holder.inputLayout.setHint(nf.format(holder.mSplit.getAmount())); //This is used to store computed amount

                        amount.setTextColor(mContext.getResources().getColor(R.color.red));
                        return;
                    }
                }
                catch (Exception e) {

                    // The same handling applies when building or evaluating the expression throws,
                    // for example on division by zero.
                    holder.inputLayout.setHint(nf.format(holder.mSplit.getAmount())); //This is used to store computed amount

                    amount.setTextColor(mContext.getResources().getColor(R.color.red));
                    return;
                }
            }

            // Only user edits change the split; text written by code, with the flag raised, is
            // skipped here.
            if(isAmtSetByCode == false)
            {
                // Stores the parsed value in the hint, so the focus listener writes it back
                // formatted when the field loses focus.
                holder.inputLayout.setHint(String.valueOf(newAmount)); //This is used to store computed amount
                holder.mSplit.setAmount(newAmount);

                // Flag 2 marks the amount as typed, so its share count is recomputed and the other
                // rows are recalculated without changing this amount.
                setValues(holder, 1<<1);
            }

            // The flag is lowered after every handled change, so the next change is treated as
            // user input unless code raises it again.
            isAmtSetByCode = false;
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
