/*
 * Builds the rows of an AdapterView list of merchants from an ArrayAdapter of LocalMerchant.
 * getView reuses a recycled row when one is offered, reaching its child views through the
 * TxnHolder stored in the row's tag, and otherwise inflates the layout passed to the constructor.
 * Each call then rewrites the name, distance, vicinity and category icon, because a recycled row
 * still shows the previous merchant.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.LocalMerchant;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

import java.util.ArrayList;

public class MerchantAdapter extends ArrayAdapter<LocalMerchant>
{
    private static final String TAG = MerchantAdapter.class.getSimpleName();

    Context context;
    int layoutResourceId;
    Resources res;
    ArrayList<LocalMerchant> data;

    /**
     * The list is handed to ArrayAdapter and also kept here. It must be non-null because its size
     * is logged.
     */
    public MerchantAdapter(Context context, int layoutResourceId, ArrayList<LocalMerchant> data) {
        super(context, layoutResourceId, data);

        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.res = context.getResources();
        Log.d(TAG, "Initialised of length: " + this.data.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TxnHolder holder;

        // A row is inflated and its views looked up only when no recycled view is offered. The
        // holder in the tag spares those lookups on later calls.
        if(row == null)
        {
            row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
            holder = new TxnHolder();
            holder.textName = (TextView) row.findViewById(R.id.merchant_name);
            holder.textVicinity = (TextView) row.findViewById(R.id.merchant_vicinity);
            holder.textDistance = (TextView) row.findViewById(R.id.merchant_distance);
            holder.textPlaceCategoryIcon = (ImageView) row.findViewById(R.id.merchant_type);

            row.setTag(holder);
        }
        else
        {
            holder = (TxnHolder)row.getTag();
        }

        LocalMerchant merchant = getItem(position);

        holder.textName.setText(merchant.name);
        // Visibility is reset first because a recycled row may have had its distance hidden.
        holder.textDistance.setVisibility(View.VISIBLE);

        // online is a Boolean object and is checked for null before unboxing. An online merchant
        // shows "Online". Otherwise a positive distance shows with a metre suffix, e.g. 250
        // becomes "250m", and zero or less hides the field.
        if(merchant.online != null && merchant.online)
        {
            holder.textDistance.setText("Online");
        }
        else if(merchant.getDistance() > 0) {
            holder.textDistance.setText(String.valueOf(merchant.getDistance()) + "m");
        }
        else
        {
            holder.textDistance.setText(null);
            holder.textDistance.setVisibility(View.GONE);
        }

        // Old text is cleared up front because some branches below change only the visibility.
        holder.textVicinity.setText(null);
        if(!TextUtils.isEmpty(merchant.vicinity)) {
            holder.textVicinity.setVisibility(View.VISIBLE);
            holder.textVicinity.setText(merchant.vicinity);
        }
        else if(merchant.getTransaction() != null) {
            Transaction txn = merchant.getTransaction();
            // With no vicinity, a merchant backed by a transaction hides this line when the
            // transaction has an alternate place name and its place name is either null or equal
            // to the point of sale, ignoring case. In every other transaction case the line reads
            // "(from SMS)" and the distance is hidden. getPos is read only when the place name is
            // non-null.
            if(!TextUtils.isEmpty(txn.getPlaceAlternateName())
                    && (txn.getPlaceName() == null ||
                        TextUtils.equals(txn.getPos().toLowerCase(), txn.getPlaceName().toLowerCase()))) {
                holder.textVicinity.setVisibility(View.GONE);
            } else {
                holder.textVicinity.setVisibility(View.VISIBLE);
                holder.textVicinity.setText("(from SMS)");
                holder.textDistance.setVisibility(View.GONE);
            }

        } else {
            holder.textVicinity.setVisibility(View.GONE);
        }

        // Falls back to the "others" category string when the merchant has no categories.
        // Otherwise the first listed category picks the ringed icon.
        String category = context.getResources().getString(R.string.txn_cat_others);
        if(merchant.categories!= null && merchant.categories.size() > 0)
            category = merchant.categories.get(0);

        holder.textPlaceCategoryIcon.setImageDrawable(WalnutResourceFactory.getCategoryDrawableRing(getContext(), category));

        return row;
    }

    /**
     * Caches a row's child views and is stored as that row's tag.
     */
    static class TxnHolder
    {
        TextView textName, textVicinity, textDistance;
        ImageView textPlaceCategoryIcon;
    }

}
