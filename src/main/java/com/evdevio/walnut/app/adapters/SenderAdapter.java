/*
 * Lists message senders in a RecyclerView, with each row's layout chosen by the Sender's own type
 * field: ordinary sender rows, section titles, a header view, a custom header from a pluggable
 * creator, and empty placeholders. onCreateViewHolder builds a holder per type and
 * onBindViewHolder fills it from the Sender at that position. Binding also writes derived values
 * back into the Sender (contact info, icon drawable or resource, display name), so later binds of
 * the same item reuse them instead of computing them again. The header view and the custom header
 * creator must be set before rows of those types are created.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.Sender;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

import java.util.ArrayList;

/**
 * Rows are fetched from mSenders by position, so the type each item reports decides both which
 * holder is built and how bind fills it.
 */
public class SenderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SenderAdapter";

    /**
     * Stored by reference, not copied; the caller changes this list and then notifies the adapter
     * for the rows to update.
     */
    private ArrayList<Sender> mSenders;
    private LayoutInflater mInflater;
    private Context mContext;
    private View.OnClickListener mListener;
    /**
     * Shown for type-0 items; when it is still null at creation time an empty View is used, and
     * setting it later does not replace holders already built.
     */
    private View mHeaderView;

    /**
     * Consulted both to create and to refresh type-3 rows, so it must be set before such an item
     * is laid out, since neither call checks it for null.
     */
    private CustomHeaderViewCreator mCustomHeaderViewCreator;

    public SenderAdapter(Context context, ArrayList<Sender> mList, View.OnClickListener listener) {
        mSenders = mList;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The Sender's type is returned unchanged, and onCreateViewHolder maps it: 4 is a sender
        // row, 0 the header, 1 a title, 3 the custom header, and anything else an empty
        // placeholder.
        Sender item = mSenders.get(position);
        return item.type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 4)
            return new SenderViewHolder(mInflater.inflate(R.layout.sender_row, parent, false), mListener);
        else if(viewType == 0)
        {
            if (mHeaderView != null)
                return new HeaderViewHolder(mHeaderView);
            else
                return new HeaderViewHolder(new View(mContext));

        }
        else if(viewType == 1)
            return new TitleViewHolder(mInflater.inflate(R.layout.sender_title_row, parent, false));
        else if(viewType == 3)
            return new CustomHeaderViewHolder(mCustomHeaderViewCreator.getView(parent));
        else
            return new VoidViewHolder(new View(mContext));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String senderName;
        // Read before the holder check because title and custom-header rows also draw from the
        // same Sender.
        Sender sender = mSenders.get(position);
        if(holder instanceof SenderViewHolder) {

            SenderViewHolder senderHolder = (SenderViewHolder) holder;
            senderHolder.sender = sender;

            String dateString = "";
            // Items dated today show only the time; older ones show the date with an abbreviated
            // month.
            dateString = DateUtils.isToday(sender.date) ?
                    DateUtils.formatDateTime(mContext, sender.date, DateUtils.FORMAT_SHOW_TIME) :
                    DateUtils.formatDateTime(mContext, sender.date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            senderHolder.date.setText(dateString);

            // Padding is reset to 4dp on every bind because a recycled holder may still carry the
            // 2dp or 0 padding set for a previous sender.
            int dp4 = (int)Util.dpToPx(mContext, 4);
            senderHolder.icon.setPadding(dp4, dp4, dp4, dp4);

            if (senderHolder.sender.account != null) {
                // Accounts of type 98 are treated as personal contacts; every other account type
                // goes down the bank icon path below.
                if (senderHolder.sender.account.getType() == 98) {
                    // ContactInfo is looked up only when the Sender has none cached, so the lookup
                    // runs on the first bind and later binds reuse sender.cInfo.
                    if(sender.cInfo == null) {

                        sender.cInfo = ContactInfo.getInstance(mContext, sender.sender);
                        ContactInfo cInfo = sender.cInfo;
                        if(cInfo.isThumbnailPresent && cInfo.thumbnail != null)
                            sender.isLocalImageAvailable = true;
                    }
                    // Marking the sender personal here also makes the merchant image lookup below
                    // skip it.
                    if(senderHolder.sender.cInfo != null) {
                        sender.senderName = senderHolder.sender.cInfo.displayName;
                        sender.drawable = senderHolder.sender.cInfo.thumbnail;
                        sender.isPersonalSender = true;
                        if(senderHolder.sender.cInfo.isThumbnailPresent && senderHolder.sender.cInfo.thumbnail != null) {
                            sender.isLocalImageAvailable = true;
                            sender.drawable = senderHolder.sender.cInfo.thumbnail;
                        }
                        else
                        {
                            int dp2 = (int)Util.dpToPx(mContext, 2);
                            senderHolder.icon.setPadding(dp2, dp2, dp2, dp2);
                            // With no contact photo, a filled puck is coloured from the account
                            // name's first code point, for example "Abc" gives 65, and an empty
                            // name gives 0, so the same name always gets the same colour.
                            sender.drawable = WalnutResourceFactory.getFilledSenderDrawable(mContext, R.drawable.ic_sender_puck, WalnutResourceFactory.getRandomColor(mContext, !TextUtils.isEmpty(senderHolder.sender.account.getName()) ? senderHolder.sender.account.getName().codePointAt(0) : 0), 6);
                        }
                    }
                } else {
                    // The looked-up resource is stored on the Sender; it is only used when no
                    // drawable was set, because the drawable check comes first below.
                    sender.resId = Util.getBankIconFromName(senderHolder.sender.account.getName().trim().toUpperCase(), senderHolder.sender.account.getType());
                    if (sender.resId == null) {
                        // With no bank icon, names longer than 9 characters (except for account
                        // type 9) get the filled puck with 2dp padding, and the rest get a tinted
                        // generic icon in the same name-based colour.
                        if (senderHolder.sender.account.getName().length() > 9 && senderHolder.sender.account.getType() != 9) {
                            int dp2 = (int) Util.dpToPx(mContext, 2);
                            senderHolder.icon.setPadding(dp2, dp2, dp2, dp2);
                            sender.drawable = WalnutResourceFactory.getFilledSenderDrawable(mContext, R.drawable.ic_sender_puck, WalnutResourceFactory.getRandomColor(mContext, !TextUtils.isEmpty(senderHolder.sender.account.getName()) ? senderHolder.sender.account.getName().codePointAt(0) : 0), 6);
                        } else
                            sender.drawable = WalnutResourceFactory.getTintedDrawable(mContext, R.drawable.ic_sender_generic, WalnutResourceFactory.getRandomColor(mContext, !TextUtils.isEmpty(senderHolder.sender.account.getName()) ? senderHolder.sender.account.getName().codePointAt(0) : 0));
                    } else {
                        // A matched bank icon also supplies the display name, but only if the
                        // sender has none yet.
                        if (TextUtils.isEmpty(sender.senderName))
                            sender.senderName = senderHolder.sender.account.getName().trim();
                    }
                }
            }

            // A drawable wins over a resource id; with neither, the icon is hidden rather than
            // left showing a recycled image.
            if(sender.drawable != null) {
                senderHolder.icon.setVisibility(ImageView.VISIBLE);
                if(sender.isLocalImageAvailable)
                {
                    // Contact photos are drawn edge to edge, overriding the 4dp or 2dp padding set
                    // above.
                    senderHolder.icon.setPadding(0, 0, 0, 0);
                }
                senderHolder.icon.setImageDrawable(sender.drawable);
            } else if(sender.resId != null) {
                senderHolder.icon.setVisibility(ImageView.VISIBLE);
                senderHolder.icon.setImageResource(sender.resId);
            } else {
                senderHolder.icon.setVisibility(ImageView.GONE);
            }

            senderHolder.description.setText(sender.description);

            // Falls back to the raw sender value when no friendly name was resolved.
            if(sender.senderName != null)
                senderName = sender.senderName;
            else
                senderName = sender.sender;
            // Unread rows show the count in bold, for example "Name (3)"; the typeface is set in
            // both branches so a recycled row loses the bold once it is read.
            if(sender.unreadCnt > 0) {
                senderHolder.senderName.setTypeface(null, Typeface.BOLD);
                senderHolder.senderName.setText(senderName + " ("+sender.unreadCnt+")");
            }
            else {
                senderHolder.senderName.setTypeface(null, Typeface.NORMAL);
                senderHolder.senderName.setText(senderName);
            }

            // Get Merchant image
            if(!sender.isPersonalSender) {
                // Non-personal senders require a most recent SMS, whose number is parsed into a
                // merchant name for the image lookup.
                String merchantName = ParseSms.ParseSender(sender.mostRecentSMS.getNumber());
                if(!TextUtils.isEmpty(merchantName)) {
                    Util.getMerchantImageUrl(mContext, merchantName);
                }
            }
            // Star visibility is set both ways so recycled rows do not keep a previous sender's
            // star.
            if(sender.showStar) {
                senderHolder.star.setVisibility(ImageView.VISIBLE);
            } else {
                senderHolder.star.setVisibility(ImageView.GONE);
            }
        }
        else if(holder instanceof TitleViewHolder)
        {
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            titleHolder.sender = sender;
            titleHolder.title.setText(sender.sender);
            // The comparison lowercases the title first, so the period label appears for any
            // casing of "important & unread" and is hidden for every other title.
            if(TextUtils.equals(sender.sender.toLowerCase(), "important & unread"))
                titleHolder.period.setVisibility(TextView.VISIBLE);
            else
                titleHolder.period.setVisibility(TextView.GONE);

            if(titleHolder.sender.showStar)
                titleHolder.star.setVisibility(ImageView.VISIBLE);
            else
                titleHolder.star.setVisibility(ImageView.GONE);
        }
        else if(holder instanceof VoidViewHolder)
        {
            // Do Nothing
        }
        else if(holder instanceof CustomHeaderViewHolder)
        {
            // The creator fills the holder it built in getView, with the Sender for this position.
            mCustomHeaderViewCreator.refreshView((CustomHeaderViewHolder)holder, sender);
        }
    }

    @Override
    public int getItemCount() {
        return mSenders.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the Sender's hashCode, so they only stay the same across updates if
        // Sender's hashCode does.
        return mSenders.get(position).hashCode();
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    public class SenderViewHolder extends RecyclerView.ViewHolder {

        private View view;

        public Sender sender;
        private TextView senderName;
        private TextView date;
        private TextView description;
        private ImageView icon;
        private ImageView star;

        /**
         * The holder is stored as the row's tag, so the shared click listener can read the bound
         * Sender from the clicked view.
         */
        public SenderViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            this.view = itemView;

            senderName = this.view.findViewById(R.id.senderName);
            description = this.view.findViewById(R.id.description);
            date = this.view.findViewById(R.id.messageDate);
            icon = this.view.findViewById(R.id.senderImage);
            star = this.view.findViewById(R.id.senderStar);
            this.view.setOnClickListener(listener);
            this.view.setTag(this);
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        private View view;

        public Sender sender;
        private TextView title;
        private TextView period;
        private ImageView star;

        public TitleViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;

            title = this.view.findViewById(R.id.title);
            period = this.view.findViewById(R.id.period);
            star = this.view.findViewById(R.id.star);
            this.view.setTag(this);
        }
    }

    public class VoidViewHolder extends RecyclerView.ViewHolder {

        private View view;

        public VoidViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.view.setTag(this);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private View view;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.view.setTag(this);
        }
    }

    public class CustomHeaderViewHolder extends RecyclerView.ViewHolder {

        public View view;

        public CustomHeaderViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.view.setTag(this);
        }
    }

    public void setCustomHeaderViewCreator(CustomHeaderViewCreator customHeaderViewCreator)
    {
        mCustomHeaderViewCreator = customHeaderViewCreator;
    }

    public interface HeaderViewCreator
    {
        View getView(ViewGroup parent);
        void refreshView();
    }

    public interface CustomHeaderViewCreator
    {
        View getView(ViewGroup parent);
        void refreshView(CustomHeaderViewHolder holder, Sender sender);
    }
}
