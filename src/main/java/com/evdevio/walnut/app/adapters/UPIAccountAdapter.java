/*
 * Shows UPI bank accounts in a RecyclerView, either as plain bank rows or as Walnut-style account
 * rows, picked once by the adapter type given to the constructor. onCreateViewHolder inflates the
 * layout for that type, with a restore variant for Walnut rows. onBindViewHolder dispatches on the
 * holder class to the matching bind method, which masks the account reference, picks an icon and
 * draws a selector from each account's status and selected flags. Flags set through the setters
 * change backgrounds, selector visibility and the inflated layout. A nested ArrayAdapter wraps a
 * bank-type instance of this adapter so spinner-style widgets can show the same rows.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIUtil;

import java.util.ArrayList;

public class UPIAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = UPIAccountAdapter.class.getSimpleName();
    /**
     * Adapter types choose the row layout and holder class in onCreateViewHolder; view types say
     * whether a position is the header or an account row.
     */
    public static int ADAPTER_TYPE_BANK = 1;
    public static int ADAPTER_TYPE_WALNUT_BANK = 2;

    public static int VIEW_TYPE_BANK = 1;
    public static int VIEW_TYPE_HEADER = 2;

    private LayoutInflater mInflater;
    private Context mContext;
    private View.OnClickListener mListener;
    private View mHeaderView;
    /**
     * The header takes position 0 only while mHeaderView is non-null and showHeader is true;
     * getItemCount and getItemViewType both apply this rule.
     */
    private boolean showHeader = true;
    /**
     * When true, rows get a fifty-percent black background, and selected bank rows show the black
     * check instead of the green one.
     */
    private boolean mShowOnlySelected = false;
    /**
     * Hides the selector and progress bar on Walnut rows whatever the account status.
     */
    private boolean mDontShowSelector = false;
    /**
     * Switches Walnut rows to the walnut_bank_element layout; read only in onCreateViewHolder.
     */
    private boolean mShowRestoreView = false;


    private int mAdapterType = ADAPTER_TYPE_BANK;
    private ArrayList<UPIAccount> mBanks;

    public UPIAccountAdapter(Context context, int type, ArrayList<UPIAccount> banks, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mAdapterType = type;
        mBanks = banks;
        mListener = listener;
    }

    /**
     * Same as calling the constructor with ADAPTER_TYPE_WALNUT_BANK.
     */
    public static UPIAccountAdapter getWalnutAccountAdapter(Context context, ArrayList<UPIAccount> banks, View.OnClickListener listener) {
        return new UPIAccountAdapter(context, ADAPTER_TYPE_WALNUT_BANK, banks, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, so header and void holders are left unbound.
        if(holder instanceof BankHolder) {
            onBindBankViewHolder(holder, position);
        } else if(holder instanceof UPIAccountAdapter.WalnutBankHolder) {
            onBindWalnutBankViewHolder(holder, position);
        }
    }

    public void onBindBankViewHolder(RecyclerView.ViewHolder holderRecycler, int position) {
        BankHolder holder = (BankHolder) holderRecycler;

        UPIAccount upiAccount = mBanks.get(position);
        holder.bank = upiAccount;
        holder.name.setText(upiAccount.getAccountProvider());
        // Set on every bind, so a recycled holder always starts with the grey round background
        // behind its selector image.
        holder.selection.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_bg_grey));

        // Only the last four characters follow the fixed "XXXX " prefix: "1234567890" becomes
        // "XXXX 7890", while a reference of four characters or fewer is shown whole, so "12" gives
        // "XXXX 12".
        if (!TextUtils.isEmpty(upiAccount.getAccRefNumber())) {
            String accRefNo = upiAccount.getAccRefNumber();
            if (accRefNo.length() > 4)
                accRefNo = accRefNo.substring(accRefNo.length() - 4);
            holder.pan.setText("XXXX " + accRefNo);
            holder.pan.setVisibility(View.VISIBLE);
        } else {
            holder.pan.setVisibility(View.GONE);
        }

        if (mShowOnlySelected) {
            holder.container.setBackgroundColor(ContextCompat.getColor(mContext,
                    R.color.fifty_percent_black));
        } else {
            holder.container.setBackgroundColor(ContextCompat.getColor(mContext,
                    R.color.text_white));
        }

        // Icon preference is an explicit resource id, then a drawable, then a bank icon looked up
        // by provider name; a found id is stored in resId so later binds skip the lookup.
        if (upiAccount.resId != null) {
            holder.icon.setImageResource(upiAccount.resId);
        } else if (upiAccount.drawable != null) {
            holder.icon.setImageDrawable(upiAccount.drawable);
        } else {
            Integer resId = UPIUtil.getUPIBankIconFromName(upiAccount.getAccountProvider());
            if (resId == null) {
                // With no known icon, a generic puck is tinted by a colour chosen from the
                // provider name's length, so names of equal length share a colour.
                int accountColor = WalnutResourceFactory.getAccountColor(mContext, upiAccount.getAccountProvider().length());
                holder.icon.setImageDrawable(WalnutResourceFactory.getFilledDrawablePuck(mContext, R.drawable.account_puck_generic, accountColor));
            } else {
                upiAccount.resId = resId;
                holder.icon.setImageResource(resId);
            }
        }

        // status 1: loading, 2: available, 3: error
        if (upiAccount.status == 1) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.selection.setVisibility(View.GONE);
        } else if (upiAccount.status == 2) {
            holder.progressBar.setVisibility(View.GONE);
            holder.selection.setVisibility(View.VISIBLE);
            // A selected account gets a black check on the dimmed background and a green check
            // otherwise; unselected accounts get a grey check.
            if (upiAccount.selected) {
                if (mShowOnlySelected)
                    holder.selection.setImageResource(R.drawable.round_check_black);
                else
                    holder.selection.setImageResource(R.drawable.round_check_earth_green);
            } else {
                holder.selection.setImageResource(R.drawable.round_check_grey);
            }
        } else if (upiAccount.status == 3) {
            holder.progressBar.setVisibility(View.GONE);
            holder.selection.setVisibility(View.VISIBLE);
            holder.selection.setImageResource(R.drawable.round_error_red);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the selector's space in the layout for unknown
            // statuses.
            holder.selection.setVisibility(View.INVISIBLE);
        }
    }

    public void onBindWalnutBankViewHolder(RecyclerView.ViewHolder holderRecycler, int position) {
        WalnutBankHolder holder = (WalnutBankHolder) holderRecycler;

        UPIAccount upiAccount = mBanks.get(position);
        holder.bank = upiAccount;
        holder.name.setText(upiAccount.getAccountProvider());

        // The masked number falls back to getAccount when the reference is empty; the shown text
        // is always "XXXX " plus exactly four characters.
        if (TextUtils.isEmpty(upiAccount.getAccRefNumber()) &&
                TextUtils.isEmpty(upiAccount.getAccount())) {
            holder.pan.setVisibility(View.GONE);
        } else {
            String accRefNo = upiAccount.getAccRefNumber();
            if (TextUtils.isEmpty(accRefNo))
                accRefNo = upiAccount.getAccount();

            // Longer values keep their last four characters, and shorter ones are left-padded with
            // X, so "12" becomes "XX12" and the label reads "XXXX XX12".
            int length = accRefNo.length();
            if (length >4)
                accRefNo = accRefNo.substring(length - 4);
            else if (length < 4) {
                int prepadCount = 4 - length;
                String prepadStr = "";
                for (int i=0; i<prepadCount;i++) {
                    prepadStr=prepadStr+"X";
                }
                accRefNo = prepadStr + accRefNo;
            }
            holder.pan.setText("XXXX " + accRefNo);
            holder.pan.setVisibility(View.VISIBLE);
        }

        if (mShowOnlySelected) {
            holder.container.setBackgroundColor(ContextCompat.getColor(mContext,
                    R.color.fifty_percent_black));
        } else {
            holder.container.setBackgroundColor(ContextCompat.getColor(mContext,
                    R.color.text_white));
        }

        // Unlike bank rows, there is no lookup by name here: without a resId the row always gets
        // the tinted generic puck.
        if (upiAccount.resId == null) {
            int accountColor = WalnutResourceFactory.getAccountColor(mContext, upiAccount.getAccountProvider().length());
            holder.icon.setImageDrawable(WalnutResourceFactory.getFilledDrawablePuck(mContext, R.drawable.account_puck_generic, accountColor));
        } else {
            holder.icon.setImageResource(upiAccount.resId);
        }

        // Hidden first so that only the error status below shows it; the null checks cover layouts
        // where findViewById found no such view.
        if (holder.errorTV!=null)
            holder.errorTV.setVisibility(View.GONE);

        // status 1: loading, 2: available, 3: error
        if (mDontShowSelector) {
            if (holder.selection!=null)
                holder.selection.setVisibility(View.GONE);
            if (holder.progressBar!=null)
                holder.progressBar.setVisibility(View.GONE);
        } else if (upiAccount.status == 1) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.selection.setVisibility(View.GONE);
            // Alpha is reset to 1 in the loading, available and unknown-status branches, since a
            // recycled holder may still be dimmed from an error row.
            holder.setAlpha(1.0f);
        } else if (upiAccount.status == 2) {
            holder.progressBar.setVisibility(View.GONE);
            holder.selection.setVisibility(View.VISIBLE);
            holder.setAlpha(1.0f);
            if (upiAccount.selected) {
                // The selected state is a grey round background with a white check, the same image
                // whether or not mShowOnlySelected is set; unselected rows keep only the
                // round_empty_grey background and no image.
                holder.selection.setBackgroundResource(R.drawable.round_bg_grey);
                if (mShowOnlySelected)
                    holder.selection.setImageResource(R.drawable.round_check_grey_white);
                else
                    holder.selection.setImageResource(R.drawable.round_check_grey_white);
            } else {
                holder.selection.setBackgroundResource(R.drawable.round_empty_grey);
                holder.selection.setImageDrawable(null);
            }
        } else if (upiAccount.status == 3) {

            if (holder.errorTV!=null)
                holder.errorTV.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);

            holder.selection.setVisibility(View.VISIBLE);
            holder.selection.setBackgroundResource(R.drawable.round_empty_grey);
            // Error rows dim the name, account number, selector and progress bar to half opacity
            // and reveal the error text, while the selector keeps its empty background.
            holder.setAlpha(0.5f);
        } else {
            holder.setAlpha(1.0f);
            holder.progressBar.setVisibility(View.GONE);
            holder.selection.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any combination that matches none of these branches gets a VoidHolder around an empty
        // View instead of null.
        if( viewType == VIEW_TYPE_BANK) {
            if (mAdapterType == ADAPTER_TYPE_BANK) {
                View v = mInflater.inflate(R.layout.bank_element, parent, false);
                return new BankHolder(v, mListener);
            } else if (mAdapterType == ADAPTER_TYPE_WALNUT_BANK) {
                if(mShowRestoreView) {
                    View v = mInflater.inflate(R.layout.walnut_bank_element, parent, false);
                    return new WalnutBankHolder(v, mListener);
                } else {
                    View v = mInflater.inflate(R.layout.upi_account_element, parent, false);
                    return new WalnutBankHolder(v, mListener);
                }
            }
        } else if( viewType == VIEW_TYPE_HEADER ){
            return new HeaderViewHolder(mHeaderView);
        }

        View v = new View(mContext);
        return new VoidHolder(v);
    }

    /**
     * Counts one more than the account list while the header is shown.
     */
    @Override
    public int getItemCount() {
        int size=mBanks.size();
        if( mHeaderView != null && showHeader)
            size=size+1;
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        if(mHeaderView!=null && position==0 && showHeader) {
            return VIEW_TYPE_HEADER;
        } else
            return VIEW_TYPE_BANK;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the numeric provider id; a non-numeric or null id, a null entry or a
        // position past the list end all give 0.
        if(position < mBanks.size()) {
            UPIAccount upiAccount = mBanks.get(position);
            if (upiAccount != null) {
                String providerId = upiAccount.getAccountProviderId();
                try {
                    return Long.parseLong(providerId);
                } catch (NumberFormatException e) {
                    return 0L;
                }
            }
        }
        return 0L;
    }

    /**
     * Only this setter redraws the list; the other two take effect on the next bind, or, for the
     * restore view, only on holders created after the change.
     */
    public void setShowOnlySelected(boolean showOnlySelected) {
        mShowOnlySelected = showOnlySelected;
        notifyDataSetChanged();
    }

    public void setDontShowSelector(boolean dontShowSelector) {
        mDontShowSelector = dontShowSelector;
    }

    public void setShowRestoreView(boolean showRestoreView) {
        mShowRestoreView = showRestoreView;
    }

    public static UPIAccountArrayAdapter getArrayAdapter(Context context, ArrayList<UPIAccount> banks) {
        return new UPIAccountArrayAdapter(context, banks);
    }

    public static class UPIAccountArrayAdapter extends ArrayAdapter<UPIAccount> {

        private UPIAccountAdapter mAdapter;
        private ArrayList<UPIAccount> mData;

        public UPIAccountArrayAdapter(Context context, ArrayList<UPIAccount> objects) {
            super(context, R.layout.bank_element, objects);

            mData = objects;
            // Passes VIEW_TYPE_BANK as the adapter type; it holds 1, like ADAPTER_TYPE_BANK, so
            // the inner adapter builds BankHolder rows from bank_element.
            mAdapter = new UPIAccountAdapter(context, VIEW_TYPE_BANK, objects, null);
            Log.d(TAG, "Initialised of length: " + objects.size());
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * A fresh holder is created only when there is no convertView; otherwise the holder
         * BankHolder stored as the view's tag is reused. The returned view is the holder's
         * container, which is its item view.
         */
        private View getCustomView(int position, View convertView, ViewGroup parent) {
            RecyclerView.ViewHolder holder = null;
            int viewType = mAdapter.getItemViewType(position);
            if (convertView == null) {
                holder = mAdapter.onCreateViewHolder(parent, viewType);
            } else {
                holder = (UPIAccountAdapter.BankHolder) convertView.getTag();
            }
            mAdapter.onBindViewHolder(holder, position);
            View mView = null;
            if (holder instanceof BankHolder) {
                mView = ((BankHolder)holder).container;
            }

            return mView;
        }

        @Override
        public int getCount() {
            // Delegates to the inner adapter, so the count follows that adapter's header rule as
            // well as the list size.
            return mAdapter.getItemCount();
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Placeholder holder for unmatched view types; it tags its view with itself, as the other
     * holders do.
     */
    public static class VoidHolder extends RecyclerView.ViewHolder {
        public VoidHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
        }
    }

    /**
     * Inner rather than static because the constructor reads the outer mContext to tint the
     * progress bar; it tags itself on the item view so UPIAccountArrayAdapter can recover it from
     * a convertView.
     */
    public class BankHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView pan;
        public ImageView selection;
        public ImageView icon;
        public ProgressBar progressBar;
        public UPIAccount bank;
        public View container;

        public BankHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            container = itemView;
            name = (TextView) itemView.findViewById(R.id.bank_name);
            pan = (TextView) itemView.findViewById(R.id.bank_upiaccount);
            icon = (ImageView) itemView.findViewById(R.id.bank_icon);
            selection = (ImageView) itemView.findViewById(R.id.selection);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.earth_green), PorterDuff.Mode.SRC_ATOP);
            if (listener != null)
                itemView.setOnClickListener(listener);
            itemView.setTag(this);
        }
    }

    /**
     * Like BankHolder but with Walnut view ids, an optional error text, and a progress bar that
     * may be null, which the constructor checks before tinting.
     */
    public class WalnutBankHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView pan;
        public TextView errorTV;
        public ImageView selection;
        public ImageView icon;
        public ProgressBar progressBar;
        public UPIAccount bank;
        public View container;
        public WalnutBankHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            container = itemView;
            name = (TextView) itemView.findViewById(R.id.upi_bank_name);
            pan = (TextView) itemView.findViewById(R.id.upi_bank_upiaccount);
            icon = (ImageView) itemView.findViewById(R.id.upi_bank_icon);
            selection = (ImageView) itemView.findViewById(R.id.upi_selection);
            errorTV = (TextView) itemView.findViewById(R.id.upi_error_tv);
            progressBar = (ProgressBar) itemView.findViewById(R.id.upi_progress_bar);
            if (progressBar != null)
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.earth_green), PorterDuff.Mode.SRC_ATOP);
            if (listener != null)
                itemView.setOnClickListener(listener);
            itemView.setTag(this);
        }

        /**
         * Dims the name, account number, selector and progress bar together; the icon keeps full
         * opacity.
         */
        private void setAlpha(float alpha) {
            name.setAlpha(alpha);
            pan.setAlpha(alpha);
            selection.setAlpha(alpha);
            progressBar.setAlpha(alpha);
        }
    }
}
