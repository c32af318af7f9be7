/*
 * Moves receipt-style images between the device and the backend file API, and shrinks bitmaps
 * before they are sent. A download runs on a thread-pool AsyncTask. It decodes the returned bytes
 * into a Bitmap, writes that bitmap to a local path and reports back on the main thread. An upload
 * is synchronous and must run off the main thread. It decodes a local file with sampling, scales
 * it so its longer side is 2048 px, compresses it and attaches it to the WalnutMFile. It then
 * sends the file and returns its bare file name. Errors are logged through this package's Log
 * class and Crashlytics rather than thrown.
 */
package com.evdevio.walnut.app.components;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFile;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageApi {
    private static final String TAG = ImageApi.class.getSimpleName();

    /**
     * Called on the main thread, either with the path that was written and the decoded bitmap, or
     * with both arguments null when any step failed.
     */
    public interface OnDownloadCompleteListener{
        void OnDownloadComplete(String localFilePath, Bitmap bitmap);
    }

    public static void downloadImageAsync(final String serverURL, final String txnUUID, final String localFilePath, final OnDownloadCompleteListener downloadCompleteListener)
    {
         // THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of queueing on the
         // default serial executor. The Bitmap returned by doInBackground is handed to
         // onPostExecute on the main thread.
         new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                WalnutMFile fileMeta = null;
                try {
                    Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();
                    // Blocking backend call. The returned metadata carries both the content type
                    // and the file bytes, which decodeData() unpacks.
                    fileMeta = walnutApiService.file().download(serverURL, txnUUID).execute();

                    if (fileMeta != null) {

                        byte[] fileContent = fileMeta.decodeData();

                        if(fileContent != null && fileContent.length > 0)
                        {
                            // decodeByteArray yields null for bytes that are not a supported image
                            // format. In that case nothing is written and the listener gets nulls.
                            Bitmap photo = BitmapFactory.decodeByteArray(fileContent, 0, fileContent.length);
                            if(photo != null)
                            {
                                FileOutputStream out = null;

                                try {
                                    out = new FileOutputStream(localFilePath);
                                    // Only a content type of exactly "image/png" keeps PNG. Any
                                    // other value, including null, is re-encoded as JPEG at
                                    // quality 100.
                                    if(TextUtils.equals(fileMeta.getContentType(), "image/png"))
                                        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    else
                                        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed write is reported as a failed download even though
                                    // decoding succeeded. The finally block still closes the
                                    // stream first.
                                    return null;
                                } finally {
                                    try {
                                        if (out != null)
                                            out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return photo;
                            }
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    // Argument errors also record the selected account name in Crashlytics before
                    // the exception, which helps tie the failure to a user.
                    Crashlytics.log("Selected Account "+WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(ex);
                    Log.e(TAG, "Error Downloading file ", ex);
                } catch (IOException ex) {
                    Log.e(TAG, "Error Downloading file ", ex);
                }
                return null;
            }

             @Override
             protected void onPostExecute(Bitmap bitmap) {
                 // A null bitmap covers every failure case (no metadata, empty bytes, undecodable
                 // data, write error, API exception), so the listener always receives exactly one
                 // call.
                 if(bitmap != null)
                    downloadCompleteListener.OnDownloadComplete(localFilePath, bitmap);
                 else
                    downloadCompleteListener.OnDownloadComplete(null, null);
             }

         }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request.
     * Example: an 8000x6000 image with a request of 1000 gives 4000/3000 at 1, then 2000/1500 at
     * 2, then 1000/750 at 4. That fails the test, so the result is 4 and the decoded image is
     * about 2000x1500. When the image is already within the request, the result stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        Log.i(TAG, "inSampleSize " + inSampleSize);

        return inSampleSize;
    }
    /**
     * Two-pass decode. The first pass reads only the dimensions, so a huge image is never fully
     * allocated. The second pass decodes at the computed power-of-two reduction. Returns null when
     * the file is missing or is not an image.
     */
    public static Bitmap decodeSampledBitmapFromFile(String fileName, int reqSize) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this only fills outWidth and outHeight. A missing file
        // leaves them at 0, which yields a sample size of 1.
        BitmapFactory.decodeFile(fileName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqSize, reqSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
        if(bitmap != null)
            Log.i(TAG, "Bitmap Width " + bitmap.getWidth() + " Height " + bitmap.getHeight());
        return bitmap;
    }
    /**
     * Scales so the longer side equals requiredSize and keeps the aspect ratio, truncating the
     * shorter side. Example: 3000x4000 with 2048 gives height 2048 and width 3000/4000*2048 =
     * 1536. A square becomes requiredSize on both sides. A null input returns null.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int requiredSize)
    {
        Bitmap resizedPhoto = null;
        if(bitmap != null) {
            int photoWidth = bitmap.getWidth();
            int photoHeight = bitmap.getHeight();

            int requiredHeight = -1;
            int requiredWidth = -1;

            if (photoHeight > photoWidth) {
                requiredHeight = requiredSize;
                requiredWidth = (int) ((float) (photoWidth) / photoHeight * requiredHeight);
            }
            else if (photoWidth > photoHeight) {
                requiredWidth = requiredSize;
                requiredHeight = (int) ((float) (photoHeight) / photoWidth * requiredWidth);
            }
            else if (photoHeight == photoWidth) {
                requiredHeight = requiredSize;
                requiredWidth = requiredHeight;
            }

            // Smaller images are enlarged as well: 1000x500 becomes 2048x1024. The false argument
            // turns off bilinear filtering.
            resizedPhoto = Bitmap.createScaledBitmap(bitmap, requiredWidth, requiredHeight, false);
        }
        return resizedPhoto;
    }
    /**
     * Expects mFile's file name to hold a full local path. On success it overwrites mFile's
     * content type, data and file name, then returns the bare file name. On a missing or
     * undecodable file, or on any caught error, it returns null.
     */
    public static String uploadImage(Context context, WalnutMFile mFile)
    {
        try {
            Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();

            File f = new File(mFile.getFileName());

            if(f.exists())
            {
                Uri fileUri = Uri.fromFile(f);
                ByteArrayOutputStream fileContent = new ByteArrayOutputStream();

                // Sampling first keeps memory low. The resize then fixes the longer side at
                // exactly 2048, because sampling only reduces by powers of two.
                Bitmap bitmap = decodeSampledBitmapFromFile(mFile.getFileName(), 2048);
                bitmap = resizeBitmap(bitmap, 2048);

                if(bitmap != null) {

                    // A file URI has no content provider, so the type comes from the file
                    // extension. An unknown extension gives null, and the image is then sent as
                    // JPEG.
                    mFile.setContentType(getMimeType(context, fileUri));

                    if(TextUtils.equals(mFile.getContentType(), "image/png"))
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileContent);
                    else
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileContent);

                    fileContent.flush();

                    mFile.encodeData(fileContent.toByteArray());
                    // Only the last path segment goes to the server, so the device's directory
                    // layout is not sent.
                    mFile.setFileName(fileUri.getLastPathSegment());

                    Walnut.File.Upload upload = walnutApiService.file().upload(mFile);
                    WalnutMFile mFileResponse = upload.execute();

                    // The caller gets the same bare name that was set on the uploaded file.
                    return fileUri.getLastPathSegment();
                }
            }
        } catch(IllegalArgumentException ex)
        {
            Crashlytics.log("Selected Account "+WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(ex);
            Log.e(TAG, "Error Uploading file ", ex);
        }catch (IOException ex)
        {
            Log.e(TAG, "Error Uploading file ", ex);
        }catch (OutOfMemoryError ex)
        {
            Log.e(TAG, "Error Uploading file ", ex);
            Crashlytics.log("Selected Account "+WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(ex);
        }
        return null;
    }
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }
}
