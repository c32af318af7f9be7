/*
 * Collects payment helpers: marking one card as the receive default, checking whether one exists,
 * launching the bill-payment and send-money screens, and a text watcher for card expiry fields.
 * setCardReceiveDefault finds the current default in the given list, clears it, flags the new
 * card, saves both through DBHelper and then starts a card sync. ExpiryValidator keeps an expiry
 * field in MM/YY form as the user types. It checks the month and a two-digit year window running
 * from now to twenty years ahead.
 */
package com.evdevio.walnut.app.components;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscount;
import com.evdevio.walnut.app.PickContactActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.Instrument;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.payments.PrePaymentActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class PaymentUtil {
    public static int CARD_VALID = 0;
    public static int CARD_INVALID = 1;
    public static int CARD_BLOCKED = 2;
    public static int CARD_NOT_SUPPORTED = 3;


    /**
     * Only the first instrument flagged as receive default is found and cleared. Cards are matched
     * by alias, not by object identity.
     */
    public static void setCardReceiveDefault(Context context, DBHelper dbHelper, ArrayList<Instrument> instruments, Instrument newInstrument) {
        Instrument defInstrument = null;

        for (Instrument instrument : instruments) {
            if (instrument.isReceiveDefault()) {
                defInstrument = instrument;
                break;
            }
        }

        // the new instrument already is the receive default
        if (defInstrument != null && TextUtils.equals(defInstrument.getCardAlias(), newInstrument.getCardAlias())) {
            newInstrument.setSendDefault(true);
            return;
        }

        if (defInstrument != null) {
            defInstrument.setReceiveDefault(false);
            dbHelper.updateCardFlag(defInstrument);
        }

        newInstrument.setReceiveDefault(true);
        dbHelper.updateCardFlag(newInstrument);

        PaymentService.startServiceToSyncCards(context, false);
    }

    /**
     * True only when getInstruments(1) returns a non-null, non-empty list.
     */
    public static boolean hasReceiveDefault() {
        DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
        ArrayList<Instrument> instruments = dbHelper.getInstruments(1);

        if (instruments != null && instruments.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Opens the bill payment screen for the statement's full and minimum due. Callers pass their
     * own tag as the last argument; it travels on as the payment's origin.
     */
    public static void initiateWalnutCreditCardPayment(Activity activity, Statement statement, String upiAddress) {
        activity.startActivity(PrePaymentActivity.launchIntentForBillPayment(activity, statement.getAmount(),
                statement.getMinDueAmount(), Otp.getSelfContact(), null, statement, null, upiAddress));
    }

    /**
     * Opens the bill payment screen for a credit card account, with no amount filled in.
     */
    public static void initiateWalnutCreditCardPayment(Activity activity, Account account, String upiAddress, Bundle prevBundle) {
        activity.startActivity(PrePaymentActivity.launchIntentForBillPayment(activity, 0, Otp.getSelfContact(), null,
                account, prevBundle, upiAddress));
    }

    /**
     * Starts a payment from a chosen offer: the user first picks whom to pay (request 4473).
     */
    public static void launchPayment(Activity activity, WalnutMPaymentDiscount discount) {
        // The picked contact comes back to the calling activity's onActivityResult under request
        // code 4473, which the activity must handle to continue.
        activity.startActivityForResult(PickContactActivity.launchSendMoneyIntent(activity), 4473);
    }

    /**
     * Validates in onTextChanged and reformats in afterTextChanged. textBeforeChange carries the
     * last formatted text between calls, so the slash logic can tell typing forward from deleting.
     */
    public static class ExpiryValidator implements TextWatcher {
        EditText expiry;
        TextView copyTextView;
        View nextView;
        int currentYear;
        int currentMonth;
        int futureYear;
        CharSequence textBeforeChange = "";
        String blankText;
        OnCompleteCallback completeCallback;

        public ExpiryValidator(EditText expiry, TextView copyTextView, View nextView, OnCompleteCallback callback) {
            this.expiry = expiry;
            this.nextView = nextView;
            this.copyTextView = copyTextView;
            Calendar c = Calendar.getInstance();
            // Years are kept as the last two digits of the calendar year to match the YY part.
            // Calendar.MONTH is zero-based, hence the +1.
            currentYear = Integer.parseInt(String.valueOf(c.get(Calendar.YEAR)).substring(2));
            currentMonth = Integer.parseInt(String.valueOf(c.get(Calendar.MONTH) + 1));

            c.add(Calendar.YEAR, 20);
            futureYear = Integer.parseInt(String.valueOf(c.get(Calendar.YEAR)).substring(2));

            blankText="MM/YY";
            this.completeCallback = callback;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s == null)
                return;

            // A full entry is MM/YY, with the month in chars 0-1 and the year in chars 3-4. A part
            // that fails to parse stays -1 and fails its check; for example, "13/40" is rejected
            // on the month first. The current year passes only from the current month onward.
            if (s.length() == 5) {
                int m = -1, y = -1;

                try {
                    m = Integer.parseInt(s.toString().substring(0, 2));
                } catch (NumberFormatException ignore){}

                try {
                    y = Integer.parseInt(s.toString().substring(3));
                } catch (NumberFormatException ignore){}

                if(m < 0 || m > 12){
                    expiry.setError("Invalid expiry month");
                }else if(y < currentYear || y > futureYear){
                    expiry.setError("Invalid expiry year");
                }else if(y == currentYear && m < currentMonth){
                    expiry.setError("Invalid expiry date");
                }else {
                    expiry.setError(null);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }

                    if (completeCallback != null) {
                        completeCallback.OnComplete();
                    }
                }
            }else if(s.length() > 5){
                expiry.setError("Invalid expiry date");
            }else if(s.length() == 2){
                int m = -1;

                try {
                    m = Integer.parseInt(s.toString().substring(0, 2).replaceAll("/",""));
                } catch (NumberFormatException ignore){}

                if(m < 0 || m > 12){
                    expiry.setError("Invalid expiry month");
                }
            }else{
                expiry.setError(null);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            if (s == null)
                return;

            // Inserts the slash after two typed digits, so "12" becomes "12/". The
            // textBeforeChange check skips this when deleting from "12/" down to "12", because the
            // previous text had three characters, which lets the user erase the slash.
            if (s.length() == 2 && s.charAt(1) != '/' && textBeforeChange.length() <= 2) {
                s.insert(2, "/");
            } else if(s.length() >= 3 && s.charAt(2) != '/'){
                String str = s.toString().replace("/","");

                String newStr = str.substring(0,2)+"/"+str.substring(2);
                s.replace(0,s.length(),newStr);
            }

            this.textBeforeChange = s.toString();

            if(copyTextView!=null){
                // The hint view shows the typed text followed by the rest of the "MM/YY" mask, so
                // "12/" is shown as "12/YY".
                if(textBeforeChange.length() < blankText.length()){
                    copyTextView.setText(textBeforeChange+blankText.substring(textBeforeChange.length()));
                }else {
                    copyTextView.setText(textBeforeChange);
                }
            }
        }
    }

    /**
     * Fired by ExpiryValidator once a full, valid expiry has been entered.
     */
    public interface OnCompleteCallback {
        void OnComplete();
    }
}
