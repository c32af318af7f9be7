/*
 * Drives a discount picker made of views that already exist in the host activity's layout, and
 * reports choices to a DiscountListener. show stores the payment type, reveals the container and
 * calls PaymentsApi.getDiscount with no coupon code. The result replaces mDiscounts, which is
 * sorted by absolute amount in ascending order. Applying a coupon code calls the same API with the
 * code, puts the returned discounts at the top and clicks row 0 in code. A row click turns the
 * entry into a PaymentDiscount and asks the listener's validate; only on true does it move the
 * highlight to that row and call onDiscountSelected. mSelectedItem holds the highlighted row view,
 * which the cancel button and the next selection clear.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscounts;
import com.evdevio.walnut.app.adapters.DiscountAdapter;
import com.evdevio.walnut.app.payments.PaymentsApi;
import com.evdevio.walnut.app.payments.components.PaymentDiscount;
import com.linearlistview.LinearListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DiscountLayout {

    private Activity mActivity;

    /**
     * The adapter holds this same instance, so every change goes through clear or addAll on it,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<WalnutMPaymentDiscount> mDiscounts;
    /**
     * Set only by show, and coupon lookups reuse it; a coupon applied before show sends null as
     * the payment type.
     */
    private String mPaymentType;
    private LinearListView mDiscountListView;
    private DiscountAdapter mDiscountAdapter;

    private EditText mCouponET;
    private LinearLayout mCouponLayout;
    private FrameLayout mAddCoupon;
    private FloatingActionButton mApplyCouponBtn;
    private ProgressBar mDiscountProgress;
    private View mDiscountContainer;

    private DiscountListener mDiscountListener;
    /**
     * Holds a row View rather than a position. Clearing it restores the white border background
     * and hides its unselect button.
     */
    private View mSelectedItem;

    private InputMethodManager mInputMethodManager;

    /**
     * All views come from the activity through findViewById, so the activity's content view must
     * already contain these ids when this is constructed.
     */
    public DiscountLayout(Activity activity, DiscountListener listener) {
        mActivity = activity;
        mDiscountListener = listener;
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
        mDiscounts = new ArrayList<>();

        mDiscountContainer = mActivity.findViewById(R.id.discounts_container);
        mDiscountProgress = (ProgressBar) mActivity.findViewById(R.id.fetch_discounts_progressbar);
        mAddCoupon = (FrameLayout) mActivity.findViewById(R.id.add_coupon_layout);
        mCouponET = (EditText) mActivity.findViewById(R.id.coupon_text);
        mApplyCouponBtn = (FloatingActionButton) mActivity.findViewById(R.id.apply_coupon_button);
        mCouponLayout = (LinearLayout) mActivity.findViewById(R.id.coupon_layout);
        mDiscountListView = (LinearListView) mActivity.findViewById(R.id.discounts_list_view);

        mDiscountAdapter = new DiscountAdapter(mActivity, R.layout.list_item_discount, mDiscounts, false, mCancelCouponClickListener, null);
        mDiscountListView.setAdapter(mDiscountAdapter);
        mDiscountListView.setOnItemClickListener(mDiscountItemClickListener);

        mApplyCouponBtn.setOnClickListener(mApplyCouponClickListener);
        mAddCoupon.setOnClickListener(mAddCouponClickListener);
    }

    private View.OnClickListener mApplyCouponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimmed first, so a whitespace-only code counts as empty and puts an error on the
            // field instead of making a request.
            String couponCode = mCouponET.getText().toString().trim();
            if (!TextUtils.isEmpty(couponCode)) {
                PaymentsApi.getDiscount(mActivity, mPaymentType, couponCode, new PaymentsApi.OnCompleteListenerHelper() {
                    @Override
                    public void OnComplete(int status, Object data) {
                        super.OnComplete(status, data);
                        // A null result is ignored. Status 0 adds the returned discounts, if any.
                        // Any other status shows the server's error text in a toast.
                        if (data != null) {
                            WalnutMPaymentDiscounts discount = (WalnutMPaymentDiscounts)data;
                            if (discount.getStatus() == 0) {
                                if (discount.getDiscounts() != null)
                                    addSelectCouponDiscount((ArrayList<WalnutMPaymentDiscount>) ((WalnutMPaymentDiscounts)data).getDiscounts());
                            } else {
                                Toast.makeText(mActivity, discount.getError(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else {
                mCouponET.setError("Enter valid coupon code");
            }
        }
    };

    private View.OnClickListener mCancelCouponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no listener nothing happens, not even clearing the highlight.
            if (mDiscountListener != null) {
                clearItem(mSelectedItem);
                mDiscountListener.onDiscountCancelled();
            }
        }
    };

    private View.OnClickListener mAddCouponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Swaps the add-coupon button for the input row, then focuses the field and asks for
            // the soft keyboard.
            mCouponET.setSelection(0);
            mCouponET.requestFocus();
            mInputMethodManager.showSoftInput(mCouponET, InputMethodManager.SHOW_IMPLICIT);
            mCouponLayout.setVisibility(View.VISIBLE);
            mAddCoupon.setVisibility(View.GONE);
        }
    };

    private LinearListView.OnItemClickListener mDiscountItemClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {

            // Ignores positions beyond the list. Without a listener clicks do nothing, because
            // validate cannot be asked.
            if (position < mDiscounts.size() && mDiscountListener != null) {
                PaymentDiscount pDiscount = PaymentDiscount.newInstanceFromWalnutMPaymentDiscount(mDiscounts.get(position));
                // A rejected discount leaves the previous highlight in place and reports nothing.
                if (mDiscountListener.validate(pDiscount)) {
                    clearItem(mSelectedItem);
                    mSelectedItem = view;
                    selectItem(mSelectedItem);
                    mDiscountListener.onDiscountSelected(pDiscount);
                }
            }
        }
    };

    private void selectItem(View view) {
        if (view != null) {
            view.setSelected(true);
            // Relies on the DiscountHolder that DiscountAdapter stores as the row's tag.
            DiscountAdapter.DiscountHolder holder = (DiscountAdapter.DiscountHolder) view.getTag();
            holder.unselectDiscountBtn.setVisibility(View.VISIBLE);
            view.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.payments_ence_bget_counter_orange_background));
        }
    }

    private void clearItem(View view) {
        if (view != null) {
            DiscountAdapter.DiscountHolder holder = (DiscountAdapter.DiscountHolder) view.getTag();
            view.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.payments_budgetcard_counter_card_border_white));
            holder.unselectDiscountBtn.setVisibility(View.GONE);
            view.setSelected(false);
        }
    }

    /**
     * Appends first and then sorts the whole list, so fetched entries end up in ascending order
     * together.
     */
    private void setupDiscountView(List<WalnutMPaymentDiscount> discounts) {
        mDiscounts.addAll(discounts);
        sortByAmount(mDiscounts);
        mDiscountListView.setVisibility(View.VISIBLE);
        mDiscountAdapter.notifyDataSetChanged();
    }

    private void addSelectCouponDiscount(ArrayList<WalnutMPaymentDiscount> discounts) {
        // Only the coupon results are sorted, and then they go in front of every existing entry,
        // so the full list is not re-sorted. Example: existing [5, 100] with coupon [30] gives
        // [30, 5, 100]. Applying the same code twice inserts its entries twice.
        sortByAmount(discounts);
        mDiscounts.addAll(0, discounts);
        mDiscountListView.setVisibility(View.VISIBLE);
        mDiscountAdapter.notifyDataSetChanged();
        // Delayed 200 ms so the list can rebind first. The click passes the row currently shown
        // at position 0, and goes through the same validate path as a user tap.
        mDiscountListView.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The simulated click runs mDiscountItemClickListener for position 0, so the
                // coupon entry with the smallest amount is selected if validate accepts it.
                mDiscountListView.performItemClick(mDiscountListView.getChildAt(0), 0, mDiscountListView.getAdapter().getItemId(0));

            }
        }, 200);
    }

    public interface DiscountListener {
        void onDiscountSelected(PaymentDiscount discount);
        void onDiscountCancelled();
        boolean validate(PaymentDiscount discount);
    }

    /**
     * Works in place and does nothing for a null or empty list. It first stores each entry's
     * absolute amount from PaymentDiscount.getDiscountAbsoluteAmount, because the comparator reads
     * that stored value rather than computing it.
     */
    public static void sortByAmount(ArrayList<WalnutMPaymentDiscount> discounts) {
        if (discounts != null && discounts.size() > 0) {
            double discountVal;
            for (WalnutMPaymentDiscount discount : discounts) {
                discountVal = PaymentDiscount.getDiscountAbsoluteAmount(discount);
                discount.setDiscountAbsoluteAmount(discountVal);
            }
            Collections.sort(discounts, new Comparator<WalnutMPaymentDiscount>() {
                public int compare(WalnutMPaymentDiscount d1, WalnutMPaymentDiscount d2) {
                    // Ascending order: an entry worth 10 sorts before one worth 25.
                    return d1.getDiscountAbsoluteAmount().compareTo(d2.getDiscountAbsoluteAmount());
                }
            });
        }
    }

    public void show(String paymentType) {
        mDiscountContainer.setVisibility(View.VISIBLE);
        // Stored before the fetch so that later coupon lookups use the same payment type.
        mPaymentType = paymentType;
        fetchDiscounts(paymentType);
    }

    public void fetchDiscounts(String paymentType) {
        // Hidden again only in setupDiscounts, which runs only when the callback delivers non-null
        // data.
        mDiscountProgress.setVisibility(View.VISIBLE);
        // A null coupon code asks for the discounts generally available for this payment type.
        PaymentsApi.getDiscount(mActivity, paymentType, null, new PaymentsApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Object data) {
                super.OnComplete(status, data);
                if (data != null) {
                    setupDiscounts((WalnutMPaymentDiscounts)data);
                }
            }
        });
    }

    private void setupDiscounts(WalnutMPaymentDiscounts discounts) {
        mDiscountProgress.setVisibility(View.GONE);
        // Replaces the whole list, coupon entries added earlier included, before the new discounts
        // are added and sorted.
        mDiscounts.clear();
        if (discounts != null && discounts.getDiscounts() != null)
            setupDiscountView ((discounts.getDiscounts()));
    }

}
