/*
 * Binds a list of payment instruments to card-shaped rows in a RecyclerView. The constructor keeps
 * the caller's list, and getItemCount reports its size. Every position uses the single card
 * layout, whose views InstrumentHolder looks up once when the row is created. onBindViewHolder
 * then fills a holder from the instrument at that position: background colour from the id, an
 * issuer or bank icon, the fast-fund badge, the masked number, the bank name and the expiry.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.payments.Instrument;

import java.util.ArrayList;

public class InstrumentAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = InstrumentAdapterRecycler.class.getSimpleName();

    private Context mContext;
    private ArrayList<Instrument> data;

    /**
     * Keeps a reference to the caller's list, not a copy, so later changes to it appear once the
     * adapter is notified. The list must be non-null because its size is logged here.
     */
    public InstrumentAdapterRecycler(Context context, ArrayList<Instrument> data) {
        super();
        mContext = context;
        this.data = data;
        Log.d(TAG, "Initialised of length: " + this.data.size());
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter, so no stable ids are reported.
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 0, so onCreateViewHolder inflates the card layout for each
        // row.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder cardHolder;

        if(viewType == 0) {
            // Inflating with attachToRoot false lets the RecyclerView add the view itself, while
            // the parent still supplies the layout params.
            View view = LayoutInflater.from(mContext).inflate(R.layout.card_view, parent, false);
            cardHolder = new InstrumentHolder(view);
        }
        else
        {
            cardHolder = new VoidHolder(null);
        }

        return cardHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, " onBindViewHolder " + position);
        if(holder instanceof InstrumentHolder) {
            InstrumentHolder instrumentNewHolder = (InstrumentHolder) holder;
            // Positions index straight into the list, which is valid because the row count equals
            // the list size.
            Instrument instrument = data.get(position);
            // Stores the bound instrument on the holder, so code holding the row's view can reach
            // it through the tag set in InstrumentHolder.
            instrumentNewHolder.instrument = instrument;

            // Card colour is picked from six backgrounds by instrument id
            switch ((int)(instrument.get_id()%6)) {
                // An id of 14 gives 14 % 6 = 2, so that card uses background c. Ids 0, 6 and 12
                // all share background a.
                case 0:
                    instrumentNewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.walnut_card_background_a));
                    break;
                case 1:
                    instrumentNewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.walnut_card_background_b));
                    break;
                case 2:
                    instrumentNewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.walnut_card_background_c));
                    break;
                case 3:
                    instrumentNewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.walnut_card_background_d));
                    break;
                case 4:
                    instrumentNewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.walnut_card_background_e));
                    break;
                case 5:
                    instrumentNewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.walnut_card_background_f));
                    break;
            }

            // Bank accounts always get the bank icon. A card's issuer is lower-cased and compared
            // with "visa" and "master", and any other issuer sets no icon here.
            if(instrument.isBankAccount()) {
                instrumentNewHolder.cardType.setImageResource(R.drawable.ic_bank);
            }
            else {
                if(instrument.getCardIssuer().toLowerCase().equals("visa")) {
                    instrumentNewHolder.cardType.setImageResource(R.drawable.ic_visa);
                }
                else if(instrument.getCardIssuer().toLowerCase().equals("master")) {
                    instrumentNewHolder.cardType.setImageResource(R.drawable.ic_mastercard);
                }
            }

            // Loading the gloss image can exhaust memory. The error is caught and logged so the
            // card still binds without its gloss.
            try{ instrumentNewHolder.cardGloss.setImageResource(R.drawable.card_gloss); }
            catch(OutOfMemoryError e){ Log.d(TAG, "Exception : " + e);}

            // The badge appears only for instruments that can receive money. It is drawn active
            // when fast funds are on or the instrument is a bank account, and otherwise in its
            // disabled form.
            if(instrument.isReceiveEnabled()) {
                instrumentNewHolder.fastFundIcon.setVisibility(View.VISIBLE);
                if(instrument.isFastFundsEnabled()|| instrument.isBankAccount()) {
                    instrumentNewHolder.fastFundIcon.setImageResource(R.drawable.othericn_fast_fund);
                }
                else
                {
                    instrumentNewHolder.fastFundIcon.setImageResource(R.drawable.othericn_fast_fund_disabled);
                }
            }
            else
            {
                instrumentNewHolder.fastFundIcon.setVisibility(View.GONE);
            }

            // Bank accounts show "XX" plus the last digits, prefixed with the label when there is
            // one, e.g. "Savings XX1234". Cards show the full masked pattern "XXXX XXXX XXXX 1234"
            // in the app's card typeface.
            if(instrument.isBankAccount()) {
                if (TextUtils.isEmpty(instrument.getLabel()))
                    instrumentNewHolder.cardLastDigits.setText("XX" + instrument.getCardLastDigits());
                else
                    instrumentNewHolder.cardLastDigits.setText(instrument.getLabel() + " XX" + instrument.getCardLastDigits());
            }
            else {
                instrumentNewHolder.cardLastDigits.setText("XXXX XXXX XXXX " + instrument.getCardLastDigits());
                instrumentNewHolder.cardLastDigits.setTypeface(WalnutApp.getInstance().mCardTypeface);
            }

            // The sub-type is appended in upper case only for cards that have one. For example,
            // bank "My Bank" with sub-type "gold" shows as "My Bank GOLD".
            if(instrument.isBankAccount() || TextUtils.isEmpty(instrument.getCardSubType())) {
                instrumentNewHolder.cardBank.setText(instrument.getCardBank());
            } else {
                instrumentNewHolder.cardBank.setText(instrument.getCardBank() + " " + instrument.getCardSubType().toUpperCase());
            }

            if(instrument.isValidExpiry()) {
                instrumentNewHolder.cardExpiry.setTypeface(WalnutApp.getInstance().mCardTypeface);
                String year = String.valueOf(instrument.getExpiryYear());
                // substring(2) drops the first two characters, so a four-digit year keeps its last
                // two digits and month 7 shows as "7/" followed by them. The year needs at least
                // two digits.
                String shortYear = year.substring(2);
                instrumentNewHolder.cardExpiry.setText(instrument.getExpiryMonth() + "/" + shortYear);
            }
            else {
                // Cleared explicitly because a reused holder may still carry the expiry of an
                // earlier instrument.
                instrumentNewHolder.cardExpiry.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count equals the list size, with no header or footer rows added.
        return 0 + data.size();
    }

    /**
     * Looks up each card view once at creation and tags the row view with itself, so the holder
     * can be recovered from the view.
     */
    public static class InstrumentHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private ImageView cardGloss, cardType;
        private ImageView fastFundIcon;
        private TextView cardLastDigits, cardExpiry;
        private TextView cardBank;
        public Instrument instrument;

        public InstrumentHolder(View itemView)
        {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.i_card);
            cardType = (ImageView) itemView.findViewById(R.id.i_card_type);
            cardGloss   = (ImageView) itemView.findViewById(R.id.i_card_gloss);
            fastFundIcon   = (ImageView) itemView.findViewById(R.id.i_fast_fund_icon);
            cardLastDigits = (TextView) itemView.findViewById(R.id.i_card_last_digits);
            cardBank = (TextView) itemView.findViewById(R.id.i_card_bank);
            cardExpiry = (TextView) itemView.findViewById(R.id.i_card_expiry);

            itemView.setTag(this);
        }
    }

    public static class VoidHolder extends RecyclerView.ViewHolder
    {
        public VoidHolder(View v)
        {
            super(v);
            v.setTag(this);
        }
    }
}
