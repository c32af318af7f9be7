/*
 * Renders each group or friend balance as a row. The row shows the name, the unsigned amount
 * coloured by direction, an optional You Get or You Owe label, a settlement status, and privacy
 * and group icons. The constructor keeps the list in mGroups, and getItem and getCount read from
 * it instead of from the superclass. setShowOwingInfo controls the label for rows bound after it
 * is called.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.GroupBalance;
import com.evdevio.walnut.app.components.Otp;
import com.garvanix.upisdk.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class FriendGroupAdapter extends ArrayAdapter<GroupBalance> implements Filterable {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The superclass is given no list, so getItem and getCount read this one; changes to it appear
	 * after notifyDataSetChanged.
	 */
	private ArrayList<GroupBalance> mGroups;
	private int mLayoutResId;
	private NumberFormat nf;
	/**
	 * Resolved once in the constructor, so getView does no colour lookups per row.
	 */
	private int mYouOweColor, mYouGetColor, mInsufExcessColor;
	/**
	 * Starts as true; when false, the You Get or You Owe label is hidden on each bound row.
	 */
	private boolean showOwingInfo;

	public FriendGroupAdapter(Context context, int resource, ArrayList<GroupBalance> objects) {
			
		super(context, resource);
		mLayoutResId = resource;
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mGroups = objects;
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        mYouOweColor = ContextCompat.getColor(context, R.color.turkish_red);
		mYouGetColor = ContextCompat.getColor(context, R.color.dark_electric_blue);
        mInsufExcessColor = ContextCompat.getColor(context, R.color.insuf_excess_amount);
        showOwingInfo=true;
	}

	public void setShowOwingInfo(boolean showOwingInfo) {
		this.showOwingInfo = showOwingInfo;
	}

	public class GroupHolder{
		public GroupBalance groupBalance;
		TextView name;
		TextView amount;
		TextView amountStatus;
		TextView youOweYouGetText;
		ImageView privateGroupIcon;
		ImageView groupIcon;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        GroupHolder holder;
        if(convertView == null) {
            convertView = mInflater.inflate(mLayoutResId, parent, false);
            holder = new GroupHolder();
            // Views are looked up once per inflated row; amount, amountStatus, youOweYouGetText
            // and groupIcon are null-checked later, so layouts may omit them.
            holder.name = convertView.findViewById(R.id.fgi_name);
            holder.amount = convertView.findViewById(R.id.fgi_amount);
            holder.amountStatus = convertView.findViewById(R.id.fgi_amount_status);
            holder.privateGroupIcon = convertView.findViewById(R.id.fgi_grp_privacy);
            holder.groupIcon = convertView.findViewById(R.id.fgi_grp_icon);
            holder.youOweYouGetText = convertView.findViewById(R.id.fgi_you_owe_you_get);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.groupBalance = getItem(position);
        holder.name.setText(holder.groupBalance.groupName);

        if(holder.amount != null) {
            // Direction comes from whether the balance's MTo party equals the current user: if so
            // the user is owed and the You Get colour is used, otherwise the You Owe colour.
            if(Otp.getSelf().equals(holder.groupBalance.balance.getMTo())) {
                // With status 0 the shown amount is the balance's own amount, and any other status
                // uses groupBalance.amount; either is shown without sign, e.g. -250.5 formats as
                // 250.5 in the currency format.
                if (holder.groupBalance.insufficientOrExcessAmount == 0)
                    holder.amount.setText(nf.format(Math.abs(holder.groupBalance.balance.getAmount().doubleValue())));
                else
                    holder.amount.setText(nf.format(Math.abs(holder.groupBalance.amount)));
                holder.amount.setTextColor(mYouGetColor);
                if(holder.youOweYouGetText != null ) {
                    if(showOwingInfo) {
                        holder.youOweYouGetText.setVisibility(View.VISIBLE);
                        holder.youOweYouGetText.setText("You Get");
                    }
                    else holder.youOweYouGetText.setVisibility(View.GONE);
                }
            }
            else  {
                if (holder.groupBalance.insufficientOrExcessAmount == 0)
                    holder.amount.setText(nf.format(Math.abs(holder.groupBalance.balance.getAmount().doubleValue())));
                else
                    holder.amount.setText(nf.format(Math.abs(holder.groupBalance.amount)));
                holder.amount.setTextColor(mYouOweColor);
                if(holder.youOweYouGetText != null ) {
                    if(showOwingInfo) {
                        holder.youOweYouGetText.setVisibility(View.VISIBLE);
                        holder.youOweYouGetText.setText("You Owe");
                    }
                    else holder.youOweYouGetText.setVisibility(View.GONE);
                }
            }

            // The view is made visible first so that a recycled row hidden earlier shows again;
            // codes 1 to 4 pick a settlement label, and any other value hides it.
            if (holder.amountStatus != null) {
                holder.amountStatus.setVisibility(View.VISIBLE);
                if (holder.groupBalance.insufficientOrExcessAmount == 1)
                    holder.amountStatus.setText("Settled");
                else if (holder.groupBalance.insufficientOrExcessAmount == 2)
                    holder.amountStatus.setText("Partially Settled");
                else if (holder.groupBalance.insufficientOrExcessAmount == 3)
                    holder.amountStatus.setText("Settled with extra money");
                else if (holder.groupBalance.insufficientOrExcessAmount == 4)
                    holder.amountStatus.setText("Not settled");
                else
                    holder.amountStatus.setVisibility(View.GONE);
            }
        }

        // The privacy icon is used without a null check, so every layout bound by this adapter
        // needs the fgi_grp_privacy view.
        if (holder.groupBalance.isPrivateGroup) {
            holder.privateGroupIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.privateGroupIcon.setVisibility(View.GONE);
        }

        if(holder.groupIcon != null) {
            // Multi-user groups get the group icon, and the rest get the friend icon.
            if (holder.groupBalance.isMultiUserGroup)
                holder.groupIcon.setImageResource(R.drawable.ic_group_multi);
            else holder.groupIcon.setImageResource(R.drawable.ic_friend);
        }

		return convertView;
	}

	@Override
	public GroupBalance getItem(int position) {
		// Reads mGroups directly, so position must be below its size.
		return mGroups.get(position);
	}

	@Override
	public int getCount() {
		return mGroups.size();
	}
}
