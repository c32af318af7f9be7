/*
 * Static helpers shared by the app's screens and data code: paise-based money comparisons and
 * arithmetic, creation of a recurring user-entered account, phone number and SMS URI parsing, and
 * lookup of bank icons and colors through parallel tables. It also covers text spans, bitmap
 * shaping, dialogs, sharing and shortcut intents, and calendar arithmetic grouped in DateTimeUtil.
 * Nested classes only group related helpers. The only shared state is the static final tables and
 * one preference-backed random offset. DateTimeUtil's setTimeTo* methods change and return the
 * Calendar passed in, while its *Between counters work on copies and leave their arguments
 * untouched.
 */
package com.evdevio.walnut.app.components;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class Util {

    /**
     * Builds an Account for a user-entered recurring bill from a name, an amount, a billing
     * cluster and a start date, inserts it with a placeholder transaction and returns its uuid.
     * The amount becomes the pan text as a whole number, so 499.6 gives "500", and an amount of
     * exactly 0 leaves the pan empty. The stored color index is one above what getNextColorIndex
     * returns.
     */
    public static String createRecurringUserCreatedAccount(String coupon, double amount, int cluster, Context context, Date startDate) {
        int newColorIndex = WalnutResourceFactory.getNextColorIndex(context);

        String accPan = "";
        if(amount != 0)
            accPan = "" + Math.round(amount);

        Account acc = new Account(Util.toCamelCase(coupon), accPan, 13);

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(startDate.getTime());
        int year = startCalendar.get(Calendar.YEAR);
        int month = startCalendar.get(Calendar.MONTH);
        int day = startCalendar.get(Calendar.DATE);
        // Moving the start to 12:00:00 on the same calendar day keeps the stored seconds inside
        // that day. Milliseconds carried over from startDate are not cleared, but they drop out in
        // the division by 1000 below.
        startCalendar.set(year, month, day, 12, 0, 0);

        acc.setStartDate((int) (startCalendar.getTimeInMillis()/1000));

        acc.setEndDate(acc.getEndDateFromClusterCycle(cluster));
        acc.setColorIndex(newColorIndex + 1);
        acc.setBillType(13);
        acc.setFlags(acc.getFlags() | 0x40);
        acc.setRecursionFlag(1);
        // createAccount hands back the stored account, and its id and uuid are the ones used from
        // here on; the local acc is not touched again.
        Account newAcc = WalnutApp.getInstance().getDbHelper().createAccount(acc);

        WalnutApp.getInstance().getDbHelper().addDummyTxn(newAcc.get_id());

        // After the insert, only fields whose stored value differs from the intended one are
        // rewritten. The pan is compared with, and rewritten to, the same rounded text built above.
        ContentValues vals = new ContentValues();
        // Both sides are whole seconds, the same unit passed to setStartDate above.
        if(newAcc.getStartDate() != startCalendar.getTimeInMillis() / 1000) {
            vals.put("startDate", (int) (startCalendar.getTimeInMillis() / 1000));
        }
        if(!newAcc.getPan().equalsIgnoreCase(accPan)) {
            vals.put("pan", accPan);
            vals.put("displayPan", accPan);
        }
        if(vals.size() > 0) {
            WalnutApp.getInstance().getDbHelper().updateAccount(newAcc, vals);
        }

        return newAcc.getUuid();
    }

    /**
     * Opens a compose screen addressed to mobileNo with msg pre-filled. When no activity resolves
     * the intent nothing happens, and the caller gets no error.
     */
    public static void launchSmsIntent(String mobileNo, String msg, Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra("sms_body", msg);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("vnd.android-dir/mms-sms");
        intent.setData(Uri.parse("sms:" + mobileNo));
        if(context.getPackageManager().resolveActivity(intent, 0) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Fades showView in over the medium animation time while hideView fades out and then goes.
     */
    public static void crossfade(final View showView, final View hideView) {
        int duration = showView.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        showView.setAlpha(0f);
        showView.setVisibility(View.VISIBLE);
        // view.animate() returns the same animator object for a view each time. Setting the
        // listener to null removes one left by an earlier crossfade that hid this view, which
        // would otherwise set it GONE again at the end.
        showView.animate().alpha(1f).setDuration(duration).setListener(null);
        hideView.animate().alpha(0f).setDuration(duration).setListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                hideView.setVisibility(View.GONE);
                // Alpha goes back to 1 after hiding, so a later setVisibility(VISIBLE) or
                // crossfade starts from an opaque view rather than an invisible one.
                hideView.setAlpha(1f);
            }
        });
    }

    /**
     * Uses a fixed 300 ms duration.
     */
    public static void crossfadeBackground(final Context context, final View view, int fromColorId, int toColorId) {
        crossfadeBackground(context, view, fromColorId, toColorId, 300);
    }

    /**
     * fromColorId and toColorId are color resource ids resolved through ContextCompat. A
     * fromColorId of -1 skips the animation and applies the target color at once.
     */
    public static void crossfadeBackground(final Context context, final View view, int fromColorId, int toColorId, int duration) {
        if(fromColorId != -1) {
            int colorFrom = ContextCompat.getColor(context, fromColorId);
            int colorTo = ContextCompat.getColor(context, toColorId);
            // ArgbEvaluator blends the two colors channel by channel, and each update frame writes
            // the blended value as the view's background.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(duration);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setBackgroundColor((int) animator.getAnimatedValue());
                }
            });
            colorAnimation.start();
        } else {
            int colorTo = ContextCompat.getColor(context, toColorId);
            view.setBackgroundColor(colorTo);
        }
    }

    public static class Animation {
        private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

        /**
         * Returns an unstarted set that scales X and Y together, from 0 to 1 when show is true and
         * from 1 to 0 otherwise. Its target is the object passed in, and no duration or
         * interpolator is set here.
         */
        public static AnimatorSet getScaleAnimator(Context context, boolean show) {
            float from = 1f;
            float to = 0f;
            if (show) {
                from = 0f;
                to = 1f;
            }

            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(
                    ObjectAnimator.ofFloat(context, "scaleX", from, to),
                    ObjectAnimator.ofFloat(context, "scaleY", from, to)
            );

            return animSet;
        }
    }

    /**
     * Converts dp to pixels from the display metrics without rounding, so 10 dp at density 2.0
     * gives 20.0. dp2px below adds 0.5 instead.
     */
    public static float dpToPx(final Context context, final int dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Treats two amounts as equal when they differ by less than 0.01 in either direction. Unlike
     * the comparisons below, it does not round each side first.
     */
    public static boolean isAmountSame(double a, double b)
    {
        if(Math.abs(a - b) < 0.01)
            return true;
        return false;
    }

    /**
     * Each side is rounded to whole paise before comparing. 10.004 and 10.0 both become 1000 and
     * count as equal, while 10.006 becomes 1001 and counts as greater. isAmountGreater,
     * isAmountLesser and isAmountLesserOrEqual use the same rounding.
     */
    public static boolean isAmountGreaterOrEqual(double a, double b)
    {
        if(Math.round(a * 100.0) >= Math.round(b * 100.0))
            return true;
        return false;
    }

    public static boolean isAmountGreater(double a, double b) {
        if(Math.round(a * 100.0) > Math.round(b * 100.0))
            return true;
        return false;
    }

    public static boolean isAmountLesser(double a, double b) {
        if(Math.round(a * 100.0) < Math.round(b * 100.0))
            return true;
        return false;
    }

    public static boolean isAmountLesserOrEqual(double a, double b) {
        if(Math.round(a * 100.0) <= Math.round(b * 100.0))
            return true;
        return false;
    }

    /**
     * Turns a Unicode code point into a string, which takes two UTF-16 chars for code points above
     * 0xFFFF, as most emoji are. Character.toChars throws IllegalArgumentException for an invalid
     * code point.
     */
    public static String getEmijoByUnicode(int unicode){
        return new String(Character.toChars(unicode));
    }

    /**
     * TextWatcher that trims an amount field while it is typed. The integer part keeps at most
     * dBefore digits and the fraction at most dAfter digits. Extra characters are cut from the end
     * of each part rather than rejected, and the caret is put back in range.
     */
    public static class AmountChangeListener implements TextWatcher {
        private EditText amountET;
        private int dAfter, dBefore;

        public AmountChangeListener(EditText amountET, int dBefore, int dAfter) {
            this.amountET = amountET;
            this.dAfter = dAfter;
            this.dBefore = dBefore;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            int cursorPos = 0;
            boolean flag = false;
            // First case: a dot with text after it. Only the pieces before and between the first
            // two dots are examined. With dBefore 5 and dAfter 2, typing "12.345" becomes "12.34".
            if (!s.toString().trim().endsWith(".") && s.toString().trim().contains(".")) {

                String s1 = s.toString().trim().split("\\.")[0];
                String s2 = s.toString().trim().split("\\.")[1];

                if (s2.length() > dAfter) {
                    s2 = s2.substring(0, dAfter);
                    flag = true;
                }

                if (s1.length() > dBefore) {
                    s1 = s1.substring(0, dBefore);
                    flag = true;
                }

                s = s1 + "." + s2;
                // The caret is read before setText. When it sits at or past the rebuilt length
                // plus one, it moves back one place. In the "12.345" example the caret at 6 meets
                // 2 + 2 + 2 = 6 and becomes 5.
                cursorPos = amountET.getSelectionEnd();
                if(cursorPos >= s1.length() + s2.length() + 2)
                    cursorPos = cursorPos - 1;

            } else if (s.toString().trim().length() > dBefore) {

                // A trailing dot is kept, and only an integer part longer than dBefore is cut.
                // With dBefore 5, "1234567." becomes "12345.".
                if (s.toString().trim().endsWith(".")) {

                    if (s.toString().trim().split("\\.")[0].length() <= dBefore) {
                        flag = false;
                    } else {
                        s = s.toString().trim().substring(0, dBefore) + ".";
                        flag = true;
                        cursorPos = amountET.getSelectionStart();
                    }

                } else {

                    // No dot at all: the first dBefore digits are kept and the caret moves one
                    // place left. With dBefore 5, "123456" becomes "12345" and the caret goes from
                    // 6 to 5.
                    cursorPos = amountET.getSelectionStart() - 1;
                    s = s.toString().trim().substring(0, dBefore);
                    flag = true;

                }
            }

            // setText fires onTextChanged again. The rewritten text is already within both limits,
            // so that nested call leaves flag false and the rewriting stops after one round.
            // setText also resets the selection, which is why the caret is restored here, clamped
            // to the new length.
            if (flag) {
                amountET.setText(s);
                if (cursorPos < amountET.length()) {
                    amountET.setSelection(cursorPos);
                } else {
                    amountET.setSelection(amountET.length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Shares content as plain text through the activity named in resolveInfo, or through any
     * matching app when resolveInfo is null. A ResolveInfo whose package name is the marker
     * "copyToClipboard" copies the text and shows a toast instead of sending an intent. Nothing
     * starts when no activity resolves the intent.
     */
    public static void share(Context cxt, String content, ResolveInfo resolveInfo) {
        if(resolveInfo != null && resolveInfo.activityInfo.packageName.equals("copyToClipboard")) {
            Util.copyTextToClipboard(cxt, content, cxt.getResources().getString(R.string.shortened_url_is_copied_toClipboard));
            return;
        }

        Intent mailIntent = new Intent(Intent.ACTION_SEND);

        if(resolveInfo != null) {
            mailIntent.setClassName(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name);
        }
        mailIntent.setType("text/plain");
        // The same text goes in both the title and the body extras.
        mailIntent.putExtra(Intent.EXTRA_TITLE, content);
        mailIntent.putExtra(Intent.EXTRA_TEXT, content);
        if(cxt.getPackageManager().resolveActivity(mailIntent, 0) != null)
            cxt.startActivity(mailIntent);
    }

    /**
     * Shares the text, and the image when there is one, with the Facebook app.
     */
    public static void shareOnFacebook(Context cxt, Uri imageUri, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.facebook.katana");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (imageUri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The read grant lets the receiving app open the content URI of the image.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // NEW_TASK allows this to start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            cxt.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(cxt, "Facebook app not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The amount rounded to paise, e.g. 1234.567 gives 1234.57.
     */
    public static double formatAmount(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /**
     * Puts the text on the clipboard under the fixed label "COUPON_INFO", replacing the current
     * primary clip. msg is shown as a long toast only when it is non-empty.
     */
    public static void copyTextToClipboard(Context cxt, String text, String msg) {
        ClipboardManager clipboard = (ClipboardManager) cxt.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("COUPON_INFO", text);
        clipboard.setPrimaryClip(clip);
        if(!TextUtils.isEmpty(msg))
            Toast.makeText(cxt, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Colors each space-separated word of whatToSpan at its first case-insensitive match in
     * contentToSpan, and later repeats stay plain. colorRes is passed to ForegroundColorSpan as a
     * color value, not looked up as a resource. For content "Pay Bill now" and whatToSpan "bill
     * now", "Bill" is colored at 4..8 and "now" at 9..12.
     */
    public static Spannable getSpannableText(String contentToSpan, String whatToSpan, int colorRes) {
        Spannable text = new SpannableString(contentToSpan);

        if((TextUtils.isEmpty(contentToSpan)) || TextUtils.isEmpty(whatToSpan)) {
            return text;
        }

        String[] spanStrs = null;
        spanStrs = whatToSpan.split(" ");
        int ind = -1;
        for (String spanStr : spanStrs) {
            ind = contentToSpan.toLowerCase().indexOf(spanStr.toLowerCase());
            if(ind != -1)
                text.setSpan(new ForegroundColorSpan(colorRes), ind, ind + spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return text;
    }

    /**
     * Styles only the first case-insensitive match of the whole whatToSpan phrase, with both a
     * text color and a background color. When there is no match, the text comes back plain. Both
     * ids are used directly as color values.
     */
    public static Spannable getSpannableString(String contentToSpan, String whatToSpan, int textColorId, int highlightColorId) {
        Spannable text = new SpannableString(contentToSpan);

        if((TextUtils.isEmpty(contentToSpan)) || TextUtils.isEmpty(whatToSpan)) {
            return text;
        }

        int ind = -1;
        ind = contentToSpan.toLowerCase().indexOf(whatToSpan.toLowerCase());
        if(ind == -1)
            return text;

        // A ColorStateList holding one empty state set matches every state, so the text color
        // stays the same whatever the view state. The null family and zero style and size leave
        // the font as it is, so only the colors change.
        ColorStateList textColor = new ColorStateList(new int[][]{new int[0]}, new int[]{textColorId});
        text.setSpan(new TextAppearanceSpan(null, 0, 0, textColor, textColor), ind, ind + whatToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(highlightColorId), ind, ind + whatToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return text;
    }

    /**
     * Text of four characters or fewer comes back fully upper-cased, so "abc" gives "ABC". Longer
     * text has each space-separated word capitalized and one-letter words upper-cased. A space is
     * appended after every word once the output is non-empty, so "hello world" gives "Hello World
     * " with a trailing space.
     */
    public static String toCamelCase(String inputString)
    {
        if(inputString.length() <= 4)
            return inputString.toUpperCase();
        String[] words = inputString.split(" ");
        StringBuilder output = new StringBuilder();
        if (words.length > 0) {
            for (String word : words) {
                String firstLetter = "", restLetters = "";
                if(word.length() >= 2) {
                    firstLetter = word.substring(0,1).toUpperCase();
                    restLetters = word.substring(1).toLowerCase();
                    output.append(firstLetter);
                    output.append(restLetters);
                } else {
                    output.append(word.toUpperCase());
                }
                if(output.length() != 0)
                    output.append(" ");
            }
        }
        return output.toString();
    }

    /**
     * Same word rule as toCamelCase but without the short-text shortcut, so "ab" gives "Ab "
     * rather than "AB".
     */
    public static String toCamelCaseName(String inputString)
    {
        String[] words = inputString.split(" ");
        StringBuilder output = new StringBuilder();
        if (words.length > 0) {
            for (String word : words) {
                String firstLetter = "", restLetters = "";
                if(word.length() >= 2) {
                    firstLetter = word.substring(0,1).toUpperCase();
                    restLetters = word.substring(1).toLowerCase();
                    output.append(firstLetter);
                    output.append(restLetters);
                } else {
                    output.append(word.toUpperCase());
                }
                if(output.length() != 0)
                    output.append(" ");
            }
        }
        return output.toString();
    }

    /**
     * Icon for the name at the same index in BANKS. BANKS, BANKS_ICON, BANKS_TOP_COLOR and
     * BANKS_BOTTOM_COLOR each hold 58 entries, and lookups read one index across all four, so the
     * order must stay aligned.
     */
    private static final int[] BANKS_ICON = {
        R.drawable.ic_hdfc, R.drawable.ic_hdfc, R.drawable.ic_hdfc, R.drawable.ic_sbi, R.drawable.ic_sbi,
        R.drawable.ic_icici, R.drawable.ic_icici, R.drawable.ic_axis, R.drawable.ic_citibank, R.drawable.ic_kotak,
        R.drawable.ic_kotak, R.drawable.ic_idbi, R.drawable.ic_pnb, R.drawable.ic_standard_chartered, R.drawable.ic_bank_of_baroda,
        R.drawable.ic_canara, R.drawable.ic_bank_of_india, R.drawable.ic_union_bank, R.drawable.ic_iob, R.drawable.ic_hsbc,
        R.drawable.ic_paytm, R.drawable.ic_payzapp, R.drawable.ic_allahabad_bank, R.drawable.ic_deutsche_bank, R.drawable.ic_amex,
        R.drawable.ic_dena_bank, R.drawable.ic_idbi, R.drawable.ic_indusind, R.drawable.ic_obc, R.drawable.ic_rblbank,
        R.drawable.ic_uco, R.drawable.ic_mobikwik, R.drawable.ic_dbs, R.drawable.ic_saraswat_bank, R.drawable.ic_dhanlaxmi_bank,
        R.drawable.ic_karnataka_bank, R.drawable.ic_karur_vysya, R.drawable.ic_lakshmi_vilas, R.drawable.ic_south_indian_bank, R.drawable.ic_united_bank,
        R.drawable.ic_airtel_dth, R.drawable.ic_jiomoney, R.drawable.ic_sun_dth, R.drawable.ic_dish_tv, R.drawable.ic_tata_sky,
        R.drawable.ic_freecharge, R.drawable.ic_syndicate, R.drawable.ic_psb, R.drawable.ic_sbi, R.drawable.ic_sbi,
        R.drawable.ic_sbi, R.drawable.ic_sbi, R.drawable.ic_sbi, R.drawable.ic_videocon_d2h, R.drawable.ic_india_post,
        R.drawable.ic_phonepe, R.drawable.ic_pmc, R.drawable.ic_tjsb
    };

    /**
     * Top color resource for each BANKS index, with -1 where a name has no color pair.
     * getBankIconAndColorFromName passes these -1 values on to its caller.
     */
    private static final int[] BANKS_TOP_COLOR = {
        R.color.bank_hdfc_top, R.color.bank_hdfc_top, R.color.bank_hdfc_top, R.color.bank_sbi_top, R.color.bank_sbi_top,
        R.color.bank_icici_top, R.color.bank_icici_top, R.color.bank_axis_top, R.color.bank_citibank_top, R.color.bank_kotak_top,
        R.color.bank_kotak_top, R.color.bank_idbi_top, R.color.bank_pnb_top, R.color.bank_stanc_top, R.color.bank_bob_top,
        R.color.bank_canara_top, R.color.bank_boi_top, R.color.bank_union_bank_top, R.color.bank_iob_top, -1,
        -1, -1, -1, -1, -1,
        -1, R.color.bank_idbi_top, R.color.bank_indusind_top, -1, -1,
        -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1,
        R.color.bank_airtel_dth_top, -1, -1, -1, R.color.bank_tata_sky_top,
        -1, R.color.bank_syndicate_top, -1, R.color.bank_sbi_top, R.color.bank_sbi_top,
        R.color.bank_sbi_top, R.color.bank_sbi_top, R.color.bank_sbi_top, R.color.bank_videocon_d2h_top, -1,
        -1, -1, -1
    };

    /**
     * Bottom color resources, with the same indexing and the same -1 rule as BANKS_TOP_COLOR.
     */
    private static final int[] BANKS_BOTTOM_COLOR = {
        R.color.bank_hdfc_bottom, R.color.bank_hdfc_bottom, R.color.bank_hdfc_bottom, R.color.bank_sbi_bottom, R.color.bank_sbi_bottom,
        R.color.bank_icici_bottom, R.color.bank_icici_bottom, R.color.bank_axis_bottom, R.color.bank_citibank_bottom, R.color.bank_kotak_bottom,
        R.color.bank_kotak_bottom, R.color.bank_idbi_bottom, R.color.bank_pnb_bottom, R.color.bank_stanc_bottom, R.color.bank_bob_bottom,
        R.color.bank_canara_bottom, R.color.bank_boi_bottom, R.color.bank_union_bank_bottom, R.color.bank_iob_bottom, -1,
        -1, -1, -1, -1, -1,
        -1, R.color.bank_idbi_bottom, R.color.bank_indusind_bottom, -1, -1,
        -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1,
        R.color.bank_airtel_dth_bottom, -1, -1, -1, R.color.bank_tata_sky_bottom,
        -1, R.color.bank_syndicate_bottom, -1, R.color.bank_sbi_bottom, R.color.bank_sbi_bottom,
        R.color.bank_sbi_bottom, R.color.bank_sbi_bottom, R.color.bank_sbi_bottom, R.color.bank_videocon_d2h_bottom, -1,
        -1, -1, -1
    };

    /**
     * Upper-case names matched exactly against the cleaned-up input. One name is listed twice, and
     * since lookups stop at the first match, the later index is never returned.
     */
    private static final String[] BANKS = {
        "HDFC",
        "HDFC LIFE",
        "HDFC HOME",
        "SBI",
        "SBI LIFE",
        "ICICI",
        "ICICI PRUDENTIAL",
        "AXIS",
        "CITIBANK",
        "KOTAK",
        "KOTAK LIFE",
        "IDBI",
        "PNB",
        "STANC",
        "BOB",
        "CANARA",
        "BOI",
        "UNION BANK",
        "IOB",
        "HSBC",
        "PAYTM",
        "PAYZAPP",
        "ALLAHBAD BK",
        "DEUTSCHEBK",
        "AMEX",
        "DENA",
        "IDBI",
        "INDUS",
        "OBC",
        "RBLBANK",
        "UCO",
        "MOBIKWIK",
        "DBS",
        "SARASWAT BANK",
        "DHANLAXMI BANK",
        "KARNATAKA BANK",
        "KVB",
        "LAKSHMI VILAS",
        "SOUTH INDIAN",
        "UNITED BANK",
        "AIRTEL DTH",
        "JIOMONEY",
        "SUN DTH",
        "DISH TV",
        "TATA SKY",
        "FREECHARGE",
        "SYNDICATE",
        "PSB",
        "SBH",
        "SBM",
        "SBP",
        "SBT",
        "SBBJ",
        "VIDEOCON D2H",
        "INDIA POST",
        "PHONEPE",
        "PMC",
        "TJSB",
    };

    /**
     * Returns the icon drawable id for a bank name, or null when nothing matches. Bill types 1 and
     * 2 remove every "DEBIT", and type 3 every "CREDIT", case-sensitively and anywhere in the
     * name, before trimming. An exact pass runs first; then every "BANK" is removed and a second
     * pass runs. For example, "XYZ BANK CREDIT" with type 3 first tries "XYZ BANK", then "XYZ".
     */
    public static Integer getBankIconFromName(String bankName, int billType) {
        if(billType == 1)
            bankName = bankName.replace("DEBIT", "").trim();
        else if(billType == 3)
            bankName = bankName.replace("CREDIT", "").trim();
        else if(billType == 2)
            bankName = bankName.replace("DEBIT", "").trim();

        for (int i = 0; i < BANKS.length; i++) {
            if(TextUtils.equals(BANKS[i], bankName))
                return BANKS_ICON[i];
        }

        bankName = bankName.replace("BANK", "").trim();
        for (int i = 0; i < BANKS.length; i++) {
            if(TextUtils.equals(BANKS[i], bankName))
                return BANKS_ICON[i];
        }
        return null;
    }

    /**
     * Uses the same matching as getBankIconFromName and returns {icon, top color, bottom color}
     * from a single index, or null when nothing matches. Either color slot may hold -1.
     */
    public static Integer[] getBankIconAndColorFromName(String bankName, int billType) {
        Integer[] ret = new Integer[3];

        if(billType == 1)
            bankName = bankName.replace("DEBIT", "").trim();
        else if(billType == 3)
            bankName = bankName.replace("CREDIT", "").trim();
        else if(billType == 2)
            bankName = bankName.replace("DEBIT", "").trim();


        for (int i = 0; i < BANKS.length; i++) {
            if(TextUtils.equals(BANKS[i], bankName)) {
                ret[0] = BANKS_ICON[i];
                ret[1] = BANKS_TOP_COLOR[i];
                ret[2] = BANKS_BOTTOM_COLOR[i];
                return ret;
            }
        }

        bankName = bankName.replace("BANK", "").trim();
        for (int i = 0; i < BANKS.length; i++) {
            if(TextUtils.equals(BANKS[i], bankName)) {
                ret[0] = BANKS_ICON[i];
                ret[1] = BANKS_TOP_COLOR[i];
                ret[2] = BANKS_BOTTOM_COLOR[i];
                return ret;
            }
        }
        return null;
    }

    /**
     * Reads a flag from the default shared preferences, which stays false until something stores
     * true under this key.
     */
    public static boolean shouldShowTapTarget(Context cxt) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(cxt);
        return sPref.getBoolean("Pref-ShouldShowTapTarget", false);
    }

    /**
     * Adding 0.5 makes a later cast to int round to nearest: 5 dp at density 1.5 gives 8.0 rather
     * than 7.5. sp2px uses the font-scaled density and adds no offset.
     */
    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        return  dp * scale + 0.5f;
    }

    public static float sp2px(Resources resources, float sp){
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * Picks a visit message by count. A count of 1 uses "1st visit", and 2 to 5 use "N visits" in
     * the same string. 6 to 10 and above 10 each use another string with the raw count. A count of
     * 0 or below takes the "N visits" form, as in "0 visits". The place name is upper-cased.
     */
    public static String getPlaceVisitMessage(Context cxt, String name, int count) {
        if(count <= 5)
            return count == 1 ? cxt.getResources().getString(R.string.you_visited_to_place_frequent, "1st visit", name.toUpperCase())
                    : cxt.getResources().getString(R.string.you_visited_to_place_frequent, count + " visits", name.toUpperCase());
        else if(count <= 10)
            return cxt.getResources().getString(R.string.you_frequented, count, name.toUpperCase());
        else
            return cxt.getResources().getString(R.string.welcome_back_to_totalvisits, count, name.toUpperCase());
    }

    /**
     * Returns a per-install random offset in [0, Constants.REMINDER_DIFFERENCE_IN_SECONDS), picked
     * on the first call and stored, so later calls return the same number. -1 marks "not yet
     * picked". apply() writes in the background, but the value is returned straight away.
     */
    public static int getRandomSecondsForSummary(SharedPreferences sPref) {
        int randSecs = sPref.getInt("Pref-SummaryRandomSeconds", -1);
        if(randSecs == -1) {
            randSecs = new Random().nextInt(Constants.REMINDER_DIFFERENCE_IN_SECONDS);
                sPref.edit().putInt("Pref-SummaryRandomSeconds", randSecs).apply();
        }

        return randSecs;
    }

    /**
     * Allows one leading "+" followed by characters TextUtils.isDigitsOnly accepts. That method
     * counts any Unicode digit and returns true for an empty string, so "+" alone passes.
     */
    public static boolean isPhoneNo(String phoneNo) {
        phoneNo = phoneNo.startsWith("+") ? phoneNo.substring(1) : phoneNo;
        return TextUtils.isDigitsOnly(phoneNo);
    }

    /**
     * Drops the spaces, dashes, dots and brackets people write in numbers: "+91 98450-12345"
     * gives "+919845012345". Letters stay, so sender ids pass unchanged.
     */
    public static String normalizeNumber(String number) {
        if (number == null)
            return null;
        return number.replaceAll("[\\s\\-().]", "");
    }

    /*
    to uniquely identify mobno
     */
    public static String getFormattedPhoneNo(String phoneNo) {
        // Brings numbers to a single "+91" form so the same number compares equal. "9845012345"
        // and "919845012345" both give "+919845012345", and a 13-character string starting with
        // "+91" is kept as it is.
        if(phoneNo.length() == 10 && TextUtils.isDigitsOnly(phoneNo)) {
            return "+91" + phoneNo;
        } else if(phoneNo.length() == 12 && TextUtils.isDigitsOnly(phoneNo) && phoneNo.startsWith("91")) {
            return "+" + phoneNo;
        } else if(phoneNo.length() == 13 && phoneNo.startsWith("+91")) {
            return phoneNo;
        }
        else if(!phoneNo.startsWith("+91")) {
            // Leading zeros are stripped, and the (?!$) lookahead keeps at least one character. A
            // 10-digit result starting with 1 or 6 to 9 gets "+91", so "09845012345" gives
            // "+919845012345". Anything else is returned unchanged, including "+91" strings of
            // other lengths, which reach the last return. A null number throws.
            String stripped = phoneNo.replaceFirst("^0+(?!$)", "");
            if(stripped.length() == 10 && (stripped.startsWith("1") || stripped.startsWith("6") || stripped.startsWith("7") || stripped.startsWith("8") || stripped.startsWith("9"))) {
                return "+91" + stripped;
            } else {
                return phoneNo;
            }
        }

        return phoneNo;
    }

    /**
     * Maps densityDpi to a bucket name using strict greater-than checks against 320, 240 and 160
     * dpi. Exactly 320 gives "xhdpi", 480 gives "xxhdpi", and anything at or below 160 is "mdpi".
     */
    public static String getDeviceDensity(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        return density > DisplayMetrics.DENSITY_XHIGH ? "xxhdpi"
                : (density > DisplayMetrics.DENSITY_HIGH ? "xhdpi"
                : (density > DisplayMetrics.DENSITY_MEDIUM) ? "hdpi" : "mdpi");
    }

    /**
     * Builds the logo URL from the serverUrl resource, the lower-cased trimmed name URL-encoded as
     * UTF-8 (spaces become "+"), and the density bucket upper-cased, e.g. "XHDPI". The catch
     * branch replaces spaces with "%20" by hand instead. getSenderIdFromURL reads this layout
     * back.
     */
    public static String getMerchantImageUrl(Context context, String displayName){
        String srcAlias = displayName;
        String density = getDeviceDensity(context);
        density = density.toUpperCase();
        String url;
        try{
            srcAlias = URLEncoder.encode(srcAlias.toLowerCase().trim(), "utf8");
            url = context.getString(R.string.serverUrl) + "viewer/prioritysms/logos/getlogo?alias=" + srcAlias + "&size=" + density;
        }catch (UnsupportedEncodingException e){
            Log.e(Util.class.getSimpleName(), "Error in URLEncode : " + e, e);
            url = context.getString(R.string.serverUrl) + "viewer/prioritysms/logos/getlogo?alias=" + srcAlias.toLowerCase().trim().replaceAll(" ", "%20") + "&size=" + density;
        }
        return url;

    }

    /**
     * Undoes getMerchantImageUrl by removing the fixed prefix and keeping what comes before the
     * first "&". The alias is still URL-encoded. The url must contain "&", because indexOf returns
     * -1 otherwise and substring then throws StringIndexOutOfBoundsException.
     */
    public static String getSenderIdFromURL(Context context, String url) {
        String senderId = url.replace(context.getString(R.string.serverUrl) + "viewer/prioritysms/logos/getlogo?alias=", "");
        int idx = senderId.indexOf("&");
        senderId = senderId.substring(0, idx).trim();
        return senderId;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO" gives "Hello"; null or
     * empty input gives "".
     */
    public static String capitalizeWord(String str){
        if(!TextUtils.isEmpty(str) && str.length() > 1)
            return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
        else if(!TextUtils.isEmpty(str) && str.length() == 1)
            return str.toUpperCase();
        else
            return "";
    }

    public static class BitmapUtil {
        /**
         * Takes a centered square whose side is the shorter dimension. A 400x300 bitmap is cut
         * from x = 200 - 150 = 50 into a 300x300 square, and a 300x400 one from y = 50.
         */
        public static Bitmap cropToSquare(Bitmap bitmap){
            return bitmap.getWidth() >= bitmap.getHeight() ?
                    Bitmap.createBitmap(bitmap, bitmap.getWidth()/2 - bitmap.getHeight()/2, 0, bitmap.getHeight(), bitmap.getHeight())
                    : Bitmap.createBitmap(bitmap, 0, bitmap.getHeight()/2 - bitmap.getWidth()/2, bitmap.getWidth(), bitmap.getWidth());
        }

        /**
         * After the square crop, a corner radius of half the side turns the corners into a full
         * circle.
         */
        public static Drawable getRoundedCornerBitmap(Bitmap bitmap, Resources res) {
            Bitmap squareBitmap = BitmapUtil.cropToSquare(bitmap);
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, squareBitmap);
            dr.setCornerRadius(Math.max(squareBitmap.getWidth(), squareBitmap.getHeight()) / 2.0f);
            return dr;
        }

        /**
         * Rotates about the origin. createBitmap with the matrix fits the result into its new
         * bounds, so a 90 degree turn of 400x300 gives 300x400, drawn with filtering.
         */
        public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        /**
         * preScale applies the horizontal mirror before the 180 degree rotation. Together they
         * negate only y, which flips the image top to bottom.
         */
        public static Bitmap flipVerticle(Bitmap bitmap) {
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            matrix.preScale(-1, 1);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    public static class HashMapUtil {
        /**
         * Returns the map's entries in a LinkedList sorted by value. The comparator multiplies the
         * natural comparison by (!asc ? 1 : -1) * -1, which is +1 when asc is true and -1
         * otherwise, so asc gives ascending order. Values must be mutually Comparable, or
         * ClassCastException is thrown. A null map raises InvalidParameterException.
         * Collections.sort is stable, so equal values keep the map's iteration order.
         */
        public static List<Map.Entry<String, Double>> sortByValues(final HashMap map, final boolean asc)
        {
            if(map == null)
                throw new InvalidParameterException(" map == null");

            List<Map.Entry<String, Double>> list = new LinkedList(map.entrySet());
            Collections.sort(list,  new Comparator<Object>() {

                public int compare(Object o1, Object o2)
                {
                    int ret = ((Comparable)((Map.Entry)(o1)).getValue()).compareTo(((Map.Entry)(o2)).getValue());
                    return (!asc?1:-1)*ret*(-1);
                }

            });

            return list;
        }
    }

    /**
     * Reads the recipients from an sms, mms, smsto or mmsto URI. It returns null for other schemes
     * or when the part before "?" is empty. Non-ASCII digits become ASCII and ";" counts as a
     * separator like ",", so "smsto:123;456?body=hi" yields ["123", "456"]. Entries are not
     * trimmed.
     */
    public static String[] parseRecipientsFromSmsMmsUri(Uri uri){
        if(!Util.isSmsMmsUri(uri)){
            return null;
        }

        String[] actualNumbers = uri.getSchemeSpecificPart().split("\\?");

        if(TextUtils.isEmpty(actualNumbers[0])){
            return null;
        }

        String number = Util.replaceUnicodeDigits(actualNumbers[0]).replace(';', ',');

        return number.split(",");
    }

    /**
     * Scheme names are compared exactly as getScheme returns them, so only these lower-case
     * spellings match.
     */
    public static final HashSet<String> SMS_MMS_SCHEMES = new HashSet<String>(Arrays.asList(
            "sms",
            "mms",
            "smsto",
            "mmsto"
    ));

    public static boolean isSmsMmsUri(Uri uri){
        return null != uri && SMS_MMS_SCHEMES.contains(uri.getScheme());
    }

    /**
     * Character.digit gives the numeric value, which is appended as an ASCII digit, so an
     * Arabic-Indic or Devanagari three becomes "3". Other characters pass through unchanged.
     */
    public static String replaceUnicodeDigits(String string) {
        StringBuilder builder = new StringBuilder(string.length());
        for (char c : string.toCharArray()) {
            if (Character.isDigit(c)) {
                builder.append(Character.digit(c, 10));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Adds a home-screen shortcut that opens MainActivity with extra "ShowTab" set to 0. With
     * CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the activities above it
     * cleared and receives the intent, instead of a new instance being stacked.
     */
    public static void createInboxAppShortcut(Context cxt, boolean pinToHome) {
        Intent localIntent = new Intent(cxt, MainActivity.class);
        localIntent.setAction(Intent.ACTION_VIEW);
        localIntent.putExtra("ShowTab", 0);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Below Android O the legacy launcher broadcast is sent with "duplicate" set to false.
        // From O on, a pin is requested only when pinToHome is true and the launcher supports
        // pinning; otherwise nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent createIntent = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");
            createIntent.putExtra("duplicate", false);
            createIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    cxt.getResources().getString(R.string.app_name));
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
                    .fromContext(cxt, R.mipmap.ic_launcher);
            createIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    iconResource);
            createIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, localIntent);
            cxt.sendBroadcast(createIntent);
        } else {
            if(pinToHome) {
                ShortcutManager shortcutManager = cxt.getSystemService(ShortcutManager.class);
                if(shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {

                    // The id is fixed, so every request concerns the same shortcut.
                    ShortcutInfo pinShortcutInfo =
                            new ShortcutInfo.Builder(cxt, "WalnutCleanSMS")
                                    .setShortLabel(cxt.getResources().getString(R.string.app_name))
                                    .setLongLabel(cxt.getResources().getString(R.string.app_name))
                                    .setIcon(Icon.createWithResource(cxt, R.mipmap.ic_launcher))
                                    .setIntent(localIntent)
                                    .build();
                    Intent pinnedShortcutCallbackIntent =
                            shortcutManager.createShortcutResultIntent(pinShortcutInfo);

                    // The launcher fires this broadcast, carrying the result intent, once the user
                    // confirms the pin.
                    PendingIntent successCallback = PendingIntent.getBroadcast(cxt, /* request code */ 0,
                            pinnedShortcutCallbackIntent, /* flags */ 0);

                    shortcutManager.requestPinShortcut(pinShortcutInfo,
                            successCallback.getIntentSender());
                }
            }
        }
    }

    /**
     * Shows a date picker opened on calendar's day, bounded by minCalendar and maxCalendar when
     * they are non-null, and returns the dialog already shown. Calendar.MONTH is zero-based,
     * matching what DatePickerDialog expects. Button colors are set in onShow because the buttons
     * exist only once the dialog is shown.
     */
    public static DatePickerDialog showDatePickerDialog(final Context cxt, Calendar calendar, Calendar minCalendar,
                                                        Calendar maxCalendar,
                                                        DatePickerDialog.OnDateSetListener listener) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(cxt,
                    Util.getDatePickerDialogTheme(),
                    listener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE)
            );

            if(minCalendar != null)
                datePickerDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());

            if(maxCalendar != null)
                datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());

            datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(cxt, R.color.blue));
                    datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(cxt, R.color.blue
                    ));
                }
            });

            datePickerDialog.show();

        return datePickerDialog;
    }

    /**
     * Opens the messaging screen for a result, and the caller's onActivityResult sees request code
     * 4539.
     */
    public static void launchSmsActivity(String mobileNo, String msg, Activity context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("sms_body", msg);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("vnd.android-dir/mms-sms");
        intent.setData(Uri.parse("sms:" + mobileNo));
        intent.putExtra("exit_on_sent", true);
        context.startActivityForResult(intent, 4539);
    }

    public static class DateTimeUtil {

        /**
         * Outside the current calendar year, the time is printed as "dd/MM/yyyy, h:mm a" in the
         * default locale. Within it, the platform's relative wording is used with the given
         * resolutions and flags. Only the year number is compared, so the last day of the previous
         * year already takes the absolute form.
         */
        public static String getRelativeDateTimeString(Context c, long time ,long minResolution ,long transitionResolution ,int flags ){
            Calendar now = Calendar.getInstance();
            Calendar msgTime = Calendar.getInstance();
            msgTime.setTimeInMillis(time);
            CharSequence ret = "";
            if (!isSameYear(msgTime, now)) {
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy, h:mm a");
                ret = format.format(msgTime.getTime());

            } else ret = android.text.format.DateUtils.getRelativeDateTimeString(c, time, minResolution, transitionResolution, flags);
            return ret.toString();
        }

        /**
         * Changes the Calendar passed in and returns that same instance for chaining.
         */
        public static Calendar setTimeToBeginningOfDay(Calendar calendar) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }

        /**
         * Sets the last millisecond of the day, so an instant anywhere in that day is at or before
         * the result.
         */
        public static Calendar setTimeToEndofDay(Calendar calendar) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            return calendar;
        }

        /**
         * Compares day, month and year as seen in each calendar's own time zone; the time of day
         * is ignored.
         */
        public static boolean isSameDay(Calendar cal1, Calendar cal2) {
            return  cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                    cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                    cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        }

        public static boolean isSameDay(long time1, long time2) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(time1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(time2);
            return isSameDay(cal1,cal2);
        }

        public static boolean isSameMonthYear(Calendar cal1, Calendar cal2) {
            return  cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                    cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        }

        public static boolean isSameYear(Calendar cal1, Calendar cal2) {
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        }

        /**
         * True only when both calendars fall in the same month and year, start is that month's
         * first day and end is its last day, e.g. the 1st and the 30th of a 30-day month. Times of
         * day are ignored.
         */
        public static boolean isMonthPeriod(Calendar startCal, Calendar endCal) {

            if(isSameMonthYear(startCal, endCal)) {
                int month = startCal.getActualMinimum(Calendar.DAY_OF_MONTH);
                int monthEnd = startCal.getActualMaximum(Calendar.DAY_OF_MONTH);


                if((month == startCal.get(Calendar.DAY_OF_MONTH)) && (monthEnd == endCal.get(Calendar.DAY_OF_MONTH)))
                    return true;

            }

            return false;
        }

        public static Calendar setTimeToBeginningOfMonth(Calendar startCal) {
            startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
            return setTimeToBeginningOfDay(startCal);
        }

        /**
         * Moves cal to 00:00 on the most recent cycle day at or before it. With cycle 15, the 10th
         * goes back to the 15th of the previous month, and the 20th goes to the 15th of its own
         * month. Calendar is lenient by default, so a cycle day past a month's length rolls into
         * the next month.
         */
        public static Calendar setTimeToBeginningOfCycle(Calendar cal, int cycle) {
            if(cal.get(Calendar.DATE) < cycle) {
                cal.add(Calendar.MONTH, -1);
                cal.set(Calendar.DAY_OF_MONTH, cycle);
            } else {
                cal.set(Calendar.DAY_OF_MONTH, cycle);
            }

            return setTimeToBeginningOfDay(cal);
        }

        /**
         * Moves cal to 23:59:59.999 on the day before the next cycle start. With cycle 15, the
         * 10th gives the 14th of the same month and the 20th gives the 14th of the next month. For
         * cycle 1 the day is set to 0, which a lenient Calendar reads as the last day of the
         * previous month. A date on the 20th therefore moves ahead a month and back to the last
         * day of its own month.
         */
        public static Calendar setTimeToEndOfCycle(Calendar cal, int cycle) {
            if(cal.get(Calendar.DATE) < cycle) {
                cal.set(Calendar.DAY_OF_MONTH, cycle-1);
            } else {
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DAY_OF_MONTH, cycle-1);
            }

            return setTimeToEndofDay(cal);
        }

        public static Calendar setTimeToEndOfMonth(Calendar endCal) {
            endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            return setTimeToEndofDay(endCal);
        }

        /**
         * Uses the calendar's own first day of week, the locale default unless changed as
         * setStartOfWeekByRemoteConfig does.
         */
        public static void setTimeToBeginningOfWeek(Calendar startCal) {
            startCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
            setTimeToBeginningOfDay(startCal);
        }

        /**
         * Goes to the first day of this week, forward one week and back one day, landing on the
         * week's last day, then sets 23:59:59.999.
         */
        public static void setTimeToEndOfWeek(Calendar endCal) {
            endCal.set(Calendar.DAY_OF_WEEK, endCal.getFirstDayOfWeek());
            endCal.add(Calendar.WEEK_OF_YEAR, 1);
            endCal.add(Calendar.DAY_OF_YEAR, -1);
            setTimeToEndofDay(endCal);
        }

        /**
         * Splits a duration in milliseconds into days, hours and minutes and leaves out zero
         * parts. 93,900,000 ms is 1565 minutes, which gives "1 day 2 hours 5 minutes". Seconds are
         * not part of the output, so anything under a minute gives "", and a result with no
         * minutes keeps a trailing space.
         */
        public static String getQualifiedTimeString(long time) {

            StringBuilder sb = new StringBuilder();

            int days = 0, hrs = 0, min = 0;
            long sec = 0;

            sec = (time / 1000) % 60;
            time = time / (1000 * 60);
            min = (int) (time % 60);
            time = time / 60;
            hrs = (int) (time % 24);
            days = (int) (time / 24);

            if (days != 0) {
                sb.append(days);
                sb.append(" ");
                sb.append(days == 1 ? "day " : "days ");
            }

            if (hrs != 0) {
                sb.append(hrs);
                sb.append(" ");
                sb.append(hrs == 1 ? "hour " : "hours ");
            }

            if (min != 0) {
                sb.append(min);
                sb.append(" ");
                sb.append(min == 1 ? "minute" : "minutes");
            }

            return sb.toString();
        }

        /**
         * Builds "<h:mm a>, <short weekday>, <day with suffix> <full month>", adding the year only
         * outside the current year. Day and month names are in US English, while the time uses the
         * default locale.
         */
        public static String getFormattedDateString(Calendar calendarInstance){
            SimpleDateFormat format = new SimpleDateFormat("h:mm a");
            StringBuilder builder = new StringBuilder();
            builder.append(format.format(calendarInstance.getTime()) + ", ");
            builder.append(calendarInstance.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + ", ");
            builder.append(DateTimeUtil.getDayNumberWithSuffix(calendarInstance.get(Calendar.DATE)) + " ");
            if(!isSameYear(calendarInstance, Calendar.getInstance())){
                builder.append(calendarInstance.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " ");
                builder.append(calendarInstance.get(Calendar.YEAR));
            } else {
                builder.append(calendarInstance.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
            }
            return builder.toString();
        }
        /**
         * Same layout as getFormattedDateString, except that today and yesterday replace the
         * weekday, day and month with "Today" or "Yesterday".
         */
        public static String getFormattedDateString2(Calendar calendarInstance){
            SimpleDateFormat format = new SimpleDateFormat("h:mm a");
            StringBuilder builder = new StringBuilder();
            builder.append(format.format(calendarInstance.getTime()) + ", ");
            if(DateUtils.isToday(calendarInstance.getTimeInMillis())){
                builder.append("Today");
            } else if(isYesterday(calendarInstance.getTimeInMillis())) {
                builder.append("Yesterday");
            } else {
                builder.append(calendarInstance.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + ", ");
                builder.append(DateTimeUtil.getDayNumberWithSuffix(calendarInstance.get(Calendar.DATE)) + " ");
                if(!isSameYear(calendarInstance, Calendar.getInstance())){
                    builder.append(calendarInstance.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " ");
                    builder.append(calendarInstance.get(Calendar.YEAR));
                } else {
                    builder.append(calendarInstance.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
                }
            }
            return builder.toString();
        }


        /**
         * Puts the date first and the time last, with the short month name; only today is replaced
         * by a word.
         */
        public static String getTxnFormattedDate(Calendar calendarInstance) {

            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
            StringBuilder builder = new StringBuilder();
            Calendar currentCalendar = Calendar.getInstance();
            if(calendarInstance.get(Calendar.DATE) == currentCalendar.get(Calendar.DATE) &&
                    calendarInstance.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH) &&
                    calendarInstance.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
                builder.append("Today");
            } else {
                builder.append(calendarInstance.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + ", ");
                builder.append(DateTimeUtil.getDayNumberWithSuffix(calendarInstance.get(Calendar.DATE)) + " ");
                if(!isSameYear(calendarInstance, Calendar.getInstance())){
                    builder.append(calendarInstance.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " ");
                    builder.append(calendarInstance.get(Calendar.YEAR));
                } else {
                    builder.append(calendarInstance.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US));
                }
            }


            builder.append(", " + timeFormat.format(calendarInstance.getTime()));
            return builder.toString();
        }

        /**
         * Rounds up, so 4 months from monthsBetween give 2 quarters.
         */
        public static int quartersBetween(Calendar cal1, Calendar cal2) {
            return (int) Math.ceil(monthsBetween(cal1, cal2) / 3.0);
        }

        /**
         * Counts calendar months from cal1's month to cal2's month inclusive. The start of cal1's
         * month advances a month at a time until it passes the end of cal2's month. January to
         * March gives 3, the same month gives 1, and an earlier cal2 month gives 0.
         */
        public static int monthsBetween(Calendar cal1, Calendar cal2) {
            Calendar tempCal = Calendar.getInstance();
            tempCal.setTimeInMillis(cal1.getTimeInMillis());
            DateTimeUtil.setTimeToBeginningOfMonth(tempCal);

            Calendar tempCal2 = Calendar.getInstance();
            tempCal2.setTimeInMillis(cal2.getTimeInMillis());
            DateTimeUtil.setTimeToEndOfMonth(tempCal2);
            int months = 0;
            while (tempCal.getTimeInMillis() < tempCal2.getTimeInMillis()) {
                tempCal.add(Calendar.MONTH, 1);
                months++;
            }
            return months;
        }

        /**
         * Advances from cal1's exact instant a month at a time until it reaches cal2. The 10th of
         * one month to the 5th two months later counts 2, and equal instants count 0.
         */
        public static int monthsCyclesBetweenForCC(Calendar cal1, Calendar cal2) {
            Calendar tempCal = Calendar.getInstance();
            tempCal.setTimeInMillis(cal1.getTimeInMillis());

            Calendar tempCal2 = Calendar.getInstance();
            tempCal2.setTimeInMillis(cal2.getTimeInMillis());
            int months = 0;
            while (tempCal.getTimeInMillis() < tempCal2.getTimeInMillis()) {
                tempCal.add(Calendar.MONTH, 1);
                months++;
            }
            return months;
        }

        /**
         * Absolute difference in whole 86,400,000 ms days, truncated, so 47 hours gives 1.
         */
        @Deprecated
        public static int daysBetween(Date d1, Date d2){
            return (int) Math.abs((d1.getTime() - d2.getTime()) / 86400000);
        }

        /**
         * Counts days inclusively: the start of cal1's day advances until it passes the end of
         * cal2's day. The same date gives 1, and the 1st to the 3rd gives 3. Calendar.add counts a
         * 23- or 25-hour daylight-saving day as one day.
         */
        public static int daysBetween(Calendar cal1, Calendar cal2) {
            Calendar tempCal = Calendar.getInstance();
            tempCal.setTimeInMillis(cal1.getTimeInMillis());
            DateTimeUtil.setTimeToBeginningOfDay(tempCal);

            Calendar tempCal2 = Calendar.getInstance();
            tempCal2.setTimeInMillis(cal2.getTimeInMillis());
            DateTimeUtil.setTimeToEndofDay(tempCal2);
            int days = 0;
            while (tempCal.getTimeInMillis() < tempCal2.getTimeInMillis()) {
                tempCal.add(Calendar.DATE, 1);
                days++;
            }
            return days;
        }

        /**
         * Weeks start on Monday here. tempCal moves to 23:59:59.999 on the Monday of cal1's week
         * and advances a week at a time while still before cal2. A Wednesday to the following
         * Wednesday gives 2, because both Mondays are passed. The first day of week is set before
         * the time so that the DAY_OF_WEEK jump uses Monday-based weeks.
         */
        public static int weeksBetween(Calendar cal1, Calendar cal2) {
            Calendar tempCal = Calendar.getInstance();
            tempCal.setFirstDayOfWeek(Calendar.MONDAY);
            tempCal.setTimeInMillis(cal1.getTimeInMillis());
            tempCal.set(Calendar.DAY_OF_WEEK, tempCal.getFirstDayOfWeek());
            DateTimeUtil.setTimeToEndofDay(tempCal);
            int weeks = 0;
            while (tempCal.getTimeInMillis() < cal2.getTimeInMillis()) {
                tempCal.add(Calendar.WEEK_OF_YEAR, 1);
                weeks++;
            }
            return weeks;
        }

        public static String getShortMonth(Calendar cal) {
            return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        }

        /**
         * Short month name alone in the current year; otherwise an apostrophe and the year's last
         * two digits follow, taken by dropping the first two characters of a four-digit year.
         */
        public static String getMonthName(Calendar cal) {
            if(isCurrentYear(cal.getTimeInMillis()))
                return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            else
                return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "'"
                        + String.valueOf(cal.get(Calendar.YEAR)).substring(2);
        }

        public static String getMonthNameWithYearAlways(Calendar cal) {
            return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "'"
                        + String.valueOf(cal.get(Calendar.YEAR)).substring(2);
        }

        /**
         * 1 gives "1st", 22 gives "22nd", 23 gives "23rd" and 30 gives "30th".
         */
        public static String getDayNumberWithSuffix(final int dayNumber){

            if( dayNumber >= 11 && dayNumber <= 13 ) {
                // 11, 12 and 13 take "th" irrespective of the last digit
                return dayNumber+"th";

            } else {

                switch( dayNumber % 10 ){
                    case 1 :
                        return dayNumber+"st";
                    case 2 :
                        return dayNumber+"nd";
                    case 3 :
                        return dayNumber+"rd";
                    default :
                        return dayNumber+"th";
                }
            }
        }

        /**
         * Comparing year and day of year against now minus one day also works across a year
         * boundary: on 1 January, any time on the previous 31 December counts.
         */
        public static boolean isYesterday(long timeInMillis) {
            Calendar yestCalendar = Calendar.getInstance();
            yestCalendar.add(Calendar.DATE, -1);

            Calendar inCalendar = Calendar.getInstance();
            inCalendar.setTimeInMillis(timeInMillis);

            if(yestCalendar.get(Calendar.YEAR) == inCalendar.get(Calendar.YEAR) &&
                    yestCalendar.get(Calendar.DAY_OF_YEAR) == inCalendar.get(Calendar.DAY_OF_YEAR)) {
                return true;
            }

            return false;
        }

        public static boolean isCurrentYear(long timeInMillis) {
            Calendar current = Calendar.getInstance();
            Calendar inCalendar = Calendar.getInstance();
            inCalendar.setTimeInMillis(timeInMillis);

            return isSameYear (current, inCalendar);
        }

        /**
         * Only a stored value of 4 changes the calendar. A missing key (-1) or any other value
         * leaves it untouched.
         */
        public static void setStartOfWeekByRemoteConfig(SharedPreferences sPref, Calendar calendar){
            long remoteConfigValue = sPref.getLong("Pref-SummaryStatRemoteConfig", -1);
            // 4 selects weeks starting on Saturday
            if(remoteConfigValue == 4){
                calendar.setFirstDayOfWeek(Calendar.SATURDAY);
                DateTimeUtil.setTimeToBeginningOfDay(calendar);
                // Setting the same instant again makes the calendar recompute its fields under the
                // new first day of week.
                calendar.setTimeInMillis(calendar.getTimeInMillis());
            }
        }

        /**
         * Formats the day, an apostrophe, then the month name in the given style such as
         * Calendar.SHORT or LONG. The two-digit year is added after a space outside the current
         * year, or always when seeYearAlways is true.
         */
        public static String getFullDisplayDate(long remindTime, int type, boolean seeYearAlways){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(remindTime);
            SimpleDateFormat smallYearFormat = new SimpleDateFormat("yy");
            String smallYear = smallYearFormat.format(remindTime);
            String date = "";
            if(!seeYearAlways) {
                if (cal.get(Calendar.YEAR) == (Calendar.getInstance().get(Calendar.YEAR)))
                    date = cal.get(Calendar.DAY_OF_MONTH) + "'" + cal.getDisplayName(Calendar.MONTH, type, Locale.getDefault());
                else
                    date = cal.get(Calendar.DAY_OF_MONTH) + "'" + cal.getDisplayName(Calendar.MONTH, type, Locale.getDefault()) + " " + smallYear;
            } else {
                date = cal.get(Calendar.DAY_OF_MONTH) + "'" + cal.getDisplayName(Calendar.MONTH, type, Locale.getDefault()) + " " + smallYear;
            }
            return date;
        }
    }

    /**
     * Input filter that lower-cases typed or pasted text. When the replacement range has no
     * upper-case letter, it returns null so the text is taken as is. Otherwise the whole range is
     * lower-cased and any spans on the source are copied onto the result.
     */
    public static class AllSmall implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();

                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }

            return null; // keep original
        }
    }

    public static class ColorUtil {
        /**
         * Per-channel overlay blend: red, green and blue choose between multiply and screen by the
         * background channel, and alpha chooses by the foreground alpha. For bg red 100 and fg red
         * 200, 2*200*100/255 = 156.9, truncated to 156. For bg red 200 and fg red 100, 255 -
         * 2*155*55/255 = 188.1, giving 188.
         */
        public static int overlay(int bg, int fg) {

            int a = (int) ((Color.alpha(fg) < 128) ? (2 * Color.alpha(fg) * Color.alpha(bg) / 255.0) : (255 - (2 * (255 - Color.alpha(fg)) * (255 - Color.alpha(bg)) / 255.0)));
            int r = (int) ((Color.red(bg) < 128) ? (2 * Color.red(fg) * Color.red(bg) / 255.0) : (255 - (2 * (255 - Color.red(fg)) * (255 - Color.red(bg)) / 255.0)));
            int g = (int) ((Color.green(bg) < 128) ? (2 * Color.green(fg) * Color.green(bg) / 255.0) : (255 - (2 * (255 - Color.green(fg)) * (255 - Color.green(bg)) / 255.0)));
            int bC = (int) ((Color.blue(bg) < 128) ? (2 * Color.blue(fg) * Color.blue(bg) / 255.0) : (255 - (2 * (255 - Color.blue(fg)) * (255 - Color.blue(bg)) / 255.0)));
            return Color.argb(a, r, g, bC);
        }
    }

    /**
     * Opens the app's store page through the market: scheme. When no app handles market: links, it
     * opens the web page URL instead.
     */
    public static void updateApp(Context cxt) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + cxt.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            cxt.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            cxt.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + cxt.getPackageName())));
        }
    }

    /**
     * Returns the device-default light theme below Lollipop and a custom style on API 21 to 23.
     * Above that it returns 0, which leaves the dialog on the default theme from its context.
     */
    public static int getDatePickerDialogTheme() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            return R.style.LollipopDialogTheme;

        return 0;
    }

    /**
     * Same API split as getDatePickerDialogTheme, using the Loc style.
     */
    public static int getLocDatePickerDialogTheme() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            return R.style.LollipopLocDialogTheme;

        return 0;
    }

    /**
     * Returns the custom style from Lollipop on and 0 below it.
     */
    public static int getTimePickerDialogTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return R.style.LollipopDialogTheme;

        return 0;
    }

    /**
     * Shows a message dialog whose OK button only dismisses it. A blank title (null, empty or
     * whitespace) leaves the dialog untitled. The button color is set after show() because the
     * button does not exist before that.
     */
    public static AlertDialog showAlertDialog(final Context cxt, String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(cxt);
        if(!StringUtil.isBlank(title))
            dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog alert = dialog.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(cxt.getResources().getColor(R.color.iconColor));
        return alert;
    }

    /**
     * Throws JSONException when "title" or "message" is missing.
     */
    public static AlertDialog showAlertDialog(final Context cxt, JSONObject obj) throws JSONException {
        String title = obj.getString("title");
        String msg = obj.getString("message");
        return showAlertDialog(cxt, title, msg);
    }


    /**
     * Shows an indeterminate progress dialog that the user cannot cancel, so the caller must keep
     * the returned dialog and dismiss it. An empty message keeps the layout's own text, and the
     * spinner is tinted with the given color resource.
     */
    public static AlertDialog showProgressDialog(Context context, int progresBarColorResId, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.LollipopDialogTheme);

        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        TextView progressText = (TextView) view.findViewById(R.id.progress_text);
        if(!TextUtils.isEmpty(message))
            progressText.setText(message);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, progresBarColorResId), PorterDuff.Mode.SRC_ATOP);
        builder.setView(view);
        builder.setCancelable(false);
        return builder.show();
    }

    /**
     * On API 28 and later, pads the top of the view by the system window's top inset and returns
     * the insets with the stable part consumed. Earlier versions and a null view are left alone.
     */
    public static void adjustCutoutDisplay(View view) {
        if (view != null && 27 < Build.VERSION.SDK_INT) {
            view.setOnApplyWindowInsetsListener((v, insets) -> {
                view.setPadding(0, insets.consumeStableInsets().getSystemWindowInsetTop(), 0, 0);
                return insets.consumeStableInsets();
            });
        }
    }

    /**
     * Same as adjustCutoutDisplay, but the listener sits on view while the padding goes to parent.
     */
    public static void adjustCutoutDisplayFromParent(View view, View parent) {
        if (parent != null && 27 < Build.VERSION.SDK_INT) {
            view.setOnApplyWindowInsetsListener((v, insets) -> {
                parent.setPadding(0, insets.consumeStableInsets().getSystemWindowInsetTop(), 0, 0);
                return insets.consumeStableInsets();
            });
        }
    }

    /**
     * Works in hundredths and then scales back. The result is not rounded; formatAmount is the
     * helper here that rounds to paise. subtract works the same way.
     */
    public static double add(double a, double b)
    {
        double result = ((a*100) + (b*100))/100.0;
        return result;
    }

    public static double subtract(double a, double b)
    {
        double result = ((a*100) - (b*100))/100.0;
        return result;
    }


}
