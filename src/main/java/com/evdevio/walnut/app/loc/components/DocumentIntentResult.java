/*
 * Turns a scanner activity's result Intent into an immutable holder for barcode fields and up to
 * three locally stored document images. parseActivityResult reads the "SCAN_RESULT..." extras and
 * the image-path extras, wraps each non-empty path in a LoanApplication.Document with status 1,
 * and passes everything to the constructor. The constructor builds AadharData from the scanned
 * text only when that text is non-empty. Getters then expose the documents, the parsed data and
 * the card type, and toString prints every field for logging.
 */
package com.evdevio.walnut.app.loc.components;

import android.content.Intent;
import android.text.TextUtils;

import com.evdevio.walnut.app.components.Log;

/**
 * <p>Encapsulates the result of a document scan.</p>
 */
public class DocumentIntentResult {

    private static final String TAG = "DocumentIntentResult";

    /**
     * Null when the intent carried no orientation extra, because parseActivityResult maps its
     * Integer.MIN_VALUE default to null.
     */
    private final Integer orientation;
    private final String errorCorrectionLevel;
    private final String barcodeImagePath;
    private final LoanApplication.Document userPhoto;
    private final LoanApplication.Document aadharFrontDocument;
    private final LoanApplication.Document aadharBackDocument;
    private final String contents;
    private final String formatName;
    private final byte[] rawBytes;

    /**
     * Not final because it is assigned only when the scanned contents are non-empty; otherwise it
     * stays null, so callers of getAadharData must handle null.
     */
    private AadharData aadharData;
    private final int aadharCardType;

    /**
     * Produces an empty result: every reference field is null, aadharData stays null because
     * contents is null, and the card type is -1.
     */
    DocumentIntentResult() {
        this(null, null, null, null, null, null, null, null, null, -1);
    }

    DocumentIntentResult(String contents,
                         String formatName,
                         byte[] rawBytes,
                         Integer orientation,
                         String errorCorrectionLevel,
                         String barcodeImagePath,
                         LoanApplication.Document userPhoto,
                         LoanApplication.Document aadharFrontDocument,
                         LoanApplication.Document aadharBackDocument,
                         int aadharCardType) {
        this.contents = contents;
        this.formatName = formatName;
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.barcodeImagePath = barcodeImagePath;
        this.userPhoto = userPhoto;
        this.aadharFrontDocument = aadharFrontDocument;
        this.aadharBackDocument = aadharBackDocument;
        // TextUtils.isEmpty treats null and "" alike, so AadharData is never built from missing or
        // empty text.
        if(!TextUtils.isEmpty(contents)) {
            aadharData = new AadharData(contents);
        }
        this.aadharCardType = aadharCardType;
    }

    /**
     * @return the document of the user's image
     */
    public LoanApplication.Document getUserPhoto() {
        return userPhoto;
    }

    /**
     * @return the document of the user's aadhar front image
     */
    public LoanApplication.Document getAadharFrontDocument() {
        return aadharFrontDocument;
    }

    /**
     * @return the document of the user's aadhar back image
     */
    public LoanApplication.Document getAadharBackDocument() {
        return aadharBackDocument;
    }

    /**
     * @return the aadhar data of card
     */
    public AadharData getAadharData() {
        // Logs the whole parsed data through its string form on every call.
        Log.d(TAG, "returning aadhar data " + aadharData);
        return aadharData;
    }

    /**
     * @return the aadhar card type
     */
    public int getAadharCardType() {
        return aadharCardType;
    }


    /**
     * @return the parsed scan result, or null if the intent is null
     */
    public static DocumentIntentResult parseActivityResult(Intent intent) {
        if(intent == null) {
            return null;
        }
        String contents = intent.getStringExtra("SCAN_RESULT");
        String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
        byte[] rawBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTES");
        // The Integer.MIN_VALUE default separates a missing extra from a real orientation of 0.
        // With no extra, the value is MIN_VALUE and becomes null; with 90, it stays 90.
        int intentOrientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
        Integer orientation = intentOrientation == Integer.MIN_VALUE ? null : intentOrientation;
        String errorCorrectionLevel = intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
        String barcodeImagePath = intent.getStringExtra("SCAN_RESULT_IMAGE_PATH");

        String userImagePath = intent.getStringExtra("ExtraUserPhoto");
        String aadharFrontIMagePath = intent.getStringExtra("ExtraAadharFront");
        String aadharBackIMagePath = intent.getStringExtra("ExtraAadharBack");
        // A missing card type stays Integer.MIN_VALUE rather than becoming null or the -1 used by
        // the no-argument constructor, so callers must check for that value.
        int aadharCardType = intent.getIntExtra("ExtraAadharFull", Integer.MIN_VALUE);

        LoanApplication.Document userPhoto = null;
        // A Document is created only for a non-empty path, so a null or "" extra leaves the
        // document null. The same rule is repeated for the front and back images below.
        if(!TextUtils.isEmpty(userImagePath)) {
            userPhoto = new LoanApplication.Document();
            userPhoto.setLocalUrl(userImagePath);
            userPhoto.setStatus(1);
        }

        LoanApplication.Document aadharFrontDocument = null;
        if(!TextUtils.isEmpty(aadharFrontIMagePath)) {
            aadharFrontDocument = new LoanApplication.Document();
            aadharFrontDocument.setLocalUrl(aadharFrontIMagePath);
            aadharFrontDocument.setStatus(1);
        }

        LoanApplication.Document aadharBackDocument = null;
        if(!TextUtils.isEmpty(aadharBackIMagePath)) {
            aadharBackDocument = new LoanApplication.Document();
            aadharBackDocument.setLocalUrl(aadharBackIMagePath);
            aadharBackDocument.setStatus(1);
        }

        Log.d(TAG, "aadhar contents " + contents);
        return new DocumentIntentResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel, barcodeImagePath, userPhoto, aadharFrontDocument, aadharBackDocument, aadharCardType);
    }

    @Override
    public String toString() {
        // A null rawBytes array is reported as 0 bytes instead of throwing.
        int rawBytesLength = rawBytes == null ? 0 : rawBytes.length;
        return "Format: " + formatName +
                "\nContents: " + contents +
                "\nRaw bytes: (" + rawBytesLength + " bytes)" +
                "\nOrientation: " + orientation +
                "\naadharCardType: " + aadharCardType +
                "\nEC level: " + errorCorrectionLevel +
                "\nBarcode image: " + barcodeImagePath +
                "\nuser photo: " + userPhoto +
                "\naadhar front image: " + aadharFrontDocument +
                "\naadhar back image: " + aadharBackDocument +
                "\nAadhar data: " + aadharData;
    }

}
