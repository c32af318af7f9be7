/*
 * Lists loan draw-downs in a sticky-header list. Each row describes the first EMI of its
 * draw-down, and the headers group rows by that EMI's due month. getView reuses rows through a
 * LOCReminderHolder kept as the view's tag. It then sets the amount, payment message, PAY EMI
 * action, days-left label and tinted calendar badge. The EMI button carries its LoanEMI as a tag,
 * which the shared top-up listener reads. Every draw-down needs at least one EMI, since getView,
 * getHeaderView and getHeaderId all read index 0 of its EMI list.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.WebViewActivity;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.evdevio.walnut.app.loc.components.LoanEMI;
import com.evdevio.walnut.app.loc.views.LOCDrawDownPrePaymentActivity;
import com.evdevio.walnut.app.loc.views.LOCTopupEMIActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DrawdownReminderAdapter extends ArrayAdapter<LoanDrawDown> implements StickyListHeadersAdapter {

    private static final String TAG = "DrawdownReminderAdapter";
    private Context context;
    private int drawdownLayoutResourceId;
    private ArrayList<LoanDrawDown> data;
    private LayoutInflater inflater;
    /**
     * The currency format is fetched once in the constructor and reused for every row's amount.
     */
    private NumberFormat nf;

    public DrawdownReminderAdapter(Context context, int layoutResourceId, ArrayList<LoanDrawDown> dueEMIs) {
        super(context, layoutResourceId, dueEMIs);

        inflater = LayoutInflater.from(context);
        this.context = context;
        drawdownLayoutResourceId = layoutResourceId;
        data = dueEMIs;
        Log.d(TAG, "Initialised of length: " + (dueEMIs != null?
                dueEMIs.size() : 0));
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LOCReminderHolder holder;

        // A row is inflated only when there is no view to recycle. Otherwise the holder saved in
        // the tag supplies the child views without repeated findViewById calls.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(drawdownLayoutResourceId,parent,false);
            holder = new LOCReminderHolder();

            holder.emiBtn = (FloatingActionButton) convertView.findViewById(R.id.emi_btn);
            holder.textDate = ((TextView)convertView.findViewById(R.id.text_date));
            holder.month = ((TextView)convertView.findViewById(R.id.text_month));
            holder.emiName = (TextView)convertView.findViewById(R.id.loan_name);
            holder.emiAmount = (TextView)convertView.findViewById(R.id.loan_emi_amount);
            holder.daysLeftForEMI = (TextView)convertView.findViewById(R.id.days_left);
            holder.paymentMessageTV = convertView.findViewById(R.id.payment_message);
            holder.payEmiTV = convertView.findViewById(R.id.pay_emi_tv);
            holder.calendarRL = (RelativeLayout)convertView.findViewById(R.id.emi_calendar_rl);
            holder.background = (convertView.findViewById(R.id.caBackground));

            convertView.setTag(holder);

        } else {
            holder = (LOCReminderHolder)convertView.getTag();
        }

        LoanDrawDown loanDrawDown = data.get(position);
        // Only the first EMI is shown; an empty EMI list throws here.
        LoanEMI loanEMI = loanDrawDown.getLoanEmiList().get(0);
        holder.loanEMI = loanEMI;
        // One listener instance serves every row, so this tag is how it learns which EMI was
        // tapped.
        holder.emiBtn.setTag(holder.loanEMI);
        holder.emiBtn.setOnClickListener(mTopupClickListener);
        holder.emiName.setText(loanDrawDown.getName());
        holder.emiAmount.setText(nf.format(loanEMI.getAmount()));

        // The message gets its own line only for EMIs expected to be paid by NACH. For NONACH EMIs
        // it instead decides whether the PAY EMI action appears below.
        if(!TextUtils.isEmpty(loanEMI.getPaymentMessage()) && TextUtils.equals("NACH", loanEMI.getPaymentMethodExpected())) {
            holder.paymentMessageTV.setVisibility(View.VISIBLE);
            holder.paymentMessageTV.setText(loanEMI.getPaymentMessage());
        } else {
            holder.paymentMessageTV.setVisibility(View.GONE);
        }

        // Hidden first because a recycled row may still show it from an earlier EMI. Only NONACH
        // EMIs with status 0 turn it back on.
        holder.payEmiTV.setVisibility(View.GONE);

        if(TextUtils.equals("NONACH", loanEMI.getPaymentMethodExpected()) && loanEMI.getStatus() == 0) {

            // A payment link wins and opens in WebViewActivity. Without one, a payment message
            // opens the prepayment screen in "forPayEmi" mode with the draw-down and EMI UUIDs.
            // With neither, the action stays hidden.
            if(!TextUtils.isEmpty(loanEMI.getPaymentLink())) {
                holder.payEmiTV.setVisibility(View.VISIBLE);
                holder.payEmiTV.setText("PAY EMI");
                holder.payEmiTV.setOnClickListener(
                        v -> {
                            Intent webIntent = new Intent(context, WebViewActivity.class);
                            webIntent.setData(Uri.parse(loanEMI.getPaymentLink()));
                            context.startActivity(webIntent);
                        });
            } else if(!TextUtils.isEmpty(loanEMI.getPaymentMessage())) {
                holder.payEmiTV.setVisibility(View.VISIBLE);
                holder.payEmiTV.setText("PAY EMI");
                {
                    holder.payEmiTV.setOnClickListener(
                            v -> context.startActivity(LOCDrawDownPrePaymentActivity.launchIntent(context,
                                    "forPayEmi", loanDrawDown.getUUID(), loanEMI.getUUID())));
                }
            }

        }

        // Both the due date and today are moved to the start of their day, so the difference
        // counts whole days. For example, an EMI due two days ahead gives 172800000 / 86400000 =
        // 2, shown as "2 days to go".
        Calendar predictionCalendar = Calendar.getInstance();
        predictionCalendar.setTimeInMillis(loanEMI.getDueDate());
        Util.DateTimeUtil.setTimeToBeginningOfDay(predictionCalendar);
        long predictionTime = predictionCalendar.getTimeInMillis();
        Calendar nowCalendar = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToBeginningOfDay(nowCalendar);
        long nowTime = nowCalendar.getTimeInMillis();

        String daysToShow = null;

        if (!(predictionTime < nowTime)) {
            if (predictionTime == nowTime) {
                daysToShow = "Today";
            } else {
                long toEMIDuration = predictionTime - nowTime;
                long daysToEMI = toEMIDuration / 86400000;
                // Only 1 or 2 days ahead gets a label. Three or more days leaves daysToShow null,
                // which hides the view.
                if(daysToEMI > 0 && daysToEMI < 3) {
                    String daySuffix = (daysToEMI == 1) ? " day" : " days";
                    daysToShow = daysToEMI + daySuffix + " to go";
                }
            }
        } else {
            long toEMIDuration = predictionTime - nowTime;
            long daysToEMI = toEMIDuration / 86400000;
            // A past due date is labelled only for status 1. For example, an EMI due three days
            // ago gives -259200000 / 86400000 = -3, shown as "3d overdue" in the recurringIncome
            // color.
            if(daysToEMI < 0 && loanEMI.getStatus() == 1) {
                holder.daysLeftForEMI.setTextColor(ContextCompat.getColor(context, R.color.recurringIncome));
                daysToShow = ((-1) * daysToEMI) + "d overdue";
            }
        }

        if (daysToShow != null) {
            holder.daysLeftForEMI.setVisibility(View.VISIBLE);
            holder.daysLeftForEMI.setText(daysToShow);
        } else {
            holder.daysLeftForEMI.setVisibility(View.GONE);
        }

        // The badge color comes from WalnutResourceFactory, keyed on the EMI's _id.
        int colorId = WalnutResourceFactory.getRandomColor(context, loanEMI.get_id());

        // Up to Lollipop, the background drawable is wrapped and tinted by hand. mutate() gives
        // this row its own state, so the tint does not reach other users of the same drawable.
        // Newer versions tint the existing background through a tint list.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {

            Drawable drawable = context.getResources().getDrawable(R.drawable.round_main_bg_layout);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), colorId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.background.setBackground(drawable);
            } else {
                holder.background.setBackgroundDrawable(drawable);
            }

        } else {
            holder.background.setBackgroundTintList(ColorStateList.valueOf(colorId));
        }

        holder.emiBtn.setImageResource(R.drawable.ic_percentage_white_24dp);

        // The badge shows the day of the month and the English short month name of the
        // start-of-day due date.
        holder.textDate.setText(String.valueOf(predictionCalendar.get(Calendar.DATE)));
        holder.month.setText(predictionCalendar.
                getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Shared by every row's EMI button; it ignores a view without a LoanEMI tag and otherwise
     * opens the top-up screen for that EMI's UUID.
     */
    private View.OnClickListener mTopupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            LoanEMI loanEMI = (LoanEMI) v.getTag();

            if(loanEMI == null)
                return;

            context.startActivity(LOCTopupEMIActivity.launchIntent(context, loanEMI.getUUID()));
        }
    };

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * The header is the short month name in the default locale. The year is appended only when the
     * due year differs from the current year.
     */
    @Override
    public View getHeaderView(int position, View convertView,
                              ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.em_date_header, parent,
                    false);
            holder.text = (TextView) convertView.findViewById(R.id.date_text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        LoanDrawDown prediction = getItem(position);
        Calendar predictionCalendar = Calendar.getInstance();
        predictionCalendar.setTimeInMillis(prediction.getLoanEmiList().get(0).getDueDate());
        boolean sameYear = predictionCalendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);

        if (!sameYear) {
            String headerValue = predictionCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " +
                    predictionCalendar.get(Calendar.YEAR);
            holder.text.setText(headerValue);
        } else
            holder.text.setText(predictionCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Headers group items by the month of their first EMI's due date
        LoanDrawDown prediction = getItem(position);
        // The id is Calendar.MONTH alone (0 to 11), so the same month in different years shares
        // one header id. Rows join one header only when they sit next to each other, so the data
        // should be ordered by due date.
        Calendar predictionCalendar = Calendar.getInstance();
        predictionCalendar.setTimeInMillis(prediction.getLoanEmiList().get(0).getDueDate());
        return predictionCalendar.get(Calendar.MONTH);
    }

    /**
     * Holds the row's child views and the EMI last bound to it; getView stores it as the row's
     * tag.
     */
    public static class LOCReminderHolder {
        TextView textDate, month, emiName, emiAmount, daysLeftForEMI;
        TextView paymentMessageTV, payEmiTV;
        LoanEMI loanEMI;
        RelativeLayout calendarRL;
        FloatingActionButton emiBtn;
        View background;
    }

    class HeaderViewHolder{
        TextView text;
    }
}
