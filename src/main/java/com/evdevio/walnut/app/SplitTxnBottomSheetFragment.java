/*
 * Bottom sheet showing one split transaction of a group: date, amount, owner, who added it, place,
 * and each member's positive share. setupDialog loads the group and the transaction by the UUIDs
 * in the arguments and fills the views. If either record is missing, it sets mDismissFragment so
 * the sheet hides itself on show. The host must implement ActionListener. The delete and edit
 * buttons, made visible only for the owner or the adder, hand it the tagged transaction, and every
 * dismissal is reported to it. Hiding the sheet, by swipe or by that flag, dismisses the fragment.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplit;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplitTxnBottomSheetFragment extends BottomSheetDialogFragment {

    private static final String TAG = SplitTxnBottomSheetFragment.class.getSimpleName();
    /**
     * These argument keys are public and not final, so reassigning one changes the key used by
     * every later lookup.
     */
    public static String EXTRA_KEY_GROUP_UUID = "group_uuid";
    public static String EXTRA_KEY_SPLIT_TXN_UUID = "split_txn_uuid";

    private View mContentView;
    private LinearListView mSplitInfo;
    private LinearLayout mNoSplitinfo;
    private LinearLayout mTopContainer;
    private TextView mDateTV;
    private TextView mAmountTV;
    private TextView mAddedByTV;
    private TextView mPosTV;
    private TextView mOwnerTV;
    private TextView mShare;
    private ImageButton mDeleteSplitTxn;
    private ImageButton mEditSplitTxn;

    private Group group;
    private SplitInfoAdapter splitInfoAdapter;
    private NumberFormat nf;
    private ActionListener mActionListener;

    /**
     * Set by setupDialog when the group or transaction cannot be loaded. The show listener reads
     * it to hide the sheet at once.
     */
    boolean mDismissFragment = false;

    /**
     * One row of the share list: the member's contact and their share amount, which is always
     * greater than zero.
     */
    private class SplitInfo {
        public ContactInfo contactInfo;
        public double amount;
    }

    /**
     * Renders share rows, reusing recycled rows through a TxnHolder kept in the view tag. The
     * context must be an Activity, because its layout inflater is reached through a cast.
     */
    class SplitInfoAdapter extends ArrayAdapter<SplitInfo> {
        private Context context;
        private int layoutResourceId;
        private List<SplitInfo> data = null;
        private NumberFormat nf;

        public SplitInfoAdapter(Context context, int resource, List<SplitInfo> objects) {
            super(context, resource, objects);
            this.context = context;
            this.layoutResourceId = resource;
            this.data = objects;
            nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        }

        @NonNull
        @Override
        public View getView(int position, View row, @NonNull ViewGroup parent) {
            TxnHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new TxnHolder();
                holder.textName = (TextView) row.findViewById(R.id.textName);
                holder.textAmount = (TextView) row.findViewById(R.id.text1);
                holder.photo = (ImageView) row.findViewById(R.id.photo);
                holder.photoText = (TextView) row.findViewById(R.id.photoText);

                row.setTag(holder);

            } else {
                holder = (TxnHolder) row.getTag();
            }

            SplitInfo info = data.get(position);
            holder.split = info;
            final ContactInfo contactInfo = info.contactInfo;
            // Both branches show "You" when the phone number matches the signed-in user. Otherwise
            // they show the display name, or the phone number when the name is empty.
            if (!TextUtils.isEmpty(contactInfo.displayName)) {
                if (Otp.getSelf().number.equals(contactInfo.phoneNo)) {
                    holder.textName.setText("You");
                } else {
                    holder.textName.setText(contactInfo.displayName);
                }
            } else {
                if (Otp.getSelf().number.equals(contactInfo.phoneNo)) {
                    holder.textName.setText("You");
                } else {
                    holder.textName.setText(info.contactInfo.phoneNo);
                }
            }

            holder.textAmount.setText(nf.format(info.amount));

            // Without a thumbnail, the photo views keep their inflated state, or whatever a
            // recycled row last showed.
            if (contactInfo.thumbnail != null) {
                holder.photo.setImageDrawable(contactInfo.thumbnail);
                holder.photoText.setVisibility(View.GONE);
            }

            return row;
        }

        class TxnHolder {
            TextView textName;
            TextView textAmount;
            ImageView photo;
            TextView photoText;
            public SplitInfo split;
        }
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        Log.d(TAG, "Inside setupDialog");

        mContentView = View.inflate(getContext(), R.layout.more_split_info_bottom_sheet_layout, null);

        // The host must implement ActionListener, or this cast throws ClassCastException.
        mActionListener = (SplitTxnBottomSheetFragment.ActionListener) getHost();

        nf = WalnutApp.getInstance().getCurrencyNumberFormat();

        mDateTV = (TextView) mContentView.findViewById(R.id.more_split_text_date);
        mAmountTV = (TextView) mContentView.findViewById(R.id.more_split_text_amount);
        mOwnerTV = (TextView) mContentView.findViewById(R.id.more_split_text_owner);
        mAddedByTV = (TextView) mContentView.findViewById(R.id.more_split_text_added_by);
        mPosTV = (TextView) mContentView.findViewById(R.id.more_split_text_pos);
        mSplitInfo = (LinearListView) mContentView.findViewById(R.id.more_split_split_info);
        mNoSplitinfo = (LinearLayout) mContentView.findViewById(R.id.more_split_no_split_info);
        mTopContainer = (LinearLayout) mContentView.findViewById(R.id.top_container);
        mShare = (TextView) mContentView.findViewById(R.id.more_split_share);
        mDeleteSplitTxn = (ImageButton) mContentView.findViewById(R.id.more_split_delete);
        mEditSplitTxn = (ImageButton) mContentView.findViewById(R.id.more_split_edit);

        // Reset on each setup so an earlier failed load cannot hide a later successful one.
        mDismissFragment = false;

        Bundle args = getArguments();
        String groupUUID = args.getString(EXTRA_KEY_GROUP_UUID);
        if (!TextUtils.isEmpty(groupUUID)) {
            group = DBHelper.getInstance(getActivity()).getGroupByUUID(groupUUID);
        }
        String splitTxnUUID = args.getString(EXTRA_KEY_SPLIT_TXN_UUID);
        SplitTransaction st = null;
        if (!TextUtils.isEmpty(splitTxnUUID)) {
            st = DBHelper.getInstance(getActivity()).getSplitTransactionsBySplitTxnUUID(splitTxnUUID);
        }


        // The dialog is still built when loading fails. The flag makes the show listener hide the
        // sheet, and mBottomSheetBehaviorCallback then turns the hidden state into a dismiss.
        if (st == null || group == null) {
            mDismissFragment = true;
        } else {
            int color = WalnutResourceFactory.getGroupColor(getActivity(), group);
            // A color of -1 is skipped, leaving the layout's own background.
            if (color != (-1)) {
                mTopContainer.setBackgroundColor(color);
            }

            ArrayList<Group.GroupMember> members = group.getMembers();
            // Indexes members by phone number so each split can look up the member's stored name.
            // If two members share a number, the later one wins.
            Map<String, Group.GroupMember> membersMap = new HashMap<String, Group.GroupMember>();
            for (Group.GroupMember member : members) {
                membersMap.put(member.number, member);
            }

            final SplitTransaction finalST = st;
            // Both buttons carry the transaction in their tag, and the click listeners read it
            // back from the clicked view.
            mDeleteSplitTxn.setTag(finalST);
            mEditSplitTxn.setTag(finalST);

            String dateTime = "";
            // On API 17 and below, today's date shows as "Today, " plus a relative span such as "5
            // minutes ago". Other dates, and newer versions, use the shared helper with one day as
            // the minimum resolution and two days as the transition.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && DateUtils.isToday(st.getDate().getTime())) {
                CharSequence temp = DateUtils.getRelativeTimeSpanString(st.getDate().getTime());
                dateTime = "Today, " + temp;
            } else {
                dateTime = Util.DateTimeUtil.getRelativeDateTimeString(getActivity(), st.getDate().getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, 0);
            }
            mDateTV.setText(dateTime);
            mAmountTV.setText(nf.format(st.getAmount()));
            // Delete and edit are offered only when the signed-in user is the owner or the one who
            // added the transaction.
            if (TextUtils.equals(Otp.getSelf().number, st.getOwner().number) || (st.getAddedBy() != null && TextUtils.equals(Otp.getSelf().number, st.getAddedBy().number))) {
                mDeleteSplitTxn.setVisibility(View.VISIBLE);
                mDeleteSplitTxn.setOnClickListener(mDeleteTransactionClickListener);
                mEditSplitTxn.setVisibility(View.VISIBLE);
                mEditSplitTxn.setOnClickListener(mEditTransactionClickListener);
                String ownerName = TextUtils.equals(Otp.getSelf().number, st.getOwner().number) ? "You" : st.getFormattedOwnerName(getActivity());
                mOwnerTV.setText(getActivity().getResources().getString(R.string.more_split_owner_format_string, ownerName));
                // The added-by line appears only when the adder is known and is not the owner.
                if (st.getAddedBy() != null && !TextUtils.equals(st.getAddedBy().number, st.getOwner().number)) {
                    ContactInfo c;
                    mAddedByTV.setVisibility(View.VISIBLE);
                    // c is assigned inside the expression only to read its displayName.
                    String addedByName = TextUtils.equals(Otp.getSelf().number, st.getAddedBy().number) ? "You" : (c = ContactInfo.getInstance(getActivity(), st.getAddedBy().number, st.getAddedBy().name)).displayName;
                    mAddedByTV.setText(getActivity().getResources().getString(R.string.more_split_added_by_format_string, addedByName));
                } else {
                    mAddedByTV.setVisibility(View.GONE);
                }
            } else {
                ContactInfo c;
                mOwnerTV.setText(getActivity().getResources().getString(R.string.more_split_owner_format_string, st.getFormattedOwnerName(getActivity())));
                if (st.getAddedBy() != null && !TextUtils.equals(st.getAddedBy().number, st.getOwner().number)) {
                    c = ContactInfo.getInstance(getActivity(), st.getAddedBy().number, st.getAddedBy().name);
                    mAddedByTV.setVisibility(View.VISIBLE);
                    mAddedByTV.setText(getActivity().getResources().getString(R.string.more_split_added_by_format_string, c.displayName));
                } else {
                    mAddedByTV.setVisibility(View.GONE);
                }
            }
            // A stored place name is preferred over the point-of-sale text.
            if (!TextUtils.isEmpty(st.getPlaceName())) {
                mPosTV.setText(st.getPlaceName());
            } else {
                mPosTV.setText(st.getPos());
            }
            List<WalnutMSplit> splitList = st.getSplits();
            List<SplitInfo> splitInfo = new ArrayList<SplitInfo>();
            if (splitList != null) {
                for (WalnutMSplit split : splitList) {
                    // Zero and negative shares are skipped. If every split is skipped, the sheet
                    // shows the no-split view instead of the list.
                    if(split.getAmount() > 0){
                        SplitInfo split_info = new SplitInfo();
                        split_info.amount = split.getAmount();
                        // A number not found among the group members gets a null name passed to
                        // ContactInfo.
                        Group.GroupMember gm = membersMap.get(split.getMobileNumber());
                        String name = null;
                        if (gm != null) name = gm.name;
                        split_info.contactInfo = ContactInfo.getInstance(getActivity(),
                                split.getMobileNumber(), name);
                        splitInfo.add(split_info);
                    }
                }
            }
            if (!splitInfo.isEmpty()) {

                Log.d(TAG, "Number of split shares " + splitInfo.size());
                mSplitInfo.setVisibility(View.VISIBLE);
                mShare.setVisibility(View.VISIBLE);
                mNoSplitinfo.setVisibility(View.GONE);
                splitInfoAdapter = new SplitInfoAdapter(getActivity(), R.layout.group_txn_info_effective_share_row, splitInfo);
                mSplitInfo.setAdapter(splitInfoAdapter);
            } else {
                Log.d(TAG, "No split info");
                // Edit is hidden when there are no shares, even for the owner or adder.
                mEditSplitTxn.setVisibility(View.GONE);
                mSplitInfo.setVisibility(View.GONE);
                mShare.setVisibility(View.GONE);
                mNoSplitinfo.setVisibility(View.VISIBLE);
            }
        }

        // For a failed load, this moves the sheet to the hidden state as soon as the dialog
        // appears.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (mDismissFragment) {
                    BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                    View bottomSheet = d.findViewById(android.support.design.R.id.design_bottom_sheet);
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });
        dialog.setContentView(mContentView);
        // Must follow setContentView. Only then does the content view have a parent: the bottom
        // sheet container, whose CoordinatorLayout params carry the BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) mContentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            final Activity activity = getActivity();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            ((BottomSheetBehavior) behavior).setPeekHeight(displayMetrics.heightPixels);
        }
        
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // isRemoving skips dismiss when the fragment is already being removed.
            if (newState == BottomSheetBehavior.STATE_HIDDEN && !isRemoving()) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    View.OnClickListener mDeleteTransactionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SplitTransaction txn = (SplitTransaction) v.getTag();
            //Delete transaction
            mActionListener.deleteTransaction( txn);
        }
    };

    View.OnClickListener mEditTransactionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SplitTransaction txn = (SplitTransaction) v.getTag();
            mActionListener.editTransaction(txn);
        }
    };

    /**
     * Implemented by the host. Delete and edit receive the transaction taken from the button tag,
     * and onBottomSheetFragmentDismiss runs on every dismissal, including the automatic one after
     * a failed load.
     */
    public interface ActionListener {
        public void deleteTransaction(SplitTransaction splitTransaction);
        public void editTransaction(SplitTransaction splitTransaction);
        public void onBottomSheetFragmentDismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mActionListener.onBottomSheetFragmentDismiss();
    }
}
