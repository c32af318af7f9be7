/*
 * Binds a list of due-dated events into rows and month headers for a sticky-header list. getView
 * reuses a cached holder for each row and casts each item to Event. It picks text and background
 * colours by comparing the due time with todayMillis, fills name, PNR, info and location text by
 * event type, and sets an icon for types 1, 2, 3 and 5. getHeaderId and getHeaderView both read
 * the same item's due date, so rows with equal month ids sit under one header that shows that
 * month. getDropDownStatus decides whether past events are shown or hidden.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.garvanix.upisdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Every item must be an Event, since getView, getHeaderView and getHeaderId all cast the ShortSms
 * items to it.
 */
public class EventAdapter extends ArrayAdapter<ShortSms> implements StickyListHeadersAdapter {
    private static final String TAG = "EventAdapter";
    Context context;
    int layoutResourceId;
    ArrayList<ShortSms> data;
    /**
     * Reference instant for the past, today and future split in getView; the today band runs from
     * this value up to one day after it.
     */
    long todayMillis;

    private LayoutInflater inflater;
    /**
     * getDropDownStatus reads null as true, so past events stay visible unless this is set to
     * false.
     */
    private Boolean dropDownStatus;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventHolder holder = null;
        View row = convertView;

        // A new row is inflated only when there is nothing to recycle; the holder stored as its
        // tag spares the findViewById lookups when the row is reused.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
            holder = new EventHolder();

            holder.textName = (TextView) row.findViewById(R.id.eventname);
            holder.textPnr = (TextView) row.findViewById(R.id.eventpnr);
            holder.textInfo = (TextView) row.findViewById(R.id.eventinfo);
            holder.textLocation = (TextView) row.findViewById(R.id.eventLocation);
            holder.textDueDate = (TextView) row.findViewById(R.id.eventDueDate);
            holder.icon = (ImageView) row.findViewById(R.id.icon);

            row.setTag(holder);

        } else {
            holder = (EventHolder) row.getTag();
        }

        // The bound item is kept on the holder, so it can be reached through the row's tag.
        holder.sms = data.get(position);
        Event event = (Event)holder.sms;
        final long millis = event.getDueDate().getTime();
        // Whole days between the due time and todayMillis, truncated toward zero: 36 hours ahead
        // gives 1, and 12 hours behind gives 0.
        final long days = (millis - todayMillis) / DateUtils.DAY_IN_MILLIS;
        final int color = WalnutResourceFactory.getAccountColor(context, event);
        // White is the default background and only the today band replaces it; the colour is
        // applied to the row at the end of each full bind, so a recycled row drops the colour from
        // its last bind.
        int bgRid = context.getResources().getColor(R.color.white);

        // The location colour is reset first because only the past branch overrides it.
        holder.textLocation.setTextColor(context.getResources().
                getColor(android.R.color.tertiary_text_dark));

        int textColor;
        // Three bands by due time: before todayMillis is past, within the next DAY_IN_MILLIS is
        // today, later is future; e.g. todayMillis plus 3 hours lands in today, plus 25 hours in
        // future.
        if(millis < todayMillis) {
            // When past events are switched off, the row is made GONE and returned before any text
            // is bound.
            if(getDropDownStatus() == false) {
                row.setVisibility(View.GONE);
                return row;
            }
            textColor = context.getResources().getColor(android.R.color.secondary_text_light_nodisable);
            holder.textLocation.setTextColor(textColor);
        } else if (millis >= todayMillis && millis < todayMillis + DateUtils.DAY_IN_MILLIS) {
            textColor = context.getResources().getColor(android.R.color.primary_text_light);
            bgRid = context.getResources().getColor(R.color.event_today_bg);
        } else {
            textColor = context.getResources().getColor(android.R.color.primary_text_light);
        }

        if(holder.textDueDate != null) {
            // Events without a time show only the abbreviated date; timed events go through
            // Util.DateTimeUtil.getRelativeDateTimeString with minute resolution and a one-week
            // transition argument.
            String startTimeString = event.hasNoEventTime()?
            DateUtils.formatDateTime(context, event.getDueDate().getTime(), DateUtils.FORMAT_ABBREV_MONTH)
                            : Util.DateTimeUtil.getRelativeDateTimeString(context, event.getDueDate().getTime(),
                            DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
            holder.textDueDate.setText(startTimeString);
            holder.textDueDate.setTextColor(textColor);
        }

        if(holder.textName != null) {
            holder.textName.setText(event.getName());
            // Type 5 prefixes the PNR and shows the event info as a train number; when flag bit 8
            // is set, the info becomes the cancelled label instead.
            if (event.getEventType() == 5) {
                holder.textPnr.setText("PNR: " + event.getPnr());
                if((event.getFlags() & 8) != 0) {
                    holder.textInfo.setText("[ Cancelled ]");
                } else {
                    holder.textInfo.setText("[ Train no: " + event.getEventInfo() + " ]");
                }
            } else if(event.getEventType() == 3){
                // Type 3 blanks the PNR when it is empty, and prefers event info over fare, with
                // fare used only when info is null.
                if(!TextUtils.isEmpty(event.getPnr())) {
                    holder.textPnr.setText("PNR: " + event.getPnr());
                } else {
                    holder.textPnr.setText("");
                }

                if(event.getEventInfo() != null) {
                    holder.textInfo.setText("[ " + event.getEventInfo() + " ]");
                } else if(event.getAmount() != 0) {
                    holder.textInfo.setText("[ Fare: " + event.getAmount() + " ]");
                } else {
                    holder.textInfo.setText("");
                }
            }else {
                // Other types show the PNR with no prefix and check cancelled first, then fare,
                // then info, the reverse of type 3's info-before-fare order.
                holder.textPnr.setText(event.getPnr());
                if((event.getFlags() & 8) != 0) {
                    holder.textInfo.setText("[ Cancelled ]");
                } else if(event.getAmount() != 0) {
                    holder.textInfo.setText("[ Fare: " + event.getAmount() + " ]");
                } else if(event.getEventInfo() != null) {
                    holder.textInfo.setText("[ " + event.getEventInfo() + " ]");
                } else {
                    holder.textInfo.setText("");
                }
            }
            // Location text joins the location and the trimmed contact, e.g. location Hall B and
            // contact " Desk A " gives "Hall B ( Desk A ) ".
            if(event.getContact() != null && event.getEventLocation() != null) {
                holder.textLocation.setText(event.getEventLocation() + " ( " + event.getContact().trim() + " ) " );
            } else if(event.getContact() != null) {
                holder.textLocation.setText( "( " + event.getContact().trim() + " ) " );
            } else if(event.getEventLocation() != null) {
                holder.textLocation.setText(event.getEventLocation());
            } else {
                holder.textLocation.setText("");
            }

            holder.icon.setBackgroundColor(color);
            holder.textName.setTextColor(textColor);
            holder.textPnr.setTextColor(textColor);
            holder.textInfo.setTextColor(textColor);
        }

        // Only types 1, 2, 3 and 5 set an image here; any other type leaves the icon's image
        // unchanged.
        switch(event.getEventType()) {
            case 1:
            {
                holder.icon.setImageResource(R.drawable.ic_event_booking);
                break;
            }

            case 2:
            {
                holder.icon.setImageResource(R.drawable.ic_event_ticket);
                break;
            }

            case 3:
            {
                holder.icon.setImageResource(R.drawable.ic_flight_white);
                break;
            }

            case 5:
            {
                holder.icon.setImageResource(R.drawable.ic_train);
                break;
            }
        }

        row.setBackgroundColor(bgRid);

        return row;
    }

    public static class EventHolder {
        public ShortSms sms;
        ImageView icon;
        TextView textName;
        TextView textPnr;
        TextView textInfo;
        TextView textLocation;
        TextView textDueDate;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.event_list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // header text is the month, with the year if it is not the current one
        Event event = (Event) getItem(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(event.getDueDate());
        // The year is added only when it differs from the current calendar year, e.g. a due date
        // next January reads January followed by that year.
        if (calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            holder.text.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
                    + " " + calendar.get(Calendar.YEAR));
        } else {
            holder.text.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // headers are grouped by the month of the due date
        Event event = (Event) getItem(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(event.getDueDate());
        // Returns the zero-based month, so a March due date gives 2.
        return calendar.get(Calendar.MONTH);
    }

    class HeaderViewHolder {
        TextView text;
    }

    private boolean getDropDownStatus() {
        if (dropDownStatus != null)
            return dropDownStatus;
        else
            return true;
    }

    protected EventAdapter() {
        super(null, 0);
    }
}
