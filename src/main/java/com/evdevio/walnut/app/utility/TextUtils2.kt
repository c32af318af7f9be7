/*
 * Static helpers for Java callers that hold no state. Text and collection checks treat null as
 * empty, and every amount name strips a trailing ".00". The dialog helpers report button taps to a
 * Result as 1 or 0. The photo helpers share newPhotoFile for the folder and file name.
 */
package com.evdevio.walnut.app.utility

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import android.support.v7.app.AlertDialog
import androidx.core.content.ContextCompat
import com.bumptech.glide.RequestManager
import com.evdevio.walnut.app.components.Util
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The other versions' small helpers for text, amounts, views, preferences, dates, photos and
 * pending intents. Amount texts come from the app's number formats; the amount helpers drop a
 * zero fraction from them ("₹1,200.00" shows as "₹1,200"), under the several names the screens
 * use.
 */
object TextUtils2 {

    /** Told which button closed a dialog: 1 positive, 0 negative. */
    interface Result {
        fun onResult(which: Int)
    }

    /**
     * Spaces count as text here: "  " gives true, while hasText below gives false for it.
     */
    @JvmStatic
    fun isNotEmpty(text: CharSequence?) = !text.isNullOrEmpty()

    @JvmStatic
    fun hasText(text: CharSequence?) = !text.isNullOrBlank()

    @JvmStatic
    fun isNotNullOrEmpty(text: CharSequence?) = !text.isNullOrEmpty()

    @JvmStatic
    fun isNotNullOrEmpty(items: Collection<*>?) = !items.isNullOrEmpty()

    @JvmStatic
    fun hasItems(items: Collection<*>?) = !items.isNullOrEmpty()

    /**
     * Only an exact ".00" ending is dropped: "₹1,200.00" becomes "₹1,200", while "₹1,200.50" and a
     * ",00" ending stay as they are.
     */
    @JvmStatic
    fun trimDecimalPoint(amount: String): String =
        if (amount.endsWith(".00")) amount.substring(0, amount.length - 3) else amount

    /**
     * toDisplayAmount, formatAmount, formatAmountText and cleanAmount all forward to
     * trimDecimalPoint.
     */
    @JvmStatic
    fun toDisplayAmount(amount: String) = trimDecimalPoint(amount)

    @JvmStatic
    fun formatAmount(amount: String) = trimDecimalPoint(amount)

    @JvmStatic
    fun formatAmountText(amount: String) = trimDecimalPoint(amount)

    @JvmStatic
    fun cleanAmount(amount: String) = trimDecimalPoint(amount)

    @JvmStatic
    fun show(view: View) { view.visibility = View.VISIBLE }

    @JvmStatic
    fun hide(view: View) { view.visibility = View.GONE }

    /**
     * Uses the system display density, not a context's, and rounds to the nearest pixel: 3 dp at
     * density 2.75 is 8.25, so 8 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int) = Math.round(dp * Resources.getSystem().displayMetrics.density)

    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    @JvmStatic
    fun putPref(prefs: SharedPreferences, key: String, value: Any?) {
        val editor = prefs.edit()
        // The value's runtime type picks the editor call. A null removes the key, and any other
        // type, such as a Double 1.5, is stored as its text "1.5", so it reads back only as a
        // String.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            null -> editor.remove(key)
            else -> editor.putString(key, value.toString())
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply()
    }

    @JvmStatic
    fun showToast(context: Context, message: CharSequence?) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showMessage(context: Context, message: CharSequence?) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * A dialog with the given texts (a null title or button is left out); the button tapped goes
     * to the result.
     */
    @JvmStatic
    fun showMessageDialog(
        context: Context, title: String?, message: String?, positive: String?, negative: String?,
        cancelable: Boolean, result: Result?
    ): AlertDialog {
        // With cancelable false, back presses and outside taps do not close the dialog; only a
        // button does.
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
        // The positive button is always added, with the platform OK text when positive is null; a
        // null result lets the buttons close the dialog without reporting.
        builder.setPositiveButton(positive ?: context.getString(android.R.string.ok)) { _, _ -> result?.onResult(1) }
        // The negative button appears only when a label is given; closing by back press or outside
        // tap reports nothing to the result.
        if (negative != null) builder.setNegativeButton(negative) { _, _ -> result?.onResult(0) }
        return builder.show()
    }

    @JvmStatic
    fun showDialog(
        context: Context, title: String?, message: String?, positive: String?, negative: String?,
        cancelable: Boolean, cancelOnTouchOutside: Boolean, result: Result?
    ): AlertDialog {
        val dialog = showMessageDialog(context, title, message, positive, negative, cancelable, result)
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside)
        return dialog
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    @JvmStatic
    fun showSoftKeyboard(view: View) {
        // Focus comes first because the input method opens for the focused view; SHOW_IMPLICIT
        // marks the request as not directly asked for by the user.
        view.requestFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun hideSoftKeyboard(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no network, which the comparison turns into
        // false; only a connected active network gives true.
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isNetworkConnected(context: Context) = isNetworkAvailable(context)

    /** From Android 12 a pending intent must say whether it is mutable. */
    @JvmStatic
    fun isAtLeastAndroid12() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    @JvmStatic
    fun supportsMutablePendingIntents() = isAtLeastAndroid12()

    /** A pending intent that starts the activity of the intent, made by [PendingIntentOf.create]. */
    @JvmStatic
    fun pendingIntentOf(context: Context, intent: Intent) = PendingIntentOf(context, intent)

    /**
     * Holds the context and intent until create is called. When the app targets Android 12 or
     * later, the flags must include FLAG_IMMUTABLE or FLAG_MUTABLE, or PendingIntent.getActivity
     * throws.
     */
    class PendingIntentOf(private val context: Context, private val intent: Intent) {
        fun create(requestCode: Int, flags: Int): PendingIntent =
            PendingIntent.getActivity(context, requestCode, intent, flags)
    }

    @JvmStatic
    fun setMonthStart(calendar: Calendar): Calendar = Util.DateTimeUtil.setTimeToBeginningOfMonth(calendar)

    @JvmStatic
    fun setMonthEnd(calendar: Calendar): Calendar = Util.DateTimeUtil.setTimeToEndOfMonth(calendar)

    @JvmStatic
    fun setToMonthStart(calendar: Calendar) = setMonthStart(calendar)

    @JvmStatic
    fun setToMonthEnd(calendar: Calendar) = setMonthEnd(calendar)

    @JvmStatic
    fun clearTime(calendar: Calendar): Calendar = Util.DateTimeUtil.setTimeToBeginningOfDay(calendar)

    /** The text with its characters from start to end in the colour. */
    @JvmStatic
    fun highlightText(text: String, context: Context, start: Int, end: Int, colorRes: Int): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        // The colour is applied only when 0 ≤ start ≤ end ≤ length, since setSpan throws on a bad
        // range; otherwise the plain text comes back. For example, start 1 and end 6 on "₹1,200"
        // colour "1,200".
        if (start in 0..end && end <= text.length) {
            builder.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return builder
    }

    /**
     * Loads the image at the url into the view, showing the placeholder (when given) while it
     * loads and the error drawable when it fails.
     */
    @JvmStatic
    fun loadImage(imageView: ImageView, requestManager: RequestManager, url: String?, placeholder: Int?, error: Int) {
        // The error drawable is always set; the placeholder is set only when a resource is given.
        val request = requestManager.load(url).error(error)
        if (placeholder != null) request.placeholder(placeholder)
        request.into(imageView)
    }

    /**
     * A new photo file in the app's files folder, named after the server path when one is given,
     * else IMG_yyyyMMdd_HHmmss.jpg; null when the folder can't be had.
     */
    private fun newPhotoFile(context: Context, serverPath: String?): File? {
        // getExternalFilesDir gives null when shared storage is not available, and a missing
        // folder that mkdirs can't make also gives null.
        val dir = context.getExternalFilesDir(null) ?: return null
        if (!dir.exists() && !dir.mkdirs()) return null
        // The last path segment names the file, so "bills/a1.jpg" gives "a1.jpg". No path, or one
        // ending in '/', falls back to the time stamp, formatted in Locale.US so its digits are
        // ASCII on any device.
        val name = serverPath?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
            ?: "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpg"
        // Only the File object is made; nothing is created on disk here.
        return File(dir, name)
    }

    /** The file for a photo and its path, or null (logged under the tag) when none can be made. */
    @JvmStatic
    fun createImageFile(context: Context, tag: String?, serverPath: String?): Pair<File, String>? {
        val file = newPhotoFile(context, serverPath)
        if (file == null) AppLogger.warn(tag, "no folder for photos")
        // The pair is the file, then its absolute path; photoFileFor gives the same two swapped.
        return file?.let { Pair(it, it.absolutePath) }
    }

    /** The path of a photo and its file, or null (logged under the tag) when none can be made. */
    @JvmStatic
    fun photoFileFor(context: Context, tag: String?, serverPath: String?): Pair<String, File>? =
        createImageFile(context, tag, serverPath)?.let { Pair(it.second, it.first) }

    /** Copies the image at the uri into a new photo file; its path, or null when it can't be read. */
    @JvmStatic
    fun copyImageFromUri(tag: String?, context: Context, uri: Uri?): String? {
        if (uri == null) return null
        // A copy always gets a time-stamped .jpg name, whatever the source's type.
        val file = newPhotoFile(context, null) ?: return null
        return try {
            // A null stream fails at !!, and the catch turns it, like any read error, into a
            // logged null; use closes both streams either way.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file.absolutePath
        } catch (e: Exception) {
            AppLogger.error(tag, "could not copy $uri", e)
            null
        }
    }

    /** The path of the image at the uri: a file's own path, else that of a copy in the app's files. */
    @JvmStatic
    fun getImageFilePath(tag: String?, context: Context, uri: Uri?): String? =
        if (uri != null && uri.scheme == "file") uri.path else copyImageFromUri(tag, context, uri)

    /** The path as stored for a photo: a file uri becomes its path. */
    @JvmStatic
    fun processImagePath(path: String): String =
        if (path.startsWith("file:")) Uri.parse(path).path ?: path else path

    /**
     * Returns false for null and whenever File.delete fails, including when nothing is at the
     * path.
     */
    @JvmStatic
    fun deleteFile(path: String?): Boolean = path != null && File(path).delete()
}
