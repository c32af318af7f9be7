/*
 * Holds the details of an event pulled from an SMS on top of the base ShortSms message: a name,
 * pnr, due date, integer event type, location, info, contact, amount and a bit-flag field.
 * getFieldValue and setFieldValue read and write several of these by string key as text.
 * buildNotification and showEventDialog render an Event, branching on the type number, which
 * getEventTypeInt and getEventType translate to and from names such as "movie" or "train". Flag
 * bit 2 marks an event with no time of day, and bit 8 is shown as cancelled. The dialog also reads
 * the linked chain of source messages through DBHelper.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Event extends ShortSms {

    private static final String TAG = Event.class.getSimpleName();

    private String name;
    private String pnr;
    private Date dueDate;
    private String eventLocation;
    private String eventInfo;
    private int eventType;
    /**
     * Bit field read by this class: 2 is set by setNoEventTime, and 8 makes the notification and
     * the dialog show the event as cancelled.
     */
    private int flags;
    private String contact;
    private double amount;
    private boolean createTxnForEvent;
    private boolean isEventUpdated;
    private long eventReminderTimeSpan;
    private String eventUUID;

    public Event(String sender, String body, Date date) {
        super(sender, body, date);
    }

    /**
     * Sets only the four core fields; location, info, contact, amount and flags keep whatever
     * values they already had.
     */
    public void setEvent(String name, String pnr, Date dueDate, int eventType) {
        this.name = name;
        this.pnr = pnr;
        this.dueDate = dueDate;
        this.eventType = eventType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPnr() {
        return pnr;
    }

    public void setPnr(String pnr) {
        this.pnr = pnr;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public String getEventInfo() {
        return eventInfo;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    public void setEventInfo(String eventInfo) {
        this.eventInfo = eventInfo;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public boolean isCreateTxnForEvent() {
        return createTxnForEvent;
    }

    public void setCreateTxnForEvent(boolean createTxnForEvent) {
        this.createTxnForEvent = createTxnForEvent;
    }

    public boolean isEventUpdated() {
        return isEventUpdated;
    }

    public void setIsEventUpdated(boolean isEventUpdated) {
        this.isEventUpdated = isEventUpdated;
    }

    public void setNoEventTime() {
        // OR-ing keeps any other bits, such as 8, that are already set.
        this.flags |= 2;
    }

    public boolean hasNoEventTime() {
        // Masks so that other bits do not matter; for flags 10 (8 plus 2) the result is still
        // true.
        return (this.flags & 2) == 2;
    }

    public long getEventReminderTimeSpan() {
        return eventReminderTimeSpan;
    }

    public void setEventReminderTimeSpan(long eventReminderTimeSpan) {
        this.eventReminderTimeSpan = eventReminderTimeSpan;
    }

    public String getEventUUID() {
        return eventUUID;
    }

    public void setEventUUID(String eventUUID) {
        this.eventUUID = eventUUID;
    }

    /**
     * Returns the field as text: date and sms_time as epoch milliseconds, amount through
     * String.valueOf on a double, so 150 becomes "150.0". Any key not listed returns null.
     * setFieldValue accepts the same keys except sms_time.
     */
    public String getFieldValue(String uniqueField) {
        switch(uniqueField) {
            case "date":
                return String.valueOf(getDueDate().getTime());
            case "sms_time":
                return String.valueOf(getDate().getTime());
            case "contact":
                return getContact();
            case "amount":
                return String.valueOf(getAmount());
            case "event_location":
                return getEventLocation();
            case "event_info":
                return getEventInfo();
            case "pnr":
                return getPnr();
        }
        return null;
    }

    public void setFieldValue(String field, String value) {
        // A null or empty value leaves the field unchanged, so no field can be cleared to empty
        // through this method.
        if(TextUtils.isEmpty(value))
            return;
        Log.d(TAG, "updating childField " + field + " with " + value);
        switch (field) {
            case "date":
                // The value must be epoch milliseconds as digits, the form getFieldValue produces;
                // non-numeric text makes Long.valueOf throw NumberFormatException.
                setDueDate(new Date(Long.valueOf(value)));
                break;
            case "contact":
                setContact(value);
                break;
            case "amount":
                // Parses text such as "150.0" from getFieldValue back to 150; non-numeric text
                // throws NumberFormatException.
                setAmount(Double.valueOf(value));
                break;
            case "event_location":
                setEventLocation(value);
                break;
            case "event_info":
                setEventInfo(value);
                break;
            case "pnr":
                setPnr(value);
                break;
        }
    }

    /**
     * Builds the notification for a new or updated event: the title comes from isEventUpdated and
     * the name, the content line from the type-specific switch below, the small icon from
     * getEventResource, and the large icon is the event drawable filled with the account colour.
     */
    public static SummaryNotification buildNotification(Event childInfo, Context context) {

        DecimalFormat format = (DecimalFormat)NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setCurrencySymbol(context.getString(R.string.inr_symbol));
        format.setDecimalFormatSymbols(symbols);

        String discContent;
        // For an updated event named "Goa trip" this gives "Event update: Goa trip"; otherwise
        // "New Event : Goa trip".
        String title = (childInfo.isEventUpdated() ? "Event update: " : "New Event : ") + childInfo.getName();
        // In SimpleDateFormat two single quotes print one literal quote, so 5 March formats as
        // "05'Mar".
        SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM", Locale.US);
        String contentText = null;

        String body = childInfo.getBody();
        int id = getEventResource(childInfo.getEventType());

        switch (childInfo.getEventType()) {
            case 1:
                discContent =  "";
                if (!TextUtils.isEmpty(childInfo.getPnr()))
                    discContent += "(Booking ID: " + childInfo.getPnr() + ") ";

                // For type 1 with pnr "X9" due 5 March this gives "(Booking ID: X9) on 05'Mar";
                // without a pnr, "on 05'Mar".
                contentText = discContent + "on " + sdf.format(childInfo.getDueDate());
                break;

            case 3:
            case 5:

                // For types 3 and 5, flag 8 replaces the whole line with "Cancelled" before any
                // pnr or date is looked at.
                if((childInfo.getFlags() & 8) != 0)
                    contentText = "Cancelled";
                else if (!TextUtils.isEmpty(childInfo.getPnr())) {
                    contentText = "(PNR: " + childInfo.getPnr() + ") ";
                    contentText += "on " + sdf.format(childInfo.getDueDate());
                } else
                    contentText = "on " + sdf.format(childInfo.getDueDate());

                break;

            case 2:
                // For type 2 the line depends on which fields are present: with no contact and a
                // zero amount, the pnr and date are used; otherwise a nonzero amount wins over
                // contact and location.
                if((childInfo.getFlags() & 8) != 0)
                    contentText = "Cancelled";
                else if (childInfo.getContact() == null && (childInfo.getAmount() == 0)) {
                    if (!TextUtils.isEmpty(childInfo.getPnr())) {
                        contentText = "(" + childInfo.getPnr() + ") ";
                        contentText += "on " + sdf.format(childInfo.getDueDate());
                    }
                    else
                        contentText = "on " + sdf.format(childInfo.getDueDate());
                }
                else {
                    if(childInfo.getAmount() != 0) {
                        // The double is concatenated directly, so an amount of 250 prints as
                        // "Fare: 250.0 on 05'Mar".
                        contentText = "Fare: " + childInfo.getAmount();
                        contentText += " on " + sdf.format(childInfo.getDueDate());
                    }
                    else if(childInfo.getContact() != null || childInfo.getEventLocation() != null) {
                        // This branch runs when the amount is zero and the contact is set; a null
                        // location leaves a leading space before the contact.
                        contentText = "";
                        if(childInfo.getEventLocation() != null)
                            contentText += childInfo.getEventLocation();
                        if (childInfo.getContact() != null) {
                            contentText += " " + childInfo.getContact();
                        }
                    }
                }
                break;

            default:
                // Types 4, 9 and any other number get an empty content line.
                contentText = "";
                break;

        }

        SummaryNotification sNoti = new SummaryNotification(context, title, contentText,
                title + " " + contentText,id, body, "1017");

        sNoti.setLargeIcon(WalnutResourceFactory.drawableToBitmap(context,
                WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_event_white,
                        WalnutResourceFactory.getAccountColor(context, childInfo))));

        return sNoti;
    }

    /**
     * Maps the type number to a small notification icon; 4, 9 and unknown numbers use the app's
     * generic notification icon.
     */
    private static int getEventResource(int eventType){
        int eventResourceId = 0;
        switch(eventType){
            case 3:
                eventResourceId = R.drawable.ic_flight_white;
                break;

            case 1:
                eventResourceId = R.drawable.ic_movie_white;
                break;

            case 2:
                eventResourceId =  R.drawable.ic_taxi_white;
                break;
            case 5:
                eventResourceId =  R.drawable.ic_train;
                break;
            default:
                eventResourceId =  R.drawable.ic_walnut_notification_white;
                break;
        }
        return eventResourceId;
    }

    /**
     * Compares case-insensitively, so "Flight" and "FLIGHT" both give 3. type must be non-null,
     * since equalsIgnoreCase is called on it. "default" and every unmatched name give 9.
     */
    public static int getEventTypeInt(String type) {

        if(type.equalsIgnoreCase("movie")) {
            return 1;
        }
        else if(type.equalsIgnoreCase("taxi")) {
            return 2;
        }
        else if(type.equalsIgnoreCase("flight")) {
            return 3;
        }
        else if(type.equalsIgnoreCase("shipment")) {
            return 4;
        }
        else if(type.equalsIgnoreCase("train")) {
            return 5;
        }
        else if(type.equalsIgnoreCase("default")) {
            return 9;
        }

        return 9;
    }

    /**
     * Turns a type number back into the name getEventTypeInt accepts, so
     * getEventType(getEventTypeInt("TRAIN")) returns "train"; numbers other than 1 to 5 and 9
     * return "unknown".
     */
    public static String getEventType(int type) {

        switch (type) {
            case 1:
                return "movie";
            case 2 :
                return "taxi";
            case 3 :
                return "flight";
            case 4 :
                return "shipment";
            case 5 :
                return "train";
            case 9 :
                return "default";
        }

        return "unknown";
    }

    /**
     * Fills the event details layout from the event and shows it, returning the dialog already on
     * screen. shortSms must be an Event or the cast throws ClassCastException. Each row is hidden
     * when its data is absent, and clickListener is attached only to the message history text.
     */
    public static AlertDialog showEventDialog(Context context, ShortSms shortSms, View.OnClickListener clickListener) {
        DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
        final NumberFormat nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        Event event = (Event)shortSms;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View eventDialogLayout = inflater.inflate(R.layout.dialog_event_details, null);

        ImageView vEventIcon = (ImageView) eventDialogLayout.findViewById(R.id.icon_event);
        // Types 4, 9 and other numbers keep whatever icon the layout itself sets.
        switch (event.getEventType()) {
            case 1:
                vEventIcon.setImageResource(R.drawable.ic_event_booking);
                break;
            case 2:
                vEventIcon.setImageResource(R.drawable.ic_event_ticket);
                break;
            case 3:
                vEventIcon.setImageResource(R.drawable.ic_flight_white);
                break;
            case 5:
                vEventIcon.setImageResource(R.drawable.ic_train);
                break;
        }

        // event location
        TextView vEventLocation = (TextView) eventDialogLayout.findViewById(R.id.event_location);
        if(!TextUtils.isEmpty(event.getEventLocation())) {
            vEventLocation.setText(event.getEventLocation());
        } else {
            vEventLocation.setVisibility(View.GONE);
        }

        // event time
        TextView vEventTime = (TextView) eventDialogLayout.findViewById(R.id.event_time);
        String eventTimeStr;
        // With flag bit 2 set there is no meaningful time of day, so only the date with an
        // abbreviated month is shown instead of a relative date-time.
        if(event.hasNoEventTime()) {
            eventTimeStr = DateUtils.formatDateTime(context, event.getDueDate().getTime(), DateUtils.FORMAT_ABBREV_MONTH);
        } else {
            eventTimeStr = Util.DateTimeUtil.getRelativeDateTimeString(context, event.getDueDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
        }
        vEventTime.setText(eventTimeStr);

        // pnr/booking id
        TextView vEventPnr = (TextView) eventDialogLayout.findViewById(R.id.pnr);
        if(!TextUtils.isEmpty(event.getPnr())) {
            String prefix = "";
            // Types 3 and 5 label the value "PNR: ", type 1 "Booking Id: ", and other types show
            // the bare value.
            if (event.getEventType() == 5 || event.getEventType() == 3) {
                prefix = "PNR: ";
            } else if (event.getEventType() == 1) {
                prefix = "Booking Id: ";
            }
            vEventPnr.setText(prefix + event.getPnr());
        } else {
            vEventPnr.setVisibility(View.GONE);
        }

        // event info
        TextView vEventInfo = (TextView) eventDialogLayout.findViewById(R.id.event_info);
        // Info whose text is exactly "Cancelled" is hidden; cancellation is shown in the status
        // row from flag 8 instead.
        if(!TextUtils.isEmpty(event.getEventInfo()) && !TextUtils.equals(event.getEventInfo(), "Cancelled")) {
            String prefix = "";
            if(event.getEventType() == 5) {
                prefix = "Train no: ";
            } else if(event.getEventType() == 3) {
                prefix = "Flight ";
            }
            vEventInfo.setText(prefix + event.getEventInfo());
        } else {
            vEventInfo.setVisibility(View.GONE);
        }

        // event status (cancelled or pnr status)
        TextView vEventStatus = (TextView) eventDialogLayout.findViewById(R.id.event_status);
        if((event.getFlags() & 8) != 0) {
            vEventStatus.setText("Status: Cancelled");
        } else if (event.getEventType() == 5 && !TextUtils.isEmpty(event.getContact())) {
            vEventStatus.setText("Status: " + event.getContact());
        } else {
            vEventStatus.setVisibility(View.GONE);
        }

        // name
        TextView vName = (TextView) eventDialogLayout.findViewById(R.id.name);
        if(!TextUtils.isEmpty(event.getName())) {
            vName.setText(event.getName());
        } else {
            vName.setVisibility(View.GONE);
        }

        // contact info
        TextView vContact = (TextView) eventDialogLayout.findViewById(R.id.contact);
        // Only taxis (type 2) get the "Contact: " prefix; the contact is trimmed before display.
        if(event.getEventType() != 5 && !TextUtils.isEmpty(event.getContact()) ) {
            // contact
            String contactPrefix = event.getEventType() == 2 ? "Contact: " : "";
            vContact.setText(contactPrefix + event.getContact().trim());
        } else {
            vContact.setVisibility(View.GONE);
        }

        // amount
        TextView vAmount = (TextView) eventDialogLayout.findViewById(R.id.amount);
        if(event.getAmount() != 0) {
            // The absolute value is formatted and a negative amount is marked as a refund, so -300
            // shows as "Amount: " plus the formatted 300 and " (Refund)".
            String amountText = "Amount: " + nf.format(Math.abs(event.getAmount()));
            if(event.getAmount() < 0) {
                amountText += " (Refund)";
            }
            vAmount.setText(amountText);
        } else {
            vAmount.setVisibility(View.GONE);
        }

        // sms time
        TextView vBookedTime = (TextView) eventDialogLayout.findViewById(R.id.booked_time);
        // Uses the message date, not the due date, and the word before it switches to "Cancelled"
        // when flag 8 is set.
        String smsTimeString = Util.DateTimeUtil.getRelativeDateTimeString(context, event.getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
        if((event.getFlags() & 8) != 0) {
            vBookedTime.setText("Cancelled " + smsTimeString);
        } else {
            vBookedTime.setText("Booked " + smsTimeString);
        }

        // sms body
        TextView vSmsBody = (TextView) eventDialogLayout.findViewById(R.id.sms_history);
        // Starts from the stored message with this event's SMS id and follows each message's
        // previous UUID until a lookup returns null, collecting "[number] body" entries in the
        // order the links are followed.
        ShortSms baseSms = dbHelper.getSmsById(shortSms.getSmsId());
        StringBuilder smsText = new StringBuilder();
        while (baseSms != null) {
            // Messages with empty bodies are skipped, and the blank-line separator goes in only
            // after the first collected entry.
            if(!TextUtils.isEmpty(baseSms.getBody())) {
                if(!TextUtils.isEmpty(smsText))
                    smsText.append("\n\n");
                smsText.append("[").append(baseSms.getNumber()).append("] ").append(baseSms.getBody());
            }
            baseSms = dbHelper.getSmsByUUID(baseSms.getSmsPreviousUUID());
        }
        if(!TextUtils.isEmpty(smsText)) {
            // set the message into the dialog box, make it scrollable and add a click listener
            vSmsBody.setText(smsText);
            vSmsBody.setMovementMethod(new ScrollingMovementMethod());
            // The tag carries the plain joined text so the click listener can get it from the
            // view.
            vSmsBody.setTag(smsText.toString());
            vSmsBody.setOnClickListener(clickListener);
        } else {
            vSmsBody.setVisibility(View.GONE);
            // The history heading is hidden together with the body so no empty section remains.
            eventDialogLayout.findViewById(R.id.sms_history_text).setVisibility(View.GONE);
        }

        builder.setView(eventDialogLayout);
        return builder.show();
    }
}
