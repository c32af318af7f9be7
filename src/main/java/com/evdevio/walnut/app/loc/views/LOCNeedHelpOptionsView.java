/*
 * First step of the help flow: lists the email options as tappable rows and tracks one selection
 * by its text. The parent's action button stays disabled until a row is tapped. Tapping a row
 * checks only that row, reveals its description and relabels the button. Two options, those
 * matching the emi_paid and prepayment string resources, record a key in
 * LOCNeedHelpActivity.userEmailOptionSelection and advance to the payment details step. Every
 * other option opens an email composer instead. Rows are rebuilt on every show, and a previous
 * selection is re-applied.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.loc.components.LOCNeedHelpInterface;
import com.evdevio.walnut.app.loc.components.LOCStrings;

import java.util.ArrayList;

class LOCNeedHelpOptionsView implements LOCNeedHelpInterface {
    private Activity mActivity;
    private Context mContext;
    private FrameLayout mRootView;
    private LayoutInflater mInflater;

    private LOCRegistrationParentInterface mParent;
    private RadioGroup mOptionsRadioGroup;

    private boolean isShowing;
    /**
     * Text of the chosen option, null until a row is tapped; it survives hide and show, so the
     * choice is re-applied when the rows are rebuilt.
     */
    private String mStrSelectedOption;
    private ArrayList<String> mEmailOptionsList;
    private String mEmailFooter;

    public LOCNeedHelpOptionsView(Activity context, ArrayList<String> emailOptions, String emailFooter,LOCRegistrationParentInterface parent) {
        isShowing = false;
        mContext = context;
        mActivity = context;
        mParent = parent;
        mEmailFooter = emailFooter;
        mEmailOptionsList = emailOptions;
        mInflater = LayoutInflater.from(mContext);
        mRootView = (FrameLayout) mInflater.inflate(R.layout.fragment_loc_neeed_help_options, null);
        setupViews();
    }

    public View GetView() {
        return mRootView;
    }

    @Override
    public void OnShow() {
        // isShowing is set before setupViews, which builds rows only while showing; the button
        // starts disabled and a row tap enables it.
        isShowing = true;
        mParent.ShowActionText(true,"EMAIL US");
        mParent.EnableActionText(false);
        setupViews();
    }

    @Override
    public void OnHide() {
        isShowing = false;
        mParent.EnableActionText(true);
    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public void OnAction() {
        // With no selection, a toast is shown and nothing else happens.
        if(TextUtils.isEmpty(mStrSelectedOption)) {
            Toast.makeText(mContext,"Please select an option",Toast.LENGTH_SHORT).show();
            return;
        }

        // Routing compares the displayed text with the emi_paid and prepayment string resources:
        // those two set the static selection key and move to the next step, and any other option
        // opens an email.
        if(!TextUtils.equals(mStrSelectedOption, mContext.getString(R.string.emi_paid)) && !TextUtils.equals(mStrSelectedOption, mContext.getString(R.string.prepayment))) {
            sendNeedHelpEmail();
        } else {
            if(TextUtils.equals(mStrSelectedOption, mContext.getString(R.string.emi_paid)))
            {
                LOCNeedHelpActivity.userEmailOptionSelection = "emi_paid";
            }
            else if(TextUtils.equals(mStrSelectedOption, mContext.getString(R.string.prepayment)))
            {
                LOCNeedHelpActivity.userEmailOptionSelection = "pre_payment";
            }

            mParent.OnActionDone();
        }
    }

    private void sendNeedHelpEmail() {
        // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps; the recipient comes
        // from resources, the body is the footer, and the subject appends the option, so option X
        // gives "Walnut Prime Query - X".
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mContext.getResources().getString(R.string.loc_customer_email_id) });
        emailIntent.putExtra(Intent.EXTRA_TEXT, mEmailFooter);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Walnut Prime Query - " + mStrSelectedOption);

        try {
            mContext.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext,"No email app found",Toast.LENGTH_SHORT).show();
        }
    }

    private void setupViews() {
        if(isShowing) {
            mOptionsRadioGroup = mRootView.findViewById(R.id.need_help_options_group);
            // Cleared first, so repeated shows do not stack duplicate rows.
            mOptionsRadioGroup.removeAllViews();

            // Rows are LinearLayouts wrapping the RadioButton rather than direct RadioButton
            // children, so RadioGroup's own single-check handling does not apply and the click
            // listener below clears the other rows itself.
            for(int i=0;i<mEmailOptionsList.size();i++) {
                String option = mEmailOptionsList.get(i);
                LinearLayout optionView = (LinearLayout) mInflater.inflate(R.layout.item_need_help_option, null);
                RadioButton emailText = optionView.findViewById(R.id.need_help_option);
                emailText.setText(option);
                emailText.setChecked(false);
                TextView optionDescription = optionView.findViewById(R.id.need_help_option_description);
                // Every description starts hidden and is revealed only for the selected row.
                optionDescription.setVisibility(View.GONE);

                // For the three known options, the description comes from LOCStrings when
                // non-empty and from a built-in sentence otherwise; every other option uses the
                // loc_need_help_other_description resource.
                if(TextUtils.equals(option,mContext.getString(R.string.emi_paid))) {
                    if(!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mLOCEmiMarkingPendingMessage))
                    {
                        optionDescription.setText(LOCStrings.getInstance(mContext).mLOCEmiMarkingPendingMessage);
                    }
                    else
                    {
                        optionDescription.setText("Payment confirmation takes up to 5 business days to update. If you still have an issue, you may share payment details with us.");
                    }
                } else if(TextUtils.equals(option,mContext.getString(R.string.prepayment))) {
                    if(!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mLOCPrePayMarkingPendingMessage))
                    {
                        optionDescription.setText(LOCStrings.getInstance(mContext).mLOCPrePayMarkingPendingMessage);
                    }
                    else
                    {
                        optionDescription.setText("Payment confirmation takes up to 5 business days to update. If you still have an issue, you may share payment details with us.");
                    }
                } else if(TextUtils.equals(option,mContext.getString(R.string.how_to_pay_emi))) {
                    if(!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mLOCHowToPayEmiMessage))
                    {
                        optionDescription.setText(LOCStrings.getInstance(mContext).mLOCHowToPayEmiMessage);
                    }
                    else
                    {
                        optionDescription.setText("You will receive an SMS 2 days before the EMI due date with payment details. If you still have an issue, you may email us.");
                    }
                } else {
                    optionDescription.setText(mContext.getResources().getString(R.string.loc_need_help_other_description));
                }

                // The tag carries the option text, which the listener stores as the selection.
                optionView.setTag(option);
                optionView.setOnClickListener(v -> {
                    mParent.EnableActionText(true);

                    // Clears the check and the description of every row already in the group
                    // before marking the tapped one.
                    for(int j=0; j<mOptionsRadioGroup.getChildCount(); j++) {
                        View optionView1 = mOptionsRadioGroup.getChildAt(j);
                        RadioButton optionButton = optionView1.findViewById(R.id.need_help_option);
                        optionButton.setChecked(false);
                        TextView optionDescription1 = optionView1.findViewById(R.id.need_help_option_description);
                        optionDescription1.setVisibility(View.GONE);
                    }

                    RadioButton rdbText = v.findViewById(R.id.need_help_option);
                    rdbText.setChecked(true);

                    TextView optionDescription1 = v.findViewById(R.id.need_help_option_description);
                    optionDescription1.setVisibility(View.VISIBLE);

                    mStrSelectedOption = (String) v.getTag();

                    // Options that lead to the payment details step get NEXT; the rest get EMAIL
                    // US.
                    if(TextUtils.equals(mStrSelectedOption, mContext.getString(R.string.emi_paid)) || TextUtils.equals(mStrSelectedOption, mContext.getString(R.string.prepayment)))
                        mParent.ShowActionText(true,"NEXT");
                    else
                        mParent.ShowActionText(true,"EMAIL US");
                });

                // Re-applies a selection kept from an earlier show; performClick runs before
                // addView, so the clearing loop sees only the rows added so far, and later rows
                // are added unchecked anyway.
                if(TextUtils.equals(option,mStrSelectedOption)) {
                    optionView.performClick();
                }

                mOptionsRadioGroup.addView(optionView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

}
