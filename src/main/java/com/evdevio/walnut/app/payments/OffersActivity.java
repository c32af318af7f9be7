/*
 * Shows the payment offers available to the user and lets them start a payment from one. onCreate
 * binds the list to mDiscounts through DiscountAdapter and calls loadOffers. The callback from
 * PaymentsApi.getDiscount computes each discount's absolute amount and hands the list to
 * setupCouponDiscountView, which switches between the list and an empty state with a share link.
 * onActivityResult turns a picked contact or bank instrument into a payment screen, but skips it
 * while OTP verification is still required.
 */
package com.evdevio.walnut.app.payments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscounts;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.ReferralActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.DiscountAdapter;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PaymentUtil;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.components.PaymentDiscount;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class OffersActivity extends AppCompatActivity {

    private static final String TAG = OffersActivity.class.getSimpleName();

    public static boolean DISCOUNT_ENABLED_DEFAULT = false;
    private DBHelper mDbHelper;

    private DiscountAdapter mDiscountAdapter;
    private Toolbar mToolbar;

    private LinearLayout mProgressLayout;
    private ListView mListView;

    /**
     * Backing list of DiscountAdapter; setupCouponDiscountView replaces its contents on each load.
     */
    private ArrayList<WalnutMPaymentDiscount> mDiscounts;

    private SharedPreferences sp;

    private LinearLayout mEmptyState;
    private LinearLayout mShareLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "---------- onCreate-----------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons);

        mDbHelper = DBHelper.getInstance(this);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        mToolbar = (Toolbar) findViewById(R.id.coupon_toolbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setToolbarView(getResources().getString(R.string.offers), ContextCompat.getColor(this, R.color.light_green_tournament));

        mDiscounts = new ArrayList<>();
        mEmptyState = (LinearLayout)findViewById(R.id.coupon_discount_empty);
        mListView = (ListView) findViewById(R.id.discount_coupon_list);
        mShareLayout = (LinearLayout)findViewById(R.id.couponListEmptyShareLayout);
        mProgressLayout = (LinearLayout)findViewById(R.id.coupon_detais_waiting_pb);
        // mPayClickListener casts the clicked view's tag to WalnutMPaymentDiscount, so the pay
        // views this adapter wires to it must carry the discount as their tag.
        mDiscountAdapter = new DiscountAdapter(this, R.layout.discount_layout, mDiscounts, true, null, mPayClickListener);
        mListView.setAdapter(mDiscountAdapter);
        mShareLayout.setOnClickListener(mShareClickListener);
        loadOffers();

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    protected void onStart() {
        Log.i(TAG, "---------- onStart-----------");
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "------- onCreateOptionsMenu------- ");

        // Adds no items; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                callSuper = true;
                break;
        }

        // Items other than home go to the superclass handler.
        if (callSuper)
            return super.onOptionsItemSelected(item);
        else
            return false;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {

            // All three request codes return the picked contact and are handled alike.
            case 4473:
            case 4482:
            case 4483:
                if(resultCode == Activity.RESULT_OK) {
                    // A cancelled pick does nothing; on RESULT_OK the intent is expected to carry
                    // a ContactInfo under "Contact".
                    ContactInfo picked = (ContactInfo) intent.getSerializableExtra("Contact");
                    String phoneNo = picked.phoneNo;
                    String name = picked.displayName;

                    // A picked phone number takes precedence over an instrument UUID; either path
                    // is skipped while OTP verification is still required, leaving the pick
                    // without effect.
                    if(!TextUtils.isEmpty(phoneNo)) {
                        if(!Otp.isVerificationRequired(this)) {
                            Contact contact = new Contact(phoneNo);
                            contact.setDisplayName(name);

                            startActivity(PrePaymentActivity.launchIntentForP2PPayment(this, 0.0, contact, null, TAG));
                        }
                    } else {
                        // Without a phone number the pick is treated as a saved bank instrument:
                        // it is looked up by UUID and passed to a bank payment with
                        // Otp.getSelfContact() as the contact, under request code 4480.
                        String bankInstrumentUUID = picked.instrumentUUID;
                        if(!TextUtils.isEmpty(bankInstrumentUUID)) {
                            if(!Otp.isVerificationRequired(this)) {
                                Instrument instrument = mDbHelper.getCardByUUID(bankInstrumentUUID);
                                startActivityForResult(PrePaymentActivity.launchIntentForBankPayment(this, 0.0, Otp.getSelfContact(), instrument, "PickContactSendToBank"),
                                        4480);
                            }
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    private void loadOffers() {
        // The progress layout stays visible until the callback reaches setupCouponDiscountView,
        // which hides it on both success and failure.
        mProgressLayout.setVisibility(View.VISIBLE);
        PaymentsApi.getDiscount(this, "all", null, new PaymentsApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Object data) {
                super.OnComplete(status, data);
                List<WalnutMPaymentDiscount> discountList = null;
                // A null response and an error status both leave discountList null, which shows
                // the empty state; status 1 also shows the server's error text in a toast.
                if(data != null) {
                    WalnutMPaymentDiscounts discounts = (WalnutMPaymentDiscounts) data;
                    if (discounts.getStatus() == 1L) {
                        Toast.makeText(OffersActivity.this, discounts.getError(), Toast.LENGTH_SHORT).show();
                    } else {
                        discountList = discounts.getDiscounts();
                        if(discountList != null)
                        for(WalnutMPaymentDiscount discount:discountList) {
                            // Calculate actual amount of discount
                            double discountVal = PaymentDiscount.getDiscountAbsoluteAmount(discount);
                            // The computed value is stored on the discount itself, so any later
                            // reader of the object sees the absolute amount.
                            discount.setDiscountAbsoluteAmount(discountVal);
                        }
                    }
                }

                setupCouponDiscountView(discountList);
            }
        });
    }

    private void setupCouponDiscountView(List<WalnutMPaymentDiscount> discounts) {
        // Clears first so a reload never appends to the previous offers.
        mDiscounts.clear();
        mProgressLayout.setVisibility(View.GONE);
        if(discounts != null && discounts.size() > 0) {
            mDiscounts.addAll(discounts);
            mDiscountAdapter.notifyDataSetChanged();
            mEmptyState.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mEmptyState.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's space in the layout while the empty
            // state is shown.
            mListView.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener mPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the tapped row's discount, which PaymentUtil uses to start the payment.
            WalnutMPaymentDiscount discount = (WalnutMPaymentDiscount) view.getTag();
            PaymentUtil.launchPayment(OffersActivity.this, discount);
        }
    };


    private View.OnClickListener mShareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Tapping the empty state's share area opens the referral screen.
            Intent shareIntent = new Intent(OffersActivity.this, ReferralActivity.class);
            startActivity(shareIntent);
        }
    };

    public void setToolbarView(String title, int color) {
        // If the toolbar has no title view, only the background colour is applied.
        TextView tvTitle = (TextView) mToolbar.findViewById(R.id.coupon_title_tv);
        if(tvTitle != null)
            tvTitle.setText(title);
        mToolbar.setBackgroundColor(color);
    }
}
