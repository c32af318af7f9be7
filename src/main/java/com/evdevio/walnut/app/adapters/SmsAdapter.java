/*
 * Lists ShortSms messages in a sticky-header list, grouped under month headers. getView reuses row
 * views through an SmsHolder kept in each view's tag and fills in the sender, a relative date and
 * the body. When showReport is set, it also switches the parsed and report icons. getHeaderId
 * groups rows by calendar month, and getHeaderView labels each group with the short month name. A
 * body click listener must be set before rows are first created.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SmsAdapter extends ArrayAdapter<ShortSms> implements StickyListHeadersAdapter {

    private static final String TAG = SmsAdapter.class.getSimpleName();

    /**
     * Fixed at construction; when false, every row hides its report container and parsed icon.
     */
    private boolean showReport;
    private LayoutInflater inflater;
    Context context;
    int layoutResourceId;
    ArrayList<ShortSms> data;
    /**
     * Attached only while a row is first inflated, so a listener set after rows exist reaches only
     * rows inflated later.
     */
    private View.OnClickListener mTextBodyClickListener;

    public SmsAdapter(Context context, int layoutResourceId, ArrayList<ShortSms> data, boolean showReport) {
        super(context, layoutResourceId, data);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.showReport = showReport;
        Log.d(TAG, "Initialised of length: "+((data != null) ? data.size() : 0));
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SmsHolder holder = null;

        if(view == null)
        {
            // The context must be an Activity because its inflater is used here; any other Context
            // fails this cast with ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, viewGroup, false);

            holder = new SmsHolder();
            holder.textFrom = (TextView)view.findViewById(R.id.from);
            holder.textBody = (TextView)view.findViewById(R.id.body);
            holder.textDate = (TextView)view.findViewById(R.id.date);
            holder.imageParsed = (ImageView) view.findViewById(R.id.imageParsed);
            holder.imageReport = (ImageView) view.findViewById(R.id.imageReport);
            holder.imageReported = (ImageView) view.findViewById(R.id.imageReported);
            holder.reportFL = (FrameLayout) view.findViewById(R.id.reportFL);
            holder.divider = view.findViewById(R.id.divider);
            // Both image views are optional in the layout, so the tint is applied only where they
            // exist.
            if (holder.imageReport != null)
                holder.imageReport.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryTransparent));
            if (holder.imageParsed != null)
                holder.imageParsed.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryTransparent));

            if(mTextBodyClickListener != null)
                holder.textBody.setOnClickListener(mTextBodyClickListener);
            view.setTag(holder);
        }
        else
        {
            holder = (SmsHolder)view.getTag();
        }

        // The holder's message is replaced on every bind, since a recycled row may have shown
        // another message.
        holder.sms = data.get(position);
        ShortSms sms = holder.sms;

        // The body's tag carries the current message, so the click listener can tell which SMS was
        // tapped.
        holder.textBody.setTag(sms);

        String numberOrName = "";
        // Only a non-empty number that Util.isPhoneNo accepts gets a contact lookup. The row then
        // shows the contact's display name, or the contact's phone number when that name is empty.
        // Any other sender is shown exactly as stored.
        if(Util.isPhoneNo(sms.getNumber()) && !TextUtils.isEmpty(sms.getNumber())) {
            ContactInfo contactInfo = ContactInfo.getInstance(context, sms.getNumber());
            if (!TextUtils.isEmpty(contactInfo.displayName)) {
                numberOrName = contactInfo.displayName;
                holder.textFrom.setText(numberOrName);
            } else {
                numberOrName = contactInfo.phoneNo;
                holder.textFrom.setText(numberOrName);
            }
        }
        else {
            holder.textFrom.setText(sms.getNumber());
        }

        // Passes minute resolution and a one-week transition span to Util.DateTimeUtil's relative
        // formatter.
        String date = Util.DateTimeUtil.getRelativeDateTimeString(context, sms.getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
        holder.textDate.setText(date);

        holder.textBody.setText(sms.getBody());

            // There are three report states. A parsed message shows only the parsed icon. An
            // unparsed one with bit 0 of the SMS flag set shows both the report and reported icons
            // (flag 3 has that bit, flag 2 does not). Any other message shows the report icon
            // alone. These views are used without null checks, so a layout used with showReport
            // must contain all four.
            if (showReport) {
                if (sms.isParsed()) {
                    holder.imageParsed.setVisibility(View.VISIBLE);
                    holder.reportFL.setVisibility(View.GONE);
                    holder.imageReport.setVisibility(View.GONE);
                    holder.imageReported.setVisibility(View.GONE);
                } else if ((sms.getSmsFlag() & 1) > 0) {
                    holder.imageParsed.setVisibility(View.GONE);
                    holder.reportFL.setVisibility(View.VISIBLE);
                    holder.imageReport.setVisibility(View.VISIBLE);
                    holder.imageReported.setVisibility(View.VISIBLE);
                } else {
                    holder.imageParsed.setVisibility(View.GONE);
                    holder.reportFL.setVisibility(View.VISIBLE);
                    holder.imageReport.setVisibility(View.VISIBLE);
                    holder.imageReported.setVisibility(View.GONE);
                }
            } else {
                // Without reporting, only the container and the parsed icon are hidden, each only
                // if the layout has it.
                if(holder.reportFL != null)
                    holder.reportFL.setVisibility(View.GONE);
                if(holder.imageParsed != null)
                    holder.imageParsed.setVisibility(View.GONE);
            }

        if(holder.divider != null) {
            // The divider is hidden under the last row only; with 5 messages, position 4 has none.
            holder.divider.setVisibility((position == (data.size() - 1)) ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    @Override
    public View getHeaderView(int i, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.messages_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // header shows the month, plus the year when it is not the current one
        Calendar calendar = Calendar.getInstance();

        // The header for row i takes its month from that row's message, with names from the
        // default locale.
        calendar.setTime(getItem(i).getDate());
        // The year is compared against a fresh Calendar for now, so a message from an earlier year
        // reads like "Mar" followed by its year.
        if(calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            String date = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR);
            holder.text.setText(date);
        }
        else {
            holder.text.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getItem(position).getDate());
        // Calendar.MONTH is zero-based, so ids run from 0 for January to 11 for December, and the
        // year is not part of the id.
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Per-row cache of looked-up views stored in the row's tag; sms is the message most recently
     * bound.
     */
    static class SmsHolder
    {
        TextView textBody;
        TextView textFrom;
        TextView textDate;
        ImageView imageParsed;
        ImageView imageReport;
        ImageView imageReported;
        ShortSms sms;
        FrameLayout reportFL;
        View divider;
    }

    /**
     * Cache for a header view's single label, stored in the header's tag.
     */
    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Takes effect only for rows inflated after the call; see mTextBodyClickListener.
     */
    public void setTextBodyClickListener(View.OnClickListener listener) {
        mTextBodyClickListener = listener;
    }
}
