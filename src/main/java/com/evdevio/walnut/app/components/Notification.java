/*
 * Holds one notification or promotion card received from the backend and turns it into what the
 * app shows. The static factory copies a backend model into the fields, converting second
 * timestamps to Dates, a color string to an int and a JSON action string into a NotificationInfo.
 * Display code then reads derived values: a title suffixed by policy or date range, image URLs
 * with height, width and font-size query parameters sized to the current screen, and a system
 * notification with a content intent and up to two action buttons. The three nested Glide
 * listeners hide a progress bar, and on failure the image view, while a card image loads. Action
 * queries depend on setNotificationInfo having run first, and the share URL reuses the width
 * stored by getInsightsImageUrl when that ran earlier.
 */
package com.evdevio.walnut.app.components;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotification;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.NotificationsActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WebViewActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Plain mutable holder: every field is set through setters or the factory, and no method checks
 * that required fields such as title or imageUrl are present.
 */
public class Notification {
    /**
     * Shared by the instance log calls and by the nested listener classes, which are static and so
     * can only read static members of the outer class.
     */
    private static final String TAG = Notification.class.getSimpleName();

    private long _id;

    /**
     * Integer code produced by getNotificationAppType (0 unknown, 1 image, 2 url, 3 imageurl, 4
     * gif); getAndroidNotification switches on it to pick the notification style and intent.
     */
    private int type;                   // App notification type
    private String subType;             // Sub type
    private boolean showNotification;

    private String icon;                // Icon url
    private String title;               // Title
    private String shortDescription;    // Short description
    /**
     * Built by the factory from a seconds value multiplied by 1000, because Date expects
     * milliseconds.
     */
    private Date notificationTime;      // The time when notification was sent
    /**
     * Read only by getNotificationTitle; a null value or a time of 0 or less counts as absent
     * there.
     */
    private Date dataStartTime;         // Start time for relevant information. Optional.
    private Date dataEndTime;           // End time for relevant information. Optional.
    private Date expiryTime;            // Expiry time for this entry
    private String longDescription;     // Long description
    private String imageUrl;            // Image url
    private String imageShareUrl;       // Image url used for sharing

    private String url;                 // Url opened in the web view
    private String data;                // Data for various application types

    private String UUID;                // UUID for each notification
    private String shareDescription;    // Description used for sharing
    private String policyType;          // Policy type, e.g. global
    private String localTempFile;       // Local image temp file used for sharing

    private boolean showOnMainScreen;   // Should this be shown on the main insights screen
    private boolean dismissedOnMainScreen;  // Has this card been dismissed by the user from the Main Screen.
    /**
     * Kept in step with notificationInfo by setNotificationInfo, so the raw JSON can be returned
     * by getNotificationInfoString while the parsed form serves the action getters.
     */
    private String notificationInfoJson;    // Raw json action info
    private NotificationInfo notificationInfo;
    private String promotionType;           // Type of promotion

    /**
     * Both priorities and the index stay 0 when the backend sends no value, because the factory
     * only sets them when the value is non-null.
     */
    private long mainScreenPriority;        // priority on the main screen
    private long promotionPriority;         // Priority of the promotion
    private long promotionIndex;            // Index of the promotion
    /**
     * Used as a bit mask in shouldShowPromotion: each set bit is a filter position in which the
     * promotion may appear.
     */
    private long promotionPosition;
    /**
     * The factory always assigns this, falling back to Color.WHITE when the backend sends no
     * color.
     */
    private int bgColor;                    // Card background color
    private String cardTitle;               // Promotions Card Title

    private String notificationImageUrl;    // Image url used in notifications
    /**
     * A value of -1 means not yet computed; getInsightsImageUrl fills the insights pair, and
     * getInsightsImageShareUrl reuses the width when it is no longer -1.
     */
    private int notificationImageWidth = -1 , notificationImageHeight = -1; // Notification image dimensions
    private int insightsImageWidth = -1, insightsImageHeight = -1;          // Insights image dimensions

    private boolean cancellable;
    /**
     * A bit mask, not a count: shouldShowPromotion hides the promotion for any filter position
     * whose bit is set here.
     */
    private int     cancelled;
    private boolean favorite;           // Is this starred

    /**
     * Stays -1 when the backend model carries no maximum version.
     */
    private long maxAppVersion = -1;

    /**
     * Last known results of hasAction1, hasAction2 and hasActionMain; they are returned unchanged
     * while notificationInfo is null.
     */
    private boolean hasAction1 = false;
    private boolean hasAction2 =  false;
    private boolean hasMainAction =  false;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Chooses one suffix in priority order: the "global" policy wins, then a data start time, then
     * a data end time. Month names always come from Locale.ENGLISH whatever the device language,
     * and the Calendar uses the default time zone. With title "Spends", a start time in March
     * gives "Spends for March"; with only an end time on the 15th of March it gives "Spends till
     * 15 March". With no policy and no usable times it returns the title unchanged, which may be
     * null.
     */
    public String getNotificationTitle() {
        if(TextUtils.equals(policyType, "global")) {
            return this.title + " - Global Trends";
        } else if(dataStartTime != null && dataStartTime.getTime() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dataStartTime);
            return this.title + " for " +
                    cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        } else if(dataEndTime != null && dataEndTime.getTime() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dataEndTime);
            return this.title + " till " +
                    cal.get(Calendar.DAY_OF_MONTH) + " " +
                    cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        }
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public Date getNotificationTime() {
        return notificationTime;
    }

    public void setNotificationTime(Date notificationTime) {
        this.notificationTime = notificationTime;
    }

    public Date getDataStartTime() {
        return dataStartTime;
    }

    public void setDataStartTime(Date dataStartTime) {
        this.dataStartTime = dataStartTime;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }

    public void setDataEndTime(Date dataEndTime) {
        this.dataEndTime = dataEndTime;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(Date expiryTime) {
        this.expiryTime = expiryTime;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageShareUrl() {
        return this.imageShareUrl;
    }

    public void setImageShareUrl(String imageShareUrl) {
        this.imageShareUrl = imageShareUrl;
    }

    public String getNotificationImageUrl() {
        return notificationImageUrl;
    }

    public void setNotificationImageUrl(String notificationImageUrl) {
        this.notificationImageUrl = notificationImageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public NotificationInfo getNotificationInfo() {
        return notificationInfo;
    }

    public String getNotificationInfoString() {
        return notificationInfoJson;
    }

    /**
     * Stores the raw JSON and its parsed form together, so callers must use this method rather
     * than set only one of them; the Context is passed through to NotificationInfo.newInstance.
     */
    public void setNotificationInfo(Context context, String notificationInfoJson) {
        this.notificationInfoJson = notificationInfoJson;
        this.notificationInfo = NotificationInfo.newInstance(context, notificationInfoJson);
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getShareDescription() {
        return shareDescription;
    }

    public void setShareDescription(String shareDescription) {
        this.shareDescription = shareDescription;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getLocalTempFile() {
        return localTempFile;
    }

    public void setLocalTempFile(String localTempFile) {
        this.localTempFile = localTempFile;
    }

    public boolean showOnMainScreen() {
        return showOnMainScreen;
    }

    public void setShowOnMainScreen(boolean showOnMainScreen) {
        this.showOnMainScreen = showOnMainScreen;
    }

    public boolean isDismissedOnMainScreen() {
        return dismissedOnMainScreen;
    }

    public void setDismissedOnMainScreen(boolean dismissedOnMainScreen) {
        this.dismissedOnMainScreen = dismissedOnMainScreen;
    }

    public int getCancelled() {
        return cancelled;
    }

    public void setCancelled(int cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public long getPromotionIndex() {
        return promotionIndex;
    }
    public void setPromotionIndex(long promotionIndex) {
        this.promotionIndex = promotionIndex;
    }
    public long getPromotionPriority() {
        return promotionPriority;
    }
    public void setPromotionPriority(long promotionPriority) {
        this.promotionPriority = promotionPriority;
    }

    public String getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(String promotionType) {
        this.promotionType = promotionType;
    }

    public long getMainScreenPriority() {
        return mainScreenPriority;
    }
    public void setMainScreenPriority(long mainScreenPriority) {
        this.mainScreenPriority = mainScreenPriority; }

    public long getPromotionPosition() {
        return promotionPosition;
    }

    public void setPromotionPosition(long promotionPosition) {
        this.promotionPosition = promotionPosition;
    }

    public void setMaxAppVersion(long maxAppVersion) { this.maxAppVersion = maxAppVersion; }
    public long getMaxAppVersion() { return maxAppVersion; }


    /**
     * Returns null both when no NotificationInfo was parsed and when it carries no first action,
     * so callers cannot tell those two cases apart.
     */
    public NotificationInfo.Action getAction1() {
        if(notificationInfo != null) {
            return notificationInfo.action1;
        }
        return null;
    }

    public NotificationInfo.Action getAction2() {
        if(notificationInfo != null) {
            return notificationInfo.action2;
        }
        return null;
    }

    public NotificationInfo.Action getMainAction() {
        if(notificationInfo != null) {
            return notificationInfo.mainAction;
        }
        return null;
    }

    /**
     * Recomputes the flag from the parsed info when there is one and caches it; without parsed
     * info it returns the cached value, which starts as false.
     */
    public boolean hasAction1() {
        if(notificationInfo != null) {
            hasAction1 = (notificationInfo.action1 == null) ? false : true;
        }
        return hasAction1;
    }

    public boolean hasAction2() {
        if(notificationInfo != null) {
            hasAction2 = (notificationInfo.action2 == null) ? false : true;
        }
        return hasAction2;
    }

    public boolean hasActionMain() {
        if(notificationInfo != null) {
            hasMainAction = (notificationInfo.mainAction == null) ? false : true;
        }
        return hasMainAction;
    }

    /**
     * True only for a non-null action whose name is non-empty, so a button label can be shown.
     */
    public boolean actionHasText(NotificationInfo.Action action) {
        boolean bRet = false;
        if (action != null && !TextUtils.isEmpty(action.getName())) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * An intent whose action string is exactly "none" counts as no intent, and the package manager
     * is only asked when an intent is present and not marked "none".
     */
    public boolean actionHasIntent(Context context, NotificationInfo.Action action) {
        boolean bRet = false;
        if ((action != null) && (action.getIntent() != null) && !TextUtils.equals(action.getIntent().getAction(), "none")) {
            bRet = canResolveAction(context, action);
        }
        return bRet;
    }

    /**
     * Maps the backend model field by field. Optional numeric and boolean values are copied only
     * when non-null, so the field defaults (0, false, -1) stay for missing ones.
     * setNotificationInfo runs here with the caller's Context, so the parsed actions are ready
     * before any action query is made on the result.
     */
    public static Notification newInstanceFromWalnutNotification(Context context, WalnutMUserNotification walnutMUserNotification) {
        Notification notification = new Notification();
        notification.setType(Notification.getNotificationAppType(walnutMUserNotification.getNotificationType()));
        notification.setSubType(walnutMUserNotification.getNotificationSubType());
        notification.setShowNotification(walnutMUserNotification.getShowNotification());
        notification.setIcon(walnutMUserNotification.getIconUrl());
        notification.setTitle(walnutMUserNotification.getTitle());
        notification.setShortDescription(walnutMUserNotification.getShortDesc());
        // The backend sends seconds: 1500000000 becomes 1500000000000 ms. The notification time
        // has no null guard, unlike the optional times below.
        notification.setNotificationTime(new Date(walnutMUserNotification.getNotificationTime() * 1000));
        if (walnutMUserNotification.getFromTime() != null) {
            notification.setDataStartTime(new Date(walnutMUserNotification.getFromTime() * 1000));
        }
        if (walnutMUserNotification.getToTime() != null) {
            notification.setDataEndTime(new Date(walnutMUserNotification.getToTime() * 1000));
        }
        notification.setLongDescription(walnutMUserNotification.getLongDesc());

        notification.setImageUrl(walnutMUserNotification.getImageUrl());
        notification.setNotificationImageUrl(walnutMUserNotification.getNotificationImageUrl());
        notification.setImageShareUrl(walnutMUserNotification.getShareImageUrl());

        notification.setUrl(walnutMUserNotification.getUrl());

        notification.setData(walnutMUserNotification.getData());
        notification.setFavorite(walnutMUserNotification.getFavourite());
        notification.setUUID(walnutMUserNotification.getNotificationUuid());

        notification.setShareDescription(walnutMUserNotification.getShareDesc());
        notification.setPolicyType(walnutMUserNotification.getPolicyType());
        notification.setNotificationInfo(context, walnutMUserNotification.getNotificationInfo());
        if (walnutMUserNotification.getExpiryTime() != null) {
            notification.setExpiryTime(new Date(walnutMUserNotification.getExpiryTime() * 1000));
        }
        // A missing value is treated as false, so the card is kept off the main screen unless the
        // backend asks for it.
        notification.setShowOnMainScreen((walnutMUserNotification.getShowOnMainScreen() != null) ? walnutMUserNotification.getShowOnMainScreen() : false);
        if(walnutMUserNotification.getMainScreenPriority() != null) {
            notification.setMainScreenPriority(walnutMUserNotification.getMainScreenPriority());
        }
        if (walnutMUserNotification.getPromotionType() != null) {
            notification.setPromotionType(walnutMUserNotification.getPromotionType());
        }
        if (walnutMUserNotification.getPromotionPriority() != null) {
            notification.setPromotionPriority(walnutMUserNotification.getPromotionPriority());
        }
        if (walnutMUserNotification.getPromotionIndex() != null) {
            notification.setPromotionIndex(walnutMUserNotification.getPromotionIndex());
        }
        // Color.parseColor accepts strings such as "#FF8800" or "#80FF8800" and throws
        // IllegalArgumentException for a string it cannot parse; an empty or null value skips
        // parsing and uses white.
        if (!TextUtils.isEmpty(walnutMUserNotification.getCardBgColor())) {
            notification.setBgColor(Color.parseColor(walnutMUserNotification.getCardBgColor()));
        } else {
            notification.setBgColor(Color.WHITE);
        }
        if (walnutMUserNotification.getCardholderTitle() != null) {
            notification.setCardTitle(walnutMUserNotification.getCardholderTitle());
        }
        if (walnutMUserNotification.getCancellable() != null) {
            notification.setCancellable(walnutMUserNotification.getCancellable().booleanValue());
        }
        if (walnutMUserNotification.getPromotionPosition() != null) {
            notification.setPromotionPosition(walnutMUserNotification.getPromotionPosition());
        }
        if(walnutMUserNotification.getMaxAppVersion() != null) {
            notification.setMaxAppVersion(walnutMUserNotification.getMaxAppVersion());
        }
        return notification;
    }

    /**
     * Translates the backend type string into the int code stored in type. Matching is exact and
     * case-sensitive, so "Image" or any other value maps to 0, which getAndroidNotification treats
     * as unsupported and answers with null.
     */
    public static int getNotificationAppType(String notificationType) {
        int type = 0;

        // A switch on a null String throws NullPointerException, so the backend type must be
        // present.
        switch(notificationType) {
            case "image":
                type = 1;
                break;
            case "url":
                type = 2;
                break;
            case "imageurl":
                type = 3;
                break;
            case "gif":
                type = 4;
                break;
        }

        return type;
    }

    /**
     * Builds the card image URL by appending h, w and f query parameters, sized for the insights
     * screen. As a side effect it stores the computed height and width in the fields, which lets
     * getInsightsImageShareUrl skip the width step later.
     */
    public String getInsightsImageUrl(Context context) {
        // imageUrl must be non-null here, since contains is called on it directly. The check
        // decides whether the first parameter joins with "&" or starts the query with "?".
        boolean containsParams = imageUrl.contains("?");
        StringBuilder stringBuilder = new StringBuilder(this.imageUrl);
        // Append height
        stringBuilder.append(containsParams ? "&" : "?").append("h=");
        // 230 dp converted to pixels: at density 3.0 this is 690, giving "h=690".
        insightsImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, context.getResources().getDisplayMetrics());
        stringBuilder.append(insightsImageHeight);

        // Append width
        // Get Display width
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Left and right padding is 21*2
        int insightsViewPageMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources().getDisplayMetrics());
        // Screen width minus 42 dp of side padding: a 1080 px wide screen at density 3.0 gives
        // 1080 - 126 = 954.
        insightsImageWidth = size.x - insightsViewPageMargins;

        stringBuilder.append("&w=").append(insightsImageWidth);

        // Append fontsize
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        stringBuilder.append("&f=");
        // Screens under 2 px per dp get 10 sp and denser screens get 12 sp, each converted to
        // pixels. At density 3.0 with font scale 1.0 this gives f=36, so "a.png?x=1" becomes
        // "a.png?x=1&h=690&w=954&f=36".
        if(pixel < 2) {
            stringBuilder.append((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics()));
        } else {
            stringBuilder.append((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
        }

        return stringBuilder.toString();
    }

    /**
     * Same parameter scheme as getInsightsImageUrl, applied to the share image; it returns null
     * when there is no share URL.
     */
    public String getInsightsImageShareUrl(Context context) {
        if(imageShareUrl != null) {
            boolean containsParams = imageShareUrl.contains("?");
            StringBuilder stringBuilder = new StringBuilder(this.imageShareUrl);
            // Append height
            stringBuilder.append(containsParams ? "&" : "?").append("h=");
            // The height is recomputed on every call and, unlike in getInsightsImageUrl, is not
            // stored in insightsImageHeight.
            stringBuilder.append((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, context.getResources().getDisplayMetrics()));

            // Width is calculated here only if it has not been calculated yet
            if (insightsImageWidth == -1) {
                // Append width
                // Get Display width
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // Left and right padding is 21*2
                int insightsViewPageMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources().getDisplayMetrics());
                insightsImageWidth = size.x - insightsViewPageMargins;
            }

            stringBuilder.append("&w=").append(insightsImageWidth);

            // Append fontsize
            float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            stringBuilder.append("&f=");
            if (pixel < 2) {
                stringBuilder.append((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics()));
            } else {
                stringBuilder.append((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
            }

            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /*
        Builds the system notification for this entry
     */
    public android.app.Notification getAndroidNotification(Context context, int notificationDefaults) {
        // Passes "1008" as the notification channel id. Auto-cancel removes the notification when
        // it is tapped, and notificationDefaults is the caller's bit mask of sound, vibration and
        // light defaults.
        android.support.v4.app.NotificationCompat.Builder builder =
                new android.support.v4.app.NotificationCompat.Builder(context, "1008")
                        .setSmallIcon(R.drawable.ic_walnut_notification_white)
                        .setContentTitle(getNotificationTitle())
                        .setContentText(getShortDescription())
                        .setTicker(getLongDescription())
                        .setAutoCancel(true)
                        .setDefaults(notificationDefaults)
                        .setColor(context.getResources().getColor(R.color.color_walnut_app_theme));

        Intent notificationIntent = null;

        // Chooses the tap intent: the main action's intent when it is flagged for notifications
        // and some activity can handle it, otherwise NotificationsActivity. This intent is later
        // used only by the image and gif types.
        if(notificationInfo != null) {
            Log.d("testnotification", " notificationInfo : " + notificationInfo + notificationInfo.action1);
            // Sort out main intent and fail safe to NotificationsActivity
            if(notificationInfo.mainAction != null && notificationInfo.mainAction.isUseInNotification()) {
                boolean mainAction = canResolveAction(context, notificationInfo.mainAction);
                notificationIntent = (mainAction) ? notificationInfo.mainAction.getIntent()
                        : new Intent(context, NotificationsActivity.class);
            } else {
                notificationIntent = new Intent(context, NotificationsActivity.class);
            }

            // Each action button is added only when flagged for notifications and resolvable. It
            // gets its own request code, so with FLAG_UPDATE_CURRENT the two buttons and the
            // content intent stay separate PendingIntents instead of replacing one another. The
            // empty icon argument 0 leaves the button without an icon.
            if(notificationInfo.action1 != null && notificationInfo.action1.isUseInNotification()) {
                boolean canResolve = canResolveAction(context, notificationInfo.action1);
                if(canResolve) {
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                            .addNextIntentWithParentStack(notificationInfo.action1.getIntent());
                    PendingIntent pendingIntent =
                            stackBuilder.getPendingIntent(
                                    90006,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    builder.addAction(0, notificationInfo.action1.getName(), pendingIntent);
                }
            }

            if(notificationInfo.action2 != null && notificationInfo.action2.isUseInNotification()) {
                boolean canResolve = canResolveAction(context, notificationInfo.action2);
                if(canResolve) {
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context)
                            .addNextIntentWithParentStack(notificationInfo.action2.getIntent());
                    PendingIntent pendingIntent =
                            stackBuilder.getPendingIntent(
                                    90007,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    builder.addAction(0, notificationInfo.action2.getName(), pendingIntent);
                }
            }
        } else {
            notificationIntent = new Intent(context, NotificationsActivity.class);
        }

        // A gif uses only the dedicated notification image URL and gets no picture when that is
        // empty; other types fall back to the card image URL.
        Bitmap bitmap = null;
        String imageUrl;
        if(getType() == 4) {
            imageUrl = getNotificationImageUrl();
        } else {
            imageUrl = (TextUtils.isEmpty(getNotificationImageUrl())) ? getImageUrl() : getNotificationImageUrl();
        }

        // Only types 1, 2 and 4 produce a notification; type 3, type 0 and any other value hit the
        // default branch and return null, so callers must handle a null result.
        switch(getType()) {
            case 1: // image
            case 4: // gif
                // Use intent from notificationInfo, if any
                PendingIntent pendingIntent =
                        TaskStackBuilder.create(context)
                                .addNextIntentWithParentStack(notificationIntent)
                                .getPendingIntent(
                                        90005,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                // Wrapping the intent with its parent stack lets Back from the opened screen
                // return through that screen's declared parents instead of leaving the app.
                builder.setContentIntent(pendingIntent);

                // Sized for the notification rather than the card: 192 dp high and screen width
                // minus 16 dp, with the same density-based font-size rule as the insights URL.
                if (!TextUtils.isEmpty(imageUrl)) {
                    StringBuilder stringBuilder = new StringBuilder(imageUrl);
                    stringBuilder.append(imageUrl.contains("?") ? "&" : "?").append("h=");
                    stringBuilder.append((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 192, context.getResources().getDisplayMetrics()));

                    // Append width
                    // Get Display width
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    int notificationWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

                    // For a 1080 px wide screen at density 3.0 this appends w=1032 (1080 - 48),
                    // after h=576.
                    stringBuilder.append("&w=").append(size.x - notificationWidth);
                    // Append fontsize
                    float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
                    stringBuilder.append("&f=");
                    if(pixel < 2) {
                        stringBuilder.append((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics()));
                    } else {
                        stringBuilder.append((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
                    }

                    String fetchUrl = stringBuilder.toString();
                    Log.d(TAG, "Fetching image : " + fetchUrl);

                    try {
                        // future.get() blocks the calling thread until Glide has loaded the
                        // full-size bitmap or failed. The load error is only logged and bitmap
                        // stays null.
                        Future<Bitmap> future =
                                Glide.with(context)
                                        .load(stringBuilder.toString())
                                        .asBitmap()
                                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        bitmap = future.get();
                    } catch (InterruptedException | ExecutionException e) {
                        Log.e(TAG, "GCM image fetch error : " + fetchUrl, e);
                    }
                }

                // Without a bitmap the notification keeps the default layout with the title and
                // short description, so a failed image fetch never prevents the notification.
                if(bitmap != null) {
                    builder.setStyle(
                            new NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap)
                                    .setBigContentTitle(getNotificationTitle())
                                    .setSummaryText(getShortDescription()));
                }
                break;
            case 2: // url
                // The URL type shows the long description both as expanded big text and as the
                // collapsed content text, replacing the short description set on the builder.
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getLongDescription()))
                        .setContentText(longDescription);
                // Replaces any intent chosen from the main action, so a url notification always
                // opens its own url in WebViewActivity.
                notificationIntent = new Intent(context, WebViewActivity.class);
                notificationIntent.setData(Uri.parse(url));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                pendingIntent =
                        TaskStackBuilder.create(context)
                                .addNextIntentWithParentStack(notificationIntent)
                                .getPendingIntent(90003, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                break;
            default:
                return null;
        }
        return builder.build();
    }

    /**
     * Case-insensitive, so "nativecard" also matches; a null promotion type is false.
     */
    public boolean isNativeCardType() {
        return ((promotionType != null) && promotionType.equalsIgnoreCase("NativeCard"));
    }

    /**
     * Three mask tests must all pass: the promotion lists this position, has not been cancelled
     * there, and the position is not in the dismissed set. With filterPosition 2,
     * promotionPosition 6 (binary 110), cancelled 0 and dismissed 1, the result is true; with
     * cancelled 2 it becomes false.
     */
    public boolean shouldShowPromotion(int filterPosition, int dismissedFilterPositions) {
        return ((this.getPromotionPosition() & filterPosition) != 0) &&
                ((this.getCancelled() & filterPosition) == 0) &&
                ((filterPosition & dismissedFilterPositions) == 0);
    }

    /**
     * Asks the package manager for a matching activity with no extra flags; the action and its
     * intent must be non-null, because the method reads the action directly.
     */
    public boolean canResolveAction(Context context, NotificationInfo.Action action) {
        Intent actionIntent = action.getIntent();
        return (context.getPackageManager().resolveActivity(actionIntent, 0) != null);
    }

    /**
     * Tracks one promotion's bitmap load: the progress bar is hidden when the load ends either
     * way, and the image view is also hidden on failure. The UUID is kept only to identify the
     * card in the error log.
     */
    public static class GlidePromotionBitmapRequestListener implements RequestListener<String, Bitmap> {

        private ProgressBar mImageProgressBar;
        private ImageView mPromotionImageView;

        private String mUUID;

        public GlidePromotionBitmapRequestListener(ProgressBar progressBar, ImageView promotionImageView, String uuid) {
            mImageProgressBar = progressBar;
            mPromotionImageView = promotionImageView;

            mUUID = uuid;
        }

        @Override
        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
            // Logs and reports the failure through Crashlytics, then hides both views so the card
            // shows no empty image area.
            Log.e(TAG, "exception = "+e+" model = "+model+" UUID = "+mUUID);
            Crashlytics.logException(e);
            mImageProgressBar.setVisibility(View.GONE);
            mPromotionImageView.setVisibility(View.GONE);
            // Returning false lets Glide continue its default handling of the failure on the
            // target.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // Returning false leaves it to Glide to place the bitmap into the target; the listener
            // only removes the progress bar.
            mImageProgressBar.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Same failure handling as the bitmap listener, but for animated GIF loads.
     */
    public static class GlidePromotionGIFRequestListener implements RequestListener<String, GifDrawable> {

        private ProgressBar mImageProgressBar;
        private ImageView mPromotionImageView;

        private String mUUID;

        public GlidePromotionGIFRequestListener(ProgressBar progressBar, ImageView promotionImageView, String uuid) {
            mImageProgressBar = progressBar;
            mPromotionImageView = promotionImageView;

            mUUID = uuid;
        }

        @Override
        public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
            Log.e(TAG, "exception = "+e+" model = "+model+" UUID = "+mUUID);
            Crashlytics.logException(e);
            mImageProgressBar.setVisibility(View.GONE);
            mPromotionImageView.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            mImageProgressBar.setVisibility(View.GONE);
            // The GIF is started explicitly here so it animates once it is ready.
            resource.start();
            return false;
        }
    }

    /**
     * Same contract as the other two listeners for loads that yield a general GlideDrawable, which
     * may be a still image or a GIF.
     */
    public static class GlidePromotionImageRequestListener implements RequestListener<String, GlideDrawable> {

        private ProgressBar mImageProgressBar;
        private ImageView mPromotionImageView;

        private String mUUID;

        public GlidePromotionImageRequestListener(ProgressBar progressBar, ImageView promotionImageView, String uuid) {
            mImageProgressBar = progressBar;
            mPromotionImageView = promotionImageView;

            mUUID = uuid;
        }

        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            Log.e(TAG, "exception = "+e+" model = "+model+" UUID = "+mUUID);
            Crashlytics.logException(e);
            mImageProgressBar.setVisibility(View.GONE);
            mPromotionImageView.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // Only the progress bar is hidden; display and any animation of the drawable are left
            // to Glide's target because false is returned.
            mImageProgressBar.setVisibility(View.GONE);
            return false;
        }
    }
}
