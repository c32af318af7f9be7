/*
 * Feeds a RecyclerView with three kinds of rows: notification cards, an intro row that offers to
 * turn on backup and sync, and empty rows for types it does not know. onBindViewHolder fills each
 * card and calls the card holder's onShow, which loads a GIF or bitmap with Glide. The holder
 * records the image's pixel size per position in mDimenMap so a later bind can size the image view
 * first, and it keeps the loaded image for the full-screen listener. Click listeners are shared
 * adapter fields that find their holder or ShareAction through the clicked view's tag. The share
 * listeners write the image to a cache file, expose it through FileProvider and start an intent or
 * ShareHelper, returning early while shareInProgress is set.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evdevio.walnut.app.NotificationsActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.NotificationInfo;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.views.ShareHelper;

import java.io.File;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Adapter over a caller-owned list of Notification objects; getItemViewType maps each item to a
 * card, intro or empty row, and onCreateViewHolder builds the matching holder.
 */
public class NotificationAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = NotificationAdapterRecycler.class.getSimpleName();
    /**
     * Static, so every instance shares one value and each new adapter's constructor overwrites it;
     * onCreateViewHolder inflates this layout for card rows (view type 1).
     */
    private static int mLayoutId;
    /**
     * Share targets from ShareHelper.getShareApps; onBindViewHolder uses only the first three for
     * share1 to share3, and an entry whose activityInfo.packageName is "copyToClipboard" stands
     * for copying text rather than launching an app.
     */
    private List<ResolveInfo> shareApps = new ArrayList<>();
    private Activity mContext;
    private ArrayList<Notification> mNotifications;
    private LayoutInflater mInflater;
    private View.OnClickListener mActionClickListener;
    private int mListIndex = -1;
    private int mNotificationIndex = -1;
    /**
     * Maps an adapter position to the pixel size of the last image loaded at that position;
     * onShow's callbacks fill it and onBindViewHolder reads it to give a rebound row its height
     * before the image arrives. Keys are positions, not items.
     */
    private HashMap<Integer, Dimension> mDimenMap = new HashMap<>();
    /**
     * sdf is for notification times in the current year and sdfYear adds the year; Locale.US keeps
     * month names and the AM/PM marker in English whatever the device locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
    SimpleDateFormat sdfYear = new SimpleDateFormat("MMM d yyyy, h:mm a", Locale.US);

    /**
     * Default shared preferences: read for the last-read time and the backup flag, and written by
     * the intro row's enable button.
     */
    private SharedPreferences sp;
    private OnFavoriteListener mFavoriteListener;
    /**
     * Tapped after a failed load; the retry view's tag is its holder, set in the holder
     * constructor.
     */
    private View.OnClickListener mRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotificationViewHolder viewHolder = (NotificationViewHolder) v.getTag();
            viewHolder.loadingMessage.setText(R.string.loading);
            viewHolder.retry.setVisibility(View.GONE);
            // Puts the loading text back and hides the retry view before onShow starts a new Glide
            // request, so the error state is cleared while the image loads again.
            viewHolder.onShow(0);

        }
    };
    /**
     * Runs when a card's image frame is tapped; the frame's tag is its holder. It either launches
     * the card's main action or opens the loaded image in an external viewer.
     */
    private View.OnClickListener mShowLargeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotificationViewHolder viewHolder = (NotificationViewHolder) v.getTag();
            Notification notification = viewHolder.notification;
            NotificationInfo notificationInfo = notification.getNotificationInfo();
            // A main action marked for insights takes priority over the image. Its intent starts
            // only if the PackageManager resolves it, so a missing target shows a toast instead of
            // throwing.
            if (notificationInfo != null && notificationInfo.mainAction != null && notificationInfo.mainAction.isUseInInsights()) {
                    // Start activity intent
                    if (mContext.getPackageManager().resolveActivity(notificationInfo.mainAction.getIntent(), 0 /*no flags*/) != null) {
                        mContext.startActivity(notificationInfo.mainAction.getIntent());
                    }
                    else {
                        Toast.makeText(mContext, "No match found", Toast.LENGTH_SHORT).show();
                    }
            }
            else if (viewHolder.imageBitmap != null || viewHolder.mGifDrawable != null) {

                // Current time in milliseconds gives each tap its own cache file name string.
                String tempFileName = System.currentTimeMillis() + "";

                Intent intent = new Intent();
                Uri path;
                File file = null;
                // Type 4 is the GIF kind, matching onShow, which loads a GifDrawable into
                // mGifDrawable for type 4 and a Bitmap into imageBitmap otherwise.
                if (notification.getType() == 4) {
                    // The URI authority is the application package name plus ".fileprovider".
                    // FileProvider.getUriForFile throws IllegalArgumentException when the file
                    // lies outside the provider's configured paths; the catch copies again through
                    // the overload with a false flag and builds the URI from that file.
                    try {
                        file = WalnutResourceFactory.copyGifToCache(mContext, String.valueOf(System.currentTimeMillis()), viewHolder.mGifDrawable);
                        path = FileProvider.getUriForFile(
                                mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                    } catch (IllegalArgumentException e) {
                        file = WalnutResourceFactory.copyGifToCache(mContext, String.valueOf(System.currentTimeMillis()), viewHolder.mGifDrawable, false);
                        path = FileProvider.getUriForFile(
                                mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                    }
                }
                else {
                    try {
                        file = WalnutResourceFactory.copyBitmapToCache(mContext, tempFileName, viewHolder.imageBitmap);
                        path = FileProvider.getUriForFile(
                                mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                    } catch (IllegalArgumentException e) {
                        file = WalnutResourceFactory.copyBitmapToCache(mContext, tempFileName, viewHolder.imageBitmap, false);
                        path = FileProvider.getUriForFile(
                                mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                    }
                }
                // When the copy helper returns null nothing is opened. When a copy succeeds, path
                // has been assigned in both the try and the catch route.
                if (file != null) {
                    // Keeps the temp file path on the notification itself through
                    // setLocalTempFile.
                    notification.setLocalTempFile(file.getPath());
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    // Sets the Data and Type of the Intent.
                    intent.setDataAndType(path, "image/*");
                    // Grants read access to the file URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // resolveActivity confirms some app can view an image URI; calling
                    // startActivity with no match would throw ActivityNotFoundException.
                    if (mContext.getPackageManager().resolveActivity(intent, 0 /*no flags*/) != null) {
                        // The viewer's result returns to the hosting activity's onActivityResult
                        // under request code 4456.
                        mContext.startActivityForResult(intent, 4456);
                    } else {
                        Toast.makeText(mContext, "No match found", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    };

    /**
     * Attached to share1, share2 and share3; each button's tag is a ShareAction pairing the card's
     * notification with one target app, set during bind.
     */
    private View.OnClickListener mShareListener = new View.OnClickListener() {
        // Sends an analytics hit naming the selected entry, or "nothing" when the selection is
        // null.
        public ShareHelper.ShareHelperCallbacks callbacks = new ShareHelper.ShareHelperCallbacks() {
            @Override
            public void onItemSelected(String string) {
                if(string == null){
                    WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", "nothing", 0L);
                } else {
                    WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", string, 0L);
                }
            }
        };

        @Override
        public void onClick(View v) {
            // While a shareable image is loading, further share taps are ignored until a callback
            // clears the flag.
            if(shareInProgress){
                return;
            }
            // Layout precondition: the button's parent must be a FrameLayout whose child at index
            // 1 is a ProgressBar, or these casts fail.
            ProgressBar loadProgress = (ProgressBar) ((FrameLayout) v.getParent()).getChildAt(1);
            ShareAction action = (ShareAction) v.getTag();
            // A share button has no tag until a bind finds a non-empty share URL and at least as
            // many share apps as the button's slot.
            if (action == null) {
                return;
            }
            final Notification notification = action.notification;
            // Used only by the non-GIF branch below, yet computed first for every tap.
            String shareUrl = notification.getInsightsImageShareUrl(mContext);
            // GIF sharing needs type 4 and a non-empty image share URL; otherwise a non-null
            // insights share URL leads to the bitmap route, and with neither nothing happens.
            if(notification.getType() == 4 && !TextUtils.isEmpty(notification.getImageShareUrl())) {
                shareInProgress = true;
                loadProgress.setVisibility(View.VISIBLE);
                final ShareAction finalAction = action;
                // preload() decodes into Glide's caches without a view target, so the listener is
                // the only place the drawable is delivered; DiskCacheStrategy.ALL keeps both
                // source and decoded data.
                Glide.with(mContext)
                        .load(notification.getImageShareUrl())
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.placeholder)
                        .listener(new RequestListener<String, GifDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFromMemoryCache) {
                                // The progress bar view anchors the Snackbar so it finds the
                                // enclosing layout.
                                Snackbar.make(loadProgress, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                loadProgress.setVisibility(View.GONE);
                                shareInProgress = false;
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable drawable, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Shares only while the context is a NotificationsActivity whose
                                // isRunning is true; otherwise the loaded drawable is dropped, but
                                // the flag is still cleared below.
                                if((mContext instanceof NotificationsActivity) && ((NotificationsActivity) mContext).isRunning){
                                    share(null, drawable, finalAction.resolveInfo, notification);
                                    loadProgress.setVisibility(View.GONE);
                                }
                                shareInProgress = false;
                                return false;
                            }
                        })
                        .preload();
            }else if (shareUrl != null) {
                        final ShareAction finalAction = action;
                        // Loads the insights share URL as a Bitmap; the callbacks hide the
                        // progress bar and clear shareInProgress once the bitmap is delivered.
                        Glide.with(mContext)
                                .load(shareUrl)
                                .asBitmap()
                                .placeholder(R.drawable.placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFromMemoryCache) {
                                        Snackbar.make(loadProgress, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        // A null bitmap gets the same Snackbar as a failed load
                                        // rather than a share attempt.
                                        if (bitmap != null) {
                                            share(bitmap, null, finalAction.resolveInfo, notification);
                                        }else{
                                            Snackbar.make(loadProgress, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                        }
                                        loadProgress.setVisibility(View.GONE);
                                        shareInProgress = false;
                                        return false;
                                    }
                                }).preload();
                    }
                }

    };

    /**
     * Set by the share listeners before a Glide load and cleared in its callbacks. It is read only
     * when a click happens, so declaring it after mShareListener does not matter.
     */
    boolean shareInProgress = false;
    /**
     * Attached to the shareMore button, whose tag is its holder; it loads the shareable image and
     * hands it to ShareHelper instead of a fixed target app.
     */
    private View.OnClickListener mShareMoreListener = new View.OnClickListener() {
        public ShareHelper.ShareHelperCallbacks callbacks = new ShareHelper.ShareHelperCallbacks() {
            @Override
            public void onItemSelected(String string) {
                if(string == null){
                    WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", "nothing", 0L);
                } else {
                    WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", string, 0L);
                }
            }
        };

        @Override
        public void onClick(View v) {
            if(shareInProgress){
                return;
            }
            // Same layout precondition as the other share listener: child 1 of the parent
            // FrameLayout must be a ProgressBar.
            ProgressBar loadProgress = (ProgressBar) ((FrameLayout) v.getParent()).getChildAt(1);
            NotificationViewHolder viewHolder = (NotificationViewHolder) v.getTag();
            // Both branches need this URL to be non-null, including the GIF branch, which then
            // loads getImageShareUrl instead.
            String shareUrl = viewHolder.notification.getInsightsImageShareUrl(mContext);
            if (shareUrl != null) {
                shareInProgress = true;
                loadProgress.setVisibility(View.VISIBLE);
                Log.d(TAG, "Share URL " + shareUrl + " shareUrl : " + viewHolder.notification.getImageShareUrl());
                final String title = viewHolder.notification.getTitle();
                final String description = viewHolder.notification.getShareDescription();
                // The description plus a fixed handle suffix is passed to ShareHelper as a
                // separate text argument beside the plain description.
                final String twitterDesc = viewHolder.notification.getShareDescription() + " @getwalnutapp ";
                // Type 4 shares the GIF; any other type shares the bitmap from the insights share
                // URL.
                if (viewHolder.notification.getType() == 4) {
                    Glide.with(mContext)
                            .load(viewHolder.notification.getImageShareUrl())
                            .asGif()
                            .placeholder(R.drawable.placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, GifDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFromMemoryCache) {
                                    Snackbar.make(loadProgress, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                    loadProgress.setVisibility(View.GONE);
                                    shareInProgress = false;
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GifDrawable drawable, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // As with the direct share, ShareHelper is started only while
                                    // the NotificationsActivity is running, which avoids showing
                                    // UI over a finished activity.
                                    if((mContext instanceof NotificationsActivity) && ((NotificationsActivity) mContext).isRunning){
                                        new ShareHelper(mContext, title, drawable, description, twitterDesc, description, callbacks).share();
                                        loadProgress.setVisibility(View.GONE);
                                    }
                                    shareInProgress = false;
                                    return false;
                                }
                            })
                            .preload();
                } else {
                    // Bitmap route for non-GIF cards, loaded from the same URL whose null check
                    // guarded this branch.
                    Glide.with(mContext).load(shareUrl).asBitmap()
                            .placeholder(R.drawable.placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFromMemoryCache) {
                                    Snackbar.make(loadProgress, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                    loadProgress.setVisibility(View.GONE);
                                    shareInProgress = false;
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap imageBitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    if (imageBitmap != null) {
                                        if ((mContext instanceof NotificationsActivity) && ((NotificationsActivity) mContext).isRunning) {
                                            new ShareHelper(mContext, title, imageBitmap, description, twitterDesc, description, callbacks).share();
                                            loadProgress.setVisibility(View.GONE);
                                        }
                                        shareInProgress = false;
                                    }
                                    return false;
                                }
                            }).preload();
                }
            }
        }
    };

    /**
     * The list is stored, not copied, so changes to it must be reported to the adapter before the
     * next layout. The listener is handed to every card holder.
     */
    public NotificationAdapterRecycler(Activity context, ArrayList<Notification> notifications, int layoutId,
                                       OnFavoriteListener listener) {
        mNotifications = notifications;
        // Replaces the static layout id for all instances, including adapters created earlier.
        mLayoutId = layoutId;
        mContext = context;
        mFavoriteListener = listener;
        mInflater = LayoutInflater.from(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Reads the real display width in pixels from the activity's window manager to size images
        // to the screen.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The image width is the screen width less 16dp of margin. For example, if 16dp converts
        // to 48px on a 1080px-wide screen, mScreenWidth is 1032.
        mScreenWidth = displaymetrics.widthPixels - (int) Util.dpToPx(context, 16);
        Log.d(TAG, "imageview width : " + mScreenWidth);
        Log.d(TAG, "Created of size : " + notifications.size());

        // Queried once here and reused by every bind, so apps installed later appear only in a new
        // adapter.
        shareApps = ShareHelper.getShareApps(mContext);
    }

    /**
     * Field initializers run before the constructor body, so this zero is set first and the
     * constructor's value replaces it.
     */
    private int mScreenWidth = 0;

    /**
     * Must be called before any card holder is created, because the holder constructor copies the
     * current value onto its action views; setting it later does not reach holders that already
     * exist.
     */
    public void setActionClickListener(View.OnClickListener mActionClickListener) {
        this.mActionClickListener = mActionClickListener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder convertHolder, final int position) {
        // A null holder would make every cast below fail, so binding ends early.
        if (convertHolder == null)
            return;

        if (convertHolder instanceof NotificationViewHolder) {
            NotificationViewHolder viewHolder = (NotificationViewHolder) convertHolder;

            // The position indexes the caller's list directly, so the list and the adapter's
            // notifications must stay in step.
            Notification notification = mNotifications.get(position);

            viewHolder.title.setText(notification.getTitle());
            viewHolder.icon.setVisibility(View.GONE);
            // Both notifications and notification point at the same item; the favorite button
            // reads notifications while the image loaders and share listeners read notification.
            viewHolder.notifications = notification;
            if (viewHolder.notifications.isFavorite())
                viewHolder.favorite.setImageResource(
                        R.drawable.ic_favorite_red_500_24dp);
            else
                viewHolder.favorite.setImageResource(
                        R.drawable.ic_favorite_border_black_24dp);
            // The item has to be assigned before onHide and onShow, since both read its type and
            // URLs.
            viewHolder.notification = notification;
            if (viewHolder.notification != null) {
                // For a GIF card onHide starts by loading the image URL as a still bitmap into the
                // image view; onShow below then loads the animated GIF into the same view.
                viewHolder.onHide();
            }

            // Without a recorded size the image view wraps its content and takes its height when
            // the image arrives.
            int imageViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (mDimenMap.containsKey(position)) {
                Dimension res = mDimenMap.get(position);
                if (res.getHeight() > 0 && res.getWidth() > 0) {
                    // Scales the recorded aspect ratio to the view width. For example, an 800x600
                    // image with mScreenWidth 1032 gives 1032 * 600 / 800 = 774px; integer
                    // division drops any fraction.
                    imageViewHeight = (mScreenWidth * res.getHeight()) / res.getWidth();
                    Log.d(TAG, "imageViewWidth: " + mScreenWidth + " imageViewHeight: " + imageViewHeight);
                }
            }
            // onShow's startLoading shows the loader again right away, so this only clears a state
            // left by the previous binding.
            viewHolder.imageLoading.setVisibility(View.GONE); //Hide loader
            viewHolder.image.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, imageViewHeight));
            // Starts the load for this position; its success callback records the image size under
            // the same position for the next bind.
            viewHolder.onShow(position);

            viewHolder.shortDesc.setText(notification.getShortDescription());
            if (notification.getShortDescription() != null) {
                viewHolder.longDesc.setText(notification.getLongDescription());
            }

            NotificationInfo notificationInfo = notification.getNotificationInfo();
            NotificationInfo.Action action1 = null;
            NotificationInfo.Action action2 = null;
            // Only one action is chosen: mainAction, then action1, both shown in the first slot;
            // action2 fills the second slot only when neither of the others qualifies.
            if (notificationInfo != null && useInInsights(notificationInfo.mainAction)) {
                // Show the action button to launch the page
                action1 = notificationInfo.mainAction;
            } else if (notificationInfo != null && useInInsights(notificationInfo.action1)) {
                // Show the action button to launch the page
                action1 = notificationInfo.action1;
            } else if (notificationInfo != null && useInInsights(notificationInfo.action2)) {
                // Show the action button to launch the page
                action2 = notificationInfo.action2;
            }

            // The button is shown only if an activity resolves its intent; its tag holds the
            // Action so mActionClickListener can tell which one was tapped.
            if (action1 != null && mContext.getPackageManager().resolveActivity(action1.getIntent(), 0 /*no flags*/) != null) {
                viewHolder.actionContainer1.setVisibility(View.VISIBLE);
                viewHolder.action1.setText(action1.getName());
                viewHolder.action1.setTag(action1);
            }
            else {
                // INVISIBLE keeps the slot's space so the share row keeps its place; it becomes
                // GONE below when there is no share row.
                viewHolder.actionContainer1.setVisibility(View.INVISIBLE);
            }
            if (action2 != null && mContext.getPackageManager().resolveActivity(action2.getIntent(), 0 /*no flags*/) != null) {
                viewHolder.actionContainer2.setVisibility(View.VISIBLE);
                viewHolder.action2.setText(action2.getName());
                viewHolder.action2.setTag(action2);
            }
            else {
                viewHolder.actionContainer2.setVisibility(View.INVISIBLE);
            }
            // The share row needs a non-empty image share URL and at least one share app.
            if(!TextUtils.isEmpty(notification.getImageShareUrl())) {
                if(shareApps != null && shareApps.size() > 0) {

                    viewHolder.shareContainer.setVisibility(View.VISIBLE);
                    // Each slot checks the list size first, so with fewer than three apps the
                    // later buttons get no new tag or icon.
                    if(shareApps.size() > 0 && shareApps.get(0) != null){
                        viewHolder.share1.setTag(new ShareAction(notification, shareApps.get(0)));
                        // The "copyToClipboard" entry gets a copy icon, since it names no
                        // installed application whose icon could be loaded.
                        if (shareApps.get(0).activityInfo.packageName.equals("copyToClipboard")) {
                            viewHolder.share1.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_content_copy_black_24dp));
                        } else {
                            viewHolder.share1.setImageDrawable(shareApps.get(0).activityInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
                        }
                    }
                    if(shareApps.size() > 1 && shareApps.get(1) != null){
                        viewHolder.share2.setTag(new ShareAction(notification, shareApps.get(1)));
                        if (shareApps.get(1).activityInfo.packageName.equals("copyToClipboard")) {
                            viewHolder.share2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_content_copy_black_24dp));
                        } else {
                            viewHolder.share2.setImageDrawable(shareApps.get(1).activityInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
                        }
                    }
                    if(shareApps.size() > 2 && shareApps.get(2) != null){
                        viewHolder.share3.setTag(new ShareAction(notification, shareApps.get(2)));
                        if (shareApps.get(2).activityInfo.packageName.equals("copyToClipboard")) {
                            viewHolder.share3.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_content_copy_black_24dp));
                        } else {
                            viewHolder.share3.setImageDrawable(shareApps.get(2).activityInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
                        }
                    }
                }
            }
            else{
                // With no share row, invisible action slots collapse to GONE so the card takes no
                // empty space.
                viewHolder.shareContainer.setVisibility(View.GONE);
                if(viewHolder.actionContainer1.getVisibility() == View.INVISIBLE){
                    viewHolder.actionContainer1.setVisibility(View.GONE);
                }
                if(viewHolder.actionContainer2.getVisibility() == View.INVISIBLE){
                    viewHolder.actionContainer2.setVisibility(View.GONE);
                }
            }

            // Labels pick the most specific form: "Today", "Yesterday", month day and time for the
            // current year, and the same with the year for anything older.
            String time = null;
            if (DateUtils.isToday(notification.getNotificationTime().getTime())) {
                time = "Today";
            } else if (Util.DateTimeUtil.isYesterday(notification.getNotificationTime().getTime())) {
                time = "Yesterday";
            } else if (Util.DateTimeUtil.isCurrentYear(notification.getNotificationTime().getTime())) {
                time = sdf.format(notification.getNotificationTime().getTime());
            } else {
                time = sdfYear.format(notification.getNotificationTime().getTime());
            }
            viewHolder.time.setText(time);
            viewHolder.imageLoading.setVisibility(View.GONE);

            String subTitle = null;
            // A start time of zero milliseconds counts as unset, just like null.
            if (notification.getDataStartTime() != null && notification.getDataStartTime().getTime() != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(notification.getDataStartTime());

                if (Util.DateTimeUtil.isSameYear(cal, Calendar.getInstance()))
                    subTitle = cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                else
                    subTitle = cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + cal.get(Calendar.YEAR);
            }
            // The year is added only when the date falls outside the current year, in the same way
            // as for the start time.
            if (notification.getDataEndTime() != null && notification.getDataEndTime().getTime() != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(notification.getDataEndTime());

                // Builds the range prefix: with a start time the result reads "<day> <month> -
                // <day> <month>", and with only an end time it reads "Till <day> <month>".
                String hello = subTitle != null ? subTitle + " - " : "Till ";

                if (Util.DateTimeUtil.isSameYear(cal, Calendar.getInstance()))
                    subTitle = hello + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                else
                    subTitle = hello + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + cal.get(Calendar.YEAR);
            }

            // The policy type is compared in lower case, so any capitalisation of "global"
            // matches. Non-global items show the date range; global items show "Global trends" in
            // a different color; a null subtitle or policy type hides the view.
            if (subTitle != null && viewHolder.notification.getPolicyType() != null && !TextUtils.equals(viewHolder.notification.getPolicyType().toLowerCase(), "global")) {
                viewHolder.subtitle.setVisibility(View.VISIBLE);
                viewHolder.subtitle.setText(subTitle);
                viewHolder.subtitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.insights_subtitle));
            }
            else if (subTitle != null && viewHolder.notification.getPolicyType() != null && TextUtils.equals(viewHolder.notification.getPolicyType().toLowerCase(), "global")) {
                viewHolder.subtitle.setVisibility(View.VISIBLE);
                viewHolder.subtitle.setText("Global trends");
                viewHolder.subtitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.pending));
            }
            else {
                viewHolder.subtitle.setVisibility(View.GONE);
            }

            // Shows the new tag when the item is newer than the last-read time; the default of -1
            // marks every item new until that preference is written.
            if (sp.getLong("Pref-LST-Notifications-Read-Time", -1L) < notification.getNotificationTime().getTime()) {
                viewHolder.newTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.newTag.setVisibility(View.GONE);
            }
        }
        else if (convertHolder instanceof NotificationUnknownHolder) {
            //Do nothing. Special holder for unknown
        }
        else { // Notification Intro holder
            NotificationIntroViewHolder notificationIntroViewHolder = (NotificationIntroViewHolder) convertHolder;

            // Intro row: the backup prompt is hidden only when the system-wide sync switch is on
            // and the backup preference, defaulting to true, is also on.
            final boolean masterSync = ContentResolver.getMasterSyncAutomatically();
            final boolean walnutBackup = sp.getBoolean(mContext.getResources().getString(R.string.pref_backup_key), true);
            if (masterSync && walnutBackup) {
                notificationIntroViewHolder.enableBackupContainer.setVisibility(View.GONE);
            } else {
                notificationIntroViewHolder.enableBackupContainer.setVisibility(View.VISIBLE);
                // The listener captures the values read during this bind, so it turns on only what
                // was off at that time.
                notificationIntroViewHolder.enableText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setMasterSyncAutomatically changes the device-wide auto-sync switch, not
                        // just this app's setting.
                        if (!masterSync)
                            ContentResolver.setMasterSyncAutomatically(true);
                        // The preference is written before setupSync and requestSync, and sync is
                        // set up before the first request is made.
                        if (!walnutBackup) {
                            sp.edit().putBoolean(mContext.getResources().getString(R.string.pref_backup_key), true).apply();
                            WalnutApp.setupSync(mContext);
                            WalnutApp.requestSync(mContext);
                        }

                        ((NotificationIntroViewHolder)convertHolder).waitText.setVisibility(View.VISIBLE);
                        ((NotificationIntroViewHolder)convertHolder).enableBackupContainer.setVisibility(View.GONE);

                    }
                });
            }
        }
    }

    /**
     * An action is usable only when it is non-null, marked for insights and has a non-empty name,
     * because the name becomes the button text.
     */
    private boolean useInInsights(NotificationInfo.Action action) {
        return (action != null && action.isUseInInsights() && !TextUtils.isEmpty(action.getName()));
    }

    /**
     * Defers to RecyclerView.Adapter, which returns NO_ID, so items have no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * View type 1 inflates the card layout held in mLayoutId, type 2 the intro layout, and
     * anything else gets a bare View with no content.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            viewHolder = new NotificationViewHolder(mContext, mInflater.inflate(mLayoutId, parent, false), mFavoriteListener);
        }
        else if (viewType == 2) {
            viewHolder = new NotificationIntroViewHolder(mContext, mInflater.inflate(R.layout.notification_list_item_intro, parent, false));
        }
        else {
            // Unknown rows return at once, since their holder needs no inflated layout.
            return new NotificationUnknownHolder(new View(mContext));
        }
        return  viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 99 maps to the intro row (view type 2) and types 1 and 4 to a card (view type 1).
        // Every other type maps to 0, which gets an empty placeholder holder.
        Notification notification = mNotifications.get(position);
        if (notification.getType() == 99)
            return 2;
        if (notification.getType() == 1 || notification.getType() == 4)
            return 1;
        return 0;
    }

    @Override
    public int getItemCount() {
        return mNotifications.size();
    }

    /**
     * Width and height in pixels of a loaded image, stored in mDimenMap.
     */
    public class Dimension {
        int width;
        int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * Called after the favorite flag on the notification has been flipped and the icon updated, so
     * implementations see the new value.
     */
    public interface OnFavoriteListener {
        void OnFavorite(Notification data);
    }

    /**
     * Empty holder for types getItemViewType does not know; onBindViewHolder leaves it untouched.
     */
    public static class NotificationUnknownHolder extends RecyclerView.ViewHolder {
        public NotificationUnknownHolder(View holder) {
            super(holder);
            holder.setTag(this);
        }
    }

    /**
     * Inner class so it can use the adapter's context, listeners and mDimenMap directly; the
     * shared listeners reach it through the view tags set in its constructor.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView icon;
        public ImageView favorite;
        public View shadow;
        public LinearLayout imageFrame;
        public ImageView image;
        public TextView shortDesc;
        public TextView longDesc;
        public TextView time;
        public TextView action1;
        public TextView action2;

        public View actionContainer1;
        public View actionContainer2;
        public View shareContainer;

        public ImageButton share1;
        public ImageButton share2;
        public ImageButton share3;
        public ImageButton shareMore;
        public TextView subtitle;

        public TextView newTag;
        public Notification notifications;
        public TextView loadingMessage;
        public ContentLoadingProgressBar imageLoading;
        public TextView retry;
        public Notification notification;
        /**
         * Last loaded GIF and bitmap, set by onShow's success callbacks and read by the
         * full-screen listener; null until a load succeeds.
         */
        public GifDrawable mGifDrawable;
        public Bitmap imageBitmap=null;
        public OnFavoriteListener mFavoriteListener;

        /**
         * Looks up every child view and wires the shared listeners; retry, shareMore, the image
         * frame and the root view carry this holder as their tag so those listeners can find it.
         */
        NotificationViewHolder(Activity context, View holder, NotificationAdapterRecycler.OnFavoriteListener listener) {
            super(holder);
            title = holder.findViewById(R.id.notificationTitle);
            icon = holder.findViewById(R.id.notificationIcon);
            favorite = holder.findViewById(R.id.notificationPriority);
            mFavoriteListener = listener;
            subtitle = holder.findViewById(R.id.notificationSubtitle);
            shortDesc = holder.findViewById(R.id.notificationShortDesc);
            longDesc = holder.findViewById(R.id.notificationLongDesc);
            time = holder.findViewById(R.id.lstNotificationTime);
            image = holder.findViewById(R.id.notificationImage);
            imageFrame = holder.findViewById(R.id.notificationImageFrame);
            share1 = holder.findViewById(R.id.popup_shareApp1);
            share2 = holder.findViewById(R.id.popup_shareApp2);
            share3 = holder.findViewById(R.id.popup_shareApp3);
            shareMore = holder.findViewById(R.id.popup_shareMore);
            actionContainer1 = holder.findViewById(R.id.notificationActionContainer1);
            actionContainer2 = holder.findViewById(R.id.notificationActionContainer2);
            shareContainer = holder.findViewById(R.id.notificationShareContainer);
            shadow = holder.findViewById(R.id.shadow);
            newTag = holder.findViewById(R.id.newTag);
            loadingMessage = holder.findViewById(R.id.loadingMessage);
            imageLoading = holder.findViewById(R.id.imageLoading);
            action1 = holder.findViewById(R.id.notificationAction1);
            action2 = holder.findViewById(R.id.notificationAction2);
            retry  = holder.findViewById(R.id.retry);

            retry.setTag(this);
            retry.setOnClickListener(mRetryListener);
            shareMore.setTag(this);
            shareMore.setOnClickListener(mShareMoreListener);

            // Share buttons get their ShareAction tags during bind, not here, because a tag
            // depends on the bound notification and the share app list.
            share1.setOnClickListener(mShareListener);
            share2.setOnClickListener(mShareListener);
            share3.setOnClickListener(mShareListener);

            imageFrame.setTag(this);
            imageFrame.setOnClickListener(mShowLargeListener);
            holder.setTag(this);

            // Copies whatever mActionClickListener holds now; a null here leaves the action
            // buttons without a click handler.
            action1.setOnClickListener(mActionClickListener);
            action2.setOnClickListener(mActionClickListener);
            // Flips the favorite flag on the bound notification, updates the icon to match, then
            // tells the listener.
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean newPriority = !notifications.isFavorite();
                    notifications.setFavorite(newPriority);
                    if (newPriority)
                        favorite.setImageResource(
                                R.drawable.ic_favorite_red_500_24dp);
                    else
                        favorite.setImageResource(
                                R.drawable.ic_favorite_border_black_24dp);
                    mFavoriteListener.OnFavorite(notifications);
                }
            });
            holder.setTag(this);
        }

        /**
         * Loads the bound notification's image into the image view. The position is used only as
         * the mDimenMap key and in log text.
         */
        public void onShow(final int position) {
            if (notification.getType() == 4) {
                String url = notification.getImageUrl();
                startLoading();
                // SIZE_ORIGINAL keeps the source resolution, so the recorded size is the image's
                // real size; DiskCacheStrategy.SOURCE caches the downloaded data rather than
                // resized results.
                Glide.with(mContext).load(url)
                        .asGif()
                        .placeholder(R.drawable.placeholder)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new RequestListener<String, GifDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFromMemoryCache) {
                                // UnknownHostException, which means no network, is not logged or
                                // reported; any other error, including null, is logged with memory
                                // use and passed to Log's exception reporter.
                                if(e == null || !(e instanceof UnknownHostException)){
                                    Runtime info = Runtime.getRuntime();
                                    Log.i(TAG, " Error ", e);
                                    // The heap share is totalMemory * 100 / maxMemory in whole
                                    // percent; for example 64 MiB in use out of 256 MiB logs 25 %.
                                    Log.e(TAG, "Memory used " + info.totalMemory() + " in bytes, Max heap size available " + info.maxMemory() + " in bytes " + info.totalMemory()*100L/info.maxMemory() +" %");
                                    Log.logCrashlyticsException(e);
                                }
                                // On failure the holder shows the retry view and error message in
                                // place of the spinner.
                                retry.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.GONE);
                                loadingMessage.setText(R.string.error_loading);
                                // Returning false lets Glide go on with its normal handling of the
                                // target, such as showing an error drawable.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                endLoading();
                                // Keeping the drawable lets the full-screen listener copy the GIF
                                // to a file without loading it again.
                                mGifDrawable = resource;
                                Log.d(TAG, " position " + position + " gif res" + mGifDrawable.getIntrinsicWidth() + " " + mGifDrawable.getIntrinsicHeight());
                                // A size is recorded only when both sides are positive, which also
                                // keeps the height formula in bind from dividing by zero.
                                if (mGifDrawable.getIntrinsicWidth() > 0 && mGifDrawable.getIntrinsicHeight() > 0) {
                                    Dimension res = new Dimension(mGifDrawable.getIntrinsicWidth(),
                                            mGifDrawable.getIntrinsicHeight());
                                    mDimenMap.put(position, res);

                                }
                                // The retry view takes the image's measured size so it covers the
                                // same area the next time it shows.
                                retry.setHeight(image.getMeasuredHeight());
                                retry.setWidth(image.getMeasuredWidth());
                                retry.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(image);
            } else {
                startLoading();
                // Non-GIF cards use the insights URL, which needs the context, instead of
                // getImageUrl.
                String url = notification.getInsightsImageUrl(mContext);
                Log.d(TAG, "Insights URL " + url);
                Glide.with(mContext).load(url)
                        .asBitmap()
                        .placeholder(R.drawable.placeholder)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFromMemoryCache) {
                                if(e == null || !(e instanceof UnknownHostException)){
                                    Runtime info = Runtime.getRuntime();
                                    Log.i(TAG, " Error ", e);
                                    Log.e(TAG, "Memory used " + info.totalMemory() + " in bytes, Max heap size available " + info.maxMemory() + " in bytes " + info.totalMemory()*100L/info.maxMemory() +" %");
                                    Log.logCrashlyticsException(e);
                                }
                                retry.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.GONE);
                                loadingMessage.setText(R.string.error_loading);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // endLoading hides both the spinner and the loading message once
                                // the image is ready.
                                endLoading();
                                imageBitmap = resource;
                                Log.d(TAG, "height " + image.getMeasuredHeight() + " position " + position + " bitmap res" + imageBitmap.getWidth() + " " + imageBitmap.getHeight());
                                if (imageBitmap.getWidth() > 0 && imageBitmap.getHeight() > 0) {
                                    Dimension res = new Dimension(imageBitmap.getWidth(),
                                            imageBitmap.getHeight());
                                    mDimenMap.put(position, res);

                                }
                                retry.setHeight(image.getMeasuredHeight());
                                retry.setWidth(image.getMeasuredWidth());
                                retry.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(image);
            }
        }

        /**
         * Runs at the start of each bind. For a GIF card with a non-empty image URL it loads the
         * URL as a still bitmap into the image view; other cards are left as they are.
         */
        public void onHide() {
            if (notification.getType() == 4 && !TextUtils.isEmpty(notification.getImageUrl()) ) {
                // DiskCacheStrategy.ALL lets onShow's later GIF request for the same URL reuse the
                // downloaded data from disk.
                Glide.with(mContext)
                        .load(notification.getImageUrl())
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFromMemoryCache) {
                                if (e == null || !(e instanceof UnknownHostException)) {
                                    Runtime info = Runtime.getRuntime();
                                    Log.i(TAG, " Error ", e);
                                    Log.e(TAG, "Memory used " + info.totalMemory() + " in bytes, Max heap size available " + info.maxMemory() + " in bytes " + info.totalMemory() * 100L / info.maxMemory() + " %");
                                    Log.logCrashlyticsException(e);
                                }
                                retry.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.GONE);
                                loadingMessage.setText(R.string.error_loading);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Success only resizes and hides the retry view; it does not
                                // change the loading indicators or the recorded sizes.
                                retry.setHeight(image.getMeasuredHeight());
                                retry.setWidth(image.getMeasuredWidth());
                                retry.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(image);
            }
        }

        /**
         * Shows the spinner and loading message together; endLoading hides both.
         */
        private void startLoading() {
            imageLoading.setVisibility(View.VISIBLE);
            loadingMessage.setVisibility(View.VISIBLE);
        }

        private void endLoading() {
            imageLoading.setVisibility(View.GONE);
            loadingMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Intro row holder: a container with the enable button and a wait message shown after the
     * button is tapped.
     */
    public class NotificationIntroViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout enableBackupContainer;
        public TextView enableText;
        public TextView waitText;

        NotificationIntroViewHolder(Activity context, View holder) {
            super(holder);
            enableBackupContainer = holder.findViewById(R.id.enableBackupContainer);
            enableText = holder.findViewById(R.id.enableText);
            waitText = holder.findViewById(R.id.waitText);
            holder.setTag(this);
        }
    }

    /**
     * Pairs a notification with one share target; stored as the tag of a share button and read by
     * mShareListener.
     */
    public class ShareAction {
        Notification notification;
        ResolveInfo resolveInfo;

        public ShareAction(Notification notification, ResolveInfo info) {
            this.notification = notification;
            this.resolveInfo = info;
        }
    }


    /**
     * Sends the notification's image and share text straight to one chosen app, or copies the text
     * for the clipboard entry. Exactly one of bitmap or drawable is expected to be non-null.
     */
    private void share(Bitmap bitmap, GifDrawable drawable, ResolveInfo resolveInfo, final Notification notification){
        String title = notification.getTitle();
        String shortDesc = notification.getShareDescription();
        // The clipboard entry copies the share description and returns before any file or intent
        // is made.
        if(resolveInfo.activityInfo.packageName.equals("copyToClipboard")){
            Util.copyTextToClipboard(mContext, shortDesc, mContext.getResources().getString(R.string.desc_copied));
            return;
        }

        // The description plus a fixed handle suffix, used as the text for one target package
        // below.
        String twitterDesc = notification.getShareDescription() + " @getwalnutapp ";
        String longText = shortDesc;

        // uri stays null when neither a bitmap nor a drawable is given.
        Uri uri = null;
        if (bitmap != null) {
            // Same FileProvider authority and fallback as the full-screen listener: on
            // IllegalArgumentException the image is copied again through the overload with a false
            // flag.
            try {
                uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider",
                        WalnutResourceFactory.copyBitmapToCache(mContext, String.valueOf(System.currentTimeMillis()), bitmap));
            } catch (IllegalArgumentException e) {
                uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider",
                        WalnutResourceFactory.copyBitmapToCache(mContext, String.valueOf(System.currentTimeMillis()), bitmap, false));
            }
        } else if (drawable != null) {
            try {
                uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider",
                        WalnutResourceFactory.copyGifToCache(mContext, String.valueOf(System.currentTimeMillis()), drawable));
            } catch (IllegalArgumentException e) {
                uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider",
                        WalnutResourceFactory.copyGifToCache(mContext, String.valueOf(System.currentTimeMillis()), drawable, false));
            }
        }


        // setClassName makes the intent explicit, so it goes straight to the chosen activity
        // without a chooser.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

        // text/plain is the default type; the package-specific branches below replace it with an
        // image type.
        i.setType("text/plain");
        // setFlags replaces any existing flags; the read grant lets the target open the
        // FileProvider URI.
        i.setFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_TITLE, "Walnut Power");
        i.putExtra(Intent.EXTRA_SUBJECT, "Walnut Power");
        // The target is matched by substrings of its package name. Each of the four matched
        // branches sets image/gif when a drawable is shared and image/jpeg when a bitmap is
        // shared, and attaches the stream.
        if (resolveInfo.activityInfo.packageName.contains("facebook.katana")) {
            i.putExtra(Intent.EXTRA_TEXT, longText);
            if(drawable == null){
                i.setType("image/jpeg");
            }else{
                i.setType("image/gif");
            }
            if(uri != null){
                i.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else if (resolveInfo.activityInfo.packageName.contains("twitter")) {
            // This branch sends the handle-suffixed description as its text, unlike the others,
            // which send the plain description.
            if(drawable == null){
                i.setType("image/jpeg");
            }else{
                i.setType("image/gif");
            }
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_TEXT, twitterDesc);
        } else if (resolveInfo.activityInfo.packageName.contains("whatsapp")) {
            // For a GIF only the stream is attached; text goes only with the JPEG.
            if(drawable == null) {
                i.setType("image/jpeg");
                i.putExtra(Intent.EXTRA_TEXT, longText);
            }else{
                i.setType("image/gif");
            }
            i.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else if(resolveInfo.activityInfo.packageName.contains("facebook.orca")) {
            if(drawable == null){
                i.setType("image/jpeg");
            }else{
                i.setType("image/gif");
            }
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_TEXT, longText);
        } else{
            // Other apps get both the stream and the text under the default text/plain type set
            // above.
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_TEXT, longText);
        }
        Log.d(TAG, resolveInfo.activityInfo.packageName);
        mContext.startActivity(i);
    }
}
