/*
 * Feeds a RecyclerView with merchant spend rows plus optional header and footer rows, all held in
 * one list of MerchantData. Each item's type field picks its row kind, which getItemViewType
 * passes on to onCreateViewHolder. Header and footer views are built and refreshed by creator
 * objects set through setHeaderViewCreator and setFooterViewCreator, so these should be set before
 * the list is laid out. Merchant rows show an image, name, spend count and total, and carry the
 * click listener given to the constructor.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.MerchantData;

import java.text.NumberFormat;
import java.util.ArrayList;

public class MerchantAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String TAG = MerchantAdapterRecycler.class.getSimpleName();

    /**
     * These supply and refresh the header and footer views. The header creator may be absent, but
     * a footer item needs a footer creator by the time its row is created.
     */
    private FooterViewCreator mFooterViewCreator;
    private HeaderViewCreator mHeaderViewCreator;
    public Context context;
    public Activity mActivity;
    public View.OnClickListener mClickListener;
    public ArrayList<MerchantData> mItems;
    public NumberFormat nf, nf2;

    public static class VoidHolder extends RecyclerView.ViewHolder
    {
        public VoidHolder(View v)
        {
            super(v);
            v.setTag(this);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
            v.setTag(this);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View v) {
            super(v);
            v.setTag(this);
        }
    }

    /**
     * Keeps the caller's list and listener. Both number formats come from the app instance, and
     * the absolute one, nf2, renders the totals.
     */
    public MerchantAdapterRecycler(Activity activity, ArrayList<MerchantData> merchants, View.OnClickListener listener)
    {
        mActivity = activity;
        context = activity;
        mItems = merchants;
        mClickListener = listener;
        nf =  WalnutApp.getInstance().getCurrencyNumberFormat();
        nf2 =  WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, " >> getItemCount >> " + mItems.size());
        return mItems.size();
    }

    /**
     * Type 1 is a header and 2 a footer, while 0 or any other value becomes a merchant row.
     */
    @Override
    public int getItemViewType(int position) {
        Log.e("asd", "mItems.get(position).type " + mItems.get(position).type);
        if(mItems.get(position).type ==  0)
            return 0;
        if(mItems.get(position).type ==  1)
            return 1;
        if(mItems.get(position).type ==  2) {
            Log.e("asd", "getItemViewType called for FOOTER " + position);
            return 2;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, " >> onBindViewHolder >> " + position);
        if(holder instanceof MerchantHolder) {
            MerchantHolder merchantHolder = (MerchantHolder) holder;
            MerchantData merchant = mItems.get(position);
            merchantHolder.merchantData = merchant;
            merchantHolder.img.setImageDrawable(merchant.drawable);
            merchantHolder.name.setText(merchant.merchantName);
            // The count is pluralised: 1 gives "1 Spend", while 0 and 3 give "0 Spends" and "3
            // Spends".
            merchantHolder.spends.setText(merchant.noOfSpends + " " + (merchant.noOfSpends == 1 ? "Spend" : "Spends"));
            merchantHolder.amount.setText(nf2.format(merchant.spendsTotal));
        }
        else if(holder instanceof HeaderViewHolder) {
            // Header and footer content is not bound from the item. Instead the creator redraws
            // its own view on each bind.
            if(mHeaderViewCreator != null)
                mHeaderViewCreator.refreshView();
        }
        else if(holder instanceof FooterViewHolder) {
            Log.e("asd", "onBindViewHolder called for FOOTER " + position + " mFooterViewCreator " + mFooterViewCreator);
            if(mFooterViewCreator != null)
                mFooterViewCreator.refreshView();

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Log.e("asd", "onCreateViewHolder  called " + viewType);
        RecyclerView.ViewHolder holder;

        switch (viewType)
        {
            case 0:
                View viewMerchant = LayoutInflater.from(mActivity).inflate(R.layout.merchant_view, parent, false);
                holder = new MerchantHolder(viewMerchant, mClickListener);
                break;

            case 1:
                // Without a header creator, an empty View stands in so that a header item still
                // gets a holder.
                if(mHeaderViewCreator != null)
                    holder = new HeaderViewHolder(mHeaderViewCreator.getView(parent));
                else
                    holder = new VoidHolder(new View(mActivity));
                break;

            case 2:
                Log.e("asd", "onCreateViewHolder called for FOOTER ");
                // Unlike the header, there is no fallback here, so the footer creator must already
                // be set.
                holder = new FooterViewHolder(mFooterViewCreator.getView(parent));
                break;

            default:
                holder = new VoidHolder(null);
                break;
        }

        return holder;
    }

    public void setHeaderViewCreator(HeaderViewCreator creator) {
        mHeaderViewCreator = creator;
    }

    public void setFooterViewCreator(FooterViewCreator creator) {
        mFooterViewCreator = creator;
    }

    public static class MerchantHolder extends RecyclerView.ViewHolder
    {
        private ImageView img;
        private TextView name, amount;
        private ImageView arrow;
        private TextView spends;
        public MerchantData merchantData;

        /**
         * The shared listener goes on the whole row, and the row's tag holds this holder. A
         * listener can therefore get merchantData from the clicked view's tag.
         */
        public MerchantHolder(View v, View.OnClickListener listener)
        {
            super(v);
            img = (ImageView) v.findViewById(R.id.merchant_image);
            arrow = (ImageView) v.findViewById(R.id.spend_dir_up_down);
            name = (TextView) v.findViewById(R.id.merchantName);
            amount = (TextView) v.findViewById(R.id.total_spends);
            spends = (TextView) v.findViewById(R.id.no_of_spends);
            if(listener != null)
                v.setOnClickListener(listener);

            v.setTag(this);
        }
    }

    /**
     * Implementers build the header view in getView, which is called each time a header holder is
     * created, and update it in refreshView, which runs on every bind.
     */
    public interface HeaderViewCreator {
        public View getView(ViewGroup parent);
        public void refreshView();
    }

    /**
     * Works like the header creator, but for the footer row. getView is called with no null check,
     * so an implementation must be set before any footer item is shown.
     */
    public interface FooterViewCreator {
        public View getView(ViewGroup parent);
        public void refreshView();
    }
}
