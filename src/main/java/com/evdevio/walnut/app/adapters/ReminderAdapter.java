/*
 * Binds a mixed list of bill statements and events into two kinds of list rows, grouped under
 * sticky month headers. getView checks each item's type against the holder tag of the recycled row
 * and sends it to getStmtView or getEventView. Each binder either inflates its layout and caches
 * the child views in a StmtHolder or EventHolder, or reuses the holder stored in the row's tag.
 * When a row's holder does not match the item, the row is parked in one of two spare lists and
 * used later for its own kind. All day arithmetic is measured from todayMillis, the local midnight
 * taken once when the adapter is built.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.garvanix.upisdk.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Keeps the same list it hands to the ArrayAdapter superclass; getCount and both row binders read
 * it through the data field.
 */
public class ReminderAdapter extends ArrayAdapter<ShortSms> implements StickyListHeadersAdapter {
    private static final String TAG = "ReminderAdapter";

    /**
     * Passed to Statement.showEmiOption and read for the prime bill message, which is only
     * requested once primeSectionEnabled and showEmiOption have both agreed.
     */
    private LoanApplication mLoanApplication;
    ArrayList<ShortSms> data;
    Context context;

    /**
     * Start of the current local day, computed once in the constructor; every overdue, due-today
     * and days-left decision in both row binders compares against this value.
     */
    long todayMillis;
    /**
     * nf formats full amounts in the app's currency format; nf2 is a clone limited to zero
     * fraction digits and formats the rounded-up minimum due.
     */
    NumberFormat nf;
    NumberFormat nf2;
    DateFormat df;

    private LayoutInflater inflater;
    private int stmtLayoutResourceId;
    private int eventLayoutResourceId;

    /**
     * Spare rows taken out of circulation by getView when a recycled row's holder did not match
     * the item; each list is drained from the front before anything new is inflated.
     */
    private ArrayList<View> mStmtViewCache;
    private ArrayList<View> mEventViewCache;

    /**
     * stmtLayoutResourceId is given to ArrayAdapter only as its default resource; the real
     * inflation chooses between the two layout ids for each item.
     */
    public ReminderAdapter(Context context, int stmtLayoutResourceId, int eventLayoutResourceId, ArrayList<ShortSms> data) {
        super(context, stmtLayoutResourceId, data);

        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.stmtLayoutResourceId = stmtLayoutResourceId;
        this.eventLayoutResourceId = eventLayoutResourceId;
        this.data = data;

        Log.d(TAG, "Initialised of length: " + ((data != null) ? data.size() : 0));

        df = android.text.format.DateFormat.getDateFormat(context);
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        // Cloned so that setting zero fraction digits on nf2 does not change nf itself.
        nf2 = (NumberFormat) nf.clone();
        nf2.setMaximumFractionDigits(0);

        // Truncates the current time to 00:00:00.000 in the default time zone, so a reading taken
        // at 15:42 becomes midnight at the start of that same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        todayMillis = calendar.getTime().getTime();

        mStmtViewCache = new ArrayList<>();
        mEventViewCache = new ArrayList<>();
    }

    /**
     * Reuses convertView only when its holder matches the item: a StmtHolder row for a Statement,
     * an EventHolder row for an Event. Any other non-null convertView is parked in a spare list,
     * and the item is bound into a spare of the needed kind, or into null so the binder inflates a
     * new row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShortSms sms = data.get(position);
        // With no recycled row, a spare parked earlier is used before inflating a fresh one.
        if (convertView == null) {
            // Anything that is not a Statement is bound as an event, so getEventView casts the
            // item to Event.
            if(sms instanceof Statement) {
                if(mStmtViewCache.size() > 0) {
                    return getStmtView(position, mStmtViewCache.remove(0), parent);
                } else {
                    return getStmtView(position, convertView, parent);
                }
            } else {
                if(mEventViewCache.size() > 0) {
                    return getEventView(position, mEventViewCache.remove(0), parent);
                } else {
                    return getEventView(position, convertView, parent);
                }
            }
        } else if(convertView.getTag() instanceof ReminderAdapter.StmtHolder && sms instanceof Statement) {
            return getStmtView(position, convertView, parent);
        } else if(convertView.getTag() instanceof ReminderAdapter.EventHolder && sms instanceof Event) {
            return getEventView(position, convertView, parent);
        } else {
            // A statement row was offered for an event: the row is kept for a later statement, and
            // the event is bound into an event spare, or inflated when none is parked.
            if(convertView.getTag() instanceof ReminderAdapter.StmtHolder && sms instanceof Event) {
                mStmtViewCache.add(convertView);
                return getEventView(position, (mEventViewCache.size() > 0) ? mEventViewCache.remove(0) : null, parent);
            } else {
                // Every remaining mismatch lands here, including an event row offered for a
                // statement; the row joins the event spares, and the statement goes into a
                // statement spare or a fresh inflation.
                mEventViewCache.add(convertView);
                return getStmtView(position, (mStmtViewCache.size() > 0) ? mStmtViewCache.remove(0) : null, parent);
            }
        }
    }

    /**
     * Binds one Statement into a row. Child views are looked up only when convertView is null.
     * Every state that depends on the item is then set again, because a reused row still shows the
     * colours, visibility and icons of its previous statement.
     */
    public View getStmtView(int position, View convertView, ViewGroup parent) {
        StmtHolder stmtHolder;

        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(stmtLayoutResourceId, parent, false);

            stmtHolder = new StmtHolder();
            stmtHolder.textDueDate = (TextView) convertView.findViewById(R.id.text_duedate);
            stmtHolder.textAmount = (TextView) convertView.findViewById(R.id.text_amount);
            stmtHolder.textMinAmount = (TextView) convertView.findViewById(R.id.text_min_amount);
            stmtHolder.textDate = (TextView) convertView.findViewById(R.id.text_date);
            stmtHolder.textAccount = (TextView) convertView.findViewById(R.id.text_account);
            stmtHolder.textAccountPan = (TextView) convertView.findViewById(R.id.text_account_pan);
            stmtHolder.accountInfoRL = (RelativeLayout) convertView.findViewById(R.id.accountinfo_rl);

            stmtHolder.textBillDate = (TextView) convertView.findViewById(R.id.text_bill_date);
            stmtHolder.textBillMonth = (TextView) convertView.findViewById(R.id.text_bill_month);
            stmtHolder.textBillMonthBackground = convertView.findViewById(R.id.text_bill_month_background);

            stmtHolder.textDaysLeft = (TextView) convertView.findViewById(R.id.text_daysleft);

            stmtHolder.detailContainer = (RelativeLayout) convertView.findViewById(R.id.details_container);

            stmtHolder.primeContainer = (LinearLayout) convertView.findViewById(R.id.prime_container);
            stmtHolder.primeMessage = (TextView) convertView.findViewById(R.id.prime_message);
            // Listeners are attached only at inflation, so a row built before a listener is
            // assigned stays without it.
            if (mPrimeContainerClickListener != null) {
                stmtHolder.primeMessage.setOnClickListener(mPrimeContainerClickListener);
                stmtHolder.primeContainer.setOnClickListener(mPrimeContainerClickListener);
            }

            stmtHolder.markAsPaidBtn = (FloatingActionButton) convertView.findViewById(R.id.markaspaid_btn);
            if (stmtHolder.markAsPaidBtn != null && mMarkAsPaidListener != null) {
                // The holder goes into the button tag so a click handler can read holder.sms,
                // which each bind overwrites with the row's current statement.
                stmtHolder.markAsPaidBtn.setTag(stmtHolder);
                stmtHolder.markAsPaidBtn.setOnClickListener(mMarkAsPaidListener);
            }

            stmtHolder.payBtn = (FloatingActionButton) convertView.findViewById(R.id.pay_btn);
            if (stmtHolder.payBtn != null && mPayClickListener != null) {
                stmtHolder.payBtn.setTag(stmtHolder);
                stmtHolder.payBtn.setOnClickListener(mPayClickListener);
            }

            convertView.setTag(stmtHolder);
        } else {
            stmtHolder = (StmtHolder) convertView.getTag();
        }

        // Assigned on every bind, so the holder already stored in the button tags always carries
        // the statement currently shown.
        stmtHolder.sms = (Statement) data.get(position);
        Statement stmt = stmtHolder.sms;

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
            stmtHolder.accountInfoRL.setGravity(Gravity.LEFT);
        } else {
            stmtHolder.accountInfoRL.setGravity(Gravity.START);
        }

        // The due date is truncated to the start of its day, so its difference from todayMillis is
        // a whole number of days: a bill due three days ahead at any hour gives 259200000 ms, and
        // dividing by 86400000 yields daysLeft 3.
        Calendar dueCalendar = Calendar.getInstance();
        dueCalendar.setTimeInMillis(stmt.getDueDate().getTime());
        Util.DateTimeUtil.setTimeToBeginningOfDay(dueCalendar);

        long duemillis = dueCalendar.getTimeInMillis();
        long millisLeft = duemillis - todayMillis;
        // Integer division truncates toward zero, so a due date two days in the past gives -2.
        long daysLeft = millisLeft / (1000 * 60 * 60 * 24);

        int textColor;
        int subTextColor;
        int accountColor = WalnutResourceFactory.getAccountColor(context, stmt);
        textColor = context.getResources().getColor(R.color.black870);
        subTextColor = context.getResources().getColor(R.color.black40);

        // Re-enabled on every bind, so each row starts enabled whatever it showed before.
        if (stmtHolder.markAsPaidBtn != null) {
            stmtHolder.markAsPaidBtn.setEnabled(true);
        }

        // Paid statements are drawn entirely in grey, with a tinted check on the mark-as-paid
        // button, and never show the prime section.
        if (stmt.isPaid()) {
            subTextColor = textColor = context.getResources().getColor(R.color.black40);

            // mutate() keeps the tint from spreading to other users of the same drawable resource.
            Drawable d = context.getResources().getDrawable(R.drawable.ic_check_white_24dp);
            Drawable wrapped = DrawableCompat.wrap(d);
            DrawableCompat.setTint(wrapped.mutate(), context.getResources().getColor(R.color.black540));
            if (stmtHolder.markAsPaidBtn != null) {
                stmtHolder.markAsPaidBtn.setImageDrawable(wrapped);
                stmtHolder.markAsPaidBtn.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorPrimary));
            }
            stmtHolder.primeContainer.setVisibility(View.GONE);
        } else {
            // The container and its message both carry the statement in their tags, so the prime
            // click listener can find the bill whichever of the two views is tapped.
            stmtHolder.primeContainer.setTag(stmt);
            stmtHolder.primeMessage.setTag(stmt);
            // The prime message appears only when the section is switched on and showEmiOption
            // accepts this statement; LinkMovementMethod makes the links in its HTML text
            // clickable.
            if (primeSectionEnabled && stmt.showEmiOption(context, mLoanApplication)) {
                stmtHolder.primeMessage.setMovementMethod(LinkMovementMethod.getInstance());
                stmtHolder.primeMessage.setText(Html.fromHtml(mLoanApplication.getPrimeBillMessage(context)), TextView.BufferType.SPANNABLE);
                stmtHolder.primeContainer.setVisibility(View.VISIBLE);
            } else {
                stmtHolder.primeContainer.setVisibility(View.GONE);
            }

            if (stmtHolder.markAsPaidBtn != null) {
                stmtHolder.markAsPaidBtn.setImageResource(R.drawable.ic_mark_as_paid);
                stmtHolder.markAsPaidBtn.setBackgroundTintList(context.getResources().getColorStateList(R.color.cardview_dark_background));
            }
            // Overdue statements of types other than 5 and 6 turn the due text red and get the
            // close icon; types 5 and 6 stay grey whatever the date.
            if (duemillis < todayMillis) {
                if (stmt.getStmtType() != 5 && stmt.getStmtType() != 6) {
                    subTextColor = ContextCompat.getColor(context, android.R.color.holo_red_light);
                    if (stmtHolder.markAsPaidBtn != null) {
                        stmtHolder.markAsPaidBtn.setImageResource(R.drawable.ic_close_white);
                        stmtHolder.markAsPaidBtn.setBackgroundTintList(context.getResources().getColorStateList(R.color.cardview_dark_background));
                    }
                } else {
                    subTextColor = context.getResources().getColor(R.color.black40);
                }
            } else if (duemillis >= todayMillis && duemillis < (todayMillis + (1000 * 60 * 60 * 24))) {
                if (stmt.getStmtType() != 5 && stmt.getStmtType() != 6) {
                    subTextColor = ContextCompat.getColor(context, R.color.colorPrimary);
                    if (stmtHolder.markAsPaidBtn != null) {
                        stmtHolder.markAsPaidBtn.setImageResource(R.drawable.ic_check_white);
                        stmtHolder.markAsPaidBtn.setBackgroundTintList(context.getResources().getColorStateList(R.color.cardview_dark_background));
                    }
                } else {
                    subTextColor = context.getResources().getColor(R.color.black40);
                }
            } else {
                subTextColor = context.getResources().getColor(R.color.black40);
            }
        }

        if (stmtHolder.markAsPaidBtn != null) {
            stmtHolder.markAsPaidBtn.setVisibility(View.VISIBLE);
        }

        if (stmtHolder.payBtn != null) {
            // Pay is offered only for unpaid type 3 statements, and only when a pay listener
            // exists; it is set to GONE otherwise, so a reused row never keeps it.
            if (mPayClickListener != null && stmt.getStmtType() == 3 && !stmt.isPaid()) {
                stmtHolder.payBtn.setVisibility(View.VISIBLE);
            } else {
                stmtHolder.payBtn.setVisibility(View.GONE);
            }
        }

        if (stmtHolder.textDate != null) {
            String dateTime = Util.DateTimeUtil.getRelativeDateTimeString(context, stmt.getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
            stmtHolder.textDate.setText(dateTime);
            stmtHolder.textDate.setTextColor(textColor);
        }

        if (stmtHolder.textBillDate != null) {
            // Day and month come from the raw due date in the default locale, so the fifth day of
            // a month shows 05.
            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            stmtHolder.textBillDate.setText(sdf.format(stmt.getDueDate()));
        }

        if (stmtHolder.textBillMonth != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM");
            stmtHolder.textBillMonth.setText(sdf.format(stmt.getDueDate()));
        }

        if (stmtHolder.textBillMonthBackground != null) {
            // Up to and including LOLLIPOP, the calendar background drawable is tinted by hand
            // with the account colour; later versions tint it through setBackgroundTintList.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Drawable d = context.getResources().getDrawable(R.drawable.calendar_background);
                Drawable wrapped = DrawableCompat.wrap(d);
                DrawableCompat.setTint(wrapped.mutate(), accountColor);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    stmtHolder.textBillMonthBackground.setBackground(wrapped);
                } else {
                    stmtHolder.textBillMonthBackground.setBackgroundDrawable(wrapped);
                }
            } else {
                stmtHolder.textBillMonthBackground.setBackgroundTintList(ColorStateList.valueOf(accountColor));
            }
        }

        if (stmtHolder.textAccount != null) {
            // Falls back to the category when the display name is null or empty.
            String accountName = (!TextUtils.isEmpty(stmt.getAccountDisplayName())) ? stmt.getAccountDisplayName() : stmt.getCategory();

            stmtHolder.textAccount.setText(accountName);
            stmtHolder.textAccount.setTextColor(textColor);

            // Type 7 never shows a PAN; other types blank it when it reads Unknown in any letter
            // case.
            if (stmt.getStmtType() == 7) {
                stmtHolder.textAccountPan.setText("");
            } else {
                if (stmt.getDisplayPan() != null && stmt.getDisplayPan().equalsIgnoreCase("Unknown")) {
                    stmtHolder.textAccountPan.setText("");
                } else {
                    stmtHolder.textAccountPan.setText(stmt.getDisplayPan());
                }
            }
            stmtHolder.textAccountPan.setTextColor(textColor);
        }

        if (stmtHolder.textDueDate != null) {
            stmtHolder.textDueDate.setTextColor(subTextColor);
        }
        stmtHolder.textAmount.setTextColor(textColor);
        // The doubled quote is a literal apostrophe, and Locale.US fixes English month names, so
        // day 5 of January formats as 05'Jan.
        SimpleDateFormat settledDueDateSdf = new SimpleDateFormat("dd''MMM", Locale.US);
        String settledDueString = settledDueDateSdf.format(stmt.getDueDate().getTime());

        // Zero defaults mean no linked payment. Otherwise the amount comes from
        // readLinkedPaymentTxnAmount, and the date comes from the first linked transaction: its
        // end time, or its start time when the end time is 0.
        double paymentTxnAmount = 0;
        long mostRecentPaymentDate = 0;
        if (stmt.mLinkedPaymentTxns != null && stmt.mLinkedPaymentTxns.size() > 0) {
            paymentTxnAmount = stmt.readLinkedPaymentTxnAmount();
            mostRecentPaymentDate = stmt.mLinkedPaymentTxns.get(0).getEndTime();
            if(mostRecentPaymentDate == 0) {
                mostRecentPaymentDate = stmt.mLinkedPaymentTxns.get(0).getStartTime();
            }
        }

        // Hidden first; only the unpaid branch below, for types other than 5 and 6, shows it
        // again.
        if (stmtHolder.textDaysLeft != null) {
            stmtHolder.textDaysLeft.setVisibility(View.GONE);
        }
        // This branch needs a non-zero payment date, so a paid statement without one falls through
        // to the unpaid wording below.
        if (stmt.isPaid() && stmt.getPaymentDate() != null && stmt.getPaymentDate().getTime() != 0) {
            // The payment day is truncated to midnight so it can be compared with todayMillis for
            // the Today wording.
            Calendar paymentCal = Calendar.getInstance();
            paymentCal.setTimeInMillis(stmt.getPaymentDate().getTime());
            paymentCal.set(Calendar.HOUR_OF_DAY, 0);
            paymentCal.set(Calendar.MINUTE, 0);
            paymentCal.set(Calendar.SECOND, 0);
            paymentCal.set(Calendar.MILLISECOND, 0);

            String like_dateString = settledDueDateSdf.format(stmt.getPaymentDate().getTime());

            String dateStatusStr = null;
            // Starting text: the linked amount and date when there is a linked payment, otherwise
            // Paid Today. The type checks below replace it when the payment day is not today.
            if (paymentTxnAmount != 0) {
                dateStatusStr = "Paid " + nf.format(paymentTxnAmount) + " as on " + settledDueDateSdf.format(mostRecentPaymentDate);
            } else {
                dateStatusStr = "Paid Today";
            }

            // Types 5 and 6 always end with settlement wording, dated unless the payment day is
            // today.
            if (stmt.getStmtType() == 5 || stmt.getStmtType() == 6) {
                if (dueCalendar.getTimeInMillis() != todayMillis) {
                    String dueStatusStr = "Due from " + settledDueString;
                }
                if (paymentCal.getTimeInMillis() != todayMillis) {
                    dateStatusStr = "Settled on " + like_dateString;
                } else {
                    dateStatusStr = "Settled Today";
                }
            } else if (stmt.getStmtType() == 7) {
                if (dueCalendar.getTimeInMillis() != todayMillis) {
                    String dueStatusStr = "Due on " + settledDueString;
                }
                if (paymentCal.getTimeInMillis() != todayMillis) {
                    dateStatusStr = "Paid as on " + like_dateString;
                }
            } else {
                if (dueCalendar.getTimeInMillis() != todayMillis) {
                    String dueStatusStr = "Due on " + settledDueString;
                }
                // Other types show the payment day, adding the linked amount when it is non-zero;
                // when paid today they keep the starting text.
                if (paymentCal.getTimeInMillis() != todayMillis) {
                    if (paymentTxnAmount != 0) {
                        dateStatusStr = "Paid " + nf.format(paymentTxnAmount) + " as on " + like_dateString;
                    } else {
                        dateStatusStr = "Paid " + like_dateString;
                    }
                }
            }

            if (stmtHolder.textDueDate != null) {
                stmtHolder.textDueDate.setVisibility(View.VISIBLE);
                stmtHolder.textDueDate.setText(dateStatusStr);
            }
        } else {
            // Unpaid rows show the due text only when there is a non-zero linked payment amount;
            // otherwise it stays null and the text view is hidden below.
            String dateStatusStr = null;
            if (paymentTxnAmount != 0) {
                dateStatusStr = "Paid " + nf.format(paymentTxnAmount) + " as on " + settledDueDateSdf.format(mostRecentPaymentDate);
            }
            // The days-left badge reads Due Today at a zero offset, Nd to go ahead of the date,
            // and |N|d ago behind it; for a due date four days past, daysLeft is -4 and the badge
            // reads 4d ago.
            if (stmt.getStmtType() != 5 && stmt.getStmtType() != 6) {
                if (dueCalendar.getTime().getTime() == todayMillis) {
                    if (stmtHolder.textDaysLeft != null) {
                        stmtHolder.textDaysLeft.setVisibility(View.VISIBLE);
                        stmtHolder.textDaysLeft.setText("Due Today");
                    }
                } else if (daysLeft > 0) {
                    String dueStatusStr = "Due on " + settledDueString + " (" + daysLeft + "d)";
                    if (stmtHolder.textDaysLeft != null) {
                        stmtHolder.textDaysLeft.setVisibility(View.VISIBLE);
                        stmtHolder.textDaysLeft.setText(daysLeft + "d to go");
                    }
                } else {
                    String dueStatusStr = "Due on " + settledDueString;
                    if (stmtHolder.textDaysLeft != null) {
                        stmtHolder.textDaysLeft.setVisibility(View.VISIBLE);
                        stmtHolder.textDaysLeft.setText(Math.abs(daysLeft) + "d ago");
                    }
                }
            } else if (dueCalendar.getTime().getTime() != todayMillis) {
                String dueStatusStr = "Due from " + settledDueString;
            }

            if (stmtHolder.textDueDate != null) {
                if (dateStatusStr != null) {
                    stmtHolder.textDueDate.setText(dateStatusStr);
                    stmtHolder.textDueDate.setVisibility(View.VISIBLE);
                } else {
                    stmtHolder.textDueDate.setVisibility(View.GONE);
                }
            }
        }

        // A type 7 statement with amount 0 hides the amount entirely; every other case formats it
        // with the full currency format.
        if (stmt.getStmtType() == 7 && stmt.getAmount() == 0) {
            stmtHolder.textAmount.setText("");
            stmtHolder.textAmount.setVisibility(View.GONE);
        } else {
            stmtHolder.textAmount.setText(nf.format(stmt.getAmount()));
            stmtHolder.textAmount.setVisibility(View.VISIBLE);
        }
        if (stmtHolder.textMinAmount != null) {
            String suffix = null;
            // The minimum line appears only for unpaid statements whose minimum due is not -1. The
            // value is rounded up before being formatted with no fraction digits, so 1234.2
            // becomes 1235.
            if (stmt.getMinDueAmount() != -1 && !stmt.isPaid()) {
                suffix = " (Min " + (nf2.format(Math.ceil(stmt.getMinDueAmount())) + ")");
                stmtHolder.textMinAmount.setText(suffix);
                stmtHolder.textMinAmount.setVisibility(View.VISIBLE);
            } else {
                stmtHolder.textMinAmount.setVisibility(View.GONE);
            }
            stmtHolder.textMinAmount.setTextColor(context.getResources().getColor(R.color.black40));
        }

        // The details container follows the due text and is hidden whenever that text ended up
        // GONE.
        if (stmtHolder.textDueDate != null) {
            if (stmtHolder.textDueDate.getVisibility() == View.VISIBLE) {
                stmtHolder.detailContainer.setVisibility(View.VISIBLE);
            } else {
                stmtHolder.detailContainer.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Binds one Event row in the same way. Here dueMillis is used as stored, not truncated to its
     * day, so an event at 18:00 today gives a millisLeft of 64800000 and a daysLeft of 0.
     */
    public View getEventView(int position, View convertView, ViewGroup parent) {
        EventHolder eventHolder;

        if((convertView == null)) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(eventLayoutResourceId, parent, false);

            eventHolder = new EventHolder();
            eventHolder.textName = (TextView) convertView.findViewById(R.id.text_name);
            eventHolder.textPnr = (TextView) convertView.findViewById(R.id.text_pnr);
            eventHolder.textInfo = (TextView) convertView.findViewById(R.id.text_info);
            eventHolder.textLocation = (TextView) convertView.findViewById(R.id.text_location);
            eventHolder.textDueDate = (TextView) convertView.findViewById(R.id.text_duedate);

            eventHolder.textMonth = (TextView) convertView.findViewById(R.id.eventdate_month);
            eventHolder.textDay = (TextView) convertView.findViewById(R.id.eventdate_day);
            eventHolder.textDaysLeft = (TextView) convertView.findViewById(R.id.eventdate_daysleft);
            eventHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(eventHolder);
        } else {
            eventHolder = (EventHolder) convertView.getTag();
        }

        eventHolder.sms = data.get(position);

        Event event = (Event) eventHolder.sms;

        long dueMillis = event.getDueDate().getTime();

        long millisLeft = dueMillis - todayMillis;
        long daysLeft = millisLeft / (1000 * 60 * 60 * 24);

        int textColor;
        int subTextColor;
        int accountColor = WalnutResourceFactory.getAccountColor(context, event);

        // The location colour is reset before the date checks, since only past events override it.
        eventHolder.textLocation.setTextColor(context.getResources().getColor(android.R.color.tertiary_text_dark));
        // Past events are greyed throughout; events within today's 24 hours keep dark main text
        // with a darker primary accent; later events are dark throughout.
        if(dueMillis < todayMillis) {
            textColor = subTextColor = context.getResources().getColor(android.R.color.secondary_text_light_nodisable);

            eventHolder.textLocation.setTextColor(subTextColor);
        } else if(dueMillis >= todayMillis && dueMillis < (todayMillis + DateUtils.DAY_IN_MILLIS)) {
            textColor = context.getResources().getColor(R.color.black870);
            subTextColor = context.getResources().getColor(R.color.colorPrimaryDark);
        } else {
            subTextColor = textColor = context.getResources().getColor(R.color.black870);
        }

        if (eventHolder.textDueDate != null) {
            String dateTime;
            // Events without a time show a date with an abbreviated month; timed events show a
            // relative time instead.
            if (event.hasNoEventTime()) {
                dateTime = DateUtils.formatDateTime(context, event.getDueDate().getTime(), DateUtils.FORMAT_ABBREV_MONTH);
            } else {
                dateTime = Util.DateTimeUtil.getRelativeDateTimeString(context, event.getDueDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
            }
            eventHolder.textDueDate.setText(dateTime);
            eventHolder.textDueDate.setTextColor(subTextColor);
        }

        if(eventHolder.textName != null) {
            eventHolder.textName.setText(event.getName());

            if(event.getEventType() == 5) {

                eventHolder.textPnr.setText("PNR: " + event.getPnr());
                // Flag value 8 selects the cancelled wording for type 5 and for the default
                // branch; type 3 does not check it.
                if((event.getFlags() & 8) != 0) {
                    eventHolder.textInfo.setText("[ Cancelled ]");
                } else {
                    eventHolder.textInfo.setText("[ Train no: " + event.getEventInfo()  + " ]");
                }
            } else if(event.getEventType() == 3) {
                if(!TextUtils.isEmpty(event.getPnr())) {
                    eventHolder.textPnr.setText("PNR: " + event.getPnr());
                } else {
                    eventHolder.textPnr.setText("");
                }

                // Type 3 prefers the event info over the fare, while the default branch below
                // checks the fare first.
                if (event.getEventInfo() != null) {
                    eventHolder.textInfo.setText("[ " + event.getEventInfo() + " ]");
                } else if (event.getAmount() != 0) {
                    eventHolder.textInfo.setText("[ Fare: " + event.getAmount() + " ]");
                } else {
                    eventHolder.textInfo.setText("");
                }
            } else {
                eventHolder.textPnr.setText(event.getPnr());
                if((event.getFlags() & 8) != 0) {
                    eventHolder.textInfo.setText("[ Cancelled ]");
                } else if (event.getAmount() != 0) {
                    eventHolder.textInfo.setText("[ Fare: " + event.getAmount() + " ]");
                } else if (event.getEventInfo() != null) {
                    eventHolder.textInfo.setText("[ " + event.getEventInfo() + " ]");
                } else {
                    eventHolder.textInfo.setText("");
                }
            }

            // Location line: type 2 joins the location with the trimmed contact, type 1 shows the
            // event name in place of the location, and a contact on its own is shown in
            // parentheses.
            if (event.getContact() != null && event.getEventLocation() != null) {
                if (event.getEventType() == 2) {
                    eventHolder.textLocation.setText(event.getEventLocation() + " ( " + event.getContact().trim() + " ) ");
                } else if ((event.getEventType() == 1)) {
                    eventHolder.textLocation.setText(event.getName());
                } else {
                    eventHolder.textLocation.setText(event.getEventLocation());
                }
            } else if (event.getContact() != null) {
                eventHolder.textLocation.setText("( " + event.getContact().trim()+ " ) ");
            } else if (event.getEventLocation() != null) {
                if((event.getEventType() == 1)) {
                    eventHolder.textLocation.setText(event.getName());
                } else {
                    eventHolder.textLocation.setText(event.getEventLocation());
                }
            } else {
                eventHolder.textLocation.setText("");
            }

            // Hidden when every branch above left it empty, so no blank line takes up space.
            if(TextUtils.isEmpty(eventHolder.textLocation.getText())) {
                eventHolder.textLocation.setVisibility(View.GONE);
            } else {
                eventHolder.textLocation.setVisibility(View.VISIBLE);
            }

            eventHolder.icon.setBackgroundColor(accountColor);

            eventHolder.textName.setTextColor(textColor);
            eventHolder.textPnr.setTextColor(textColor);
            eventHolder.textInfo.setTextColor(textColor);
        }

        switch (event.getEventType()) {
            case 3:
                eventHolder.icon.setImageResource(R.drawable.ic_flight_white);
                break;

            case 1:
                eventHolder.icon.setImageResource(R.drawable.ic_event_white);
                break;

            case 2:
                eventHolder.icon.setImageResource(R.drawable.ic_loyalty_white);
                break;

            case 5:
                eventHolder.icon.setImageResource(R.drawable.ic_train);
                break;
        }

        if(eventHolder.textDay != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            eventHolder.textDay.setText(sdf.format(event.getDueDate()));
        }

        if(eventHolder.textMonth != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM");
            eventHolder.textMonth.setText(sdf.format(event.getDueDate()));
        }

        // For untimed events, a dueMillis equal to todayMillis reads Today, a positive daysLeft
        // reads Nd to go, and anything earlier clears the text. Timed events show the clock time
        // in 12-hour form instead.
        if(eventHolder.textDaysLeft != null) {
            if(event.hasNoEventTime()) {
                if(dueMillis == todayMillis) {
                    eventHolder.textDaysLeft.setText("Today");
                } else if(daysLeft > 0) {
                    eventHolder.textDaysLeft.setText(daysLeft + "d to go");
                } else {
                    eventHolder.textDaysLeft.setText("");
                }
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                eventHolder.textDaysLeft.setText(sdf.format(event.getDueDate()));
            }
        }

        return convertView;
    }

    /**
     * Counts the list held in the data field, which is the same list passed to the superclass.
     */
    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * The header text is the short month name of the item's due date; the year is added only when
     * it differs from the current year.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView==null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.list_item_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        ShortSms smsItem = getItem(position);
        Calendar calendar = Calendar.getInstance();
        // Items that are not events are cast to Statement to read their due date.
        if(smsItem instanceof Event) {
            calendar.setTime(((Event)smsItem).getDueDate());
        } else {
            calendar.setTime(((Statement)smsItem).getDueDate());
        }

        if(calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            holder.text.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR));
        } else {
            holder.text.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
        }
        return convertView;
    }

    /**
     * StickyListHeaders draws one header for each run of consecutive items sharing an id, so
     * months only group correctly when the list is already ordered by due date.
     */
    @Override
    public long getHeaderId(int position) {

        ShortSms smsItem = getItem(position);
        Calendar calendar = Calendar.getInstance();
        if(smsItem instanceof Event) {
            calendar.setTime(((Event)smsItem).getDueDate());
        } else {
            calendar.setTime(((Statement)smsItem).getDueDate());
        }

        // the section identifier is the due month
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Read only when a statement row is inflated; while it is null, the button gets no click
     * handler.
     */
    private View.OnClickListener mMarkAsPaidListener = null;

    private View.OnClickListener mPayClickListener = null;

    /**
     * The prime listener is attached to both the prime container and its message; the flag decides
     * whether the prime section can appear at all.
     */
    private View.OnClickListener mPrimeContainerClickListener;
    private boolean primeSectionEnabled = false;

    /**
     * Set before the rows are created: a row takes the listeners when it is first built.
     */
    public void setPayClickListener(View.OnClickListener listener) {
        mPayClickListener = listener;
    }

    /**
     * Like the pay listener, this one reaches the mark-as-paid button only when a row is inflated.
     */
    public void setMarkAsPaidClickListener(View.OnClickListener listener) {
        mMarkAsPaidListener = listener;
    }

    /**
     * Caches a statement row's child views. findViewById gives null for ids the layout lacks,
     * which is why getStmtView null-checks most of these fields; sms is public so click handlers
     * can read the bound statement.
     */
    public static class StmtHolder {
        public Statement sms;
        TextView textAmount;
        TextView textMinAmount;
        TextView textDueDate;

        TextView textBillDate;
        TextView textBillMonth;
        View textBillMonthBackground;

        TextView textDaysLeft;
        TextView textDate;
        TextView textAccount;
        TextView textAccountPan;
        RelativeLayout accountInfoRL;

        RelativeLayout detailContainer;
        FloatingActionButton markAsPaidBtn;
        FloatingActionButton payBtn;

        LinearLayout primeContainer;
        TextView primeMessage;
    }

    /**
     * Event counterpart of StmtHolder; sms is typed as ShortSms and cast to Event while binding.
     */
    public static class EventHolder {
        public ShortSms sms;
        TextView textName;
        TextView textPnr;
        TextView textInfo;
        TextView textLocation;
        TextView textDueDate;
        TextView textMonth;
        TextView textDay;
        TextView textDaysLeft;
        ImageView icon;
    }

    class HeaderViewHolder {
        TextView text;
    }
}
