/*
 * Shows a conversation's messages in a RecyclerView as received bubbles, sent bubbles and an
 * optional header row. getItemViewType assigns each ShortSms a type, onCreateViewHolder inflates
 * the matching default or custom layout, and onBindViewHolder fills the holder with body, date,
 * status and selection state. Holders capture the click and long-click listeners when they are
 * created. The setters for those listeners, for custom layouts and for the header view therefore
 * need to run before the list first lays out. Selection lives on each ShortSms; row checkboxes
 * write it, and every bind reads it back.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SimUtil;
import com.evdevio.walnut.app.components.Util;

import java.util.ArrayList;

public class SmsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SmsRecyclerAdapter.class.getSimpleName();

    /**
     * Held by reference, and positions index straight into it, so every change to this list must
     * be matched by the adapter's change notifications.
     */
    private ArrayList<ShortSms> mSmses;
    private LayoutInflater mInflater;
    private Context mContext;
    private View.OnClickListener mListener;
    private View.OnLongClickListener mLongClickListener;
    private View.OnLongClickListener mSelectedLongClickListener;
    private Integer resId;
    private Drawable drawable;
    private int sentColor;
    private int receivedColor;
    private String mQuery;
    /**
     * -1 means the default layout is used; a custom layout also skips the bubble background tint
     * in onBindViewHolder.
     */
    private int mCustomSentView = -1;
    private int mCustomReceivedView = -1;
    /**
     * Star mode: 1 or 2 enable the priority star and any other value hides it; the default is 2.
     */
    private int mProbability = 2;
    /**
     * Read once from ShortSms in the constructor, so later changes to the stored thresholds reach
     * only a new adapter.
     */
    private float mPriorityThreshold;
    private float mSpamThreshold;
    private float mSmallSize;
    private float mSmallestSize;
    /**
     * Computed once from SimUtil; SIM slot labels appear only when this is true.
     */
    private boolean mShowSimInfo;
    private boolean mCombineSenderWithBody = false;
    /**
     * A single view reused as the header row; when null, the header row becomes an empty
     * placeholder.
     */
    private View mHeaderView;

    public SmsRecyclerAdapter(Context context, ArrayList<ShortSms> smses, Integer resId, Drawable drawable, int receivedColor, int sentColor, View.OnClickListener listener) {
        mSmses = smses;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        this.resId = resId;
        this.drawable = drawable;
        this.receivedColor = receivedColor;
        this.sentColor = sentColor;
        mPriorityThreshold = ShortSms.getPriorityThreshold(context);
        mSpamThreshold = ShortSms.getSpamThreshold(context);
        mSmallSize = mContext.getResources().getDimension(R.dimen.small_text_size);
        mSmallestSize  = mContext.getResources().getDimension(R.dimen.smallest_text_size);
        mShowSimInfo = SimUtil.doesSupportMultipleSIM(context);
    }

    /**
     * Affects only rows bound after the call. While the query is non-empty, highlighting replaces
     * the combined sender-and-body form.
     */
    public void setQuery(String query) {
        mQuery = query;
    }

    /**
     * Type 0 is the header, 1 a received message and 2 a sent one. Outgoing is tested first, so an
     * outgoing message also marked as a header still gets type 2.
     */
    public int getItemViewType(int position) {
        if(mSmses.get(position).isOutgoing()) {
            return 2;
        }
        else if(mSmses.get(position).isHeader) {
            return 0;
        }
        else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Received rows use mCustomReceivedView when set, otherwise include_sms_received, and both
        // get the listeners current at this moment.
        if (viewType == 1) {
            if(mCustomReceivedView != -1) {
                return new SmsReceivedViewHolder(mInflater.inflate(mCustomReceivedView, parent, false), mListener, mLongClickListener);
            }
            return new SmsReceivedViewHolder(mInflater.inflate(R.layout.include_sms_received, parent, false), mListener, mLongClickListener);
        }
        else if(viewType == 2) {
            if(mCustomSentView != -1) {
                return new SmsSentViewHolder(mInflater.inflate(mCustomSentView, parent, false), mListener, mLongClickListener);
            }
            return new SmsSentViewHolder(mInflater.inflate(R.layout.include_sms_sent, parent, false), mListener, mLongClickListener);
        }
        else if(viewType == 0) {
            if(mHeaderView != null) {
                return new HeaderViewHolder(mHeaderView);
            }
            return new VoidViewHolder(new View(mContext));
        }
        else {
            return new VoidViewHolder(new View(mContext));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only received and sent holders are bound; header and placeholder holders carry no
        // message data.
        if(holder instanceof SmsReceivedViewHolder) {
            // The holder's message is assigned before any view changes. The checkbox listener
            // fired by setChecked further down then writes to this message, not to the one
            // previously bound.
            ShortSms sms = mSmses.get(position);
            ((SmsReceivedViewHolder) holder).sms = sms;
            // The sender label is cleared first, so a recycled row never keeps the previous
            // message's sender.
            if(((SmsReceivedViewHolder)holder).sender != null) {
                ((SmsReceivedViewHolder) holder).sender.setText("");
                if (!((SmsReceivedViewHolder) holder).sms.isPersonal()) {
                    // The sender is shown, upper-cased, only when the number does not end in ten
                    // digits plus optional whitespace. For example, "ab-shop" becomes "AB-SHOP",
                    // while "+911234567890" is left empty.
                    if (!((SmsReceivedViewHolder) holder).sms.getNumber().matches("(?i).*[0-9]{10}\\s*")) {
                        ((SmsReceivedViewHolder) holder).sender.setText(((SmsReceivedViewHolder) holder).sms.getNumber().toUpperCase());
                    }
                }
            }

            if(((SmsReceivedViewHolder)holder).smsBody != null ) {
                // When the recycled view held longer text than the new body, a layout is requested
                // after the text is replaced, so the bubble is measured again. Apart from that,
                // both branches set the text the same way.
                if(((SmsReceivedViewHolder)holder).smsBody.getText().length() > sms.getBody().length()) {
                    // With a non-empty query, the body goes through Util.getSpannableString with
                    // the query and black and yellow colours. Otherwise it is shown plain or
                    // prefixed by the sender.
                    if(!TextUtils.isEmpty(mQuery)) {
                        ((SmsReceivedViewHolder)holder).smsBody.setText(Util.getSpannableString(sms.getBody(), mQuery, Color.BLACK, Color.YELLOW));
                    }
                    else {
                        // Sender and body are HTML-escaped before Html.fromHtml, so characters
                        // such as < or & appear as typed. For example, sender "AB-SHOP" and body
                        // "Hi" render as "[AB-SHOP] Hi" with the sender in bold.
                        if(mCombineSenderWithBody) {
                            ((SmsReceivedViewHolder) holder).smsBody.setText(Html.fromHtml("[<b>" + TextUtils.htmlEncode(sms.getNumber()) + "</b>] " + TextUtils.htmlEncode(sms.getBody())));
                        }
                        else {
                            ((SmsReceivedViewHolder)holder).smsBody.setText(sms.getBody());
                        }
                    }
                    ((SmsReceivedViewHolder)holder).smsBody.requestLayout();
                }
                else {
                    if(!TextUtils.isEmpty(mQuery)) {
                        ((SmsReceivedViewHolder)holder).smsBody.setText(Util.getSpannableString(sms.getBody(), mQuery, Color.BLACK, Color.YELLOW));
                    }
                    else {
                        if(mCombineSenderWithBody) {
                            ((SmsReceivedViewHolder) holder).smsBody.setText(Html.fromHtml("[<b>" + TextUtils.htmlEncode(sms.getNumber()) + "</b>] " + TextUtils.htmlEncode(sms.getBody())));
                        }
                        else {
                            ((SmsReceivedViewHolder)holder).smsBody.setText(sms.getBody());
                        }
                    }
                }

                // The default bubble's background is tinted with receivedColor; custom layouts
                // keep their own background.
                if(mCustomReceivedView == -1) {
                    ((SmsReceivedViewHolder) holder).smsBody.getBackground().setColorFilter(receivedColor, PorterDuff.Mode.SRC_ATOP);
                }
            }

            if(((SmsReceivedViewHolder)holder).date != null) {
                String date;
                // On API 17 and below, a message from today shows "Today, " plus DateUtils'
                // relative span, such as "Today, 5 minutes ago". Otherwise Util.DateTimeUtil
                // formats the date with day resolution and a two-day transition span.
                if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                        DateUtils.isToday(sms.getDate().getTime())) {
                    date = "Today, "+DateUtils.getRelativeTimeSpanString(sms.getDate().getTime());
                }
                else {
                    date = Util.DateTimeUtil.getRelativeDateTimeString(mContext, sms.getDate().getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, 0);
                }
                ((SmsReceivedViewHolder) holder).date.setText(date);
            }

            // The star has no null check of its own, so any layout with both the body container
            // and the body must also contain image_star.
            if(((SmsReceivedViewHolder)holder).smsContainer != null && ((SmsReceivedViewHolder)holder).smsBody != null ) {
                // Personal messages never show the star. In modes 1 and 2, the star shows only
                // when the probability is at or above mPriorityThreshold, and is hidden below it
                // whether or not it clears mSpamThreshold. With a threshold of 0.8, probability
                // 0.9 shows it and 0.5 hides it.
                if(sms.isPersonal()) {
                    ((SmsReceivedViewHolder)holder).star.setVisibility(View.GONE);
                }
                else if(mProbability == 2) {
                    if(sms.getProbability() >= mPriorityThreshold) {
                        ((SmsReceivedViewHolder) holder).star.setVisibility(View.VISIBLE);
                    } else if (sms.getProbability() >= mSpamThreshold) {
                        ((SmsReceivedViewHolder) holder).star.setVisibility(View.GONE);
                    } else {
                        ((SmsReceivedViewHolder) holder).star.setVisibility(View.GONE);
                    }
                }
                else if(mProbability == 1) {
                    if(sms.getProbability() >= mPriorityThreshold) {
                        ((SmsReceivedViewHolder) holder).star.setVisibility(View.VISIBLE);
                    } else if (sms.getProbability() >= mSpamThreshold) {
                        ((SmsReceivedViewHolder) holder).star.setVisibility(View.GONE);
                    } else {
                        ((SmsReceivedViewHolder) holder).star.setVisibility(View.GONE);
                    }
                }
                else {
                    ((SmsReceivedViewHolder)holder).star.setVisibility(View.GONE);
                }
            }

            // The checkbox and the tick both mirror ShortSms.selected, so selection survives view
            // recycling.
            if(((SmsReceivedViewHolder)holder).checkBox != null) {
                ((SmsReceivedViewHolder)holder).checkBox.setChecked(sms.selected);
            }

            if(((SmsReceivedViewHolder)holder).tick != null) {
                ((SmsReceivedViewHolder)holder).tick.setVisibility(sms.selected ? View.VISIBLE : View.GONE);
            }

            if(((SmsReceivedViewHolder)holder).simId != null) {
                // The slot label appears only for a positive slot id on a multi-SIM device; slot 2
                // shows "2", and a slot id of 0 or less hides it.
                if ((sms.getSimSlotId() > 0) && (mShowSimInfo)) {
                    ((SmsReceivedViewHolder) holder).simId.setVisibility(View.VISIBLE);
                    ((SmsReceivedViewHolder) holder).simId.setText(String.valueOf(sms.getSimSlotId()));
                } else {
                    ((SmsReceivedViewHolder) holder).simId.setVisibility(View.GONE);
                }
            }
        }
        else if(holder instanceof SmsSentViewHolder) {
            ShortSms sms = mSmses.get(position);
            ((SmsSentViewHolder) holder).sms = sms;
            if(((SmsSentViewHolder)holder).smsBody != null ) {
                // Same text and relayout logic as for received rows, but with no sender prefix.
                if(((SmsSentViewHolder)holder).smsBody.getText().length() > sms.getBody().length()) {
                    if(!TextUtils.isEmpty(mQuery))
                        ((SmsSentViewHolder)holder).smsBody.setText(Util.getSpannableString(sms.getBody(), mQuery, Color.BLACK, Color.YELLOW));
                    else {
                        ((SmsSentViewHolder)holder).smsBody.setText(sms.getBody());
                    }
                    ((SmsSentViewHolder)holder).smsBody.requestLayout();
                }
                else {
                    if(!TextUtils.isEmpty(mQuery))
                        ((SmsSentViewHolder)holder).smsBody.setText(Util.getSpannableString(sms.getBody(), mQuery, Color.BLACK, Color.YELLOW));
                    else {
                        ((SmsSentViewHolder)holder).smsBody.setText(sms.getBody());
                    }
                }

                // The default sent bubble is tinted with sentColor; custom sent layouts keep their
                // own background.
                if(mCustomSentView == -1) {
                    ((SmsSentViewHolder) holder).smsBody.getBackground().setColorFilter(sentColor, PorterDuff.Mode.SRC_ATOP);
                }
            }

            // The formatted date is built first even though the status branches below may show
            // other text.
            String date;
            if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    DateUtils.isToday(sms.getDate().getTime())) {
                date = "Today, "+DateUtils.getRelativeTimeSpanString(sms.getDate().getTime());
            }
            else {
                date = Util.DateTimeUtil.getRelativeDateTimeString(mContext, sms.getDate().getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, 0);
            }

            // A message still sending shows "Sending" with the spinner. One not sending but left
            // in draft shows the retry prompt. Any other shows its date and a delivered icon: a
            // check when delivered, an alert otherwise. date and progress are used without null
            // checks, so every sent layout needs text_sms_date and spnSending.
            if(sms.isSending()) {
                ((SmsSentViewHolder)holder).date.setText("Sending");
                ((SmsSentViewHolder)holder).progress.setVisibility(View.VISIBLE);
                if(((SmsSentViewHolder)holder).delivered != null) {
                    ((SmsSentViewHolder) holder).delivered.setVisibility(View.GONE);
                }
            }
            else if(!sms.isSending() && sms.isInDraft()) {
                ((SmsSentViewHolder)holder).date.setText("Not sent. Tap to try again");
                ((SmsSentViewHolder)holder).progress.setVisibility(View.GONE);
                if(((SmsSentViewHolder)holder).delivered != null) {
                    ((SmsSentViewHolder) holder).delivered.setVisibility(View.GONE);
                }
            }
            else {
                ((SmsSentViewHolder)holder).date.setText(date);
                ((SmsSentViewHolder)holder).progress.setVisibility(View.GONE);
                if(((SmsSentViewHolder)holder).delivered != null) {
                    ((SmsSentViewHolder) holder).delivered.setVisibility(View.VISIBLE);
                    if (sms.isDelivered()) {
                        ((SmsSentViewHolder) holder).delivered.setImageResource(R.drawable.svg_check_black_24dp);
                    } else {
                        ((SmsSentViewHolder) holder).delivered.setImageResource(R.drawable.svg_alert_octagon_black_24dp);
                    }
                }
            }

            // The tick reflects selection; sent rows have no checkbox.
            if(((SmsSentViewHolder)holder).tick != null) {
                ((SmsSentViewHolder) holder).tick.setVisibility(sms.selected ? View.VISIBLE : View.GONE);
            }

            if(((SmsSentViewHolder)holder).simId != null) {
                if ((sms.getSimSlotId() > 0) && (mShowSimInfo)) {
                    ((SmsSentViewHolder) holder).simId.setVisibility(View.VISIBLE);
                    ((SmsSentViewHolder) holder).simId.setText(String.valueOf(sms.getSimSlotId()));
                } else {
                    ((SmsSentViewHolder) holder).simId.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mSmses.size();
    }

    /**
     * Holder for received rows. The row and its body carry this holder as their tag, so the shared
     * listeners can reach its sms. smsBody must exist in the layout because listeners are set on
     * it without a check.
     */
    public class SmsReceivedViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private TextView date;
        private TextView smsBody;
        private ImageView star;
        private FrameLayout smsContainer;
        private TextView sender;
        private TextView extraInfo;
        private CheckBox checkBox;
        private ImageView tick;
        public ShortSms sms;
        private TextView simId;

        public SmsReceivedViewHolder(View view, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
            super(view);
            this.view = view;
            this.date = (TextView) this.view.findViewById(R.id.text_sms_date);
            this.smsBody = (TextView) this.view.findViewById(R.id.text_sms_body);
            this.smsContainer = (FrameLayout) this.view.findViewById(R.id.fl_sms_body);
            this.sender = (TextView) this.view.findViewById(R.id.text_sms_sender);
            this.extraInfo = (TextView) this.view.findViewById(R.id.text_sms_extra);
            this.star = (ImageView) this.view.findViewById(R.id.image_star);

            this.checkBox = (CheckBox) this.view.findViewById(R.id.checkbox);
            if(this.checkBox != null) {
                this.checkBox.setTag(SmsReceivedViewHolder.this);
                // mCheckboxListener is a field initializer, which Java runs after super(view) and
                // before the rest of this constructor, so it is already set here.
                this.checkBox.setOnCheckedChangeListener(mCheckboxListener);
            }

            this.view.setOnClickListener(onClickListener);
            this.view.setOnLongClickListener(onLongClickListener);
            this.view.setTag(SmsReceivedViewHolder.this);
            this.smsBody.setOnClickListener(onClickListener);
            this.smsBody.setOnLongClickListener(onLongClickListener);
            this.smsBody.setTag(SmsReceivedViewHolder.this);

            this.simId = (TextView) this.view.findViewById(R.id.text_sim_id);

            // The tick's long-click uses mSelectedLongClickListener as it stands when this holder
            // is created.
            this.tick = (ImageView) this.view.findViewById(R.id.imageTick);
            if(this.tick != null) {
                this.tick.setOnLongClickListener(mSelectedLongClickListener);
                this.tick.setTag(SmsReceivedViewHolder.this);
            }
        }

        /**
         * Writes the new checked state to the message of the holder stored in the checkbox's tag.
         */
        private CompoundButton.OnCheckedChangeListener mCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SmsReceivedViewHolder holder = (SmsReceivedViewHolder) buttonView.getTag();
                holder.sms.selected = isChecked;
            }
        };
    }

    /**
     * Holder for sent rows; progress and smsBody are used without null checks, so sent layouts
     * must contain spnSending and text_sms_body.
     */
    public class SmsSentViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private TextView date;
        private TextView smsBody;
        private ImageView tick;
        private ImageView delivered;
        private TextView simId;
        private ProgressBar progress;
        public ShortSms sms;
        private FrameLayout smsContainer;

        public SmsSentViewHolder(View view, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
            super(view);
            this.view = view;
            this.date = (TextView) this.view.findViewById(R.id.text_sms_date);
            this.smsBody = (TextView) this.view.findViewById(R.id.text_sms_body);
            this.tick = (ImageView) this.view.findViewById(R.id.imageTick);
            this.delivered = (ImageView) this.view.findViewById(R.id.imageDelivered);
            this.simId = (TextView) this.view.findViewById(R.id.text_sim_id);
            this.progress = (ProgressBar) this.view.findViewById(R.id.spnSending);
            // The sending spinner is tinted with receivedColor, taken from the enclosing adapter.
            this.progress.getIndeterminateDrawable().setColorFilter(receivedColor, PorterDuff.Mode.SRC_ATOP);
            this.smsContainer = (FrameLayout) this.view.findViewById(R.id.fl_sms_body);
            this.view.setOnClickListener(onClickListener);
            this.view.setOnLongClickListener(onLongClickListener);
            this.view.setTag(SmsSentViewHolder.this);
            this.smsBody.setOnClickListener(onClickListener);
            this.smsBody.setOnLongClickListener(onLongClickListener);
            this.smsBody.setTag(SmsSentViewHolder.this);
            if(tick != null) {
                this.tick.setOnLongClickListener(mSelectedLongClickListener);
                this.tick.setTag(SmsSentViewHolder.this);
            }
        }
    }

    /**
     * Placeholder holder around an empty View, used for a header row without mHeaderView and for
     * any unknown type.
     */
    public class VoidViewHolder extends RecyclerView.ViewHolder {
        private View view;

        public VoidViewHolder(View view) {
            super(view);
            this.view = view;
            this.view.setTag(VoidViewHolder.this);
        }
    }

    /**
     * Wraps mHeaderView; onBindViewHolder leaves it untouched.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Like the other listener setters, this reaches only holders created after the call.
     */
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        mLongClickListener = listener;
    }

    public void setOnSelectedLongClickListener(View.OnLongClickListener listener) {
        mSelectedLongClickListener = listener;
    }

    public void setProbability(int probability) {
        mProbability = probability;
    }

    /**
     * Pass -1 for either id to keep its default layout.
     */
    public void setCustomViews(int sentViewId, int receivedViewId) {
        mCustomSentView = sentViewId;
        mCustomReceivedView = receivedViewId;
    }

    /**
     * Applies only to received rows, and only while no search query is set.
     */
    public void setCombineSenderWithBody(boolean combine) {
        mCombineSenderWithBody = combine;
    }

    /**
     * Contract for an object that supplies and manages a header view; this adapter itself only
     * receives a plain View through setHeaderView.
     */
    public interface HeaderViewCreator {
        public View getView(ViewGroup parent);
        public void showSendDisableContainer(boolean show);
        public void refreshView();
        public void hideLongPressTip();
        public void hideTapTip();
    }

    /**
     * Must be set before the header row is created, because the holder keeps whichever view it
     * wrapped at that time.
     */
    public void setHeaderView(View view) {
        mHeaderView = view;
    }
}
