/*
 * Renders bill statements as rows in a sticky-header list. getView fills a cached row with the
 * statement's date, category, account number, amount and type icon, plus a due-date line whose
 * wording and colour depend on paid state, statement type and where the due date falls against
 * today's midnight. That midnight is computed once in the constructor, and every "today"
 * comparison in getView uses it. getHeaderView and getHeaderId group rows by the month of the
 * statement date. Every item passed to these methods must be a Statement, because each of them
 * casts without checking.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StmtAdapter extends ArrayAdapter<ShortSms> implements StickyListHeadersAdapter{

    private static final String TAG = StmtAdapter.class.getSimpleName();
    /**
     * Read through getDropDownStatus, which treats null as true, so paid statements stay visible
     * until this is set to false.
     */
    private Boolean dropDownStatus;
    /**
     * Currency formatter taken from WalnutApp and used only for the amount text.
     */
    NumberFormat nf;
	DateFormat df;
	/**
	 * Millis of 00:00:00.000 on the day the adapter was built, in the default time zone. It is not
	 * refreshed later, so a long-lived adapter keeps comparing due dates against that day.
	 */
	long todayMillis;
    
	Context context;
    int layoutResourceId;
    /**
     * Same list that is passed to ArrayAdapter; getView reads positions from it directly.
     */
    ArrayList<ShortSms> data;
	private LayoutInflater inflater;

    /**
     * When non-null, getView sets this on every row's checkbox and stores the row's Statement as
     * the checkbox tag, so one listener can tell the rows apart.
     */
    private View.OnClickListener mCheckBoxListener = null;
	private View.OnClickListener mDetailsListener = null;

    public StmtAdapter(Context context, int layoutResourceId, ArrayList<ShortSms> data) {
    	
        super(context, layoutResourceId, data);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;

        // data may be null here, in which case the length is logged as 0.
        Log.d(TAG, "Initialised of length: " + ((data != null)?data.size():0));
        df = android.text.format.DateFormat.getDateFormat(context);
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
		// Clearing the hour, minute, second and millisecond fields leaves today's midnight. For
		// example, an adapter built at 15:42 stores the millis of 00:00 on that same day.
		Calendar cald = Calendar.getInstance();
		cald.setTimeInMillis(System.currentTimeMillis());
		cald.set(Calendar.HOUR_OF_DAY, 0);
		cald.set(Calendar.MINUTE, 0);
		cald.set(Calendar.SECOND, 0);
		cald.set(Calendar.MILLISECOND, 0);
		todayMillis = cald.getTime().getTime();
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		StmtHolder holder = null;
		View row = convertView;
		int checkBoxId;
		// Only a fresh row is inflated and searched with findViewById. A recycled row already
		// carries its StmtHolder as its tag.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(
                    layoutResourceId, parent, false);
			
			holder = new StmtHolder();
			
			checkBoxId = R.id.check_box_credit;
			
			holder.checkBox = (CheckBox) row.findViewById(checkBoxId);
			holder.textDueDate = (TextView) row.findViewById(R.id.text_due_date);
			holder.textAmount = (TextView) row.findViewById(R.id.text_paid_amount);
			holder.textDate = (TextView) row.findViewById(R.id.text_message_date);
			holder.textAccount = (TextView) row.findViewById(R.id.text_account);
			holder.textAccountPan = (TextView) row.findViewById(R.id.text_account_pan);
			holder.billIcon = (ImageView) row.findViewById(R.id.bill_icon);
			row.setTag(holder);
			
		} else {
			holder = (StmtHolder) row.getTag();
		}
		holder.sms = data.get(position);

        // Throws ClassCastException for an item that is not a Statement, so callers must route
        // only statements here.
        final Statement stmt = (Statement) holder.sms;
        // When the drop-down status is false, a paid statement's row is collapsed with View.GONE
        // and returned before any field is filled.
        if(!getDropDownStatus() && stmt.isPaid()) {
            row.setVisibility(View.GONE);
            return row;
        }

        long dueDateMillis = stmt.getDueDate().getTime();
        // Whole days from today's midnight to the raw due instant, truncated toward zero. A due
        // time 2 days 10 hours after midnight gives 2, and anything from earlier today back to
        // just under a day before midnight gives 0. Only a positive value is shown, as the "(Nd)"
        // suffix.
        long daysSpan = (dueDateMillis-todayMillis)/(1000*60*60*24);
        Calendar paymentCal = Calendar.getInstance();
        // The due date is cut to its own midnight, so equality with todayMillis below means due
        // today whatever the time of day.
        paymentCal.setTimeInMillis(dueDateMillis);
        paymentCal.set(Calendar.HOUR_OF_DAY, 0);
        paymentCal.set(Calendar.MINUTE, 0);
        paymentCal.set(Calendar.SECOND, 0);
        paymentCal.set(Calendar.MILLISECOND, 0);

        // Used only for the rounded type icon set near the end.
        int accountColor = WalnutResourceFactory.getAccountColor(context, stmt);

        // Default colours; the paid branch dims both to the secondary text colour.
        int primaryText = context.getResources().getColor(android.R.color.primary_text_light);
        int dueColor = context.getResources().getColor(R.color.DuePrimary);

        // Paid rows get dimmed text and a green-tinted checked box. Calling wrap and then mutate
        // gives this row its own drawable state, so the tint does not spread to other users of the
        // same resource.
        if(stmt.isPaid()) {
            primaryText  = context.getResources().getColor(android.R.color.secondary_text_light_nodisable);
            dueColor = primaryText;
			Drawable drawableChecked = context.getResources()
					.getDrawable(R.drawable.check_box_selected);
			drawableChecked = DrawableCompat.wrap(drawableChecked);
			DrawableCompat.setTint(drawableChecked.mutate(),
					context.getResources().getColor(R.color.GreenPrimary));
            holder.checkBox.setButtonDrawable(drawableChecked);
		}
        else {

			// Unpaid rows start from the plain unchecked box. They get a tinted copy only when the
			// statement is overdue or due today and its type is neither 5 nor 6.
			Drawable drawableUnselected = context.getResources().getDrawable(R.drawable.check_box_unselected);
			holder.checkBox.setButtonDrawable(drawableUnselected);

			// Overdue means the due instant is before today's midnight. Types 5 and 6 keep the
			// default colour and icon.
			if(dueDateMillis < todayMillis) {
                if(stmt.getStmtType() != 5 &&
                        stmt.getStmtType() != 6) {
                    dueColor = context.getResources().getColor(android.R.color.holo_red_light);
					drawableUnselected = DrawableCompat.wrap(drawableUnselected);
					DrawableCompat.setTint(drawableUnselected.mutate(), dueColor);
					holder.checkBox.setButtonDrawable(drawableUnselected);
                }
			}
            else if(dueDateMillis >= todayMillis && dueDateMillis < (todayMillis+24*60*60*1000)) {
                if(stmt.getStmtType() != 5 &&
                        stmt.getStmtType() != 6) {
                    dueColor = context.getResources().getColor(R.color.DueToday);
					drawableUnselected = DrawableCompat.wrap(drawableUnselected);
					DrawableCompat.setTint(drawableUnselected.mutate(), dueColor);
					holder.checkBox.setButtonDrawable(drawableUnselected);
				}
            }
        }

        if(mCheckBoxListener != null){
            holder.checkBox.setOnClickListener(null);
            // pass the statement to the click handler
            holder.checkBox.setTag(stmt);
            // register listener for clicking on the checkbox
            holder.checkBox.setOnClickListener(mCheckBoxListener);
            // Not focusable, so the checkbox does not take focus away from the list row and row
            // clicks still reach the list.
            holder.checkBox.setFocusable(false);
        }

		// textDate may be absent from the inflated layout, hence the null check; textAccount below
		// is guarded the same way.
		if (holder.textDate != null) {
			String dateStr = Util.DateTimeUtil.getRelativeDateTimeString(context, stmt.getDate().getTime(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
			holder.textDate.setText(dateStr);
			holder.textDate.setTextColor(primaryText);
		}

        if (holder.textAccount != null) {
            holder.textAccount.setText(stmt.getCategory());
            holder.textAccount.setTextColor(primaryText);
            // The account number is blanked for type 7 and for a PAN equal to "Unknown" in any
            // letter case.
            if(stmt.getStmtType() == 7 ||
                (stmt.getPanNo() != null && stmt.getPanNo().equalsIgnoreCase("Unknown"))) {
                holder.textAccountPan.setText("");
            }
            else {
                holder.textAccountPan.setText(stmt.getPanNo());
            }
            holder.textAccountPan.setTextColor(primaryText);
        }

        holder.billIcon.setImageDrawable(Statement.getStmtTypeRoundedDrawable(context, stmt, accountColor));

        holder.textDueDate.setTextColor(dueColor);
        holder.textAmount.setTextColor(primaryText);
        // Checked state is reset from isPaid on every bind, because a recycled checkbox keeps the
        // previous item's state.
        holder.checkBox.setChecked(stmt.isPaid());

        // Pattern gives a two-digit day, a literal single quote (written as a doubled quote) and
        // the short month name. Locale.US keeps the month name in English whatever the device
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM", Locale.US);
        String dueStr = "Due on " + sdf.format(stmt.getDueDate().getTime());

        // Paid with a non-zero payment date: the text joins a due part and a settlement part. Each
        // part reads "Today" when its midnight-cut date equals todayMillis. The wording differs
        // for types 5 and 6, for type 7 and for all other types.
        if(stmt.isPaid() && stmt.getPaymentDate() != null &&
                stmt.getPaymentDate().getTime() != 0L) {
            Calendar paidCal = Calendar.getInstance();
            paidCal.setTimeInMillis(stmt.getPaymentDate().getTime());
            paidCal.set(Calendar.HOUR_OF_DAY, 0);
            paidCal.set(Calendar.MINUTE, 0);
            paidCal.set(Calendar.SECOND, 0);
            paidCal.set(Calendar.MILLISECOND, 0);

            String paymentDateStr =  sdf.format(stmt.getPaymentDate().getTime());
            if(stmt.getStmtType() == 5 ||
                    stmt.getStmtType() == 6) {
                if(paymentCal.getTimeInMillis() == todayMillis)
                    dueStr = "Due from Today";
                else
                    dueStr = "Due from " + sdf.format(stmt.getDueDate().getTime());

                if(paidCal.getTimeInMillis() == todayMillis)
                    dueStr += " - " + "Settled Today";
                else
                    dueStr += " - " + "Settled on " + paymentDateStr;
            }
            else if(stmt.getStmtType() == 7) {

                if(paymentCal.getTimeInMillis() == todayMillis)
                    dueStr = "Due Today";
                else
                    dueStr = "Due on " + sdf.format(stmt.getDueDate().getTime());

                if(paidCal.getTimeInMillis() == todayMillis)
                    dueStr += " - " + "Paid Today";
                else
                    dueStr += " - " + "Paid as on " + paymentDateStr;
            }
            else {
                if(paymentCal.getTimeInMillis() == todayMillis)
                    dueStr = "Due Today";
                else
                    dueStr = "Due on " + sdf.format(stmt.getDueDate().getTime());

                if(paidCal.getTimeInMillis() == todayMillis)
                    dueStr += " - " + "Paid Today";
                else
                    dueStr += " - " + "Paid " + paymentDateStr;
            }
            holder.textDueDate.setText(dueStr);
        }
        else if(stmt.getStmtType() == 5 ||
                stmt.getStmtType() == 6) {
            if(paymentCal.getTime().getTime() == todayMillis)
                dueStr = "Due from Today";
            else
                dueStr = "Due from " + sdf.format(stmt.getDueDate().getTime());
            holder.textDueDate.setText(dueStr);
        }
        else if(stmt.getStmtType() == 7){

            if(paymentCal.getTime().getTime() == todayMillis)
                dueStr = "Due Today";
            else
                dueStr = "Due on " + sdf.format(stmt.getDueDate().getTime());

            holder.textDueDate.setText(dueStr);
        }
        else {
            // Other types show "Due Today", or a future date with its day count such as "(3d)", or
            // a plain date when daysSpan is zero or negative.
            if(paymentCal.getTime().getTime() == todayMillis) {
                dueStr = "Due Today";
                holder.textDueDate.setText(dueStr);
            }
            else if(daysSpan > 0) {
                dueStr = "Due on " + sdf.format(stmt.getDueDate().getTime()) + " (" + daysSpan + "d)";
                holder.textDueDate.setText(dueStr);
            }
            else {
                dueStr = "Due on " + sdf.format(stmt.getDueDate().getTime());
                holder.textDueDate.setText(dueStr);
            }
        }

        // Amount formatted with the shared currency formatter and left in the primary text colour
        // set above.
        holder.textAmount.setText(nf.format(stmt.getAmount()));

		return row;
	}

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.cl_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.cltxt_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // header text is the statement's month, with the year when it is not the current one
        Statement msg = (Statement) getItem(position);
        final Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(msg.getDate());
        Calendar cal = Calendar.getInstance();
        if(dateCal.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            holder.text.setText(dateCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + dateCal.get(Calendar.YEAR));
        } else {
            holder.text.setText(dateCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The id is Calendar.MONTH, which is zero-based, so any date in March gives 2; the year is
        // not part of the id.
        Statement msg = (Statement) getItem(position);
        final Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(msg.getDate());
        int monthNo = dateCal.get(Calendar.MONTH);
        return monthNo;
    }

    /**
     * A null field counts as true, which keeps paid rows visible.
     */
    public boolean getDropDownStatus() {
	    if(dropDownStatus != null)
	        return dropDownStatus;
	    else
	        return true;
    }

	/**
	 * Per-row view cache kept as the row's tag. SuperAdapter checks for this type to decide
	 * whether a recycled view can be rebound here.
	 */
	static class StmtHolder{
		CheckBox checkBox;
		TextView textDueDate;
		TextView textAmount;
		TextView textDate;
		TextView textAccount;
        TextView textAccountPan;
		ShortSms sms;
        ImageView billIcon;
	}

    class HeaderViewHolder {
        TextView text;
    }
}
