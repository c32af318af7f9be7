package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMConversionRate;
import com.evdevio.walnut.app.components.CameraPermissionModel;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.StoragePermissionModel;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.network.HybridMerchantSearch;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShowTxnActivity extends AppCompatActivity
        implements DialogInterface.OnCancelListener, WalnutApp.WalnutConnectionCallbacks, HybridMerchantSearch.WalnutSearchCallbacks, OnMapReadyCallback {

    private LinearLayout mMapContainer;
    private Location mLocation;
    private GoogleMap mMap;

    private TextView mPosTV, mAmountTV, mCurrencyAmountTV, mDateTV;
    private EditText amountET, amtConversionRate, mPosNameET;
    private TextInputLayout amountTIL;
    private TextView totalAmountTv;
    private Button cancelBtn;
    private Button doneBtn;
    EditText txnDateTimeET;
    private LinearLayout txnDateTimeContainerLL;

    Calendar txnCal;

    // Lets the user pick a new date and then a new time for the transaction being edited
    View.OnClickListener mEditDateTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new DatePickerDialog(ShowTxnActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    // Only year, month and day change here. The hour, minute and seconds already
                    // in txnCal stay until the time picker sets hour and minute. DatePicker gives
                    // a zero-based month, the same as Calendar expects.
                    txnCal.set(year, month, dayOfMonth);
                    new TimePickerDialog(ShowTxnActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            txnCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            txnCal.set(Calendar.MINUTE, minute);
                            txnDateTimeET.setText(Util.DateTimeUtil.getTxnFormattedDate(txnCal));
                        }
                    }, txnCal.get(Calendar.HOUR_OF_DAY), txnCal.get(Calendar.MINUTE), false).show();
                }
            }, txnCal.get(Calendar.YEAR), txnCal.get(Calendar.MONTH), txnCal.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    protected RequestPermissionResultListener mPermissionResultListener = null;

    private DBHelper mDBHelper;
    Transaction txn = null;
    private File mPhotoFile;
    private boolean saveTxn = false;
    private String mAction;
    private boolean isTxnOnline = false;
    private SharedPreferences sp;
    private AlertDialog mEditDialog;
    private boolean mDoTxnCheckinLater = false;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        MapsInitializer.initialize(this);

        // With a place id, the details are fetched by searchPlaces and no map is drawn here.
        if (getPlaceId() != null) {
            String mapApiKey = this.getResources().getString(R.string.google_places_api_key);
            StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/details/json?key=" + mapApiKey);

            sb.append("&placeid=").append(getPlaceId());
            searchPlaces(sb.toString());
        } else {
            // A location at exactly (90.0, 90.0) counts as absent. The place location is used
            // before the transaction's own location.
            if (txn.getPlaceLocation() != null && (txn.getPlaceLocation().getLatitude() != 90.0 || txn.getPlaceLocation().getLongitude() != 90.0)) {
                mLocation = txn.getPlaceLocation();
            } else if (txn.getLocation() != null && (txn.getLocation().getLatitude() != 90.0 || txn.getLocation().getLongitude() != 90.0)) {
                mLocation = txn.getLocation();
            }

            // The map is shown only for offline transactions that have a location. Otherwise the
            // container is hidden.
            if (mLocation != null && !isTxnOnline) {
                mMap.clear();
                mMapContainer.setVisibility(View.VISIBLE);
                mMap.setMyLocationEnabled(false);
                // The map is a static preview: no my-location layer and no gestures.
                mMap.getUiSettings().setAllGesturesEnabled(false);

                LatLng latlng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14.0f));
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latlng);
                mMap.addMarker(markerOptions);
            } else {
                mMapContainer.setVisibility(View.GONE);
            }
        }
    }

    private void showTxnEditDialog(final boolean focusConversionRate) {
        View txnEditDialog = LayoutInflater.from(ShowTxnActivity.this).inflate(R.layout.txn_edit_dialog, null);
        mPosNameET = (EditText) txnEditDialog.findViewById(R.id.txneditdlg_posname_et);
        amountET = (EditText) txnEditDialog.findViewById(R.id.txneditdlg_amount_et);
        amtConversionRate = (EditText) txnEditDialog.findViewById(R.id.txneditdlg_convertrate_et);
        totalAmountTv = (TextView) txnEditDialog.findViewById(R.id.txneditdlg_amount);
        cancelBtn = (Button) txnEditDialog.findViewById(R.id.txneditdlg_cancel_btn);
        doneBtn = (Button) txnEditDialog.findViewById(R.id.txneditdlg_done_btn);
        amountTIL = (TextInputLayout) txnEditDialog.findViewById(R.id.txneditdlg_amount_til);

        txnDateTimeContainerLL = (LinearLayout) txnEditDialog.findViewById(R.id.txneditdlg_txn_date_time_container);
        txnDateTimeET = (EditText) txnEditDialog.findViewById(R.id.txneditdlg_txn_date_time_et);

        // txnCal is the working copy changed by the date and time pickers. It is rebuilt from the
        // transaction each time the dialog opens, so choices from a cancelled dialog never carry
        // over.
        txnCal = Calendar.getInstance();
        txnCal.setTime(txn.getTxnDate());

        Calendar txnCalEditDisplay = Calendar.getInstance();
        txnCalEditDisplay.setTime(txn.getTxnDate());
        txnDateTimeET.setText(Util.DateTimeUtil.getTxnFormattedDate(txnCalEditDisplay));

        txnDateTimeET.setOnClickListener(mEditDateTimeClickListener);
        txnDateTimeContainerLL.setOnClickListener(mEditDateTimeClickListener);

        mPosNameET.setText(getPlaceName());
        mPosNameET.setSelection(getPlaceName().length());

        // A non-zero currency amount means the field edits the foreign amount, which is later
        // multiplied by the rate. Otherwise it edits the base amount directly.
        if (txn.getCurrencyAmount() != 0.0) {
            if (txn.isForeignCurrencyTxn() && !TextUtils.isEmpty(txn.getCurrencySymbol())) {
                amountTIL.setHint("Amount (" + txn.getCurrencySymbol() + ")");
            }
            amountET.setText(String.format("%.2f", txn.getCurrencyAmount()));
        } else {
            amountET.setText(String.format("%.2f", txn.getAmount()));
        }

        // The rate is shown with four decimals, the precision the rate watcher allows.
        amtConversionRate.setText(String.format("%.4f", txn.getConversionRate()));
        totalAmountTv.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(txn.getAmount()));

        if (focusConversionRate) {
            amtConversionRate.requestFocus();
        }

        TextWatcher amountTW = new TextWatcher() {

            double amount = 0, conversionRate = 1.0, total = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean maxTwoDecimalPlaces = false;

                String text = s.toString().trim();
                int cursorPosition = 0;
                String integerPart = "", decimalPart = "";

                // A trailing "." is left as is so the user can still type the decimals. Only text
                // that already has digits after the dot is trimmed.
                if (text.endsWith(".")) {

                } else {
                    if (text.contains(".")) {
                        String split[] = text.split("\\.");
                        integerPart = split[0];
                        decimalPart = split[1];

                        // Keep at most two decimal places. This matches the 9999999.99 limit
                        // checked on Done.
                        if (decimalPart.length() > 2) {
                            decimalPart = decimalPart.substring(0, 2);
                            maxTwoDecimalPlaces = true;
                        }

                        text = integerPart + "." + decimalPart;
                        cursorPosition = amountET.getSelectionEnd();

                        // If the caret was past the end of the shortened text (integer part, dot
                        // and decimals), move it back one. Example: "12.345" with the caret at 6
                        // becomes "12.34"; 2 + 2 + 2 = 6, so the caret moves to 5, the new end.
                        if (cursorPosition >= (integerPart.length() + decimalPart.length() + 2)) {
                            cursorPosition--;
                        }
                    }
                }

                if (maxTwoDecimalPlaces) {
                    // Calling setText here re-enters this watcher. The second pass sees at most
                    // two decimals and changes nothing, so the recursion stops after one level.
                    amountET.setText(text);
                    if (cursorPosition < amountET.length()) {
                        amountET.setSelection(cursorPosition);
                    } else {
                        amountET.setSelection(amountET.length());
                    }
                }

                amount = getAmount(text);
                conversionRate = getConversionRate(amtConversionRate.getText().toString());
                total = amount * conversionRate;
                totalAmountTv.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(total));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        TextWatcher conversionRateTW = new TextWatcher() {

            double amount = 0, conversionRate = 1.0, total = 0;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean textModified = false;

                String text = s.toString().trim();
                int cursorPosition = 0;
                String integerPart = "", decimalPart = "";

                // At most three integer digits and four decimal places
                if (!text.endsWith(".") && text.contains(".")) {
                    String split[] = text.split("\\.");
                    integerPart = split[0];
                    decimalPart = split[1];

                    if (decimalPart.length() > 4) {
                        decimalPart = decimalPart.substring(0, 4);
                        textModified = true;
                    }

                    if (integerPart.length() > 3) {
                        integerPart = integerPart.substring(0, 3);
                        textModified = true;
                    }

                    text = integerPart + "." + decimalPart;
                    cursorPosition = amtConversionRate.getSelectionEnd();

                    if (cursorPosition >= (integerPart.length() + decimalPart.length() + 2)) {
                        cursorPosition--;
                    }
                } else if (text.length() > 3) {
                    if (text.endsWith(".")) {
                        if (text.split("\\.")[0].length() > 3) {
                            text = text.substring(0, 3) + ".";
                            cursorPosition = amtConversionRate.getSelectionStart();
                            textModified = true;
                        }
                    } else {
                        cursorPosition = amtConversionRate.getSelectionStart() - 1;
                        text = text.substring(0, 3);
                        textModified = true;
                    }
                }

                if (textModified) {
                    amtConversionRate.setText(text);
                    if (cursorPosition < text.length()) {
                        amtConversionRate.setSelection(cursorPosition);
                    } else {
                        // The caret must stay within the new text, so a position past the end
                        // falls back to one before the end.
                        amtConversionRate.setSelection(text.length() - 1);
                    }
                }

                amount = getAmount(text);
                conversionRate = getConversionRate(amtConversionRate.getText().toString());
                total = amount * conversionRate;
                totalAmountTv.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(total));
            }

            public void afterTextChanged(Editable s) {
            }
        };

        amountET.addTextChangedListener(amountTW);
        amtConversionRate.addTextChangedListener(conversionRateTW);

        AlertDialog.Builder builder = new AlertDialog.Builder(ShowTxnActivity.this, R.style.WalnutDialog);
        builder.setView(txnEditDialog);
        mEditDialog = builder.show();
        // A check-in held back while the dialog was open runs once when it closes, by either
        // Cancel or Done. The flag is then cleared so it cannot run twice.
        mEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mDoTxnCheckinLater) {
                    doTxnCheckin(txn, true);
                    mDoTxnCheckinLater = false;
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditDialog.dismiss();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPlaceName = mPosNameET.getText().toString().trim();

                // Checks run in order: empty fields first, then zero, then upper limits. An
                // unparsable rate reads as 0 and gets the "greater than 0" error.
                if (newPlaceName.isEmpty()) {
                    mPosNameET.setError("Enter place name");
                } else if (amountET.getText().toString().isEmpty()) {
                    amountET.setError("Enter amount");
                } else if (amtConversionRate.getText().toString().isEmpty()) {
                    amtConversionRate.setError("Should be greater than 0");
                } else {
                    double amount = getAmount(amountET.getText().toString());
                    double conversionRate = getConversionRate(amtConversionRate.getText().toString());

                    if (amount == 0) {
                        amountET.setError("Invalid amount 0");
                    } else if (conversionRate == 0) {
                        amtConversionRate.setError("Should be greater than 0");
                    } else if (amount > 9999999.99) {
                        amountET.setError("Should be less than 10000000");
                    } else if (conversionRate > 999.9999) {
                        amtConversionRate.setError("Should be less than 1000");
                    } else {
                        if (amount != 0) {
                            updateTransactionData(newPlaceName, amount, txnCal.getTime(), conversionRate);

                            if (focusConversionRate) {
                                // The rate is cut to a whole number for the stats hit. Example:
                                // 83.25 is sent as 83.
                                WalnutApp.getInstance().sendAppStatsHit("ForeignConversionRateAdded",
                                        txn.getCurrencySymbol(),
                                        (long) conversionRate);
                            }

                            mEditDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns 0 for empty or unparsable text, so callers treat bad input as zero. Only emptiness
     * is checked on the argument; the value parsed is the amount field's current text.
     */
    private double getAmount(String amount) {
        try {
            if (!TextUtils.isEmpty(amount)) {
                return Double.valueOf(amountET.getText().toString());
            }
        } catch (NumberFormatException nfe) {
        }

        return 0;
    }

    /**
     * Same as getAmount: 0 for empty or unparsable input. The value parsed is read from the rate
     * field.
     */
    private double getConversionRate(String conversionRate) {
        try {
            if (!TextUtils.isEmpty(conversionRate)) {
                return Double.valueOf(amtConversionRate.getText().toString());
            }
        } catch (NumberFormatException e) {
        }

        return 0;
    }

    private void updateTransactionData(String posNameStr, double currencyAmount, Date txnDate, double conversionRate) {
        String placeName = txn.getPlaceName();
        if (!TextUtils.equals(txn.getPos(), placeName)) {
            txn.setPlaceAlternateName(txn.getPos());
        } else {
            txn.setPlaceAlternateName(placeName);
        }

        txn.setPlaceName(posNameStr);
        // Transactions of these types that have a POS get the place name underlined.
        if ((txn.getTxnType() == 1
                || txn.getTxnType() == 2
                || txn.getTxnType() == 16) && txn.hasPos()) {
            // The underline span ends at getPlaceName().length(), so toCamelCase must keep the
            // string length or the span range is invalid.
            SpannableString content = new SpannableString(Util.toCamelCase(getPlaceName()));
            content.setSpan(new UnderlineSpan(), 0, getPlaceName().length(), 0);
            mPosTV.setText(content);
        } else {
            mPosTV.setText(Util.toCamelCase(getPlaceName()));
        }

        DecimalFormat twoDecimalPlcsFormat = new DecimalFormat("0.00");

        double amount;

        // A conversion applies for foreign transactions or any rate other than 1.0. Example: 20.00
        // × 83.25 gives an amount of 1665.00, and 20.00 is stored as the currency amount.
        // Otherwise the entered value is the amount and the currency amount stays as it was.
        if (txn.isForeignCurrencyTxn() || conversionRate != 1.0) {
            amount = currencyAmount * conversionRate;
            txn.setCurrencyAmount(currencyAmount);

            if (txn.isForeignCurrencyTxn() && !TextUtils.isEmpty(txn.getCurrencySymbol())) {
                mCurrencyAmountTV.setText(txn.getCurrencySymbol() + " " + twoDecimalPlcsFormat.format(currencyAmount));
            }
        } else {
            amount = currencyAmount;
        }

        txn.setAmount(amount);
        mAmountTV.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(txn.getAmount()));

        txn.setTxnDate(txnDate);
        Calendar txnCal = Calendar.getInstance();
        txnCal.setTime(txn.getTxnDate());

        mDateTV.setText(Util.DateTimeUtil.getTxnFormattedDate(txnCal));
        txn.setConversionRate(conversionRate);

        // The rate is saved per currency only when the screen was opened with the
        // "StaAddConversionRate" action.
        if (TextUtils.equals(mAction, "StaAddConversionRate")) {
            WalnutMConversionRate walnutMConversionRate = new WalnutMConversionRate();
            walnutMConversionRate.setRate(conversionRate);
            walnutMConversionRate.setCurrency(txn.getCurrencySymbol());
            mDBHelper.addOrUpdateConversionRate(walnutMConversionRate);
        }

        setupPrimeContainer();

        // saveTxn records that the transaction was edited. It is set before the database write.
        saveTxn = true;
        mDBHelper.updateTransactionDetails(txn);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        }
    }

    private void showAskForPhotoBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WalnutDialog);

        builder.setTitle("Please note");
        builder.setMessage("Photo backup is turned off");
        builder.setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(ShowTxnActivity.this, AppSettingsActivity.class).setAction("EnablePhotoBackup"));
            }
        });
        builder.setNegativeButton("Cancel", null);

        builder.show();
    }

    public boolean isAvailable(Intent intent) {
        final PackageManager mgr = getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True only if at least one activity resolves the intent with the default category.
        return list != null && list.size() > 0;
    }

    private void launchCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        mPhotoFile = getOutputMediaFile(null);
        if (mPhotoFile != null) {
            // The authority must be the package name plus ".fileprovider", the same as the
            // provider's declared authority. The grant flags let the camera app write to the file.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ShowTxnActivity.this, getApplicationContext().getPackageName() + ".fileprovider", mPhotoFile));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // Camera permission is requested first, then storage. The intent starts only after both
        // are granted. Camera and gallery both use request code 4508.
        if (isAvailable(takePictureIntent)) {
            if (!CameraPermissionModel.getInstance().hasCameraPermission(this)) {
                requestCameraPermission(takePictureIntent);
            } else {
                // Only the latest listener receives permission results, because each request
                // replaces mPermissionResultListener.
                mPermissionResultListener = checkStoragePermission(ShowTxnActivity.this, takePictureIntent, 4508);
            }
        } else {
            Toast.makeText(this, "No Activity found", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestCameraPermission(final Intent takePhotoIntent) {
        CameraPermissionModel cameraPermissionModel = CameraPermissionModel.getInstance();
        mPermissionResultListener = cameraPermissionModel.exitOnDeny(false).checkCameraPermission(ShowTxnActivity.this, getString(R.string.reason_camera_permission_denied), new PermissionModel.PermissionsGrantedListenerHelper() {
            @Override
            public void OnPermissionsGranted() {
                mPermissionResultListener = checkStoragePermission(ShowTxnActivity.this, takePhotoIntent, 4508);
            }
        });
    }

    private void launchGalleryIntent() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhotoIntent.setType("image/*");
        if (isAvailable(pickPhotoIntent)) {
            mPermissionResultListener = checkStoragePermission(ShowTxnActivity.this, pickPhotoIntent, 4508);
        } else {
            Toast.makeText(this, "No Activity found", Toast.LENGTH_SHORT).show();
        }
    }

    public RequestPermissionResultListener checkStoragePermission(final Activity activity, final Intent intent, final int requestCode) {
        return StoragePermissionModel.getInstance().checkStoragePermission(activity, getResources().getString(R.string.reason_photo_permission_denied), new PermissionModel.PermissionsGrantedListenerHelper() {
            @Override
            public void OnPermissionsGranted() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * After permission is granted the photo is shown. The backup prompt appears only if backup is
     * on (default true) and the ask flag is set (default false). The flag is then cleared, so the
     * prompt shows at most once.
     */
    private RequestPermissionResultListener checkStoragePermission(final Activity activity, final Transaction txn) {
        return StoragePermissionModel.getInstance().checkStoragePermission(activity, getResources().getString(R.string.reason_show_photo_permission_denied), new PermissionModel.PermissionsGrantedListenerHelper() {
            @Override
            public void OnPermissionsGranted() {
                showPhoto(txn);
                if (sp.getBoolean(getResources().getString(R.string.photo_backup_enable_state), true)
                        && sp.getBoolean(getResources().getString(R.string.show_txn_needs_to_ask_for_photo_backup), false)) {
                    showAskForPhotoBackupDialog();
                    sp.edit().putBoolean(getResources().getString(R.string.show_txn_needs_to_ask_for_photo_backup), false).apply();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Null when no permission request has been started from this screen. The result is then
        // ignored.
        if (mPermissionResultListener != null) {
            mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
