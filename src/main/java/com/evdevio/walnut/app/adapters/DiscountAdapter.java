/*
 * Binds a list of payment discounts to cards showing title, amount, terms, description and an
 * optional capped-discount message. Rows are recycled through a DiscountHolder kept as each view's
 * tag. The pay button carries its discount as a tag and the cancel button carries the holder, so
 * the shared click listeners passed to the constructor can tell which row was tapped. getView,
 * getItem and getCount all read the list given to the constructor directly.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscount;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.payments.components.PaymentDiscount;

import java.text.NumberFormat;
import java.util.ArrayList;

public class DiscountAdapter extends ArrayAdapter<WalnutMPaymentDiscount> {

    private static final String TAG = DiscountAdapter.class.getSimpleName();

    private Context mContext;
    private int mLayoutResId;
    private ArrayList<WalnutMPaymentDiscount> mDiscounts;
    private LayoutInflater mInflater;
    private NumberFormat mNf;
    private boolean mShowPay;
    private View.OnClickListener mPayClicklistener;
    private View.OnClickListener mCancelClickListener;
    private int mDefaultColor;
    private int mDisabledColor;

    public DiscountAdapter(Context context, int resource, ArrayList<WalnutMPaymentDiscount> objects, boolean showPay, View.OnClickListener cancelClickListener ,View.OnClickListener clickListener) {
        super(context, resource, objects);
        mContext = context;
        mDiscounts = objects;
        mLayoutResId = resource;
        mShowPay = showPay;
        mCancelClickListener = cancelClickListener;
        mPayClicklistener = clickListener;
        // Casts the context to Activity, so the adapter must be built with an activity context.
        mInflater = ((Activity)context).getLayoutInflater();
        // A single currency formatter from the application formats every amount shown.
        mNf = WalnutApp.getInstance().getCurrencyNumberFormat();
        mDefaultColor = mContext.getResources().getColor(android.R.color.primary_text_light);
        mDisabledColor = mContext.getResources().getColor(android.R.color.tertiary_text_light);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        DiscountHolder holder = null;
        // Inflates and looks up child views only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (view == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
            holder = new DiscountHolder();

            holder.title = (TextView) view.findViewById(R.id.title);
            holder.amount = (TextView) view.findViewById(R.id.amount);
            holder.description = (TextView) view.findViewById(R.id.desc);
            holder.message = (TextView) view.findViewById(R.id.message);
            holder.termCondition = (TextView) view.findViewById(R.id.term_condition);
            holder.wpayBtn = (FloatingActionButton) view.findViewById(R.id.pay_btn);
            holder.unselectDiscountBtn = (ImageView) view.findViewById(R.id.cancel_btn);
            view.setTag(holder);
        } else {
            holder = (DiscountHolder) view.getTag();
        }

        final WalnutMPaymentDiscount discount = mDiscounts.get(position);
        int color = mDefaultColor;
        // The title and terms get the default colour when the discount has no amount or its amount
        // is below the minimum transaction amount, and the disabled colour otherwise. Example:
        // amount 500 with minimum 1000 gives the default colour, and amount 1500 gives the
        // disabled colour.
        if(discount.getAmount() == null || discount.getAmount() < discount.getMinTransactionAmount()){
            color = mDefaultColor;
        }else{
            color = mDisabledColor;
        }
        // The shown amount is the absolute discount amount, or 0 when it is unset.
        double val = 0;
        if(discount.getDiscountAbsoluteAmount() != null) {
            val = discount.getDiscountAbsoluteAmount();
        }

        holder.title.setText(String.valueOf(discount.getTitle()));
        // Absolute discounts show only the formatted amount. Percent discounts append the rate;
        // for example, an amount of 50 with value 10 shows the formatted 50 followed by " (10%)".
        if(PaymentDiscount.isDiscountTypeAbsolute(discount)) {
            holder.amount.setText(mNf.format(val));
        }else if(PaymentDiscount.isDiscountTypePercent(discount)){
            holder.amount.setText(mNf.format(val)+ " (" + discount.getDiscountValue() +"%)");
        }


        //Display message if discount is greater than that can be applied is calculated!
        if(discount.getMaxDiscountAmount() != null
                && PaymentDiscount.getDiscountAmount(discount) > discount.getMaxDiscountAmount()){
            // Shown only when a cap exists and the computed discount exceeds it, with the cap
            // formatted into the text. Both branches set visibility, so a recycled row never keeps
            // the previous row's state.
            holder.message.setVisibility(View.VISIBLE);
            holder.message.setText(mContext.getResources().getString(R.string.payment_approved_success_max_discount_limit_reached, mNf.format(discount.getMaxDiscountAmount())));
        }else{
            holder.message.setVisibility(View.GONE);
        }
        holder.termCondition.setText(discount.getTermsAndConditions());
        holder.description.setText(discount.getDescription());

        //Update colors
        holder.title.setTextColor(color);
        holder.termCondition.setTextColor(color);

        // The shared listeners identify the row through these tags. With mShowPay false the pay
        // button is INVISIBLE rather than GONE, so it still takes up its space.
        holder.wpayBtn.setTag(discount);
        holder.wpayBtn.setVisibility(mShowPay?View.VISIBLE:View.INVISIBLE);
        holder.wpayBtn.setOnClickListener(mPayClicklistener);
        holder.unselectDiscountBtn.setTag(holder);
        holder.unselectDiscountBtn.setOnClickListener(mCancelClickListener);
        return view;
    }

    @Override
    public WalnutMPaymentDiscount getItem(int position) {
        return mDiscounts.get(position);
    }


    @Override
    public int getCount() {
        return mDiscounts.size();
    }

    /**
     * Cached child views for one row; only the cancel button is public, for the listener that
     * receives it.
     */
    public class DiscountHolder{
        private TextView title, amount, description, message, termCondition;
        public ImageView unselectDiscountBtn;
        private FloatingActionButton wpayBtn;
    }


}
