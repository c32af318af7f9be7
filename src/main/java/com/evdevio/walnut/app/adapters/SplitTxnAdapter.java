/*
 * Feeds a RecyclerView with a group's split transactions, putting a zero-height spacer row at
 * adapter position 0 and a date-header row before the first transaction of each new day.
 * reloadHeaders builds the Header records from mSplitTxns, and getItemViewType, getItemId and
 * onBindViewHolder all turn adapter positions back into transaction indexes through
 * getItemNewPositionWithHeaders, so they depend on mHeaders matching the current list. A data
 * observer rebuilds the headers after each full data-set change. The transaction type, and for
 * some types whether the current user owns it, picks one of several row layouts, filled by one
 * holder class for expenses and comments and another for settlements. Click listeners are read
 * when holders are constructed, so they must be set before rows are created.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PaymentUtil;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.views.ShareHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The deprecation warning is suppressed for the Resources.getColor(int) and getDrawable(int) calls
 * made while binding rows and building share-link holders.
 */
@SuppressWarnings("deprecation")
public class SplitTxnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "SplitTxnAdapter";

    private Context mContext;
    /**
     * Currency formatter from the application singleton, used for every amount and
     * self-contribution shown.
     */
    private NumberFormat nf;
    /**
     * Kept by reference as passed in; header positions are computed from its order, and only a
     * full notifyDataSetChanged makes the observer below rebuild them after the list changes.
     */
    private ArrayList<SplitTransaction> mSplitTxns;
    /**
     * Share targets looked up once in the constructor; the first one becomes the quick-share
     * button in share-link rows.
     */
    private List<ResolveInfo> mShareApps;
    /**
     * Spacer occupying adapter position 0. The constructor always assigns it and nothing sets it
     * back to null, so every position check below that tests it for null takes the offset branch.
     */
    private View mHeaderView = null;
    /**
     * Height applied to the spacer each time it is bound.
     */
    private int mHeaderViewHeight = 0;
    private View mHeaderViewHeightCopyView;
    private View.OnClickListener mItemClickListener;

    // handles clicks on the retry image
    private View.OnClickListener mRetryClickListener = null;

    // handles clicks on the action image
    private View.OnClickListener mActionClickListener = null;

    // handles clicks on the support image
    private View.OnClickListener mSupportClickListener = null;
    private View.OnLongClickListener mItemLongClickListener;

    /**
     * Date headers in the order they were built, so headerPosition ascends. Each headerPosition
     * indexes the combined header-plus-transaction sequence, not counting the spacer.
     */
    private ArrayList<Header> mHeaders;
    /**
     * Tint applied to header dividers, progress spinners and retry images.
     */
    private int mColor;
    /**
     * SRC_ATOP paints the tint only over the drawable's non-transparent pixels, keeping its shape.
     */
    private PorterDuff.Mode mMode;

    public SplitTxnAdapter(Context context, int nColor, ArrayList<SplitTransaction> list, View.OnClickListener itemClickListener, View.OnLongClickListener itemLongClickListener) {
        // Stable ids let RecyclerView match rows across full refreshes; getItemId supplies them
        // for the spacer, headers and transactions alike.
        setHasStableIds(true);
        mContext = context;
        mSplitTxns = list;
        mItemClickListener = itemClickListener;
        mItemLongClickListener = itemLongClickListener;
        mShareApps = ShareHelper.getShareApps(context);

        // Built here so the position arithmetic already counts the spacer before any row is
        // created; onCreateViewHolder replaces it with a fresh view for view type 7.
        mHeaderView = new View(context);
        mHeaderView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mHeaderView.setClickable(true);

        mHeaders = new ArrayList<>();
        // Headers must exist before getItemCount is first asked, since the count includes them.
        reloadHeaders();

        // Only onChanged is overridden, so range notifications such as item inserts leave mHeaders
        // as they were; a full notifyDataSetChanged clears and rebuilds them.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Clearing first matters because reloadHeaders only appends.
                    mHeaders.clear();
                    reloadHeaders();
                }
            });
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        mColor = nColor;
        mMode = PorterDuff.Mode.SRC_ATOP;
    }

    /**
     * Appends one Header per day boundary, then marks headers that come before the last type-4
     * entry. It expects mSplitTxns sorted by ascending date: a transaction dated before the
     * current day window opens no header and falls under the previous one. Example with times Mon
     * 10:00, Mon 15:00, Tue 09:00: headers land at combined positions 0 and 3 and the transactions
     * at 1, 2 and 4. An empty list produces no headers.
     */
    private void reloadHeaders() {
        if(mSplitTxns.size() > 0) {
            Calendar cal = Calendar.getInstance();
            // Starting one millisecond before the first date guarantees the first transaction
            // passes the after() test and opens the first header.
            cal.setTimeInMillis(mSplitTxns.get(0).getDate().getTime() - 1);
            int index = 0;
            for(SplitTransaction splitTxn : mSplitTxns) {
                if (splitTxn.getDate().after(cal.getTime())) {
                    cal.setTime(splitTxn.getDate());
                    String dateStr;
                    // Today's header uses the fixed label TODAY; other days use the platform date
                    // format with flags 0.
                    if (DateUtils.isToday(cal.getTimeInMillis())) {
                        dateStr = "TODAY";
                    } else {
                        dateStr = DateUtils.formatDateTime(mContext, cal.getTimeInMillis(), 0);
                    }
                    mHeaders.add(new Header(dateStr, index, cal.getTimeInMillis()));
                    // The helper moves cal to the end of the header's day and one millisecond is
                    // added, so later transactions of that same day fail the after() test and
                    // share this header.
                    Util.DateTimeUtil.setTimeToEndofDay(cal);
                    cal.add(Calendar.MILLISECOND, 1);
                    // The header itself takes a slot in the combined sequence, so the transaction
                    // that opened it sits one position further on.
                    index++;
                }
                // Every transaction also takes one slot.
                index++;
            }
            // Scans backwards for the latest transaction of type 4, the type rendered as the
            // group-settled row; index ends at -1 when there is none.
            index = mSplitTxns.size()-1;
            boolean bGroupSettled = false;
            for(; index >= 0; index--) {
                if(mSplitTxns.get(index).getType() == 4){
                    bGroupSettled = true;
                    break;
                }
            }
            if(bGroupSettled) {
                for(Header header:mHeaders) {
                    // Compares each header's combined position against the transaction index found
                    // above and flags those below it.
                    if (header.headerPosition < index) {
                        header.pastGroupSettled = true;
                    }
                }
            }
        }
    }

    /**
     * Retry, action and support listeners are attached inside holder constructors, so each of
     * these setters only affects holders created after it is called.
     */
    public void setRetryClickListener(View.OnClickListener listener) {
        mRetryClickListener = listener;
    }

    public void setActionClickListener(View.OnClickListener listener) {
        mActionClickListener = listener;
    }

    public void setSupportClickListener(View.OnClickListener listener) {
        mSupportClickListener = listener;
    }

    public void setHeaderViewHeightView(View headerViewHeightCopyView) {
        mHeaderViewHeightCopyView = headerViewHeightCopyView;
    }

    /**
     * Maps each view type from getItemViewType to a layout and holder class; any type not listed,
     * including 99 for unknown transaction types, gets the placeholder unknown row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 7) {
            // Replaces mHeaderView with a new spacer, so binding later resizes the spacer created
            // most recently.
            mHeaderView = new View(parent.getContext());
            mHeaderView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            mHeaderView.setClickable(true);
            return new ParallaxHeaderViewHolder(mHeaderView);
        } else if (viewType == 1 || viewType == 13 || viewType == 17) {
            return new SplitTxnHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_txn_other, parent, false));
        } else if (viewType == 2 || viewType == 12 || viewType == 14) {
            return new SplitTxnHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_txn_self, parent, false));
        } else if (viewType == 3 || viewType == 10) {
            return new SplitSettlementHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_settle_other, parent, false));
        } else if (viewType == 4 || viewType == 11) {
            return new SplitSettlementHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_settle_self, parent, false));
        } else if (viewType == 5) {
            return new SplitTxnHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_comment_other, parent, false));
        } else if (viewType == 9) {
            return new SplitTxnHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_info, parent, false));
        } else if (viewType == 6 || viewType == 15 || viewType == 16) {
            return new SplitTxnHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_comment_self, parent, false));
        } else if (viewType == 8) {
            return new SplitTxnHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_group_settled, parent, false));
        } else if (viewType == 0) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_date_header, parent, false));
        } else if (viewType == 18) {
            return new GroupShareLinkHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_share_link, parent, false));
        } else if (viewType == 19) {
            return new SplitSettlementHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_direct_other, parent, false));
        } else if (viewType == 21) {
            return new SplitSettlementHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_settle_type16, parent, false));
        } else if (viewType == 22) {
            return new SplitSettlementHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_settle_type17, parent, false));
        } else if (viewType == 20) {
            return new SplitSettlementHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_direct_self, parent, false));
        }
        return new UnknownViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.split_row_unknown, parent, false));
    }

    /**
     * Position 0 is always the spacer. Other positions drop the spacer slot to match
     * headerPosition, are checked against the headers, then get the slot back because
     * getItemNewPositionWithHeaders removes it again itself. The transaction type, and for some
     * types ownership, picks the view type; types missing from the switch return 99.
     */
    @Override
    public int getItemViewType(int position) {
        if (mHeaderView != null) {
            if (position == 0) {
                return 7;
            } else {
                position--;
            }
        }
        // Linear scan over every header on each call, so the cost grows with the number of days
        // shown.
        for (Header header: mHeaders) {
            if(header.headerPosition == position) {
                return 0;
            }
        }
        if(mHeaderView != null) {
            position++;
        }
        SplitTransaction splitTxn = mSplitTxns.get(getItemNewPositionWithHeaders(position));
        switch (splitTxn.getType()) {
            case 1:
                // Ownership is decided by equals against Otp.getSelf(), the same test that labels
                // rows You when binding.
                if (splitTxn.getOwner().equals(Otp.getSelf())) {
                    return 2;
                } else {
                    return 1;
                }
            case 2:
                if (splitTxn.getOwner().equals(Otp.getSelf())) {
                    return 6;
                } else {
                    return 5;
                }
            case 3:
                if (splitTxn.getOwner().equals(Otp.getSelf())) {
                    return 4;
                } else {
                    return 3;
                }
            case 4:
                return 8;
            case 5:
                return 9;
            case 6:
            // Transaction types 6 and 11 share layouts and are told apart only when binding.
            case 11:
                if (splitTxn.getOwner().equals(Otp.getSelf())) {
                    return 11;
                } else {
                    return 10;
                }
            case 7:
                return 12;
            case 8:
                return 14;
            case 9:
                return 15;
            case 10:
                return 16;
            case 12:
                return 13;
            case 13:
                return 17;
            case 14:
                return 18;
            case 15:
                if (splitTxn.getOwner().equals(Otp.getSelf())) {
                    return 20;
                } else {
                    return 19;
                }
            case 16:
                return 21;
            case 17:
                return 22;
        }
        return 99;
    }

    /**
     * Converts an adapter position into an index in mSplitTxns by removing the spacer slot and
     * every header at or before that position. The loop stops at the first header beyond the
     * position, which is correct only because mHeaders ascends. The position passed in must
     * include the spacer and must not point at a header row.
     */
    private int getItemNewPositionWithHeaders(int position) {
        if(mHeaderView != null) {
            position--;
        }
        int headerSize = 0;
        for (Header header: mHeaders) {
            if(position >= header.headerPosition) {
                headerSize++;
            } else {
                break;
            }
        }
        // Example: headers at 0 and 3, adapter position 5 becomes 4 without the spacer, both
        // headers are at or before it, so the transaction index is 4 - 2 = 2.
        return position - headerSize;
    }

    /**
     * Dispatches on holder class rather than view type, so every layout inflated into the same
     * holder follows the same filling rules, and optional views are skipped where findViewById
     * returned null. Transaction rows record their transaction and positions on the holder so
     * listeners can reach them through the view tag.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof HeaderViewHolder) {
            // Header rows compare against headerPosition, which ignores the spacer, so the spacer
            // slot is removed first.
            if (mHeaderView != null) {
                position--;
            }
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            for(Header header:mHeaders) {
                if(header.headerPosition == position) {
                    headerViewHolder.header.setText(header.headerString);
                    headerViewHolder.headerDivider.setBackgroundColor(mColor);
                    break;
                }
            }
        } else if(viewHolder instanceof ParallaxHeaderViewHolder) {
            // Resizes the spacer to mHeaderViewHeight; it was created with height 0.
            mHeaderView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderViewHeight));
        } else if (viewHolder instanceof UnknownViewHolder) {

        } else if (viewHolder instanceof GroupShareLinkHolder) {
            GroupShareLinkHolder holder = (GroupShareLinkHolder)viewHolder;
            // The share-link row stores only its transaction; the share listener reads that
            // transaction's note when tapped.
            int index = getItemNewPositionWithHeaders(position);
            holder.splitTxn = mSplitTxns.get(index);

        } else if (viewHolder instanceof SplitTxnHolder) {
            SplitTxnHolder holder = (SplitTxnHolder)viewHolder;
            int index = getItemNewPositionWithHeaders(position);
            holder.splitTxn = mSplitTxns.get(index);
            // adapterPosition is the raw adapter position and listPosition the index into
            // mSplitTxns, both captured at this bind.
            holder.adapterPosition = position;
            holder.listPosition = getItemNewPositionWithHeaders(position);
            if(holder.date != null) {
                long lDate = holder.splitTxn.getDate().getTime();
                // Flag bits 1 and 2 both mark the entry as edited; either one switches the
                // timestamp to the update time and adds the (Edited) prefix.
                boolean edited = (holder.splitTxn.getFlags() & 1L) != 0 || (holder.splitTxn.getFlags() & 2L) != 0;
                if (edited) {
                    // The update time is used only when positive and is multiplied by 1000, so it
                    // is read as seconds while getDate() is read as milliseconds: 1,500,000,000
                    // becomes 1,500,000,000,000 ms.
                    if(holder.splitTxn.getUpdatedOnDate().getTime() > 0) {
                        lDate = holder.splitTxn.getUpdatedOnDate().getTime() * 1000;
                    }
                }
                CharSequence dateStr;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && DateUtils.isToday(lDate)) {
                    // on older platforms only the relative time span is shown for today's date
                    dateStr = "Today, " + DateUtils.getRelativeTimeSpanString(lDate);
                } else {
                    // Otherwise the app's helper formats the time with day resolution, a two-day
                    // transition window and flags 0.
                    dateStr = Util.DateTimeUtil.getRelativeDateTimeString(mContext, lDate, DateUtils.DAY_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS, 0);
                }
                holder.date.setText((edited ? "(Edited) " : "") + dateStr.toString());
            }
            if(holder.pos != null) {
                // A non-empty place name wins over the raw pos text; either one passes through
                // Util.toCamelCase.
                if(!TextUtils.isEmpty(holder.splitTxn.getPlaceName())) {
                    holder.pos.setText(Util.toCamelCase(holder.splitTxn.getPlaceName()));
                }
                else {
                    holder.pos.setText(Util.toCamelCase(holder.splitTxn.getPos()));
                }
            }
            if (holder.amount != null) {
                holder.amount.setText(nf.format(holder.splitTxn.getAmount()));
            }
            if (holder.selfContribution != null) {
                Double contributed = holder.splitTxn.getSelfContribution();
                // A missing self contribution clears the field, so a recycled row never shows the
                // previous transaction's value.
                if(contributed != null) {
                    holder.selfContribution.setText(nf.format(contributed));
                } else {
                    holder.selfContribution.setText("");
                }
            }

            // Types 7 and 12 show the spinner and 8 and 13 the retry image, 9 and 10 do the same
            // for comment rows, and the other listed types hide both; types outside the switch
            // leave them as the layout or recycled view had them.
            switch (holder.splitTxn.getType()) {
                case 1:
                case 7:
                case 8:
                case 12:
                case 13:
                    // The spinner and retry image exist only in some layouts, so the block runs
                    // only when both are present.
                    if ((holder.progress != null) && (holder.retryImg != null)) {
                        holder.progress.getIndeterminateDrawable().setColorFilter(mColor, mMode);
                        holder.retryImg.setColorFilter(mColor, mMode);
                        if (holder.splitTxn.getType() == 7 ||
                                holder.splitTxn.getType() == 12) {
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.retryImg.setVisibility(View.GONE);
                        } else if (holder.splitTxn.getType() == 8 ||
                                holder.splitTxn.getType() == 13) {
                            holder.progress.setVisibility(View.GONE);
                            holder.retryImg.setVisibility(View.VISIBLE);
                        } else {
                            holder.progress.setVisibility(View.GONE);
                            holder.retryImg.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 2:
                case 5:
                case 9:
                case 10:
                    if(holder.comment != null) {
                        if(5 != holder.splitTxn.getType()) {
                            // Resetting to 14 first undoes the enlarged size a recycled row may
                            // carry from an earlier bind; info rows (type 5) keep the layout's own
                            // size.
                            holder.comment.setTextSize(14);
                            // A note of at most two characters after trimming whose first
                            // character is a surrogate or an other-symbol is drawn at 36,
                            // enlarging a lone emoji; one emoji outside the Basic Multilingual
                            // Plane is two chars starting with a high surrogate. The length check
                            // keeps charAt(0) from failing on an empty note.
                            if (holder.splitTxn.getNote().length() > 0 && holder.splitTxn.getNote().trim().length() <= 2) {
                                int type = Character.getType(holder.splitTxn.getNote().charAt(0));
                                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                                    holder.comment.setTextSize(36);
                                }
                            }
                        }
                        holder.comment.setText(holder.splitTxn.getNote());
                    }
                    if (holder.ownerImg != null) {
                        // Comment-style rows start with the gray app icon; for types other than 5
                        // the owner's thumbnail replaces it below when one exists.
                        holder.ownerImg.setImageDrawable(WalnutResourceFactory.getFilledDrawable(mContext, R.drawable.ic_walnut_notification_white, mContext.getResources().getColor(R.color.Gray_500)));
                    }
                    if ((holder.progress != null) && (holder.retryImg != null)) {
                        holder.progress.getIndeterminateDrawable().setColorFilter(mColor, mMode);
                        holder.retryImg.setColorFilter(mColor, mMode);
                        if (holder.splitTxn.getType() == 9) {
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.retryImg.setVisibility(View.GONE);
                        } else if (holder.splitTxn.getType() == 10) {
                            holder.progress.setVisibility(View.GONE);
                            holder.retryImg.setVisibility(View.VISIBLE);
                        } else {
                            holder.progress.setVisibility(View.GONE);
                            holder.retryImg.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 4:
                    if (holder.pos != null) {
                        holder.pos.setText("GROUP SETTLED");
                    }
                    break;
            }
            // The owner contact is looked up on every bind and used here only for its thumbnail.
            ContactInfo ownerContact = holder.splitTxn.getOwnerContact(mContext);
            // Info rows (type 5) keep the icon set above; a null thumbnail leaves whatever image
            // the view already shows.
            if (holder.ownerImg != null && holder.splitTxn.getType() != 5) {
                if (ownerContact.thumbnail != null) {
                    holder.ownerImg.setImageDrawable(ownerContact.thumbnail);
                }
            }
            if (holder.spender != null) {
                // The current user is labelled You; either way the text takes the owner color
                // stored on the transaction.
                if (holder.splitTxn.getOwner().equals(Otp.getSelf())) {
                    holder.spender.setText("You");
                    holder.spender.setTextColor(holder.splitTxn.ownerColor);
                } else {
                    String formattedName = holder.splitTxn.getFormattedOwnerName(mContext);
                    holder.spender.setText(formattedName);
                    holder.spender.setTextColor(holder.splitTxn.ownerColor);
                }
            }
            if(holder.addedBy != null) {
                // The added-by line is hidden when nobody is recorded or when the adder's number
                // equals the owner's.
                if(holder.splitTxn.getAddedBy() == null || TextUtils.equals(holder.splitTxn.getAddedBy().number, holder.splitTxn.getOwner().number)) {
                    holder.addedBy.setVisibility(View.GONE);
                } else {
                    holder.addedBy.setVisibility(View.VISIBLE);
                    String addedByNameStr = "You";
                    int addedByColor = holder.splitTxn.ownerColor;
                    // When someone else added the entry, their contact display name is shown and
                    // the color is picked from the length of that name, or of their phone number
                    // when the name is empty; a four-character name passes 4.
                    if (!TextUtils.equals(Otp.getSelf().number, holder.splitTxn.getAddedBy().number)) {
                        ContactInfo addedByContact = ContactInfo.getInstance(mContext, holder.splitTxn.getAddedBy().number, holder.splitTxn.getAddedBy().name);
                        String addedByKey = addedByContact.phoneNo;
                        if (!TextUtils.isEmpty(addedByContact.displayName)) {
                            addedByKey = addedByContact.displayName;
                        }
                        addedByColor = WalnutResourceFactory.getRandomColor(mContext, addedByKey.length());
                        addedByNameStr = addedByContact.displayName;
                    } else {
                        // When the current user added it, the label stays You and the color key is
                        // the user's own name, falling back to their number.
                        String addedByKey = Otp.getSelf().number;
                        if (!TextUtils.isEmpty(Otp.getSelf().name)) {
                            addedByKey = Otp.getSelf().name;
                        }
                        addedByColor = WalnutResourceFactory.getRandomColor(mContext, addedByKey.length());
                    }
                    // The name is inserted into the added_by_name string resource, which supplies
                    // the surrounding wording.
                    holder.addedBy.setText(mContext.getResources().getString(R.string.added_by_name, addedByNameStr));
                    holder.addedBy.setTextColor(addedByColor);
                }
            }
        } else if (viewHolder instanceof SplitSettlementHolder) {
            // This branch uses cardDetails, clickToAccept, statusProgress and pos without null
            // checks, so every layout bound to this holder must contain them; layouts with a
            // progress bar or used for types 6 and 11 also need progress and retryImg, and any
            // with senderCard needs bankArrow.
            SplitSettlementHolder holder = (SplitSettlementHolder)viewHolder;
            int index = getItemNewPositionWithHeaders(position);
            holder.splitTxn = mSplitTxns.get(index);
            holder.adapterPosition = position;
            holder.listPosition = getItemNewPositionWithHeaders(position);

            // Unlike transaction rows, settlement dates always use getDate() with no edited
            // handling.
            if(holder.date != null) {
                CharSequence dateStr;
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && DateUtils.isToday(holder.splitTxn.getDate().getTime())) {
                    dateStr = "Today, " + DateUtils.getRelativeTimeSpanString(holder.splitTxn.getDate().getTime());
                } else {
                    dateStr = Util.DateTimeUtil.getRelativeDateTimeString(mContext, holder.splitTxn.getDate().getTime(), DateUtils.DAY_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS, 0);
                }
                holder.date.setText(dateStr.toString());
            }
            if (holder.amount != null) {
                holder.amount.setText(nf.format(holder.splitTxn.getAmount()));
            }
            if (holder.crossGroupSettlementTV != null) {
                // The cross-group label shows only when flag bit 4 is set and the current user is
                // owner or receiver; a null receiver counts as not the user.
                if((holder.splitTxn.getOwner().equals(Otp.getSelf()) || (holder.splitTxn.getReceiver() != null && holder.splitTxn.getReceiver().equals(Otp.getSelf())))
                  && ((holder.splitTxn.getFlags() & 4L) != 0)) {
                    holder.crossGroupSettlementTV.setVisibility(View.VISIBLE);
                } else {
                    holder.crossGroupSettlementTV.setVisibility(View.GONE);
                }
            }
            ContactInfo ownerContact = holder.splitTxn.getOwnerContact(mContext);
            if (holder.sender != null) {
                if (holder.splitTxn.getOwner().equals(Otp.getSelf())) {
                    holder.sender.setText("You");
                    holder.sender.setTextColor(holder.splitTxn.ownerColor);
                } else {
                    holder.sender.setText(holder.splitTxn.getFormattedOwnerName(mContext).trim());
                    holder.sender.setTextColor(holder.splitTxn.ownerColor);
                }
            }
            // pending push payment without a receive default: ask the user to accept instead of showing card details
            if(holder.splitTxn.mLinkedPaymentTxn != null && holder.splitTxn.mLinkedPaymentTxn.isPush()
                    && holder.splitTxn.mLinkedPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING
                    && !PaymentUtil.hasReceiveDefault()) {
                holder.cardDetails.setVisibility(View.GONE);
                holder.clickToAccept.setVisibility(View.VISIBLE);
            } else {
                holder.cardDetails.setVisibility(View.VISIBLE);
                holder.clickToAccept.setVisibility(View.GONE);
                if (holder.senderCard != null) {
                    if(holder.splitTxn.getSenderBank() != null) {
                        // only show card digits if the linked txn has them and is not a UPI txn
                        if(holder.splitTxn.mLinkedPaymentTxn != null && !holder.splitTxn.mLinkedPaymentTxn.isUPITxn()
                                && !TextUtils.isEmpty(holder.splitTxn.mLinkedPaymentTxn.getSenderLastDigits())) {
                            holder.senderCard.setText(holder.splitTxn.getSenderBank() + " " + holder.splitTxn.mLinkedPaymentTxn.getSenderLastDigits());
                        } else {
                            holder.senderCard.setText(holder.splitTxn.getSenderBank());
                        }
                        holder.senderCard.setVisibility(View.VISIBLE);
                        // The arrow between the two bank labels appears and disappears together
                        // with the sender bank.
                        holder.bankArrow.setVisibility(View.VISIBLE);
                    } else {
                        holder.senderCard.setVisibility(View.GONE);
                        holder.bankArrow.setVisibility(View.GONE);
                    }
                }
                if (holder.receiverCard != null) {
                    // The receiver side follows the same rule as the sender: bank plus last digits
                    // for a non-UPI linked payment that has them, bank alone otherwise.
                    if(holder.splitTxn.getReceiverBank() != null) {
                        if(holder.splitTxn.mLinkedPaymentTxn != null && !holder.splitTxn.mLinkedPaymentTxn.isUPITxn()
                                && !TextUtils.isEmpty(holder.splitTxn.mLinkedPaymentTxn.getReceiverLastDigits())) {
                            holder.receiverCard.setText(holder.splitTxn.getReceiverBank() + " " + holder.splitTxn.mLinkedPaymentTxn.getReceiverLastDigits());
                        } else {
                            holder.receiverCard.setText(holder.splitTxn.getReceiverBank());
                        }
                        holder.receiverCard.setVisibility(View.VISIBLE);
                    } else {
                        holder.receiverCard.setVisibility(View.GONE);
                    }
                }
                if(holder.fastFund != null) {
                    if(holder.splitTxn.isReceiverFastFundEnabled()) {
                        holder.fastFund.setVisibility(View.VISIBLE);
                    } else {
                        holder.fastFund.setVisibility(View.GONE);
                    }
                }
            }
            // Both branches do the same thing: the owner's thumbnail is set when present,
            // otherwise the previous image stays.
            if (holder.ownerImg != null) {
                if (holder.splitTxn.getOwner().equals(Otp.getSelf())) {
                    if (ownerContact.thumbnail != null) {
                        holder.ownerImg.setImageDrawable(ownerContact.thumbnail);
                    }
                } else {
                    if (ownerContact.thumbnail != null) {
                        holder.ownerImg.setImageDrawable(ownerContact.thumbnail);
                    }
                }
            }
            // The status message is written only when the linked payment has one; otherwise the
            // view keeps its current text.
            if(holder.statusText != null && holder.splitTxn.mLinkedPaymentTxn != null && holder.splitTxn.mLinkedPaymentTxn.getTxnStatusMsg() != null) {
                holder.statusText.setText(holder.splitTxn.mLinkedPaymentTxn.getTxnStatusMsg());
            }
            if (holder.progress != null) {
                // retryImg is used whenever progress exists, so settlement layouts with a progress
                // bar must also have the retry image. The spinner and retry image are hidden here
                // and re-shown only by specific status branches below.
                holder.progress.getIndeterminateDrawable().setColorFilter(mColor, mMode);
                holder.retryImg.setColorFilter(mColor, mMode);
                holder.progress.setVisibility(View.GONE);
                holder.retryImg.setVisibility(View.GONE);
            }
            // Type 3 always shows success and 11 always failed with retry; type 6 depends on the
            // linked payment's status or, with no linked payment, on isWPaySettled().
            switch (holder.splitTxn.getType()) {
                case 3:
                    holder.statusProgress.setBackgroundResource(R.drawable.status_circle_success);
                    holder.statusProgress.setImageResource(R.drawable.ic_split_status_done);
                    break;
                case 6:
                    if(holder.splitTxn.mLinkedPaymentTxn != null) {
                        // Success shows the done icon; processing and pending-account statuses
                        // show pending; reversed shows the failed icon on a pending circle;
                        // pull-succeeded shows failed with the retry image; push-failed shows
                        // failed. A status matching none of these leaves the icon as the recycled
                        // view had it.
                        if(holder.splitTxn.mLinkedPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_SUCCEEDED) {
                            holder.statusProgress.setBackgroundResource(R.drawable.status_circle_success);
                            holder.statusProgress.setImageResource(R.drawable.ic_split_status_done);
                        } else if (holder.splitTxn.mLinkedPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING
                                || holder.splitTxn.mLinkedPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_PENDING_STATUS_ACCOUNT) {
                            holder.statusProgress.setBackgroundResource(R.drawable.status_circle_pending);
                            holder.statusProgress.setImageResource(R.drawable.ic_split_status_pending);
                        } else if (holder.splitTxn.mLinkedPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_REVERSED) {
                            holder.statusProgress.setBackgroundResource(R.drawable.status_circle_pending);
                            holder.statusProgress.setImageResource(R.drawable.ic_status_failed);
                        } else if (holder.splitTxn.mLinkedPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PULL_SUCCEEDED) {
                            holder.statusProgress.setImageResource(R.drawable.ic_split_status_failed);
                            holder.statusProgress.setBackgroundResource(R.drawable.status_circle_failed);
                            holder.retryImg.setVisibility(View.VISIBLE);
                        } else if (holder.splitTxn.mLinkedPaymentTxn.getTxnStatus() == 2) {
                            // Status 2 hides the icon and shows the spinner, but the final
                            // visibility block shows the icon again whenever the current user is
                            // owner or receiver.
                            holder.statusProgress.setVisibility(View.GONE);
                            holder.progress.setVisibility(View.VISIBLE);
                        } else if (holder.splitTxn.mLinkedPaymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_FAILED) {
                            holder.statusProgress.setImageResource(R.drawable.ic_split_status_failed);
                            holder.statusProgress.setBackgroundResource(R.drawable.status_circle_failed);
                        }
                    } else {
                        // Without a linked payment, settled entries show done with no spinner,
                        // while unsettled ones involving the current user show done with the
                        // spinner running.
                        if(holder.splitTxn.isWPaySettled()) {
                            holder.statusProgress.setBackgroundResource(R.drawable.status_circle_success);
                            holder.statusProgress.setImageResource(R.drawable.ic_split_status_done);
                            holder.progress.setVisibility(View.GONE);
                            holder.retryImg.setVisibility(View.GONE);
                        } else if(holder.splitTxn.getOwner().equals(Otp.getSelf()) || (holder.splitTxn.getReceiver() != null && holder.splitTxn.getReceiver().equals(Otp.getSelf())&& !holder.splitTxn.isWPaySettled())) {
                            holder.statusProgress.setBackgroundResource(R.drawable.status_circle_success);
                            holder.statusProgress.setImageResource(R.drawable.ic_split_status_done);
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.retryImg.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 11:
                    holder.statusProgress.setImageResource(R.drawable.ic_split_status_failed);
                    holder.statusProgress.setBackgroundResource(R.drawable.status_circle_failed);
                    holder.retryImg.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.GONE);
                    break;
            }
            // Types 16 and 17 show the trimmed pos text and 15 prefixes it with Direct; a null pos
            // leaves the old text in place.
            if(holder.splitTxn.getType() == 16) {
                if(holder.splitTxn.getPos() != null) {
                    holder.pos.setText(holder.splitTxn.getPos().trim());
                }
            } else if(holder.splitTxn.getType() == 17) {
                if(holder.splitTxn.getPos() != null) {
                    holder.pos.setText(holder.splitTxn.getPos().trim());
                }
            } else if(holder.splitTxn.getType() == 15) {
                if(holder.splitTxn.getPos() != null) {
                    holder.pos.setText("Direct " + holder.splitTxn.getPos().trim());
                }
            } else {
                // For other types the label names the receiver: Paid You when it is the current
                // user, the full name when the current user paid, and a short name when someone
                // else paid.
                if (holder.splitTxn.getReceiver() != null) {
                    if (holder.splitTxn.getReceiver().equals(Otp.getSelf())) {
                        if (holder.pos != null) {
                            holder.pos.setText("Paid You");
                        }
                    } else {
                        String name = holder.splitTxn.getReceiver().getFormattedName().trim();
                        if(holder.splitTxn.getOwner().equals(Otp.getSelf())) {
                            holder.pos.setText("Paid " + name);
                        } else {
                            String shortName = Contact.getShortName(name);
                            holder.pos.setText("Paid " + shortName);
                        }
                    }
                } else {
                    // Without a receiver, pos is used as the payee name: names with a space are
                    // shortened with Contact.getShortName, single words shown as they are, and a
                    // null pos gives Unknown.
                    if(holder.splitTxn.getPos() != null) {
                        String user = holder.splitTxn.getPos().trim();
                        if(user.contains(" ")) {
                            String shortName = Contact.getShortName(user);
                            holder.pos.setText("Paid " + shortName);
                        } else {
                            holder.pos.setText("Paid " + user);
                        }
                    } else {
                        holder.pos.setText("Unknown");
                    }
                }
            }
            // Decided last so it overrides earlier visibility changes: the status icon shows only
            // when the current user sent or received the settlement.
            if(holder.splitTxn.getReceiver() != null && holder.splitTxn.getReceiver().equals(Otp.getSelf())){
                holder.statusProgress.setVisibility(View.VISIBLE);
            } else if(holder.splitTxn.getOwner().equals(Otp.getSelf())) {
                holder.statusProgress.setVisibility(View.VISIBLE);
            } else {
                holder.statusProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row for the spacer plus one per header and per transaction; three transactions over
        // two days give 3 + 2 + 1 = 6.
        return mSplitTxns.size() + mHeaders.size() + (mHeaderView != null ? 1 : 0);
    }

    /**
     * Ids follow the same position mapping: -9999 for the spacer, the negated headerPosition for a
     * date header (the header at 3 gets -3, the first header 0), and get_id() for a transaction.
     */
    @Override
    public long getItemId(int position) {
        if(position == 0) {
            return -9999;
        }
        if (mHeaderView != null) {
            position--;
        }
        for(Header header : mHeaders) {
            if (header.headerPosition == position) {
                return 0 - header.headerPosition;
            }
        }
        if(mHeaderView != null) {
            position++;
        }
        return mSplitTxns.get(getItemNewPositionWithHeaders(position)).get_id();
    }

    /**
     * Holds the spacer view; it carries no data.
     */
    static class ParallaxHeaderViewHolder extends RecyclerView.ViewHolder {
        public ParallaxHeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Placeholder for view types with no dedicated layout; binding leaves it untouched.
     */
    public static class UnknownViewHolder extends RecyclerView.ViewHolder {
        public UnknownViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Date header row: label text plus a divider tinted with the adapter color.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView header;
        private View headerDivider;
        public HeaderViewHolder(View item) {
            super(item);
            header = (TextView) item.findViewById(R.id.split_txn_header);
            headerDivider = item.findViewById(R.id.split_txn_header_divider);
        }
    }

    /**
     * One date header: its label, its slot in the combined header-plus-transaction sequence, the
     * timestamp of the transaction that opened it, and whether it comes before the last type-4
     * entry.
     */
    public class Header {
        public String headerString;
        public int headerPosition;
        public long headerValue;
        public boolean pastGroupSettled = false;
        public Header(String headerString, int headerPosition, long headerValue) {
            this.headerString = headerString;
            this.headerPosition = headerPosition;
            this.headerValue = headerValue;
        }
    }

    /**
     * Share-link row; its buttons are set up once at creation from mShareApps, while its
     * transaction is assigned at bind time.
     */
    public class GroupShareLinkHolder extends RecyclerView.ViewHolder {
        private SplitTransaction splitTxn;
        private TextView link;
        private ImageButton whatsAppShare;
        private ImageButton share;

        public GroupShareLinkHolder(View view) {
            super(view);
            link = (TextView)view.findViewById(R.id.split_share_link);
            whatsAppShare = (ImageButton)view.findViewById(R.id.split_custom_whatsapp_share);
            share = (ImageButton)view.findViewById(R.id.split_custom_share_btn);
            // With at least one share target the first becomes the quick button, tagged with its
            // ResolveInfo so the click handler knows where to send; the copyToClipboard entry gets
            // the copy icon instead of an app icon.
            if(mShareApps != null && mShareApps.size() > 0) {
                whatsAppShare.setVisibility(View.VISIBLE);
                whatsAppShare.setOnClickListener(mShareClickListener);
                if(mShareApps.get(0) != null) {
                    whatsAppShare.setTag(mShareApps.get(0));
                    if(mShareApps.get(0).activityInfo.packageName.equals("copyToClipboard")) {
                        whatsAppShare.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_content_copy));
                    } else {
                        whatsAppShare.setImageDrawable(mShareApps.get(0).activityInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
                    }
                }
                // The general share button appears only when a second target exists; it has no
                // tag, so its click passes null as the target to Util.share.
                if(mShareApps.size() > 1) {
                    share.setVisibility(View.VISIBLE);
                    share.setOnClickListener(mShareClickListener);
                } else {
                    share.setVisibility(View.GONE);
                }
            } else {
                whatsAppShare.setVisibility(View.GONE);
                share.setVisibility(View.GONE);
            }
            view.setTag(this);
        }

        /**
         * Field initializers run before the constructor body, so this listener already exists when
         * the constructor attaches it. It reads splitTxn at click time, sharing the note of
         * whichever transaction the row was last bound to.
         */
        private View.OnClickListener mShareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResolveInfo shareTo = (ResolveInfo) v.getTag();
                String msg = splitTxn.getNote();
                Util.share(mContext, msg, shareTo);
            }
        };
    }

    /**
     * Holder for settlement and direct-payment layouts; views missing from a layout stay null.
     */
    public class SplitSettlementHolder extends RecyclerView.ViewHolder {
        public SplitTransaction splitTxn;
        public int adapterPosition;
        public int listPosition;
        private TextView sender;
        private TextView senderCard;
        private TextView receiverCard;
        private TextView statusText;
        private TextView clickToAccept;
        private TextView amount;
        private TextView date;
        private TextView pos;
        private TextView crossGroupSettlementTV;
        private ProgressBar progress;
        private ImageView ownerImg;
        private ImageView retryImg;
        private ImageView statusProgress;
        private ImageView fastFund;
        private ImageView actionImg;
        private ImageView supportImg;
        private View bankArrow;
        private View background;
        private View cardDetails;

        public SplitSettlementHolder(View view) {
            super(view);
            background = view;
            date = (TextView)view.findViewById(R.id.split_txn_date);
            pos = (TextView)view.findViewById(R.id.split_txn_date_pos_separator);
            amount = (TextView)view.findViewById(R.id.split_txn_value);
            progress = (ProgressBar)view.findViewById(R.id.split_txn_progress);
            ownerImg = (ImageView)view.findViewById(R.id.split_txn_owner_img);
            retryImg = (ImageView)view.findViewById(R.id.split_txn_retry_img);
            sender = (TextView)view.findViewById(R.id.split_txn_owner);
            crossGroupSettlementTV = (TextView)view.findViewById(R.id.split_cross_group_settle);
            statusProgress = (ImageView)view.findViewById(R.id.split_settle_status_progress_img);
            bankArrow = view.findViewById(R.id.split_txn_bank_arrow);
            fastFund =  (ImageView) view.findViewById(R.id.split_txn_fast_fund_img);
            actionImg = (ImageView) view.findViewById(R.id.split_action_img);
            supportImg = (ImageView) view.findViewById(R.id.split_txn_report_img);
            senderCard = (TextView) view.findViewById(R.id.split_txn_sender_card);
            receiverCard = (TextView) view.findViewById(R.id.split_txn_receiver_card);
            statusText = (TextView) view.findViewById(R.id.split_txn_status);
            clickToAccept = (TextView) view.findViewById(R.id.click_to_accept);
            cardDetails = view.findViewById(R.id.split_card_details);
            // The holder becomes the tag of the row and of the retry, action and support images,
            // so shared listeners can get from a clicked view back to the holder and its
            // transaction.
            view.setTag(this);
            // Listeners are read from the adapter fields now, so any set after this holder is
            // built are not attached to it.
            if(mItemLongClickListener != null) {
                view.setOnLongClickListener(mItemLongClickListener);
            }
            if(retryImg != null && mRetryClickListener != null) {
                retryImg.setTag(this);
                retryImg.setOnClickListener(mRetryClickListener);
            }
            if (mItemClickListener != null) {
                view.setOnClickListener(mItemClickListener);
            }

            if (actionImg != null && mActionClickListener != null) {
                actionImg.setTag(this);
                actionImg.setOnClickListener(mActionClickListener);
            }
            if(supportImg != null && mSupportClickListener != null) {
                supportImg.setTag(this);
                supportImg.setOnClickListener(mSupportClickListener);
            }
        }
    }

    /**
     * Holder for expense, comment, info and group-settled layouts; it wires the item click, long
     * click and retry listeners from the adapter at construction.
     */
    public class SplitTxnHolder extends RecyclerView.ViewHolder {
        public SplitTransaction splitTxn;
        public int adapterPosition;
        public int listPosition;
        private LinearLayout container;
        private TextView spender;
        private TextView addedBy;
        private TextView senderCard;
        private TextView receiverCard;
        private TextView statusText;
        private TextView amount;
        private TextView date;
        private TextView pos;
        private TextView comment;
        private TextView selfContribution;
        private ProgressBar progress;
        private ImageView ownerImg;
        private ImageView retryImg;
        private ImageView statusProgress;
        private ImageView fastFund;
        private ImageView actionImg;
        private ImageView supportImg;
        private View background;

        public SplitTxnHolder(View view) {
            super(view);
            background = view;
            container = (LinearLayout)view.findViewById(R.id.split_txn_container);
            date = (TextView)view.findViewById(R.id.split_txn_date);
            pos = (TextView)view.findViewById(R.id.split_txn_date_pos_separator);
            amount = (TextView)view.findViewById(R.id.split_txn_value);
            comment = (TextView)view.findViewById(R.id.split_txn_comment);
            progress = (ProgressBar)view.findViewById(R.id.split_txn_progress);
            ownerImg = (ImageView)view.findViewById(R.id.split_txn_owner_img);
            retryImg = (ImageView)view.findViewById(R.id.split_txn_retry_img);
            spender = (TextView)view.findViewById(R.id.split_txn_owner);
            addedBy = (TextView)view.findViewById(R.id.split_txn_added_by);
            selfContribution = (TextView)view.findViewById(R.id.split_txn_self_contribution);
            statusProgress = (ImageView)view.findViewById(R.id.split_settle_status_progress_img);
            fastFund =  (ImageView)view.findViewById(R.id.split_txn_fast_fund_img);
            actionImg = (ImageView)view.findViewById(R.id.split_action_img);
            supportImg = (ImageView)view.findViewById(R.id.split_txn_report_img);
            senderCard = (TextView) view.findViewById(R.id.split_txn_sender_card);
            receiverCard = (TextView) view.findViewById(R.id.split_txn_receiver_card);
            statusText = (TextView) view.findViewById(R.id.split_txn_status);
            // Tagging the row, and the retry image below, with the holder lets listeners recover
            // the transaction and positions recorded at bind time.
            view.setTag(this);
            if (mItemClickListener != null) {
                view.setOnClickListener(mItemClickListener);
            }
            if(mItemLongClickListener != null) {
                view.setOnLongClickListener(mItemLongClickListener);
            }
            if(retryImg != null && mRetryClickListener != null) {
                retryImg.setTag(this);
                retryImg.setOnClickListener(mRetryClickListener);
            }
        }
    }
}
