package com.evdevio.walnut.app.upi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.Map;

public class UPIQrGeneratorActivity extends AppCompatActivity {
    private static final String TAG = UPIRegistrationActivity.class.getSimpleName();

    private static final String VPA_KEY = "vpa";

    private TextView mName, mNumber, mUPIHandle, mEmail, mAmountTV;
    private ImageView mQrCode;
    private NumberFormat mNf;

    private View mDivider;

    private String mVPA;
    /**
     * Amount text as typed in the dialog, commas included; null until DONE is pressed, and not
     * kept in saved state.
     */
    private String mAmountStr;

    private SharedPreferences mSp;
    /**
     * Non-null only while the amount dialog is open; the dismiss listener clears it, so at most
     * one dialog exists at a time.
     */
    private AlertDialog mDialog;
    private DBHelper mDBHelper;

    /**
     * The VPA may be null or empty; onCreate then falls back to the default VPA from the database.
     */
    public static Intent launchIntent(Context context, String vpa) {
        Intent processOTPIntent = new Intent(context, UPIQrGeneratorActivity.class);
        processOTPIntent.putExtra(VPA_KEY, vpa);
        return processOTPIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upi_qr_generator);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkUPI));
        }

        Toolbar appbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(appbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Saved state wins over the intent, so a VPA that was filled in from the default on first
        // launch is reused after recreation.
        if (savedInstanceState == null) {
            mVPA = getIntent().getStringExtra(VPA_KEY);
        } else {
            mVPA = savedInstanceState.getString(VPA_KEY);
        }

        mNf = WalnutApp.getInstance().getCurrencyNumberFormat();
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        mDBHelper = WalnutApp.getInstance().getDbHelper();

        mName = (TextView) findViewById(R.id.UPI_QR_Gen_Name);
        mNumber = (TextView) findViewById(R.id.UPI_QR_Gen_Number);
        mUPIHandle = (TextView) findViewById(R.id.UPI_QR_Gen_Email);
        mEmail = (TextView) findViewById(R.id.UPI_QR_Gen_Email_Google);
        mAmountTV = (TextView) findViewById(R.id.UPI_QR_Gen_Amount);
        mDivider = findViewById(R.id.UPI_QR_Gen_Divider);

        mQrCode = (ImageView) findViewById(R.id.UPI_QR_Gen_Qr_Code);

        // When registration is incomplete the activity finishes here, so the views are never
        // filled and updateQRCode never runs.
        if (UPIUtil.isUPIRegistrationComplete(this)) {
            UPIAccount ua = mDBHelper.getDefaultUPIAccount();
            if (ua != null) {
                mName.setText(Util.toCamelCaseName(ua.getName()));
            } else {
                mName.setText(mSp.getString("Pref-Owner-Name", null));
            }
            String accountName = mSp.getString("Pref-AccountName", null);
            if (accountName != null) {
                mEmail.setText(accountName);
            }

            mNumber.setText(UPIUtil.getUPIVerifiedPhoneNumber(this));

            if (TextUtils.isEmpty(mVPA)) {
                mVPA = mDBHelper.getDefaultVpa().getVirtualAddress();
            }

            // updateQRCode reads the VPA back from this view, so the text must be set before the
            // first call.
            mUPIHandle.setText(mVPA);

            updateQRCode();
        } else {
            Toast.makeText(this, "Not on-boarded on UPI", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Parses mAmountStr with commas removed: empty text gives 0 and unparsable text gives -1, and
     * any value below 1 hides the amount row. For example "1,250.5" parses to 1250.5 and is shown
     * through the currency format. The link gets mAmountStr as typed, not the parsed number.
     */
    private void updateQRCode() {
        double amountFl;
        if (!TextUtils.isEmpty(mAmountStr)) {
            try {
                amountFl = Double.parseDouble(mAmountStr.replace(",", ""));
            } catch (NumberFormatException e) {
                Log.d(TAG, "updateQRCode Invalid number " + mAmountStr);
                amountFl = -1;
            }
        } else {
            amountFl = 0f;
        }

        if (amountFl < 1) {
            mDivider.setVisibility(View.GONE);
            mAmountTV.setVisibility(View.GONE);
        } else {
            mDivider.setVisibility(View.VISIBLE);
            mAmountTV.setText(mNf.format(amountFl));
            mAmountTV.setVisibility(View.VISIBLE);
        }

        QRCodeWriter writer = new QRCodeWriter();
        try {
            String qrText = toUPIUri(mUPIHandle.getText().toString(), mName.getText().toString(), mAmountStr).toString();
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Level H is the highest error correction, so the code can still be read when the logo
            // drawn later covers its centre.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            // 280dp converted to pixels for the current density (560px at density 2), used for
            // both sides of the square.
            int whiteSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());

            BitMatrix bitMatrix = writer.encode(qrText, BarcodeFormat.QR_CODE, whiteSpace, whiteSpace, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel. Each matrix cell is copied to one pixel, black when
            // set and white otherwise.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            // The UPI logo drawable rendered as a 100 by 39 bitmap, to be placed on top of the QR
            // image.
            Bitmap concatenateBitmap = WalnutResourceFactory
                    .drawableToBitmapWithSize(UPIQrGeneratorActivity.this, getResources().getDrawable(R.drawable.ic_upi_white), 100, 39);

            concatenateBitmap = mergeBitmaps(concatenateBitmap, bmp);

            mQrCode.setImageBitmap(concatenateBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new bitmap with the size and config of bitmap, drawn at the origin, with overlay
     * centred on it. For a 560px code and a 100-wide logo, x = (560 - 100) / 2 = 230. Integer
     * division rounds odd margins down, and an overlay larger than the base gets negative offsets
     * and is clipped.
     */
    private Bitmap mergeBitmaps(Bitmap overlay, Bitmap bitmap) {

        int height = bitmap.getHeight();
        Bitmap combined = Bitmap.createBitmap(bitmap.getWidth(), height, bitmap.getConfig());

        Canvas canvas = new Canvas(combined);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        canvas.drawBitmap(bitmap, new Matrix(), null);

        int centreX = (canvasWidth - overlay.getWidth()) / 2;
        int centreY = (canvasHeight - overlay.getHeight()) / 2;

        canvas.drawBitmap(overlay, centreX, centreY, null);

        return combined;
    }

    public Uri toUPIUri(String vpa, String name, String amount) {
        String uri = "upi://pay?pa=" + vpa + "&";
        uri += "pn=" + name;

        if (!TextUtils.isEmpty(amount)) {
            uri += "&am=" + amount;
        }

        return Uri.parse(uri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "------- onCreateOptionsMenu------- ");

        // Skips inflating the menu when the activity is already finishing, such as after the
        // registration check in onCreate.
        if (isFinishing()) {
            return super.onCreateOptionsMenu(menu);
        }

        getMenuInflater().inflate(R.menu.options_menu_qr_generator, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_set_amount:
                showAmountDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAmountDialog() {
        // A second tap while the dialog is open does nothing.
        if (mDialog != null) {
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.merchant_dialog, null);

        EditText amountET = (EditText) dialogView.findViewById(R.id.etAmountD);
        // Allows at most 7 digits before the decimal point and 2 after it.
        amountET.addTextChangedListener(new AmountChangeListener(amountET, 7, 2));

        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        dialogbuilder.setView(dialogView)
                .setPositiveButton("DONE", (dialog, which) -> {
                    if (!TextUtils.isEmpty(amountET.getText().toString())) {
                        mAmountStr = amountET.getText().toString();
                        updateQRCode();
                    }
                });

        mDialog = dialogbuilder.create();
        // Clearing the field on dismiss lets the menu item open a fresh dialog later.
        mDialog.setOnDismissListener(dialog -> mDialog = null);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // The dialog is shown before setText and enableDialogButton, because AlertDialog buttons
        // do not exist until show.
        mDialog.show();

        // Setting the text fires the listener, which sets the button state; the explicit calls
        // below then set the final state from mAmountStr.
        amountET.setText(mAmountStr);

        if (!TextUtils.isEmpty(mAmountStr)) {
            amountET.setSelection(mAmountStr.length());
            enableDialogButton(true);
        } else {
            enableDialogButton(false);
        }
    }

    /**
     * Needs mDialog to be non-null and already shown.
     */
    private void enableDialogButton(boolean enabled) {
        Button posButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setEnabled(enabled);
    }

    /**
     * onTextChanged cuts the text to the digit limits and rewrites it in place. afterTextChanged
     * then checks the amount against 1 and the UPI maximum and toggles DONE.
     */
    private class AmountChangeListener implements TextWatcher {

        private EditText amountET;
        private int dBefore;
        private int dAfter;

        public AmountChangeListener(EditText amountET, int dBefore, int dAfter) {
            this.amountET = amountET;
            this.dAfter = dAfter;
            this.dBefore = dBefore;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //NOOP
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String userInput = s.toString().trim();

            boolean isUpdatedString = false;
            int cursorPosition = 0;

            // Case with digits after a point. With limits 7 and 2, "123.456" becomes "123.45" and
            // is flagged for rewrite.
            if (!userInput.endsWith(".") && userInput.contains(".")) {
                String beforeDecimalStr = userInput.split("\\.")[0];
                String afterDecimalStr = userInput.split("\\.")[1];
                boolean afterRemoved = false;

                if (afterDecimalStr.length() > dAfter) {
                    afterDecimalStr = afterDecimalStr.substring(0, dAfter);
                    afterRemoved = true;
                }

                if (beforeDecimalStr.length() > dBefore) {
                    beforeDecimalStr = beforeDecimalStr.substring(0, dBefore);
                    isUpdatedString = true;
                } else {
                    isUpdatedString = afterRemoved;
                }

                userInput = beforeDecimalStr + "." + afterDecimalStr;

                // If the cursor is at or past the untrimmed length, it steps back one to match the
                // removed character. For "123.456", 3 + 2 + 2 = 7, so a cursor at 7 moves to 6.
                int lastTyped = amountET.getSelectionEnd();
                if (lastTyped >= beforeDecimalStr.length() + afterDecimalStr.length() + 2) {
                    cursorPosition = lastTyped - 1;
                } else {
                    cursorPosition = lastTyped;
                }
            } else if (userInput.length() > dBefore) {

                // "12345678." becomes "1234567.", so the point is kept after the integer part is
                // cut.
                if (userInput.endsWith(".")) {
                    if (userInput.split("\\.")[0].length() > dBefore) {
                        userInput = userInput.substring(0, dBefore) + ".";
                        isUpdatedString = true;
                        cursorPosition = amountET.getSelectionStart();
                    }
                } else {
                    // "12345678" becomes "1234567", and the cursor moves back by the removed
                    // digit.
                    userInput = userInput.substring(0, dBefore);
                    isUpdatedString = true;
                    cursorPosition = amountET.getSelectionStart() - 1;
                }
            }

            // The text is rewritten only when it changed. setText fires this watcher again, but
            // the trimmed text is already within the limits, so that second pass makes no change.
            if (isUpdatedString) {
                amountET.setText(userInput);
                // The cursor is clamped to the new text length, so setSelection never gets an
                // index past the end.
                if (cursorPosition < amountET.length()) {
                    amountET.setSelection(cursorPosition);
                } else {
                    amountET.setSelection(amountET.length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Empty or unparsable text gives -1, which leaves DONE disabled.
            String amountStr = s.toString();
            double amount;
            try {
                amount = Double.parseDouble(amountStr.replace(",", ""));
            } catch (NumberFormatException e) {
                Log.d(TAG, "Invalid number " + s);
                amount = -1;
            }

            // Above the UPI maximum, an error tinted with colorAccent is shown, with the limit cut
            // to a whole number of rupees.
            if (amount > UPIUtil.getUPIMaxTxnLimit(UPIQrGeneratorActivity.this)) {
                String errMsg = "<font color=\"" + getResources().getColor(R.color.colorAccent) + "\">";
                errMsg += "Amount cannot be greater than ₹" + (int) (UPIUtil.getUPIMaxTxnLimit(UPIQrGeneratorActivity.this));
                errMsg += "</font>";
                amountET.setError(Html.fromHtml(errMsg));
            }

            // DONE is enabled only when 1 <= amount <= the maximum. With a 100000 limit,
            // "100000.01" is rejected and "1" is accepted.
            if (amount < 1
                    || (amount > UPIUtil.getUPIMaxTxnLimit(UPIQrGeneratorActivity.this))) {
                enableDialogButton(false);
            } else {
                enableDialogButton(true);
                amountET.setError(null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the VPA is saved; the amount and any open dialog are lost on recreation.
        outState.putString(VPA_KEY, mVPA);
    }

    private View.OnClickListener mHomeClickListener = v -> finish();
}
