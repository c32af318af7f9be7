/*
 * Writes identity document images and raw JPEG bytes into the app's cache directory, with small
 * helpers to locate, decode, test and delete such files. Generated names are the document name, an
 * underscore, the current time in milliseconds and ".jpg", so a selfie saved at time T is
 * userphoto_T.jpg.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageManager {
    final private static String TAG = StorageManager.class.getSimpleName();

    public static File saveSelfie(Context context, Bitmap bitmapToSave) {
        String fileName = getDocumentPath("userphoto");
        return saveDocument(context, bitmapToSave, fileName);
    }

    public static File saveAadharFront(Context context, Bitmap bitmapToSave) {
        String fileName = getDocumentPath("aadhar_front");
        return saveDocument(context, bitmapToSave, fileName);
    }

    public static File saveAadharBack(Context context, Bitmap bitmapToSave) {
        String fileName = getDocumentPath("aadhar_back");
        return saveDocument(context, bitmapToSave, fileName);
    }

    private static String getDocumentPath(String documentName) {
        long dateTime = System.currentTimeMillis();
        return documentName +"_"+ dateTime + ".jpg";
    }

    /**
     * Replaces any file with the same name, writes the bitmap as a JPEG at quality 100 and returns
     * the file. If closing the stream fails the file is still returned; if the stream cannot be
     * opened the result is null.
     */
    private static File saveDocument(Context context, Bitmap bitmapToSave, String fileName) {
        try {
            File file = new File(context.getCacheDir(), fileName);
            if(file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Writes the bytes unchanged under the name the caller gives; an error while opening, writing
     * or closing returns null.
     */
    public static File saveRawJpeg(Context context, byte[] data, String fileName) {
        try {
            File file = new File(context.getCacheDir(), fileName);
            if(file.exists()) {
                file.delete();
            }
            OutputStream output = new FileOutputStream(file);
            output.write(data);
            output.close();
            return file;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Builds a cache file location for the given document type
    public static File restoreDocumentLocation(Context context, int doc) {
        // The name takes the current time, so each call gives a new path rather than the path of
        // an earlier save. Codes other than 0, 1 and 2 give null.
        String documentName = getDocName(doc);
        if(TextUtils.isEmpty(documentName)) return null;
        String filePath = getDocumentPath(documentName);
        File file = new File(context.getCacheDir(), filePath);
        return file;
    }

    // 0 : selfie, 1 : aadhar front, 2 : aadhar back
    private static String getDocName(int doc) {
        String documentName = null;
        switch (doc) {
            case 0:
                documentName = "userphoto";
                break;

            case 1:
                documentName = "aadhar_front";
                break;

            case 2:
                documentName = "aadhar_back";
                break;
        }
        return documentName;
    }

    public static Bitmap getImageBitmap(String imagePath) {
        // Passes 256 to ImageApi's sampled decode.
        Bitmap bitmap = ImageApi.decodeSampledBitmapFromFile(imagePath, 256);
        return bitmap;
    }

    /**
     * Null or empty names count as missing. The name is used as a full path and is not looked up
     * in the cache directory.
     */
    public static boolean exists(String fileName) {
        if(!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            return file.exists();
        }
        return false;
    }

    /**
     * Does nothing for null or empty names or for files that do not exist.
     */
    public static void delete(String fileName) {
        if(!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if(file.exists()) {
                file.delete();
            }
        }
    }
}
