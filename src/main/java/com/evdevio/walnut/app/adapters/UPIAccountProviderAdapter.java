/*
 * Lists UPI account providers in a RecyclerView, with an optional header slot at adapter position
 * 0. getItemViewType returns type 1 for provider rows. At position 0 it returns type 2 for the
 * supplied header view when showing is on, and type 0 for a blank placeholder when a header view
 * exists but is hidden. Because getItemCount and onBindViewHolder test only whether a header view
 * was given, provider indexes shift by one whenever it is non-null, shown or not. Every provider
 * row sends its clicks to the one listener passed in, which can read the row's holder from the
 * view tag.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.upi.Components.UPIAccountProvider;

import java.util.ArrayList;

public class UPIAccountProviderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{
    private static final String TAG = "UPIAccountProviderAdapter";
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<UPIAccountProvider> mBanks;
    private Filter mSearchFilter;
    private View.OnClickListener mListener;

    private boolean showHeader = false;
    private View mHeaderView;

    public UPIAccountProviderAdapter(Context context, ArrayList<UPIAccountProvider> banks, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mBanks = banks;
        mListener = listener;
    }

    public void setSearchFilter(Filter filter) {
        mSearchFilter = filter;
    }

    /**
     * The new values take effect on the next layout pass; passing a non-null view adds one to
     * getItemCount even when show is false.
     */
    public void showHeaderView(boolean show, View headerView) {
        showHeader = show;
        mHeaderView = headerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = mInflater.inflate(R.layout.upi_account_provider_row, parent, false);
            return new BankHolder(view, mListener);
        } else if (viewType == 2) {
            return new HeaderViewHolder(mHeaderView);
        } else {
            // Type 0 only arises at position 0 when a header view exists but showHeader is false,
            // so that slot gets an empty View instead of the header.
            return new VoidHolder(new View(mContext));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BankHolder) {
            BankHolder bankHolder = (BankHolder) holder;
            // The header view occupies the first adapter position
            UPIAccountProvider bank = (mHeaderView != null) ? mBanks.get(position - 1) : mBanks.get(position);
            bankHolder.bank = bank;
            bankHolder.name.setText(bank.getAccountProvider());

            if (bank.isSelected) {
                bankHolder.view.setBackgroundResource(R.drawable.upi_provider_selected_bg);
            } else {
                bankHolder.view.setBackgroundResource(R.drawable.upi_row_bg);
            }

            // Without an icon resource, a generic puck is tinted with a colour chosen from the
            // provider name's length, so names of equal length pass the same value to
            // getAccountColor.
            if (bank.resId == null) {
                int color = WalnutResourceFactory.getAccountColor(mContext, bank.getAccountProvider().length());
                Drawable drawable = WalnutResourceFactory.getFilledDrawablePuck(mContext, R.drawable.account_puck_generic, color);
                bankHolder.icon.setImageDrawable(drawable);
            } else {
                bankHolder.icon.setImageResource(bank.resId);
            }

        }
    }

    @Override
    public int getItemCount() {
        int size = mBanks.size();
        if (mHeaderView != null) size++;
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView != null)
            if (position == 0) {
                return showHeader ? 2 : 0;
            }
        return 1;
    }

    public class BankHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView name, number;
        public ImageView icon;
        public UPIAccountProvider bank;

        public BankHolder(View v, View.OnClickListener listener) {
            super(v);
            view = v;
            name = (TextView) v.findViewById(R.id.account_name);
            number = (TextView) v.findViewById(R.id.account_code);
            icon = (ImageView) v.findViewById(R.id.account_icon);
            number.setVisibility(View.GONE);
            v.setOnClickListener(listener);
            // Tagging the row with its holder lets the shared click listener read the holder's
            // bank field, which onBindViewHolder sets on every bind.
            v.setTag(this);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    public static class VoidHolder extends RecyclerView.ViewHolder {
        public VoidHolder(View view) {
            super(view);
            view.setTag(this);
        }
    }
    @Override
    public Filter getFilter() {
        // Returns whatever filter was given to setSearchFilter, or null if none was set.
        return mSearchFilter;
    }
}
