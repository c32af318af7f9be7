package com.evdevio.walnut.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.AccountAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import java.util.ArrayList;

/**
 * Shows spending for one account and offers dialogs to link or unlink accounts of the same bank.
 */
public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {

    private DBHelper mDbHelper;
    private SharedPreferences mSp;

    private Account mAccount;
    private int mFilterType;

    private ArrayList<Account> mLinkedAccounts;
    private ViewPager mSpendPager;
    private ArrayList<View> mViews;

    // Accounts of the same bank that may be linked with the selected account, depending on its type
    private ArrayList<Account> getRefinedAccounts(ArrayList<Account> accounts, Account selectedAccount, boolean isSuggession){
        ArrayList<Account> refinedAccounts = new ArrayList<>();
        // Only the first word of the selected name is used as a bank prefix. For example, "ABC
        // Bank" gives "ABC", which matches "ABC Credit" but not "XYZ Bank".
        String[] name = selectedAccount.getName().split(" ");
        for (int j = 0; j < accounts.size(); j++) {
            Account acc = accounts.get(j);
            // The selected account itself and non-expense accounts are never candidates.
            if(acc.get_id() == selectedAccount.get_id() || acc.isNotAnExpenseAccount()) continue;

            // Type pairing rules: 1 pairs with 2, and with 1 only outside suggestions. 2 pairs
            // with 1, and with 2 and 4 only outside suggestions. 3 pairs only with 3. 4 pairs with
            // 4, 2 and 1. 6 pairs with 6 and 3. Any other type yields an empty list.
            switch (selectedAccount.getType()) {
                case 1:
                    if (acc.getName().startsWith(name[0])
                            && ((acc.getType() == selectedAccount.getType() && !isSuggession) || acc.getType() == 2)) {
                        refinedAccounts.add(acc);
                    }
                    break;
                case 2:
                    if (acc.getName().startsWith(name[0])
                            && ((acc.getType() == selectedAccount.getType() && !isSuggession) || acc.getType() == 1
                            || (acc.getType() == 4 && !isSuggession))) {
                        refinedAccounts.add(acc);
                    }
                    break;
                case 3:
                    if (acc.getName().startsWith(name[0]) && acc.getType() == selectedAccount.getType()) {
                        refinedAccounts.add(acc);
                    }
                    break;
                case 4:
                    if (acc.getName().startsWith(name[0]) && (acc.getType() == selectedAccount.getType()
                            || acc.getType() == 2 || acc.getType() == 1)) {
                        refinedAccounts.add(acc);
                    }
                    break;
                case 6:
                    if (acc.getName().startsWith(name[0]) &&
                            (acc.getType() == selectedAccount.getType() || acc.getType() == 3)) {
                        refinedAccounts.add(acc);
                    }
                    break;
            }
        }
        return refinedAccounts;
    }

    /**
     * Builds the link/unlink picker for selectedAccount. In suggestion mode it lists only new
     * candidates and adds cancel, later and don't-ask-again buttons.
     */
    private void showLinkUnlinkPopupDialog(final Account selectedAccount, boolean isFromSuggession) {
        // Showing a dialog for an activity that is finishing fails with a bad window token, so
        // nothing is built in that case.
        if (!SpendViewActivity.this.isFinishing()) {
            float scale = SpendViewActivity.this.getResources().getDisplayMetrics().density;
            // Converts dp to pixels, rounded to the nearest pixel. At density 1.5, 10dp gives
            // 15.5, stored as 15, and 24dp gives 36.5, stored as 36.
            final int padding_10dp = (int) (10 * scale + 0.5f);
            final int padding_24dp = (int) (24 * scale + 0.5f);
            final ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
            final ArrayList<Account> refinedAccounts = getRefinedAccounts(accounts, selectedAccount, isFromSuggession);
            // A suggestion with no candidates shows nothing. When opened by the user, the dialog
            // is still shown, with either the linked list or an empty candidate list.
            if (refinedAccounts.size() == 0 && isFromSuggession) return;
            View view = getLayoutInflater().inflate(R.layout.suggesstion_listview, null);
            final ListView recomAccList = (ListView) view.findViewById(R.id.recommendedList);
            // A null or empty mLinkedAccounts both count as no links.
            boolean hasLinkedAccounts = (mLinkedAccounts != null && mLinkedAccounts.size() > 0);
            final ListView linkedAccList = (ListView) view.findViewById(R.id.linkedList);
            ImageView sourceAccIcon = (ImageView) view.findViewById(R.id.list_acc_icon);
            final TextView sourceAccName = (TextView) view.findViewById(R.id.list_acc_account);
            TextView sourceAccPan = (TextView) view.findViewById(R.id.list_acc_pan);
            final ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            final TextView message = (TextView) view.findViewById(R.id.alert_title);
            final TextView moreAccounts = (TextView) view.findViewById(R.id.recommendationText);

            final AccountAdapter accountsAdapter = new AccountAdapter(SpendViewActivity.this, R.layout.suggession_list_item, refinedAccounts, System.currentTimeMillis(), null);
            // Already-linked accounts are listed only when the dialog is opened by the user. A
            // suggestion always lists the candidates.
            if (hasLinkedAccounts && !isFromSuggession){
                // Linked Accounts Adapter
                AccountAdapter linkedAccountsAdapter = new AccountAdapter(SpendViewActivity.this, R.layout.card_account_filter, mLinkedAccounts, System.currentTimeMillis(), null);
                linkedAccList.setAdapter(linkedAccountsAdapter);
                linkedAccList.setVisibility(View.VISIBLE);
                recomAccList.setVisibility(View.GONE);
            } else {
                recomAccList.setVisibility(View.VISIBLE);
                linkedAccList.setVisibility(View.GONE);
                recomAccList.setAdapter(accountsAdapter);
            }

            // The count sits in front of an underlined "more". For example, 1 gives "1 more
            // account can be linked" and 3 gives "3 more accounts can be linked".
            if (refinedAccounts.size() > 0 && hasLinkedAccounts && !isFromSuggession) {
                moreAccounts.setVisibility(View.VISIBLE);
                String recommendation = (refinedAccounts.size() + "<U><font color=\"" + getResources().getColor(R.color.spend_view_card_recommendation_color) + "\">"
                        + " more" +"</font></U>"+
                        (refinedAccounts.size() == 1 ? " account" : " accounts") + " can be linked");
                moreAccounts.setText(Html.fromHtml(recommendation), TextView.BufferType.SPANNABLE);
                moreAccounts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the count swaps the linked list for the candidate list and
                        // clears the linked adapter, so item clicks now reach the candidate
                        // listener.
                        recomAccList.setAdapter(accountsAdapter);
                        linkedAccList.setAdapter(null);
                        moreAccounts.setVisibility(View.GONE);
                        arrow.setVisibility(View.VISIBLE);
                        recomAccList.setVisibility(View.VISIBLE);
                        message.setText(getResources().getString(R.string.suggession_line));
                        // The arrow turns 0 degrees for type 1 and 180 degrees for type 2. For
                        // other types the message is hidden.
                        if (mAccount.getType() == 1) {
                            arrow.setRotation(0f);
                        } else if (mAccount.getType() == 2) {
                            arrow.setRotation(180f);
                        } else {
                            message.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                moreAccounts.setVisibility(View.GONE);
            }

            // This runs after the count link is set up and decides the initial header. When opened
            // by the user with nothing linked, the type-specific text is replaced by the
            // suggestion line. For types other than 1 and 2 the message remains hidden.
            if (hasLinkedAccounts) {
                arrow.setVisibility(View.GONE);
                message.setText(getResources().getString(R.string.merged_accounts));
            } else {
                arrow.setVisibility(View.VISIBLE);
                if (mAccount.getType() == 1) {
                    message.setText(getResources().getString(R.string.merge_credit_debit));
                    arrow.setRotation(0f);
                } else if (mAccount.getType() == 2) {
                    message.setText(getResources().getString(R.string.merge_debit_credit));
                    arrow.setRotation(180f);
                } else {
                    message.setVisibility(View.GONE);
                }
                if(!isFromSuggession){
                    message.setText(getResources().getString(R.string.suggession_line));
                }
            }

            // The icon is looked up by the current account's trimmed, upper-cased name and its
            // type. A null result means there is no bundled icon, so a coloured drawable is
            // generated. Color 0 clears the background behind a bundled icon.
            Integer resId = Util.getBankIconFromName(mAccount.getName().trim().toUpperCase(), mAccount.getType());
            if (resId == null) {
                int color = WalnutResourceFactory.getAccountColor(SpendViewActivity.this, selectedAccount);
                sourceAccIcon.setImageDrawable(Account.getDrawable(SpendViewActivity.this, mAccount, color));
            } else {
                sourceAccIcon.setImageResource(resId);
                sourceAccIcon.setBackgroundColor(0);
            }

            sourceAccName.setText(selectedAccount.getDisplayName());
            sourceAccPan.setText(selectedAccount.getDisplayPan());

            AlertDialog.Builder secondAccSelection = new AlertDialog.Builder(SpendViewActivity.this, R.style.AlertDialogTheme);
            // Buttons exist only in suggestion mode. When opened by the user, the dialog closes
            // through an item choice or back/outside touch.
            if(isFromSuggession){
                secondAccSelection.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(SpendViewActivity.this);
                        String accountKey = "Pref_link-" + mAccount.getName() + "-" + mAccount.getPan();
                        // Cancel stores 0 under the link key for this account's name and pan.
                        mSp.edit().putInt(accountKey, 0).apply();
                    }
                });

                secondAccSelection.setNegativeButton("LATER", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String accountKey = "Pref-Account-LaunchCount" + "-" + mAccount.getName() + "-" + mAccount.getPan();
                        // Later stores 1 under the launch-count key for this account's name and
                        // pan.
                        mSp.edit().putInt(accountKey, 1).apply();
                    }
                });
                secondAccSelection.setNeutralButton("DON'T ASK AGAIN", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String accountKey = "Pref-Account-LaunchCount-" + mAccount.getName() + "-" + mAccount.getPan();
                        // Don't-ask-again stores -1 under the launch-count key. The neutral button
                        // closes the dialog on its own.
                        mSp.edit().putInt(accountKey, -1).apply();
                    }
                });
            }

            // The dialog is created before the list listeners so their item clicks can dismiss it.
            // Its content view is attached just before show.
            final AlertDialog alertDialog = secondAccSelection.create();

            linkedAccList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The picker closes before the confirmation opens, so only one dialog is on
                    // screen.
                    alertDialog.dismiss();
                    // The position indexes mLinkedAccounts, the list backing the linked adapter.
                    final Account accToUnmerge = mLinkedAccounts.get(position);
                    String text = getString(R.string.unlink_accounts_confirmation)+" <bold><font color=\"" +
                            getResources().getColor(R.color.accent_color) + "\">" +
                            accToUnmerge.getDisplayName() + " - " + accToUnmerge.getDisplayPan() +
                            "</font></bold> from " +
                            "<bold><font color=\"" + getResources().getColor(R.color.accent_color) + "\">" +
                            mAccount.getDisplayName() + " - " + mAccount.getDisplayPan() + "</font></bold>.";

                    TextView message = new TextView(SpendViewActivity.this);
                    message.setTextSize(16.0f);
                    message.setTextColor(getResources().getColor(android.R.color.secondary_text_light));
                    message.setPadding(padding_24dp, padding_10dp, padding_24dp, padding_10dp);

                    message.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

                    new AlertDialog.Builder(SpendViewActivity.this, R.style.AlertDialogTheme)
                            .setTitle("Unlink Account?").setView(message)
                            .setPositiveButton(2131296776, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The unlink is written first. The ReloadData result then tells the
                            // caller to refresh, and the local broadcast updates other listeners.
                            mDbHelper.unmergeAccounts(mAccount, accToUnmerge);

                            Intent resultIntent = new Intent();
                            resultIntent.setAction("ReloadData");
                            setResultInfo(resultIntent, RESULT_OK);

                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));
                            WalnutApp.getInstance().sendAppStatsHit("AccountLinkUnlink", "Unlinked", 1L);

                            dialog.dismiss();
                        }
                    }).setNegativeButton(2131296495, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });

            recomAccList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    alertDialog.dismiss();
                    final Account targetAccount;
                    // The link direction depends on the current account's type. For type 1, the
                    // picked candidate becomes the target and the selected account is merged into
                    // it. For other types, the selected account is the target and the picked one
                    // is the source.
                    if (mAccount.getType() == 1) {
                        targetAccount = refinedAccounts.get(position);
                    } else {
                        targetAccount = selectedAccount;
                    }
                    final Account sourceAccount;
                    if (mAccount.getType() == 1) {
                        sourceAccount = selectedAccount;
                    } else {
                        sourceAccount = refinedAccounts.get(position);
                    }
                    View listView = getLayoutInflater().inflate(R.layout.dialog_merge_accounts, null);
                    ImageView sourceAccIcon = (ImageView) listView.findViewById(R.id.dlg_ma_from_acc_icon);
                    ImageView targetAccIcon = (ImageView) listView.findViewById(R.id.dlg_ma_into_acc_icon);
                    TextView sourceAccName = (TextView) listView.findViewById(R.id.dlg_ma_from_acc_name);
                    TextView targetAccName = (TextView) listView.findViewById(R.id.dlg_ma_into_acc_name);
                    TextView sourceAccPan = (TextView) listView.findViewById(R.id.dlg_ma_from_acc_pan);
                    TextView targetAccPan = (TextView) listView.findViewById(R.id.dlg_ma_into_acc_pan);
                    TextView message = (TextView) listView.findViewById(R.id.dlg_ma_body);

                    Integer resId = Util.getBankIconFromName(sourceAccount.getName().trim().toUpperCase(), sourceAccount.getType());
                    if (resId == null) {
                        int color = WalnutResourceFactory.getAccountColor(SpendViewActivity.this, sourceAccount);
                        sourceAccIcon.setImageDrawable(Account.getDrawable(SpendViewActivity.this, sourceAccount, color));
                    } else {
                        sourceAccIcon.setImageResource(resId);
                        sourceAccIcon.setBackgroundColor(0);
                    }

                    resId = Util.getBankIconFromName(targetAccount.getName().trim().toUpperCase(), targetAccount.getType());
                    if (resId == null) {
                        int color = WalnutResourceFactory.getAccountColor(SpendViewActivity.this, targetAccount);
                        targetAccIcon.setImageDrawable(Account.getDrawable(SpendViewActivity.this, targetAccount, color));
                    } else {
                        targetAccIcon.setImageResource(resId);
                        targetAccIcon.setBackgroundColor(0);
                    }

                    sourceAccName.setText(sourceAccount.getDisplayName());
                    targetAccName.setText(targetAccount.getDisplayName());
                    sourceAccPan.setText(sourceAccount.getDisplayPan());
                    targetAccPan.setText(targetAccount.getDisplayPan());

                    // The pan is appended only when present, giving "Name - Pan" or just "Name".
                    String source = sourceAccount.getDisplayName() +
                            (TextUtils.isEmpty(sourceAccount.getDisplayPan()) ? "" : " - " + sourceAccount.getDisplayPan());
                    String target = targetAccount.getDisplayName() +
                            (TextUtils.isEmpty(targetAccount.getDisplayPan()) ? "" : " - " + targetAccount.getDisplayPan());

                    String text = getString(R.string.merge_accounts_confirmation)+" <bold><font color=\"" +
                            getResources().getColor(R.color.accent_color) + "\">" +
                            source + "</font></bold> to " +
                            "<bold><font color=\"" + getResources().getColor(R.color.accent_color) + "\">" +
                            target + "</font></bold>.";
                    message.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

                    new AlertDialog.Builder(SpendViewActivity.this, R.style.AlertDialogTheme)
                            .setTitle(getString(R.string.title_merge_accounts))
                            .setView(listView)
                            .setPositiveButton(2131296776, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            DBHelper mDbHelper = DBHelper.getInstance(SpendViewActivity.this);

                            // mAccount is moved to the surviving account before setupAccount, so
                            // the screen reloads for the merge target. Old pages are dropped and
                            // the pager is notified first, so none are reused.
                            mAccount = targetAccount;
                            mDbHelper.mergeAccounts(sourceAccount, targetAccount);
                            mViews.clear();
                            // The pager may not exist yet, so it is only notified when set.
                            if(mSpendPager != null){
                                mSpendPager.getAdapter().notifyDataSetChanged();
                            }
                            setupAccount(true);

                            // Set Result Object
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("ReloadData");
                            setResultInfo(resultIntent, RESULT_OK);

                            WalnutApp.getInstance().sendAppStatsHit("AccountMerged",
                                    sourceAccount.getName() + " -> " + targetAccount.getName(), 1L);

                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(SpendViewActivity.this));
                            WalnutApp.getInstance().sendAppStatsHit("AccountLinkUnlink", "Linked", 1L);
                        }
                    }).setNegativeButton(2131296495, null).show();
                }
            });

            alertDialog.setView(view);
            alertDialog.show();
        }
    }

    /**
     * The account name is shown for filter type 4 or for accounts of type 0.
     */
    private boolean shouldShowAccountName(){
        if(mFilterType == 4 || mAccount.getType() == 0){
            return true;
        }
        return false;
    }

    /**
     * Adding a transaction is blocked for filter types 1 through 5 and allowed for any other
     * value.
     */
    private boolean allowToAddTxn(){
        if(mFilterType == 4 ||
                mFilterType == 3 ||
                mFilterType == 1 ||
                mFilterType == 2 ||
                mFilterType == 5){
            return false;
        }
        return true;
    }

    /**
     * Returns the id of the first account of type 7, or -1 when there is none, so callers must
     * check for -1.
     */
    private long getCashAccountId(){
        ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
        for(int i = 0 ; i < accounts.size() ; i++){
            Account acc = accounts.get(i);
            if(acc.getType() == 7){
                return acc.get_id();
            }
        }
        return -1;
    }
}
