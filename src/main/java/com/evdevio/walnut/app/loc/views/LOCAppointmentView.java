/*
 * Runs the step of a loan application where the user picks a visit address, date and time slot,
 * then saves that choice. GetView inflates the layout once and wires every listener, so it must
 * run before OnShow, fetchSlots or OnAction touch any view. OnShow decides which addresses are
 * usable, checks unverified pincodes remotely and fills the address spinner; choosing an address
 * calls fetchSlots, which fills a horizontal strip of dates. A date click fills the slot grid, and
 * a slot click enables the parent's action button. OnAction checks the selection, writes any
 * changes into the LoanApplication, stores them through the database helper and starts a sync
 * service whose result comes back through OnRefresh.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMAppointmentSlots;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDateSlot;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocPincode;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSlot;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The listeners and API callbacks share one selection state: mDateSlots, mSelectedDate and
 * mSelectedSlot. OnAction and isAppointmentChanged read that state, so each listener has to keep
 * it consistent with what is highlighted on screen.
 */
public class LOCAppointmentView implements LOCRegistrationViewInterface
{
    private static final String TAG = "LOCAppointmentView";
    private LoanApplication mLoanApplication;
    private LOCRegistrationParentInterface mParent;
    private Context mContext;
    private LayoutInflater mInflater;
    private InputMethodManager mInputMethodManager;
    /**
     * Stays null until a slot fetch succeeds, and is set back to null when a fetch fails. OnAction
     * treats null as a reason to fetch again instead of saving, which is how the RETRY label
     * works.
     */
    private ArrayList<WalnutMDateSlot> mDateSlots = null;
    /**
     * OnAction sets this when the address, date or slot differs from the values stored on the
     * application. When it is true, OnAction persists the schedule and starts a sync.
     */
    private boolean mAppointmentUpdated = false;
    /**
     * Reschedule mode labels the action RESCHEDULE and always starts on the first date. It does
     * not preselect the stored slot, and it enables the action only when isAppointmentChanged
     * reports a difference.
     */
    private boolean rescheduleAppointment = false;

    private FrameLayout mRootView;
    private TextView mHeader;
    private TextView mTitle;
    private HorizontalScrollView mHorizontalScrollView;
    private LinearLayout mDateContainer;
    private View mFetching;
    private ProgressBar mFetchingProgress;
    private TextView mFetchingText;
    private ProgressBar mSavingProgress;
    private ProgressBar mReschedulingProgress;
    private FlowLayout mSlotContainer;
    private TextView mAddOfficeAddress;
    private LinearLayout mOfficeAddressContainer;
    private View mAddressSpinnerContainer;
    private AppCompatSpinner mAddressSpinner;
    private AddressAdapter mAddAdapter;
    private ArrayList<LoanApplication.Address> mAddresses;
    private EditText mAppointmentAddLine1;
    private EditText mAppointmentAddLine2;
    private EditText mAppointmentAddLine3;
    private EditText mAppointmentAddCity;
    private EditText mAppointmentAddPincode;
    private TextView mFaqView;
    private TextView mHelpView;
    private ImageButton mOfficeAddCancel;
    private TextView mOfficeAddSave;

    /**
     * Holds the date view that fetchSlots will click after loading. It is separate from
     * mSelectedDate, which the date listener sets to the date that is actually highlighted.
     */
    private View selectedDate = null;

    public LOCAppointmentView(Context context, LoanApplication loanApplication, LOCRegistrationParentInterface parentInterface)
    {
        mContext = context;
        mLoanApplication = loanApplication;
        mParent = parentInterface;
    }

    /**
     * Only affects labels and preselection on later OnShow and fetchSlots calls, so set it before
     * the view is shown.
     */
    public void setRescheduleAppointment(boolean rescheduleAppointment) {
        this.rescheduleAppointment = rescheduleAppointment;
    }

    /**
     * Keeps only one slot request in flight. A call made while a request is pending is dropped,
     * and the callback clears the flag on both success and failure.
     */
    private boolean fetchingSlot = false;
    /**
     * Clears both containers and all selection, disables the action and requests slots for the
     * pincode and city. On success it adds one date cell per date and clicks either the date
     * matching the stored appointment or the first date; on failure it shows an error and a RETRY
     * action.
     */
    public void fetchSlots(String pincode, String city)
    {
        if(!fetchingSlot) {

            mFetching.setVisibility(View.VISIBLE);
            mFetchingText.setText("Fetching available slots");
            mFetchingProgress.setVisibility(View.VISIBLE);
            // Keeps OnAction from running against a half-cleared selection while the request is
            // pending.
            mParent.EnableActionText(false);

            mDateContainer.removeAllViews();
            mSlotContainer.removeAllViews();
            selectedDate = null;
            mSelectedDate = null;
            mSelectedSlot = null;

            fetchingSlot = true;
            if (rescheduleAppointment) {
                selectedDate = null;
            }

            LOCApi.GetAvailableSlots(mContext, pincode, city, new LOCApi.OnCompleteListenerHelper() {
                @Override
                public void OnComplete(int status, Object object) {
                    WalnutMAppointmentSlots appointmentSlots = (WalnutMAppointmentSlots) object;
                    fetchingSlot = false;
                    // A reply with an empty slot list is handled exactly like an error reply.
                    if (status == 0 && appointmentSlots != null && appointmentSlots.getSlots() != null && appointmentSlots.getSlots().size() > 0) {

                        if (rescheduleAppointment) {
                            mParent.ShowActionText(true, "RESCHEDULE");
                        } else {
                            mParent.ShowActionText(true, "NEXT");
                        }

                        // The cast assumes the model returns an ArrayList.
                        mDateSlots = (ArrayList<WalnutMDateSlot>) appointmentSlots.getSlots();
                        mFetching.setVisibility(View.GONE);
                        mDateContainer.removeAllViews();
                        mSlotContainer.removeAllViews();

                        // A stored date of -1 means no appointment date, so no cell is matched.
                        // When several cells pass the Util.DateTimeUtil.isSameDay check, the last
                        // one wins.
                        long appointmentDateTime = mLoanApplication.getAppointmentDate();
                        for (WalnutMDateSlot datePlotSlot : appointmentSlots.getSlots()) {
                            View view = null;
                            view = addDateView(datePlotSlot);
                            if (appointmentDateTime != -1 && Util.DateTimeUtil.isSameDay(datePlotSlot.getDate().getValue(), appointmentDateTime)) {
                                selectedDate = view;
                            }
                        }

                        // In reschedule mode the stored date is ignored and the first cell is
                        // used, so the user starts from a fresh choice.
                        if(selectedDate == null || rescheduleAppointment == true){
                            selectedDate = mDateContainer.getChildAt(0); //highlight the first day
                        }

                        if (selectedDate != null) {
                            // Running the date listener here also rebuilds the slot grid and may
                            // preselect the stored slot.
                            selectedDate.callOnClick();
                            // The scroll is posted because a newly added child reports getLeft()
                            // as 0 until the next layout pass places it.
                            mDateContainer.post(new Runnable() {
                                @Override
                                public void run() {
                                    mHorizontalScrollView.scrollTo(selectedDate.getLeft(), 0);
                                }
                            });
                        }
                    } else {
                        // Clearing mDateSlots makes the next OnAction call fetchSlots for the
                        // spinner's address, so the enabled RETRY action retries the request.
                        mDateSlots = null;
                        mFetching.setVisibility(View.VISIBLE);
                        mFetchingProgress.setVisibility(View.GONE);
                        mFetchingText.setText("Could not get slots. Try again later");
                        mParent.ShowActionText(true, "RETRY");
                        mParent.EnableActionText(true);
                    }
                }
            });
        }
    }

    /**
     * Labels the cell with the English short weekday, the day of the month and the short month,
     * taken from the slot's millis in the default time zone. The cell is tagged with its
     * WalnutMDateSlot, which the date listener, OnAction and isAppointmentChanged read back. Cells
     * are 60dp wide with 1dp margins.
     */
    private View addDateView(WalnutMDateSlot datePlotSlot) {
        View view = mInflater.inflate(R.layout.rm_appointment_date_view, null);
        TextView weekLabel = view.findViewById(R.id.weekLabel);
        TextView dateLabel = view.findViewById(R.id.dateLabel);
        TextView monthLabel = view.findViewById(R.id.monthLabel);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datePlotSlot.getDate().getValue());
        weekLabel.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH));
        dateLabel.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        monthLabel.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
        view.setTag(datePlotSlot);
        view.setOnClickListener(mDateClickListener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) Util.dpToPx(mContext, 60), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Set margins
        int i = (int) Util.dpToPx(mContext, 1);
        lp.setMargins(i, i, i, i);
        mDateContainer.addView(view, lp);
        return view;
    }

    /**
     * Only available slots get a tag and the click listener. Unavailable slots keep a null tag and
     * cannot be clicked, so mSelectedSlot always carries a WalnutMSlot tag.
     */
    private View addSlotView(WalnutMSlot slot) {
        TextView textView = (TextView) mInflater.inflate(R.layout.rm_appointment_slot_view, null);
        textView.setText(slot.getSlot());
        // getAvailable returns a Boolean, so a null value counts as unavailable.
        if (slot.getAvailable() != null && slot.getAvailable()) {
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.amount_expense));
            textView.setTag(slot);
            textView.setOnClickListener(mSlotClickListener);
        } else {
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.loc_slot_unavailable));
            textView.setTag(null);
            textView.setOnClickListener(null);
        }
        // Sizing aims for two slots per row. For example, a 720px container at density 2 gives
        // cells of 360 - 16 = 344px; with 8px margins on each side each cell takes 360px, so two
        // fill the row.
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams((int) ((mSlotContainer.getMeasuredWidth() / 2) - (Util.dpToPx(mContext, 8))), (int) Util.dpToPx(mContext, 40));
        // Set margins
        int i = (int) Util.dpToPx(mContext, 4);
        lp.setMargins(i, i, i, i);
        mSlotContainer.addView(textView, lp);
        return textView;
    }

    /**
     * Holds the highlighted slot view. It is null after a fetch or a date change, and OnAction
     * refuses to save while it is null.
     */
    private TextView mSelectedSlot;
    /**
     * Restores the previous slot's colours, then highlights the clicked one. Clicking the already
     * highlighted slot skips the restore and simply highlights it again.
     */
    private View.OnClickListener mSlotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSelectedSlot != null && mSelectedSlot != v) {
                mSelectedSlot.setTextColor(ContextCompat.getColor(mContext, R.color.amount_expense));
                // This branch tints a wrapped drawable; mutate() keeps the tint from spreading to
                // other users of the same drawable resource. Newer devices set a background tint
                // list instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(mContext, R.drawable.rounded_rectangle_color_background));
                    DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(mContext, R.color.loc_slot_background));
                    mSelectedSlot.setBackgroundDrawable(wrappedDrawable);
                } else {
                    mSelectedSlot.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.loc_slot_background)));
                }
            }
            mSelectedSlot = (TextView) v;
            mSelectedSlot.setTextColor(ContextCompat.getColor(mContext, R.color.loc_selected));
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(mContext, R.drawable.rounded_rectangle_color_background));
                DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(mContext, R.color.loc_selected));
                mSelectedSlot.setBackgroundDrawable(wrappedDrawable);
            } else {
                mSelectedSlot.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.loc_selected)));
            }

            // In reschedule mode the action is enabled only when address, date or slot differs
            // from the stored appointment.
            if (rescheduleAppointment) {
                mParent.EnableActionText(isAppointmentChanged());
            } else {
                mParent.EnableActionText(true);
            }
        }
    };

    /**
     * Holds the highlighted date cell. Its tag is the WalnutMDateSlot that OnAction saves.
     */
    private View mSelectedDate;

    private View.OnClickListener mDateClickListener = new View.OnClickListener() {

        // Colours are looked up on the first click and cached; -1 marks a colour that has not been
        // loaded yet.
        int unselectedColor = -1;
        int selectedColor = -1;

        @Override
        public void onClick(View v) {
            if (unselectedColor == -1) {
                unselectedColor = ContextCompat.getColor(mContext, R.color.amount_expense);
            }
            if (selectedColor == -1) {
                selectedColor = ContextCompat.getColor(mContext, R.color.loc_selected_text);
            }

            // Clicking the date that is already selected returns early, so the current slot
            // selection survives.
            if (mSelectedDate != null && mSelectedDate == v) {
                return;
            } else if (mSelectedDate != null && mSelectedDate != v) {
                mSelectedDate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.loc_date_background));
                mSelectedDate.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.rounded_rectangle_color_background));
                ((TextView) mSelectedDate.findViewById(R.id.weekLabel)).setTextColor(unselectedColor);
                ((TextView) mSelectedDate.findViewById(R.id.dateLabel)).setTextColor(unselectedColor);
                ((TextView) mSelectedDate.findViewById(R.id.monthLabel)).setTextColor(unselectedColor);
            }
            mSelectedDate = v;
            mSelectedDate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.loc_selected));
            ((TextView) mSelectedDate.findViewById(R.id.weekLabel)).setTextColor(selectedColor);
            ((TextView) mSelectedDate.findViewById(R.id.dateLabel)).setTextColor(selectedColor);
            ((TextView) mSelectedDate.findViewById(R.id.monthLabel)).setTextColor(selectedColor);
            // Each new date rebuilds the slot grid and drops the previous slot selection.
            mSlotContainer.removeAllViews();

            mSelectedSlot = null;

            WalnutMDateSlot walnutMDateSlot = (WalnutMDateSlot) mSelectedDate.getTag();
            View selectedSlotView = null;
            for (WalnutMSlot slot : walnutMDateSlot.getSlots()) {
                View slotView = addSlotView(slot);
                // The stored slot is matched by its text only outside reschedule mode. If the
                // match is an unavailable slot, its view has no listener, so callOnClick selects
                // nothing.
                if (mLoanApplication.getAppointmentSlot() != null && TextUtils.equals(slot.getSlot(), mLoanApplication.getAppointmentSlot()) && rescheduleAppointment == false) {
                    selectedSlotView = slotView;
                }
            }
            if (selectedSlotView != null) {
                selectedSlotView.callOnClick();
            }

            // Outside reschedule mode the action is enabled even when no slot is chosen; OnAction
            // then asks the user for a slot.
            if (rescheduleAppointment) {
                mParent.EnableActionText(isAppointmentChanged());
            } else {
                mParent.EnableActionText(true);
            }
        }
    };

    @Override
    public View GetView() {
        if (mRootView == null) {
            mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            mInflater = LayoutInflater.from(mContext);
            mRootView = (FrameLayout) mInflater.inflate(R.layout.rm_appointment_layout, null);
            mRootView.setTag("Appoint");
            mHeader = (TextView) mRootView.findViewById(R.id.header);
            mHorizontalScrollView = (HorizontalScrollView) mRootView.findViewById(R.id.horizontalScrollView);
            mDateContainer = (LinearLayout) mRootView.findViewById(R.id.dateContainer);
            mFetching = mRootView.findViewById(R.id.fetching);
            mSlotContainer = (FlowLayout) mRootView.findViewById(R.id.slotContainer);
            mFetchingText = mRootView.findViewById(R.id.fetchingText);
            mFetchingProgress = (ProgressBar) mRootView.findViewById(R.id.fetchingProgress);
            mFetchingProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.loc_selected), PorterDuff.Mode.SRC_ATOP);
            mReschedulingProgress = (ProgressBar) mRootView.findViewById(R.id.reschedulingProgress);
            mReschedulingProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.loc_selected), PorterDuff.Mode.SRC_ATOP);
            mTitle = mRootView.findViewById(R.id.title);

            mAddOfficeAddress = (TextView) mRootView.findViewById(R.id.addOfficeAddress);
            mAddOfficeAddress.setOnClickListener(mAddOfficeAddressClickListener);
            mOfficeAddressContainer = (LinearLayout) mRootView.findViewById(R.id.officeAddressContainer);
            mAddressSpinner = (AppCompatSpinner) mRootView.findViewById(R.id.addressSpinner);
            mAddressSpinnerContainer = mRootView.findViewById(R.id.addressSpinnerContainer);
            mAddressSpinner.setOnItemSelectedListener(mAddressSpinnerListener);
            // The spinner's background is cleared here; notifySpinner later restores a dropdown
            // background when more than one address is listed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mAddressSpinner.setBackgroundDrawable(null);
            }
            mAddresses = new ArrayList<>();
            mAddAdapter = new AddressAdapter(mContext, mAddresses);
            mAddressSpinner.setAdapter(mAddAdapter);

            mAppointmentAddLine1 = (EditText) mRootView.findViewById(R.id.appointAddressLine1);
            mAppointmentAddLine2 = (EditText) mRootView.findViewById(R.id.appointAddressLine2);
            mAppointmentAddLine3 = (EditText) mRootView.findViewById(R.id.appointAddressLine3);
            mAppointmentAddCity = (EditText) mRootView.findViewById(R.id.appointCity);
            mAppointmentAddPincode = (EditText) mRootView.findViewById(R.id.appointPincode);
            mAppointmentAddPincode.setOnEditorActionListener(mEditorActionListener);

            mFaqView = mRootView.findViewById(R.id.loc_appointment_faq);
            mHelpView = mRootView.findViewById(R.id.loc_appointment_help);
            mFaqView.setOnClickListener(mFaqClickListener);
            mHelpView.setOnClickListener(mSupportEmailClickListener);

            mSavingProgress = (ProgressBar) mRootView.findViewById(R.id.savingProgress);
            mSavingProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.loc_selected), PorterDuff.Mode.SRC_ATOP);
            mOfficeAddSave = (TextView) mRootView.findViewById(R.id.officeAddSave);
            mOfficeAddSave.setOnClickListener(mOfficeAddSaveListener);
            mOfficeAddCancel = (ImageButton) mRootView.findViewById(R.id.officeAddCancel);
            mOfficeAddCancel.setOnClickListener(mOfficeAddCancelListener);
        }
        return mRootView;
    }

    @Override
    public void OnShow() {

        if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mAppointmentViewHeader)) {
            mHeader.setMovementMethod(LinkMovementMethod.getInstance());
            mHeader.setText(Html.fromHtml(LOCStrings.getInstance(mContext).mAppointmentViewHeader), TextView.BufferType.SPANNABLE);
        }

        ArrayList<LoanApplication.Address> validAddresses = new ArrayList();
        LoanApplication.Address defaultAddress = null;

        // An appointment address whose status is 0 is handled the same as having no appointment
        // address.
        if (mLoanApplication.getAppointmentAddress() != null && mLoanApplication.getAppointmentAddress().getXBPincodeStatus() != 0) {
            // A stored appointment address that differs from the current address is treated as an
            // extra office address. Both addresses are offered, and the option to add another is
            // hidden.
            if (!LoanApplication.isSameAddress(mLoanApplication.getAppointmentAddress(), mLoanApplication.getCurrentAddress())) {
                mOfficeAddAdded = true;
                mAddOfficeAddress.setVisibility(View.GONE);
                // An address that is not yet verified is checked asynchronously. On success
                // verifyPinCode appends it and selects it.
                if (mLoanApplication.getAppointmentAddress().getXBPincodeStatus() != 2) {
                    verifyPinCode(mLoanApplication.getAppointmentAddress().getPincode(), mLoanApplication.getAppointmentAddress().getCity(), false, mLoanApplication.getAppointmentAddress());
                } else if (mLoanApplication.getAppointmentAddress().getXBPincodeStatus() == 2) {
                    validAddresses.add(mLoanApplication.getAppointmentAddress());
                    defaultAddress = mLoanApplication.getAppointmentAddress();
                }
                if (mLoanApplication.getCurrentAddress().getXBPincodeStatus() == 2) {
                    validAddresses.add(mLoanApplication.getCurrentAddress());
                } else if (mLoanApplication.getCurrentAddress().getXBPincodeStatus() != 3) {
                }
            } else {
                mOfficeAddAdded = false;
                mAddOfficeAddress.setVisibility(View.VISIBLE);
                if (mLoanApplication.getAppointmentAddress().getXBPincodeStatus() != 2) {
                    verifyPinCode(mLoanApplication.getAppointmentAddress().getPincode(), mLoanApplication.getAppointmentAddress().getCity(), false, mLoanApplication.getAppointmentAddress());
                } else if (mLoanApplication.getAppointmentAddress().getXBPincodeStatus() == 2) {
                    validAddresses.add(mLoanApplication.getAppointmentAddress());
                    defaultAddress = mLoanApplication.getAppointmentAddress();
                }
            }
        } else {
            // With no appointment address, the current address is the only candidate. The true
            // flag tells verifyPinCode to store the current address's new status once it passes.
            mOfficeAddAdded = false;
            mAddOfficeAddress.setVisibility(View.VISIBLE);
            if (mLoanApplication.getCurrentAddress().getXBPincodeStatus() == 2) {
                validAddresses.add(mLoanApplication.getCurrentAddress());
                defaultAddress = mLoanApplication.getCurrentAddress();
            } else {
                verifyPinCode(mLoanApplication.getCurrentAddress().getPincode(), mLoanApplication.getCurrentAddress().getCity(), true, mLoanApplication.getCurrentAddress());
            }
        }

        // Existing spinner entries that still match a valid address are kept as they are, entries
        // with no match are removed, and only addresses not already present are appended. For
        // example, with mAddresses [A] and valid [A', B] where A' matches A, the list becomes [A,
        // B] and the default switches to A.
        if (validAddresses.size() > 0) {
            // Check if any of the existing addresses are not valid anymore
            ArrayList<LoanApplication.Address> markedForRemoval = new ArrayList();
            for (LoanApplication.Address mAddress1 : mAddresses) {
                LoanApplication.Address matchedAdd = null;
                for (LoanApplication.Address mAddress2 : validAddresses) {
                    if (LoanApplication.isSameAddress(mAddress1, mAddress2)) {
                        matchedAdd = mAddress2;
                        // The default is swapped to the object already in mAddresses, so indexOf
                        // below finds it.
                        if (defaultAddress == mAddress2) {
                            defaultAddress = mAddress1;
                        }
                        break;
                    }
                }
                if (matchedAdd != null) {
                    // Remove matched add
                    validAddresses.remove(matchedAdd);
                } else {
                    markedForRemoval.add(mAddress1);
                }
            }
            if (markedForRemoval.size() > 0) {
                mAddresses.removeAll(markedForRemoval);
            }

            // Slots are fetched here only when the default is one of the newly appended addresses.
            if(validAddresses.size() >0){
                for(LoanApplication.Address address: validAddresses) {
                    if(defaultAddress != null && address == defaultAddress){
                        fetchSlots(defaultAddress.getPincode(), defaultAddress.getCity());
                        break;
                    }
                }
                mAddresses.addAll(validAddresses);
            }
        } else {
            // With no verified address the spinner is emptied; pending verifyPinCode callbacks may
            // refill it later.
            mAddresses.clear();
        }
        notifySpinner();
        mAddAdapter.notifyDataSetChanged();
        if (defaultAddress != null) {
            mAddressSpinner.setSelection(mAddresses.indexOf(defaultAddress));
        }

        // Reschedule mode starts with the action disabled until the selection differs from the
        // stored appointment.
        if (rescheduleAppointment) {
            mParent.EnableActionText(false);
            mParent.ShowActionText(true, "RESCHEDULE");
            mTitle.setText("Reschedule KYC Visit");
        } else {
            mParent.EnableActionText(true);
            mParent.ShowActionText(true, "NEXT");
            mTitle.setText("Schedule KYC Visit");
        }
        // OnRefresh re-runs OnShow only while this flag is set.
        mIsShowing = true;
    }

    @Override
    public void OnAction() {
        if (mOfficeAddressContainer.getVisibility() == View.VISIBLE) {
            Toast.makeText(mContext, "Please complete address for visit", Toast.LENGTH_SHORT).show();
        } else {

            LoanApplication.Address appointmentAddress = (LoanApplication.Address) mAddressSpinner.getSelectedItem();
            // With no slots loaded and no address selected, the else branch runs and asks for a
            // date.
            if (mDateSlots == null && appointmentAddress != null) {
                fetchSlots(appointmentAddress.getPincode(), appointmentAddress.getCity());
                return;
            } else {
                if (mSelectedDate == null) {
                    Toast.makeText(mContext, "Please select appointment date", Toast.LENGTH_SHORT).show();
                    return;
                } else if (mSelectedSlot == null) {
                    Toast.makeText(mContext, "Please select appointment slot", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // A missing stored address always counts as a change.
            if (mLoanApplication.getAppointmentAddress() == null) {
                mLoanApplication.setAppointmentAddress(appointmentAddress);
                mAppointmentUpdated = true;
            } else if (!LoanApplication.isSameAddress(mLoanApplication.getAppointmentAddress(), appointmentAddress)) {
                mLoanApplication.setAppointmentAddress(appointmentAddress);
                mAppointmentUpdated = true;
            }
            WalnutMDateSlot walnutMDateSlot = (WalnutMDateSlot) mSelectedDate.getTag();
            // Dates are compared by exact millis, not by day.
            if (walnutMDateSlot.getDate().getValue() != mLoanApplication.getAppointmentDate()) {
                mLoanApplication.setAppointmentDate(walnutMDateSlot.getDate().getValue());
                mAppointmentUpdated = true;
            }
            // The slot tag is non-null because only available slot views can become mSelectedSlot.
            if (!TextUtils.equals(((WalnutMSlot) mSelectedSlot.getTag()).getSlot(), mLoanApplication.getAppointmentSlot())) {
                mLoanApplication.setAppointmentSlot(((WalnutMSlot) mSelectedSlot.getTag()).getSlot());
                mAppointmentUpdated = true;
            }

            if (mAppointmentUpdated) {
                // A verified current address is written back along with the schedule.
                if (mLoanApplication.getCurrentAddress().getXBPincodeStatus() == 2) {
                    mLoanApplication.setCurrentAddress(mLoanApplication.getCurrentAddress());
                    WalnutApp.getInstance().getDbHelper().updateCurrentAddress(mLoanApplication);
                }
                // 5 = rescheduled, 1 = scheduled
                mLoanApplication.setAppointmentStatus(rescheduleAppointment == true ? 5 : 1);
                WalnutApp.getInstance().getDbHelper().updateAppointmentSchedule(mLoanApplication);
                // The service is started with TAG; OnRefresh later treats an intent whose key is
                // TAG and whose Status is 1 as a failed sync.
                LOCService.startServiceToSyncLoanApplicationWithStatus(mContext, TAG, TAG);
            }

            // Runs whether or not anything changed, so the parent can move on without a save.
            mParent.OnActionDone();
        }
    }

    @Override
    public void OnHide() {
        mIsShowing = false;
    }

    @Override
    public void OnRefresh(LoanApplication mLoanApplication, Intent intent)
    {
        this.mLoanApplication = mLoanApplication;
        if (mIsShowing) {
            OnShow();
            if(intent != null) {
                String type = intent.getStringExtra("key");
                int status = intent.getIntExtra("Status", 1);
                if(status == 1 && TextUtils.equals(type, TAG)) {
                    Toast.makeText(mContext, "Please check your network settings and retry", Toast.LENGTH_SHORT).show();
                    mParent.EnableActionText(true);
                }
            }
        }
    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private boolean mIsShowing = false;
    private boolean mOfficeAddAdded = false;
    /**
     * Opens the office address form in place of the spinner; OnAction refuses to continue while
     * this form is visible.
     */
    private View.OnClickListener mAddOfficeAddressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAddOfficeAddress.setVisibility(View.GONE);
            mAddressSpinnerContainer.setVisibility(View.GONE);
            mOfficeAddressContainer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reads the address from the holder that AddressAdapter.getView attached to the selected row,
     * then loads slots for it.
     */
    private AdapterView.OnItemSelectedListener mAddressSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AddressAdapter.AddressHolder holder = (AddressAdapter.AddressHolder) view.getTag();
            if (holder != null && holder.address != null) {
                fetchSlots(holder.address.getPincode(), holder.address.getCity());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Pressing Done on the pincode field behaves like pressing Save. The null view is harmless
     * because the save listener never reads it.
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mOfficeAddSaveListener.onClick(null);
                return true;
            }
            return false;
        }
    };

    /**
     * Closes the form, brings back the spinner and clears all fields and their errors, so the next
     * open starts empty.
     */
    private View.OnClickListener mOfficeAddCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAddOfficeAddress.setVisibility(View.VISIBLE);
            mAddressSpinnerContainer.setVisibility(View.VISIBLE);
            mOfficeAddressContainer.setVisibility(View.GONE);

            mAppointmentAddLine1.setText(null);
            mAppointmentAddLine1.setError(null);
            mAppointmentAddLine2.setText(null);
            mAppointmentAddLine2.setError(null);
            mAppointmentAddLine3.setText(null);
            mAppointmentAddLine3.setError(null);
            mAppointmentAddCity.setText(null);
            mAppointmentAddCity.setError(null);
            mAppointmentAddPincode.setText(null);
            mAppointmentAddPincode.setError(null);
        }
    };

    private View.OnClickListener mOfficeAddSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String officeAddLine1 = mAppointmentAddLine1.getText().toString();
            if (TextUtils.isEmpty(officeAddLine1)) {
                mAppointmentAddLine1.setError("Address can't be empty");
                return;
            }
            String officeAddLine2 = mAppointmentAddLine2.getText().toString();
            if (TextUtils.isEmpty(officeAddLine2)) {
                mAppointmentAddLine2.setError("Address can't be empty");
                return;
            }
            String officeAddLine3 = mAppointmentAddLine3.getText().toString();
            String officeAddCity = mAppointmentAddCity.getText().toString();
            if (TextUtils.isEmpty(officeAddCity)) {
                mAppointmentAddCity.setError("City can't be empty");
                return;
            }
            String officeAddPincode = mAppointmentAddPincode.getText().toString();
            if (TextUtils.isEmpty(officeAddPincode)) {
                mAppointmentAddPincode.setError("Pincode can't be empty");
                return;
            } else {
                if (officeAddPincode.length() != 6) {
                    mAppointmentAddPincode.setError("Invalid Pin Code");
                    return;
                }
            }
            mOfficeAddSave.setEnabled(false);
            mOfficeAddCancel.setEnabled(false);
            mOfficeAddSave.setTextColor(ContextCompat.getColor(mContext, R.color.loc_disabled_grey));
            mOfficeAddCancel.setColorFilter(ContextCompat.getColor(mContext, R.color.loc_disabled_grey), PorterDuff.Mode.SRC_ATOP);

            LoanApplication.Address appointmentAddress = new LoanApplication.Address();
            appointmentAddress.setAddressLine1(officeAddLine1);
            appointmentAddress.setAddressLine2(officeAddLine2);
            appointmentAddress.setAddressLine3(officeAddLine3);
            appointmentAddress.setCity(officeAddCity);
            appointmentAddress.setPincode(officeAddPincode);
            // Status 1 keeps verifyPinCode from skipping the check, since it returns early only
            // for status 2.
            appointmentAddress.setXBPincodeStatus(1);

            verifyPinCode(officeAddPincode, officeAddCity, false, appointmentAddress);
        }
    };

    /**
     * Returns at once for an address already at status 2. Otherwise it asks LOCApi whether the
     * pincode is served, then enables Save and Cancel again whatever the result.
     */
    private void verifyPinCode(final String pinCode, final String city, final boolean isCurrentAddress, final LoanApplication.Address address) {
        // Verify pin code with xpressbees
        if (address.getXBPincodeStatus() == 2) {
            // Already got status
            return;
        }
        mSavingProgress.setVisibility(View.VISIBLE);
        LOCApi.VerifyXpressBeePinCode(mContext, pinCode, new LOCApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int status, Object data) {
                mSavingProgress.setVisibility(View.INVISIBLE);
                mOfficeAddSave.setEnabled(true);
                mOfficeAddSave.setTextColor(ContextCompat.getColor(mContext, R.color.loc_selected));
                mOfficeAddCancel.setEnabled(true);
                mOfficeAddCancel.setColorFilter(ContextCompat.getColor(mContext, R.color.loc_selected), PorterDuff.Mode.SRC_ATOP);

                // When served, the address gets status 2, is appended and selected if no matching
                // address is listed, and the form closes. When not served it gets status 3 and the
                // pincode field shows an error. On a request failure the status is left unchanged
                // and a network toast is shown.
                if (status == 0) {
                    WalnutMLocPincode r = (WalnutMLocPincode) data;
                    if (data != null && r.getAvailable()) {
                        address.setXBPincodeStatus(2);
                        if (!contains(mAddresses, address)) {
                            Log.d(TAG, "verifyPinCode success ");

                            mAddresses.add(address);
                            mAddAdapter.notifyDataSetChanged();
                            notifySpinner();

                            // Selecting the new entry normally leads the spinner listener to fetch
                            // slots for it.
                            mAddressSpinner.setSelection(mAddresses.indexOf(address));

                            mOfficeAddressContainer.setVisibility(View.GONE);
                            mAddressSpinnerContainer.setVisibility(View.VISIBLE);
                            mInputMethodManager.hideSoftInputFromWindow(mAppointmentAddPincode.getWindowToken(), 0);
                        }
                        // Only the current address, verified from OnShow, has its new status saved
                        // to the database.
                        if (isCurrentAddress && LoanApplication.isSameAddress(mLoanApplication.getCurrentAddress(),address)) {
                            // need to perform update on db
                            mLoanApplication.getCurrentAddress().setXBPincodeStatus(2);
                            mLoanApplication.setCurrentAddress(mLoanApplication.getCurrentAddress());
                            WalnutApp.getInstance().getDbHelper().updateCurrentAddress(mLoanApplication);
                        }
                    } else {
                        address.setXBPincodeStatus(3);
                        mAppointmentAddPincode.setError("Currently we do not support this address");
                    }
                } else {
                    Toast.makeText(mContext, "Please check your network settings and retry", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Matches with LoanApplication.isSameAddress rather than equals, so a rebuilt copy of a listed
     * address counts as present.
     */
    private static boolean contains(ArrayList<LoanApplication.Address> addresses, LoanApplication.Address address) {
        for (LoanApplication.Address addr : addresses) {
            if (LoanApplication.isSameAddress(addr, address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the help email with the "pre_appointment" context from LOCUtil.
     */
    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LOCUtil.launchLOCEmailIntent(mContext,mLoanApplication,"pre_appointment");
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mContext.startActivity(LOCInformationActivity.launchLOCFAQIntent(mContext));
        }
    };

    /**
     * Backed by the list passed in, which is the outer mAddresses, rather than ArrayAdapter's own
     * storage; that is why getCount and getItem are overridden. The dropdown rows reuse the same
     * row view.
     */
    private class AddressAdapter extends ArrayAdapter<LoanApplication.Address> {

        private ArrayList<LoanApplication.Address> mAddresses;

        public AddressAdapter(Context context, ArrayList<LoanApplication.Address> addresses) {
            super(context, R.layout.appoint_address_layout);
            mAddresses = addresses;
        }

        @Override
        public int getCount() {
            return mAddresses.size();
        }

        @Override
        public LoanApplication.Address getItem(int i) {
            return mAddresses.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LoanApplication.Address address = mAddresses.get(position);
            AddressHolder addressHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.appoint_address_layout, null);
                addressHolder = new AddressHolder();
                addressHolder.mLine1 = (TextView) convertView.findViewById(R.id.addressLine1);
                addressHolder.mLine2 = (TextView) convertView.findViewById(R.id.addressLine2);
                addressHolder.mCity = (TextView) convertView.findViewById(R.id.city);
                addressHolder.mPincode = (TextView) convertView.findViewById(R.id.pincode);
                convertView.setTag(addressHolder);
            } else {
                addressHolder = (AddressHolder) convertView.getTag();
            }
            addressHolder.address = address;
            String addressLine1 = address.getAddressLine1();
            if (!TextUtils.isEmpty(address.getAddressLine2())) {
                if (!TextUtils.isEmpty(addressLine1)) {
                    addressLine1 = addressLine1 + ", " + address.getAddressLine2();
                } else {
                    addressLine1 = address.getAddressLine2();
                }
            }
            if (!TextUtils.isEmpty(address.getAddressLine3())) {
                if (!TextUtils.isEmpty(addressLine1)) {
                    addressLine1 = addressLine1 + ", " + address.getAddressLine3();
                } else {
                    addressLine1 = address.getAddressLine3();
                }
            }
            addressHolder.mLine1.setText(addressLine1);
            addressHolder.mCity.setText(address.getCity());
            addressHolder.mPincode.setText(address.getPincode());
            addressHolder.mLine2.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        /**
         * Caches the row's text views and records which address the row currently shows.
         */
        public class AddressHolder {
            public LoanApplication.Address address;
            public TextView mLine1;
            public TextView mLine2;
            public TextView mCity;
            public TextView mPincode;
        }
    }



    /**
     * With exactly one address the spinner is disabled and its arrow background removed, since
     * there is nothing else to pick. Zero or several addresses leave it enabled.
     */
    private void notifySpinner()
    {
        if(mAddresses.size() == 1) {
            mAddressSpinner.setEnabled(false);
            mAddressSpinner.setBackgroundDrawable(null);
        }
        else {
            mAddressSpinner.setEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mAddressSpinner.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.spinner_dropdown_background));
            }
        }
    }

    /**
     * Reports true if the spinner address, the selected date's millis or the selected slot text
     * differs from the stored appointment. A date or slot that is not selected counts as
     * unchanged. For example, the same address and date with slot "10-12" against a stored "2-4"
     * gives true.
     */
    private boolean isAppointmentChanged() {
        boolean changed = false;
        if(mAddressSpinner != null) {
            LoanApplication.Address appointmentAddress = (LoanApplication.Address) mAddressSpinner.getSelectedItem();
            if (!LoanApplication.isSameAddress(mLoanApplication.getAppointmentAddress(), appointmentAddress)) {
                changed = true;
            }
        }

        if (mSelectedDate != null) {
            WalnutMDateSlot walnutMDateSlot = (WalnutMDateSlot) mSelectedDate.getTag();
            if (walnutMDateSlot.getDate().getValue() != mLoanApplication.getAppointmentDate()) {
                changed = true;
            }
        }

        if (mSelectedSlot != null) {
            if (!TextUtils.equals(((WalnutMSlot) mSelectedSlot.getTag()).getSlot(), mLoanApplication.getAppointmentSlot())) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Shows or hides the rescheduling spinner for the parent screen.
     */
    public void showProgress(boolean show) {
        mReschedulingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void saveState(Bundle bundle) {
        if (mRootView != null) {
            bundle.putBoolean(TAG, true);
        }
    }

    @Override
    public void restoreState(Bundle bundle) {
        if (bundle.getBoolean(TAG)) {
            GetView();
        }
    }
}
