/*
 * Shows a mixed list of bill reminders (Statement) and event reminders (Event) from one ShortSms
 * list in a RecyclerView, choosing a holder by each item's runtime class. The constructor caches
 * number formats, colours and today's local midnight; onCreateViewHolder inflates a custom or
 * default layout and wires the listeners into the new holder; onBindViewHolder fills the holder's
 * views from the item at that position. Holders copy the listeners when they are constructed, so
 * the listener setters and setCustomLayoutResId must be called before the list first creates
 * holders. The EMI prompt on bills needs enablePrimeSection(true), setLoanApplication and
 * setPrimeContainerClickListener together.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.loc.components.LoanApplication;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * View type 0 holds Statement items and type 1 holds every other item; type 1 items are cast to
 * Event during binding, so the list should contain only Statements and Events.
 */
public class ReminderAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = ReminderAdapterRecycler.class.getSimpleName();

	private LayoutInflater inflater;
	private int width = 0;
	private View.OnClickListener mMarkAsPaidListener = null;
	private View.OnClickListener mPayClickListener = null;
	private View.OnClickListener mItemClickListener = null;
	private View.OnLongClickListener mLongClickListener = null;
	private View.OnClickListener mPrimeContainerClickListener;
	/**
	 * A value of -1, or any value not above zero, makes onCreateViewHolder fall back to
	 * R.layout.item_bill and R.layout.item_reminder.
	 */
	private int layoutStmtResId = -1;
	private int layoutEventResId = -1;
	/**
	 * Must be true, together with a non-null mLoanApplication, before the EMI message can show on
	 * an unpaid bill.
	 */
	private boolean primeSectionEnabled=false;
	private LoanApplication mLoanApplication;

	Context mContext;
	/**
	 * Held by reference, not copied; getItemCount reads its size on each call, so callers that
	 * change this list must notify the adapter themselves.
	 */
	ArrayList<ShortSms> mList;

    private int greenColor;
    private int redColor;
    private int blueColor;
    private ColorStateList greenStateList;
    private ColorStateList redStateList;
    private ColorStateList blueStateList;

    DateFormat df;
	NumberFormat nf;
	NumberFormat nf2;

	public ReminderAdapterRecycler(Context context, ArrayList<ShortSms> list, View.OnClickListener listener) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		mItemClickListener = listener;
		mList = list;
		Log.d(TAG, "Initialised of length: " + (mList != null ? mList.size() : 0));

        df = android.text.format.DateFormat.getDateFormat(mContext);
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        // Cloned so that dropping the fraction digits for minimum-due amounts does not change the
        // shared currency format that nf still uses for full amounts.
        nf2 = (NumberFormat) nf.clone();
        nf2.setMaximumFractionDigits(0);

		// Today's local midnight is computed once here, so "d to go", "Due Today" and overdue
		// colouring keep counting from the day the adapter was built if it lives past midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		todayMillis = calendar.getTime().getTime();

        greenColor = ContextCompat.getColor(mContext, R.color.color_green);
        redColor = ContextCompat.getColor(mContext, R.color.color_red);
        blueColor = ContextCompat.getColor(mContext, R.color.color_buttons);

        greenStateList = ColorStateList.valueOf(greenColor);
        redStateList = ColorStateList.valueOf(redColor);
        blueStateList = ColorStateList.valueOf(blueColor);
	}

	@Override
	public int getItemViewType(int position) {
		// 0 selects StmtHolder and 1 selects EventHolder in onCreateViewHolder and
		// onBindViewHolder.
		return mList.get(position) instanceof Statement ? 0: 1;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each holder receives the listener fields as they stand at this moment; a listener set
		// afterwards reaches only holders created later.
		if(viewType == 0) {
			if(layoutStmtResId > 0) {
				return new StmtHolder(inflater.inflate(layoutStmtResId, parent, false),
						mMarkAsPaidListener, mPayClickListener, mItemClickListener, mLongClickListener,mPrimeContainerClickListener);
			}
			else {
				return new StmtHolder(inflater.inflate(R.layout.item_bill, parent, false),
						mMarkAsPaidListener, mPayClickListener, mItemClickListener, mLongClickListener,mPrimeContainerClickListener);
			}
		}
		else {
			if(layoutEventResId > 0) {
				return new EventHolder(inflater.inflate(layoutEventResId, parent, false),
						mItemClickListener, mLongClickListener);
			}
			else {
				return new EventHolder(inflater.inflate(R.layout.item_reminder, parent, false),
						mItemClickListener, mLongClickListener);
			}
		}
	}

    long todayMillis;

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		Log.d(TAG, " onBindViewHolder " + position);
		if(holder instanceof StmtHolder) {
            StmtHolder stmtholder = (StmtHolder) holder;
            Statement stmt = (Statement) mList.get(position);
            stmtholder.stmt = stmt;
            // Per-account tint, applied to the bill icon's background below.
            int color = WalnutResourceFactory.getAccountColor(mContext, stmt);

            if (stmtholder.date != null) {
                // No locale is given, so the day and month text follow the device's default
                // locale.
                SimpleDateFormat sdf = new SimpleDateFormat("dd");
                stmtholder.date.setText(sdf.format(stmt.getDueDate()));
            }
            if (stmtholder.month != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM");
                stmtholder.month.setText(sdf.format(stmt.getDueDate()));
            }

            if (stmtholder.billIcon != null) {
                stmtholder.billIcon.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            if (stmtholder.account != null) {
                String acctName = !TextUtils.isEmpty(stmt.getAccountDisplayName()) ? stmt.getAccountDisplayName()
                        : stmt.getCategory();

                stmtholder.account.setText(acctName);
				// Type 7 statements and statements whose PAN reads "Unknown" in any letter case
				// get an empty PAN; pan is only touched when account exists.
				if(stmt.getStmtType() == 7 || (stmt.getDisplayPan() != null && stmt.getDisplayPan().equalsIgnoreCase("Unknown")) ) {
					stmtholder.pan.setText("");
				}
				else {
					stmtholder.pan.setText(stmt.getDisplayPan());
				}
            }

            // A type 7 statement with a zero amount hides the amount; every other case shows it
            // through the full currency format.
            if(stmt.getStmtType() == 7 && stmt.getAmount() == 0.0) {
                stmtholder.amount.setText("");
                stmtholder.amount.setVisibility(View.GONE);
            }
            else {
                stmtholder.amount.setText(nf.format(stmt.getAmount()));
                stmtholder.amount.setVisibility(View.VISIBLE);
            }
            if (stmtholder.minAmount != null) {
                // -1 marks "no minimum due"; paid bills also hide it. For example, 1234.20 is
                // rounded up to 1235 and shown with no decimals inside "(Min ...)".
                if (stmt.getMinDueAmount() != -1 && !stmt.isPaid()) {
                    stmtholder.minAmount.setText("(Min " + nf2.format(Math.ceil(stmt.getMinDueAmount())) + ")");
                    stmtholder.minAmount.setVisibility(View.VISIBLE);
                }
                else
                    stmtholder.minAmount.setVisibility(View.GONE);
            }

            // The due date is moved to its own midnight so the difference with todayMillis counts
            // whole days. A bill due three days ahead gives 259200000 / 86400000 = 3; the division
            // truncates toward zero, so a span that is not a whole number of 24-hour days, as
            // across a daylight-saving change, loses its fraction.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(stmt.getDueDate().getTime());
            Util.DateTimeUtil.setTimeToBeginningOfDay(c);
            long currentMillis = c.getTimeInMillis();
            long diffMillis = currentMillis - todayMillis;
            long diffInDays = diffMillis / (86400000L); // one day in ms

            // show mark-as-paid or paid
			if (stmtholder.mark != null) {
				if (stmt.isPaid()) {
					stmtholder.mark.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_mark_as_paid_done));
					stmtholder.mark.getDrawable().mutate().setColorFilter(mContext.getResources().getColor(R.color.color_white_light), PorterDuff.Mode.SRC_ATOP);
					ViewCompat.setBackgroundTintList(stmtholder.mark, blueStateList);
				}
				else {
					// Blue is applied first on every bind because holders are recycled, so a
					// holder that was red for an earlier item must be reset before the overdue
					// test. mutate() keeps the tint from spreading to other views that share the
					// same drawable state.
					stmtholder.mark.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_mark_as_pending_mono));
					stmtholder.mark.getDrawable().mutate().setColorFilter(blueColor, PorterDuff.Mode.SRC_ATOP);
                    ViewCompat.setBackgroundTintList(stmtholder.mark, blueStateList);
					// red for overdue
					if (currentMillis < todayMillis && stmt.getStmtType() != 5 && stmt.getStmtType() != 6) {
						stmtholder.mark.getDrawable().mutate().setColorFilter(redColor, PorterDuff.Mode.SRC_ATOP);
						ViewCompat.setBackgroundTintList(stmtholder.mark, redStateList);
					}
				}
				stmtholder.mark.setVisibility(View.VISIBLE);
			}

            // show pay button
			if (stmtholder.pay != null) {
				// The pay button appears only for unpaid type 3 statements and only when a pay
				// listener was set before holder creation.
				if (mPayClickListener != null && stmt.getStmtType() == 3 && !stmt.isPaid()) {
					stmtholder.pay.setVisibility(View.VISIBLE);
				}
				else {
					stmtholder.pay.setVisibility(View.GONE);
				}
			}

            // The two single quotes produce a literal apostrophe, so a date renders like "05'Mar";
            // Locale.US keeps the month abbreviation in English.
            SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM", Locale.US);
			double paidAmount = 0;
			long paidDate = 0;
			String paidDateStr = sdf.format(stmt.getDueDate().getTime());

			// linked pymt txn, show first amount as "Paid" date/amount if pymt date doesn't exist
			if(stmt.mLinkedPaymentTxns != null && stmt.mLinkedPaymentTxns.size() > 0) {
				paidAmount = stmt.readLinkedPaymentTxnAmount();
				paidDate = stmt.mLinkedPaymentTxns.get(0).getEndTime(); // get first
				if (paidDate == 0)
					paidDate = stmt.mLinkedPaymentTxns.get(0).getStartTime();
			}

            // A paid bill that has a non-zero payment date shows neither days-left text nor the
            // paid line.
            if (stmt.isPaid() && stmt.getPaymentDate() != null && stmt.getPaymentDate().getTime() != 0) {
                Calendar paidCal = Calendar.getInstance();
                paidCal.setTimeInMillis(stmt.getPaymentDate().getTime());
                paidCal.set(Calendar.HOUR_OF_DAY, 0);
                paidCal.set(Calendar.MINUTE, 0);
                paidCal.set(Calendar.SECOND, 0);
                paidCal.set(Calendar.MILLISECOND, 0);
                stmtholder.daysLeft.setText(null);
                stmtholder.paidDate.setVisibility(View.GONE);
            } else {
				// With a linked amount of 5000 this yields "Paid " + the currency-formatted 5000 +
				// " as on " + a date such as "12'Jan"; with no linked amount the paid line is
				// hidden below.
				if(paidAmount != 0)
					paidDateStr = "Paid " + nf.format(paidAmount) + " as on " + sdf.format(paidDate);
				else
					paidDateStr = null;

                // Types 5 and 6 leave the days-left text as it is; only other types get "Due
                // Today", "Nd to go" or "Nd ago".
                if (stmt.getStmtType() != 5 && stmt.getStmtType() != 6) {
					// Type 7 reports any past due date as "Nd ago", however old it is.
					if (stmt.getStmtType() == 7) {
						if (c.getTime().getTime() == todayMillis) {
							if (stmtholder.daysLeft != null)
								stmtholder.daysLeft.setText("Due Today");

						} else if (diffInDays > 0) { // more than 0 to go
							if (stmtholder.daysLeft != null)
								stmtholder.daysLeft.setText(diffInDays + "d to go");
						} else { // expired
							if (stmtholder.daysLeft != null)
								stmtholder.daysLeft.setText( Math.abs(diffInDays) + "d ago");
						}
					} else {
						if (c.getTime().getTime() == todayMillis) {
							if (stmtholder.daysLeft != null)
								stmtholder.daysLeft.setText("Due Today");

						} else if (diffInDays > 0) { // more than 0 to go
							if (stmtholder.daysLeft != null)
								stmtholder.daysLeft.setText(diffInDays + "d to go");
						} else { // expired
							if (stmtholder.daysLeft != null) {
								// Other types stop reporting age after a month: diffInDays of -30
								// shows "30d ago", while -31 clears the text.
								if (diffInDays > -31) // until a month
									stmtholder.daysLeft.setText( Math.abs(diffInDays) + "d ago");
								else
									stmtholder.daysLeft.setText(null);
							}
						}
					}
                }

				if (stmtholder.paidDate != null) {
					if (paidDateStr != null) {
						stmtholder.paidDate.setText(paidDateStr);
						stmtholder.paidDate.setVisibility(View.VISIBLE);
					}
					else {
						stmtholder.paidDate.setVisibility(View.GONE);
					}
				}
            }

			// Green marks a paid amount; the normal text colour is set explicitly so that a
			// recycled holder does not keep green from an earlier paid bill.
			if(stmt.isPaid())
				stmtholder.amount.setTextColor(ContextCompat.getColor(mContext, R.color.color_green_dark));
			else
				stmtholder.amount.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_color));

            //show prime container
            if(stmtholder.primeContainer != null) {
				// Both views are tagged with the statement so the shared prime click listener can
				// tell which bill was tapped; primeMessage is expected to exist whenever
				// primeContainer does.
				if(stmt.isPaid()) {
					stmtholder.primeContainer.setVisibility(View.GONE);
				} else {
					stmtholder.primeContainer.setTag(stmt);
					stmtholder.primeMessage.setTag(stmt);
					if (primeSectionEnabled && stmt.showEmiOption(mContext, mLoanApplication)) {
						// LinkMovementMethod makes the links in the HTML message from the loan
						// application respond to taps.
						stmtholder.primeMessage.setMovementMethod(LinkMovementMethod.getInstance());
						stmtholder.primeMessage.setText(Html.fromHtml(mLoanApplication.getPrimeBillMessage(mContext)), TextView.BufferType.SPANNABLE);
						stmtholder.primeContainer.setVisibility(View.VISIBLE);
					} else {
						stmtholder.primeContainer.setVisibility(View.GONE);
					}
				}
            }
		} else if(holder instanceof EventHolder) {
			EventHolder stmtholder = (EventHolder) holder;
			Event e = (Event) mList.get(position);
			stmtholder.event = e;
            // Unlike the statement branch, the event due time is not moved to midnight, so "Today"
            // matches only when the due time equals today's midnight exactly, and day counts
            // truncate any time of day.
            long dueDate = e.getDueDate().getTime();
            long diffMillis = dueDate - todayMillis;
            long diffInDays = diffMillis / (86400000L); // one day in ms
			int color = WalnutResourceFactory.getAccountColor(mContext, e);

			// The colour is reset before the past-date test because holders are recycled; past
			// events then turn green.
			stmtholder.location.setTextColor(mContext.getResources().getColor(
					R.color.color_text_color));
			if (dueDate < todayMillis) {
				stmtholder.location.setTextColor(mContext.getResources()
						.getColor(R.color.color_green_dark));
			}

			if (stmtholder.date != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd");
				stmtholder.date.setText(sdf.format(e.getDueDate()));
			}
			if (stmtholder.month != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM");
				stmtholder.month.setText(sdf.format(e.getDueDate()));
			}

			if (stmtholder.daysLeft != null) {
				// Events without a time show "Today", "Nd to go", or nothing once past; timed
				// events show their 12-hour clock time instead, such as "07:30 PM".
				if (e.hasNoEventTime()) {
					if (dueDate == todayMillis) {
						stmtholder.daysLeft.setText("Today");

					} else if (diffInDays > 0) { // more than 0 to go
						stmtholder.daysLeft.setText(diffInDays + "d to go");
					} else {
						stmtholder.daysLeft.setText(null);
					}
				} else {
					SimpleDateFormat t = new SimpleDateFormat("hh:mm a");
					String time = t.format(e.getDueDate());
					stmtholder.daysLeft.setText(time);
				}
			}

			stmtholder.name.setText(e.getName());

			// Type 5 always shows the PNR, plus "Cancelled" when flag bit 8 is set, otherwise the
			// train number taken from the event info.
			if (e.getEventType() == 5) {
				stmtholder.pnr.setText("PNR: " + e.getPnr());
				stmtholder.pnr.setVisibility(View.VISIBLE);

				if ((e.getFlags() & 8) != 0) {
					stmtholder.info.setText("Cancelled");
					stmtholder.info.setVisibility(View.VISIBLE);

				} else {
					stmtholder.info.setText("Train no: " + e.getEventInfo());
					stmtholder.info.setVisibility(View.VISIBLE);
				}

			} else if(e.getEventType() == 3) {
				if(!TextUtils.isEmpty(e.getPnr())) {
					stmtholder.pnr.setText("PNR: " + e.getPnr());
					stmtholder.pnr.setVisibility(View.VISIBLE);
				}
				else
					stmtholder.pnr.setVisibility(View.GONE);

				if(e.getEventInfo() != null) {
					stmtholder.info.setText(e.getEventInfo());
					stmtholder.info.setVisibility(View.VISIBLE);
				}
				else if(e.getAmount() != 0) {
					// The fare is a raw double joined to text, so 1500 renders as "Fare: 1500.0"
					// rather than through the currency format.
					stmtholder.info.setText("Fare: " + e.getAmount());
					stmtholder.info.setVisibility(View.VISIBLE);
				}
				else
					stmtholder.info.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(e.getPnr())) {
					stmtholder.pnr.setVisibility(View.VISIBLE);
					stmtholder.pnr.setText(e.getPnr());

				} else {
					// Without a PNR, type 1 shows its location in the PNR slot and other types
					// hide it.
					if(e.getEventType() == 1) {
						stmtholder.pnr.setVisibility(View.VISIBLE);
						stmtholder.pnr.setText(e.getEventLocation());
					}
					else
						stmtholder.pnr.setVisibility(View.GONE);
				}

				if ((e.getFlags() & 8) != 0) {
					stmtholder.info.setText("Cancelled");
					stmtholder.info.setVisibility(View.VISIBLE);
				}
                else if(e.getAmount() != 0) {
                    stmtholder.info.setText("Fare: " + e.getAmount());
                    stmtholder.info.setVisibility(View.VISIBLE);
                }
				else if (e.getEventInfo() != null) {
					stmtholder.info.setText(e.getEventInfo());
					stmtholder.info.setVisibility(View.VISIBLE);

				} else {
					stmtholder.info.setVisibility(View.GONE);
				}
			}

			// Type 2 with both values shows "location ( contact ) "; type 1 shows its name rather
			// than its location, and contact is only shown when no location exists for other
			// types.
			if (e.getContact() != null && e.getEventLocation() != null) {
				if (e.getEventType() == 2)
					stmtholder.location.setText(e.getEventLocation() + " ( " + e.getContact().trim() + " ) ");
				else {
					if(e.getEventType() == 1)
						stmtholder.location.setText(e.getName());
					else
						stmtholder.location.setText(e.getEventLocation());
				}
			}
			else if (e.getContact() != null) {
				stmtholder.location.setText("( " + e.getContact().trim() + " ) ");
			}
			else if (e.getEventLocation() != null) {
				if(e.getEventType() == 1)
					stmtholder.location.setText(e.getName());
				else
					stmtholder.location.setText(e.getEventLocation());
			}
			else
				stmtholder.location.setText("");

			// Hiding by text keeps an empty location from leaving a blank line in the row.
			if(TextUtils.isEmpty(stmtholder.location.getText()))
				stmtholder.location.setVisibility(View.GONE);
			else
				stmtholder.location.setVisibility(View.VISIBLE);

			stmtholder.icon.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			// Types other than 1, 2, 3 and 5 keep whatever image the holder already had, which can
			// be the image left by an earlier binding.
			switch (e.getEventType()) {
				case 5:
					stmtholder.icon.setImageResource(R.drawable.ic_train);
					break;
				case 1:
					stmtholder.icon.setImageResource(R.drawable.ic_event_booking);
					break;
				case 2:
					stmtholder.icon.setImageResource(R.drawable.ic_event_ticket);
					break;
				case 3:
					stmtholder.icon.setImageResource(R.drawable.ic_flight_white);
					break;
			}
		}
		Log.d(TAG, " onBindViewHolder END " + position);
	}

	/**
	 * Like the other listener setters, this affects only holders created after the call.
	 */
	public void setPayClickListener(View.OnClickListener listener) {
		mPayClickListener = listener;
	}

    public void setMarkAsPaidClickListener(View.OnClickListener listener) {
        mMarkAsPaidListener = listener;
    }

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mLongClickListener = listener;
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}


	/**
	 * Views looked up here may be absent from a custom layout, so binding null-checks most of
	 * them. The holder tags itself on the row, mark and pay views, so listeners can fetch it
	 * through getTag() and read stmt.
	 */
	public static class StmtHolder extends RecyclerView.ViewHolder {
		public Statement stmt;
		private TextView month;
		private TextView date;
        private TextView daysLeft;
		private TextView account;
		private TextView pan;
		private TextView amount;
		private TextView minAmount;
		private TextView paidDate;
		private ImageView billIcon;
		private AppCompatImageView pay;
		private AppCompatImageView mark;
        private LinearLayout primeContainer;
		private TextView primeMessage;

		public StmtHolder(View itemView, View.OnClickListener markPaidListener, View.OnClickListener payListener,
                          View.OnClickListener itemListener, View.OnLongClickListener longClickListener,
						  View.OnClickListener primeContainerClickListener) {
			super(itemView);
            month = (TextView) itemView.findViewById(R.id.bill_month);
            date = (TextView) itemView.findViewById(R.id.bill_date);
            daysLeft = (TextView) itemView.findViewById(R.id.bill_days_left);
            account = (TextView) itemView.findViewById(R.id.bill_account);
            pan = (TextView) itemView.findViewById(R.id.bill_pan);
            amount = (TextView) itemView.findViewById(R.id.bill_amt);
			minAmount = (TextView) itemView.findViewById(R.id.bill_min_amount);
            paidDate = (TextView) itemView.findViewById(R.id.bill_paid_date);
            billIcon = (ImageView) itemView.findViewById(R.id.bill_icon);
			pay = (AppCompatImageView) itemView.findViewById(R.id.bill_pay);
			mark = (AppCompatImageView) itemView.findViewById(R.id.bill_mark_as_paid);
            primeContainer = (LinearLayout) itemView.findViewById(R.id.bill_prime_container);
            primeMessage = (TextView) itemView.findViewById(R.id.bill_prime);

			// The same listener serves both the message and its container; both carry the
			// statement as their tag after binding.
			if(primeContainerClickListener != null && primeContainer != null){
				primeMessage.setOnClickListener(primeContainerClickListener);
				primeContainer.setOnClickListener(primeContainerClickListener);
            }

			if(mark != null && markPaidListener != null){
				mark.setTag(this);
                mark.setOnClickListener(markPaidListener);
            }

			if(pay != null && payListener != null){
				pay.setTag(this);
				pay.setOnClickListener(payListener);
            }

			if (itemListener != null)
				itemView.setOnClickListener(itemListener);

			if(longClickListener != null)
				itemView.setOnLongClickListener(longClickListener);

			itemView.setTag(this);
		}
	}

	/**
	 * Holds the event row's views; the row is tagged with the holder so click listeners can fetch
	 * it and read event.
	 */
	public static class EventHolder extends RecyclerView.ViewHolder {
		public Event event;
		private TextView month;
		private TextView date;
        private TextView daysLeft;
		private TextView info;
		private TextView pnr;
		private TextView name;
		private TextView location;
		private ImageView icon;

		public EventHolder(View itemView, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
			super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.event_icon);
			month = (TextView) itemView.findViewById(R.id.event_month);
            date = (TextView) itemView.findViewById(R.id.event_date);
            daysLeft = (TextView) itemView.findViewById(R.id.event_days_to_go);
			name = (TextView) itemView.findViewById(R.id.event_name);
			pnr = (TextView) itemView.findViewById(R.id.event_pnr);
			info = (TextView) itemView.findViewById(R.id.event_info);
			location = (TextView) itemView.findViewById(R.id.event_location);

			if (listener != null)
				itemView.setOnClickListener(listener);

			if(longClickListener != null)
				itemView.setOnLongClickListener(longClickListener);

			itemView.setTag(this);
		}
	}
	/**
	 * An id of 0 or less for either argument keeps the default layout for that view type.
	 */
	public void setCustomLayoutResId(int layoutStmtResId, int layoutEventResId) {
		this.layoutStmtResId = layoutStmtResId;
		this.layoutEventResId = layoutEventResId;
	}

	public void setLoanApplication(LoanApplication loanApplication) {
		mLoanApplication = loanApplication;
	}

	/**
	 * Only one of the conditions for the EMI message; showEmiOption and a loan application are
	 * also required.
	 */
	public void enablePrimeSection(boolean enableSection) {

		primeSectionEnabled = enableSection;
	}

	public void setPrimeContainerClickListener(View.OnClickListener l) {
		mPrimeContainerClickListener = l;
	}
}
