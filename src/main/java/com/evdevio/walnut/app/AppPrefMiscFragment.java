/*
 * Shows the miscellaneous settings screen from an XML preference resource and turns taps on its
 * rescan entries into requests to the app's data-reading service. One click listener routes by
 * preference key: two entries open an OK/Cancel confirmation that starts the service with a
 * numeric type, and the dates entry opens a dialog with two date pickers. The pickers read and
 * write the shared fields mStartCal and mEndCal, and each picker's limits come from the other
 * calendar. Preferences must be inflated before onStartMoved looks them up, and the change
 * listener is registered while the fragment is started.
 */
package com.evdevio.walnut.app;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;

import java.util.Calendar;

public class AppPrefMiscFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = AppPrefMiscFragment.class.getSimpleName();
    /**
     * Set by newInstance, restored in onCreate from the "action" key, and written back in
     * onSaveInstanceState only when non-null.
     */
    private String mAction;
    /**
     * Assigned in onStartMoved, which onCreate calls, so it is non-null by the time onStart and
     * onStop use it.
     */
    private SharedPreferences sp;
    /**
     * These three are looked up in onStartMoved, and their keys are what reScanClickListener
     * compares against.
     */
    private Preference mRescanPref;
    private Preference mReloadPref;
    private Preference mRescanBetweenDates;

    /**
     * Both begin at the moment the fragment is created. As fields they keep the last picked dates
     * across openings of the dates dialog, and the OK button passes them to the service.
     */
    Calendar mStartCal = Calendar.getInstance();
    Calendar mEndCal = Calendar.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, " ------ onCreate ---------");
        super.onCreate(savedInstanceState);
        // Must run before onStartMoved, because findPreference only finds entries in the inflated
        // hierarchy; without it the lookups return null and the setter calls throw.
        addPreferencesFromResource(R.xml.app_misc_prefs);
        setHasOptionsMenu(true);

        // When the system recreates the fragment it uses the no-argument constructor, so the value
        // newInstance set is lost and must come back from the bundle.
        if (savedInstanceState != null) {
            mAction = savedInstanceState.getString("action");
        }
        onStartMoved();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!isAdded()) return;
    }

    /**
     * Shared by the rescan and dates preferences and chosen by key. The reload key is tested
     * first, then rescan, then the dates key.
     */
    private Preference.OnPreferenceClickListener reScanClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.i(TAG, preference + " clicked");
            String rescanString = "";
            // If the key matches none of the three, these defaults stay, so the dialog shows an
            // empty message and OK passes type 0.
            int rescanType = 0;

            if (preference.getKey().equals(mReloadPref.getKey())) {
                rescanType = 2;
                rescanString = getString(R.string.pref_rescan_dial_msg_detect);
            } else if (preference.getKey().equals(mRescanPref.getKey())) {
                rescanType = 3;
                rescanString = getString(R.string.pref_rescan_dial_msg_recent);
            } else if (preference.getKey().equals(mRescanBetweenDates.getKey())) {
                showDatesDialog();
                return true;
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            // Copied into a final local because the lambda can only capture effectively final
            // variables, and rescanType is reassigned above.
            final int type = rescanType;
            // Cancel has no listener, so it only closes the dialog; only OK records the stats hit
            // and starts the service.
            alertDialog
                    .setTitle(R.string.pref_rescan_dial_title)
                    .setMessage(rescanString)
                    .setPositiveButton(R.string.ok, (dialog, id) -> {
                        WalnutApp.getInstance().sendAppStatsHit("PrefRescanSelected");
                        WalnutApp.startServiceToReadData(type);
                    })
                    .setNegativeButton(R.string.cancel, null);

            alertDialog.create();
            alertDialog.show();
            return true;
        }
    };

    /**
     * Called once from onCreate. Any missing key makes findPreference return null, and the
     * following call on that result throws.
     */
    private void onStartMoved() {
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.registerOnSharedPreferenceChangeListener(this);

        mRescanPref = findPreference(getString(R.string.pref_key_rescan));
        mRescanPref.setOnPreferenceClickListener(reScanClickListener);

        mRescanBetweenDates = findPreference(getString(R.string.pref_key_rescan_dates));
        mRescanBetweenDates.setOnPreferenceClickListener(reScanClickListener);

        // The cast requires the developer key to name a PreferenceCategory in app_misc_prefs.
        PreferenceCategory devCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_developer));
        mReloadPref = findPreference(getString(R.string.pref_key_reload));

        // Removes the reload and rescan entries from the developer category so they are not
        // displayed. The fields still hold the objects, so getKey comparisons in the click
        // listener keep working.
        devCategory.removePreference(mReloadPref);
        devCategory.removePreference(mReloadPref);
        devCategory.removePreference(mRescanPref);
    }

    /**
     * The action is written straight onto the instance, and it outlives recreation only through
     * onSaveInstanceState.
     */
    public static AppPrefMiscFragment newInstance(String action) {
        AppPrefMiscFragment frag = new AppPrefMiscFragment();
        frag.mAction = action;
        return frag;
    }

    @Override
    public void onStart() {
        Log.i(TAG, " ------ onStart ---------");
        super.onStart();
        // Paired with the unregister in onStop, so preference changes are delivered only while the
        // fragment is started.
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        Log.i(TAG, " ------ onStop ---------");
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        // The cast below requires the host to be AppMiscSettingsActivity; any other activity
        // throws ClassCastException here.
        Log.i(TAG, " ------ onResume ---------");
        super.onResume();
        ((AppMiscSettingsActivity) getActivity()).onSectionAttached("Miscellaneous");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, " ------ onActivityCreated ---------");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAction != null) outState.putString("action", mAction);
    }

    /**
     * Reassigned every time showDatesDialog runs; the picker callbacks write the formatted dates
     * into them.
     */
    EditText mStartDateET;
    EditText mEndDateET;

    private void showDatesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.DialogTheme);
        View datesDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_between_dates, null);

        // The OK lambda reads the calendars through this reference only when OK is clicked, so
        // dates picked after the dialog opens are the ones sent with type 4.
        AppPrefMiscFragment fragment = this;
        builder.setTitle(R.string.pref_rescan_dial_title)
                .setMessage(getString(R.string.pref_rescan_dial_msg_dates))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    WalnutApp.getInstance().sendAppStatsHit("PrefRescanSelected", "BetweenDates", 1L);
                    WalnutApp.startServiceToReadDataBetweenDates(4, fragment.mStartCal, fragment.mEndCal);
                })
                .setNegativeButton(R.string.cancel, null);

        builder.setView(datesDialog);

        LinearLayout startCalLL = (LinearLayout) datesDialog.findViewById(R.id.from_calendar_ll);
        LinearLayout endCalLL = (LinearLayout) datesDialog.findViewById(R.id.to_calendar_ll);
        mStartDateET = (EditText) datesDialog.findViewById(R.id.start_date);
        mEndDateET = (EditText) datesDialog.findViewById(R.id.end_date);

        // Both calendars pass through the DateTimeUtil day helpers before their dates are shown,
        // so each opening starts from whatever dates were picked last.
        Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
        Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);

        mEndDateET.setText(Util.DateTimeUtil.getFormattedDateString(mEndCal));
        mStartDateET.setText(Util.DateTimeUtil.getFormattedDateString(mStartCal));

        // The row layout and its EditText share a listener, so tapping either one opens the same
        // picker.
        startCalLL.setOnClickListener(mStartCalClickListener);
        endCalLL.setOnClickListener(mEndCalClickListener);
        mStartDateET.setOnClickListener(mStartCalClickListener);
        mEndDateET.setOnClickListener(mEndCalClickListener);

        builder.show();
    }

    /**
     * Opens on the date currently held in mStartCal. After a pick, the callback applies the
     * beginning-of-day helper before refreshing the text.
     */
    View.OnClickListener mStartCalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int year = mStartCal.get(Calendar.YEAR);
            int month = mStartCal.get(Calendar.MONTH);
            int day = mStartCal.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog picker = new DatePickerDialog(getActivity(),
                    Util.getDatePickerDialogTheme(),
                    (DatePicker view, int syear, int smonthOfYear, int sdayOfMonth) -> {
                        mStartCal.set(Calendar.YEAR, syear);
                        mStartCal.set(Calendar.MONTH, smonthOfYear);
                        mStartCal.set(Calendar.DAY_OF_MONTH, sdayOfMonth);
                        Util.DateTimeUtil.setTimeToBeginningOfDay(mStartCal);
                        mStartDateET.setText(Util.DateTimeUtil.getFormattedDateString(mStartCal));
                    }, year, month, day);

            // Earliest selectable start date is January 1970; latest is the current end date
            DatePicker datePicker = picker.getDatePicker();
            // Keeps today's day of month and time, with only the month and year replaced, until
            // the month helper adjusts it.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.YEAR, 1970);
            Util.DateTimeUtil.setTimeToBeginningOfMonth(calendar);
            datePicker.setMinDate(calendar.getTimeInMillis());
            // The upper limit is the current end instant, so the start cannot be moved past the
            // chosen end.
            datePicker.setMaxDate(mEndCal.getTimeInMillis());
            // The colours are set in the show listener because getButton returns null until the
            // dialog has been shown and its buttons exist.
            picker.setOnShowListener((DialogInterface dialog) -> {
                Button posButton = picker.getButton(DatePickerDialog.BUTTON_POSITIVE);
                posButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));

                Button negButton = picker.getButton(DatePickerDialog.BUTTON_NEGATIVE);
                negButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
            });
            picker.show();
        }
    };

    /**
     * The mirror of the start picker. It opens on mEndCal's date and applies the end-of-day helper
     * after updating the text.
     */
    View.OnClickListener mEndCalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int year = mEndCal.get(Calendar.YEAR);
            int month = mEndCal.get(Calendar.MONTH);
            int day = mEndCal.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog picker = new DatePickerDialog(getActivity(),
                    Util.getDatePickerDialogTheme(),
                    (DatePicker view, int syear, int smonthOfYear, int sdayOfMonth) -> {
                        mEndCal.set(Calendar.YEAR, syear);
                        mEndCal.set(Calendar.MONTH, smonthOfYear);
                        mEndCal.set(Calendar.DAY_OF_MONTH, sdayOfMonth);
                        mEndDateET.setText(Util.DateTimeUtil.getFormattedDateString(mEndCal));
                        Util.DateTimeUtil.setTimeToEndofDay(mEndCal);
                    }, year, month, day);

            // End date must lie between the start date and now
            DatePicker datePicker = picker.getDatePicker();
            // The lower limit is the start instant, and the upper limit is the moment this picker
            // opens, so the end can precede neither the start nor that moment.
            datePicker.setMinDate(mStartCal.getTimeInMillis());
            datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
            picker.setOnShowListener((DialogInterface dialog) -> {
                Button posButton = picker.getButton(DatePickerDialog.BUTTON_POSITIVE);
                posButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));

                Button negButton = picker.getButton(DatePickerDialog.BUTTON_NEGATIVE);
                negButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
            });
            picker.show();
        }
    };
}
