/*
 * Binds a list of Notification objects to RecyclerView rows: types 1 and 4 get a full card, and
 * every other type gets a content-less placeholder row. Each card loads its picture with Glide, as
 * an animated GIF for type 4 and as a bitmap otherwise. It keeps the loaded image on its holder so
 * that a tap on the picture can write it to a cache file and open it in a viewer. Three share
 * buttons are filled from the share-target list fetched once in the constructor, and a fourth
 * opens ShareHelper. Both share paths reload the share image through Glide and use the shared
 * shareInProgress flag to ignore further taps while a load is pending.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.util.List;
import java.util.Locale;

public class NotificationItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = NotificationItemAdapter.class.getSimpleName();
    /**
     * Held as an Activity rather than a plain Context because the viewer is started with
     * startActivityForResult, and the share callbacks check NotificationsActivity.isRunning on it.
     */
    private Activity mContext;
    /**
     * Used by reference, not copied; getItemCount, getItemViewType and onBindViewHolder all read
     * it directly, so any change to it needs the usual adapter notify call before rows reflect it.
     */
    private ArrayList<Notification> mNotifications;
    private LayoutInflater mInflater;
    /**
     * Default shared preferences, read in onBindViewHolder for the last-read time that decides
     * whether the new tag shows.
     */
    private SharedPreferences sp;

    /**
     * Share targets in display order; positions 0, 1 and 2 feed share1, share2 and share3.
     * Replaced in the constructor, so the empty initial list only matters if that lookup is
     * skipped.
     */
    private List<ResolveInfo> shareApps = new ArrayList<ResolveInfo>();

    /**
     * Patterns for times that are neither today nor yesterday: month abbreviation, day and 12-hour
     * time, with sdfYear adding the year. Locale.US keeps English month names and AM/PM whatever
     * the device locale is.
     */
    SimpleDateFormat  sdf = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
    SimpleDateFormat  sdfYear = new SimpleDateFormat("MMM d yyyy, h:mm a", Locale.US);

    /**
     * The share-target list is read once here, so later changes to installed apps are not seen by
     * this adapter instance.
     */
    public NotificationItemAdapter(Activity context, ArrayList<Notification> notifications) {
        mContext = context;
        mNotifications = notifications;
        mInflater = LayoutInflater.from(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        shareApps = ShareHelper.getShareApps(context);
    }

    /**
     * The retry view's tag is its own holder, set in the holder constructor. The listener restores
     * the loading text, hides retry and calls onShow, which clears any stored image and starts a
     * fresh Glide load.
     */
    private View.OnClickListener mRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotificationItemHolder holder = (NotificationItemHolder) v.getTag();
            holder.loadingMessage.setText(R.string.loading_image);
            holder.retry.setVisibility(View.GONE);
            holder.onShow();
        }
    };

    /**
     * Handles taps on the image frame. If the main action is flagged for insights, its intent is
     * launched instead of the image. Otherwise, once an image has loaded, it is copied to a cache
     * file and opened through a FileProvider URI in whatever app handles ACTION_VIEW for images.
     */
    private View.OnClickListener mShowLargeListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotificationItemHolder holder = (NotificationItemHolder) v.getTag();
            Notification notification = holder.notification;
            NotificationInfo notificationInfo = notification.getNotificationInfo();

            if(notificationInfo != null && notificationInfo.mainAction != null && notificationInfo.mainAction.isUseInInsights()){
                // resolveActivity returns null when no installed activity matches. Checking first
                // avoids the ActivityNotFoundException that startActivity would throw, and shows a
                // toast instead.
                if(mContext.getPackageManager().resolveActivity(notificationInfo.mainAction.getIntent(),0)!=null) {
                    mContext.startActivity(notificationInfo.mainAction.getIntent());
                }
                else {
                    Toast.makeText(mContext, "No match found", Toast.LENGTH_SHORT).show();
                }
            } else if (holder.imageBitmap != null || holder.mGifDrawable != null) {
                // Reached only after onShow stored a loaded image. While loading, or after a
                // failed load, both fields are null and the tap does nothing.
                Uri uri;
                File file = null;
                // The current time in milliseconds becomes the cache file name, so each tap writes
                // a new file. The GIF branch takes its own fresh timestamp instead of this one.
                String imageName = Long.toString(System.currentTimeMillis());

                // Type 4 copies the GifDrawable and other types copy the bitmap, matching how
                // onShow loaded each type.
                if (notification.getType() == 4) {
                    // An IllegalArgumentException from the copy, or from getUriForFile (which
                    // throws it for a file outside the provider's configured paths), leads to one
                    // retry with the extra false argument. If the retry throws too, the exception
                    // leaves the click handler.
                    try {
                        file = WalnutResourceFactory.copyGifToCache(mContext, String.valueOf(System.currentTimeMillis()), holder.mGifDrawable);
                        // The authority is the package name plus a fixed suffix; FileProvider only
                        // resolves it if a provider with exactly that authority is declared.
                        uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                    } catch (IllegalArgumentException exception) {
                        file = WalnutResourceFactory.copyGifToCache(mContext, String.valueOf(System.currentTimeMillis()), holder.mGifDrawable, false);
                        uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                    }
                } else {
                    try {
                        file = WalnutResourceFactory.copyBitmapToCache(mContext, imageName, holder.imageBitmap);
                        uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                    } catch (IllegalArgumentException exception) {
                        file = WalnutResourceFactory.copyBitmapToCache(mContext, imageName, holder.imageBitmap, false);
                        uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                    }
                }
                // Both branches assign file or throw. The check is a guard in case the copy helper
                // returns null.
                if (file != null) {
                    // Records the temp file path on the notification before the viewer opens.
                    notification.setLocalTempFile(file.getPath());
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Grants the receiving app read access to this content URI only. setFlags
                    // replaces any flags already on the intent.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "image/*");

                    if(mContext.getPackageManager().resolveActivity(intent, 0)!=null) {
                        // The result comes back to the activity's onActivityResult under this
                        // request code.
                        mContext.startActivityForResult(intent, 4456);
                    }
                    else {
                        Toast.makeText(mContext, "No match found", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * True only for a non-null action that is flagged for insights and has a non-empty name.
     * onBindViewHolder uses it to pick which action the row's button shows; the image-tap listener
     * above checks the flag alone.
     */
    private boolean useInInsights(NotificationInfo.Action action){
        return action != null && action.isUseInInsights() && !TextUtils.isEmpty(action.getName());
    }
    /**
     * The clicked view's tag is the Action assigned in onBindViewHolder, and it is assigned only
     * when the action container is made visible. The resolve check mirrors the one done at bind
     * time, because installed apps can change between binding and the tap.
     */
    public View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotificationInfo.Action action = (NotificationInfo.Action) v.getTag();
            if(mContext.getPackageManager().resolveActivity(action.getIntent(),0)!=null) {
                mContext.startActivity(action.getIntent());
            }
            else {
                Toast.makeText(mContext, "No match found", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Pairs the notification bound to a row with one share target. It is set as the tag of share1,
     * share2 and share3 so a single shared listener knows both what to share and where.
     */
    public class ShareAction {
        public ShareAction(Notification notification, ResolveInfo resolveInfo){
            this.notification = notification;
            this.resolveInfo = resolveInfo;
        }
        Notification notification;
        ResolveInfo resolveInfo;
    }
    /**
     * Shares one row's image straight to the chosen target: it preloads the share image through
     * Glide and, on success, hands it to share().
     */
    private View.OnClickListener mShareListener = new View.OnClickListener() {

        // Reports the item picked in a ShareHelper to app stats, sending "nothing" when the pick
        // is null.
        public ShareHelper.ShareHelperCallbacks callbacks = new ShareHelper.ShareHelperCallbacks() {
            @Override
            public void onItemSelected(String input) {
                if(input == null) {
                    WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", "nothing", 0L);
                } else {
                    WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", input, 0L);
                }
            }
        };
        @Override
        public void onClick(View v) {

            // Clicked once. Disable until finished processing
            if(shareInProgress == false) {
                // The progress bar is taken as child 1 of the button's parent FrameLayout, so the
                // button and the bar must stay in that frame in that order or the casts fail.
                FrameLayout frameLayout = (FrameLayout)v.getParent();
                ProgressBar progressBar = (ProgressBar) frameLayout.getChildAt(1);

                // The tag is null until onBindViewHolder assigns a ShareAction, for example on a
                // button past the end of the share-target list, so such taps are ignored.
                ShareAction action = (ShareAction)v.getTag();
                if(action == null)
                    return;
                final Notification notification = action.notification;
                // Computed before the branch, so the insights URL is fetched even when the GIF
                // branch is taken.
                String insightstImageUrl = notification.getInsightsImageShareUrl(mContext);

                // FOR GIFS
                if (notification.getType() == 4 && !TextUtils.isEmpty(notification.getImageShareUrl())) {
                    // Set before the asynchronous load starts; both GIF callbacks clear it, which
                    // re-enables every share button in the list.
                    shareInProgress = true;
                    progressBar.setVisibility(View.VISIBLE);

                    // preload() fetches into Glide's caches without a view target, so the result
                    // reaches this code only through the listener.
                    Glide.with(mContext)
                            .load(notification.getImageShareUrl())
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.image_loading_small)
                            .listener(new RequestListener<String, GifDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                                    Snackbar.make(progressBar, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                    progressBar.setVisibility(View.GONE);
                                    shareInProgress = false;
                                    // Returning false lets Glide continue its default handling
                                    // after this callback.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Shares only while the hosting NotificationsActivity is still
                                    // running. Otherwise the loaded GIF is dropped, but the flag
                                    // is still cleared.
                                    if((mContext instanceof NotificationsActivity) && (((NotificationsActivity) mContext).isRunning)) {
                                        share(null, resource, action.resolveInfo, notification);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    shareInProgress = false;
                                    return false;
                                }

                            }).preload();
                }
                // FOR INSIGHTS
                else if (insightstImageUrl != null) {
                    // Bitmap path for notifications with an insights share URL, taken when the GIF
                    // branch does not apply (any type other than 4, or type 4 without an image
                    // share URL).
                    Glide.with(mContext).load(insightstImageUrl).asBitmap()
                            .placeholder(R.drawable.image_loading_small)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    Snackbar.make(progressBar, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // A null bitmap shows the error snackbar instead of calling
                                    // share().
                                    if(resource != null) {
                                        share(resource, null, action.resolveInfo, notification);
                                    } else {
                                        Snackbar.make(progressBar, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                    }
                                    progressBar.setVisibility(View.GONE);
                                    shareInProgress = false;
                                    return false;
                                }
                            }).preload();
                }
            }
        }
    };

    /**
     * Shared by both share listeners across all rows, so a pending load started from any row
     * blocks share taps everywhere until a callback resets it.
     */
    boolean shareInProgress = false;

    /**
     * The more-share button: it preloads the share image and opens ShareHelper with the
     * notification's texts so the user can pick a target. Its tag is the row's holder, set in the
     * holder constructor.
     */
    private View.OnClickListener mShareMoreListener = new View.OnClickListener() {
        public ShareHelper.ShareHelperCallbacks callbacks = new ShareHelper.ShareHelperCallbacks() {
            @Override
            public void onItemSelected(String input) {
                if(input == null) {
                    WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", "nothing", 0L);
                } else {
                    WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", input, 0L);
                }
            }
        };
        @Override
        public void onClick(View v) {

            if(shareInProgress == false) {
                FrameLayout frameLayout = (FrameLayout)v.getParent();
                ProgressBar progressBar = (ProgressBar) frameLayout.getChildAt(1);

                final NotificationItemHolder holder = (NotificationItemHolder) v.getTag();

                // The insights share URL must be non-null for either branch, even though the GIF
                // branch loads getImageShareUrl instead.
                String insightstImageUrl = holder.notification.getInsightsImageShareUrl(mContext);

                if (insightstImageUrl != null) {
                    shareInProgress = true;
                    progressBar.setVisibility(View.VISIBLE);

                    Log.d(TAG, "Share URL " + insightstImageUrl + " shareUrl : " +holder.notification.getImageShareUrl());
                    final String headingText = holder.notification.getTitle();
                    final String bodyText = holder.notification.getShareDescription();
                    // The third text given to ShareHelper is the share description with a fixed
                    // handle appended.
                    final String twitterText = holder.notification.getShareDescription() + " @getwalnutapp ";
                    if (holder.notification.getType() == 4) {
                        Glide.with(mContext)
                                .load(holder.notification.getImageShareUrl())
                                .asGif()
                                .placeholder(R.drawable.image_loading_small)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(new RequestListener<String, GifDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                                        Snackbar.make(progressBar, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                        progressBar.setVisibility(View.GONE);
                                        shareInProgress = false;
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        if((mContext instanceof NotificationsActivity) && (((NotificationsActivity) mContext).isRunning)) {
                                            // ShareHelper gets the heading, the loaded GIF, the
                                            // body, the extended text, the body again and the
                                            // stats callbacks above. Nothing happens if the
                                            // activity has stopped running.
                                            ShareHelper shareHelper = new ShareHelper(mContext, headingText, resource, bodyText, twitterText, bodyText, callbacks);
                                            shareHelper.share();
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        shareInProgress = false;
                                        return false;
                                    }

                                }).preload();
                    } else {
                        // Non-GIF types load the insights share URL as a bitmap and follow the
                        // same running-activity check before sharing.
                        Glide.with(mContext).load(insightstImageUrl).asBitmap()
                                .placeholder(R.drawable.image_loading_small)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                        Snackbar.make(progressBar, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                        progressBar.setVisibility(View.GONE);
                                        shareInProgress = false;
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        // Sharing and the flag reset happen only for a non-null
                                        // bitmap.
                                        if(resource != null) {
                                            if((mContext instanceof NotificationsActivity) && (((NotificationsActivity) mContext).isRunning)) {
                                                ShareHelper shareHelper = new ShareHelper(mContext, headingText, resource, bodyText, twitterText, bodyText, callbacks);
                                                shareHelper.share();
                                                progressBar.setVisibility(View.GONE);
                                            }
                                            shareInProgress = false;
                                        }
                                        return false;
                                    }

                                }).preload();
                    }
                }
            }
        }
        };

    /**
     * Holds one card's views, the notification bound to it and the image from its most recent
     * successful load. The adapter's listeners are shared by every holder and find the holder or
     * its data through view tags.
     */
    public class NotificationItemHolder extends RecyclerView.ViewHolder {
        public Notification notification;
        /**
         * Cleared at the start of each onShow and set by the Glide success callback. After a load,
         * only the field matching the notification's type is non-null; the image-tap listener
         * reads them.
         */
        public Bitmap imageBitmap = null;
        public GifDrawable mGifDrawable;
        public TextView title;
        public TextView shortDesc;
        public TextView longDesc;
        public ImageView image;
        public FrameLayout imageFrame;
        public ImageButton share1;
        public ImageButton share2;
        public ImageButton share3;
        public ImageButton shareMore;
        public TextView time;

        public View actionContainer;
        public View shareContainer;

        public View shadow;
        public TextView newTag;

        public TextView loadingMessage;
        public ContentLoadingProgressBar imageLoading;
        public TextView action;
        public TextView retry;

        /**
         * Takes the adapter's shared listeners. Tags for retry, shareMore and imageFrame point at
         * this holder. Tags for the three share buttons and the action view are set later, on each
         * bind, because they depend on the notification.
         */
        public NotificationItemHolder(View view, View.OnClickListener shareListener, View.OnClickListener shareMoreListener, View.OnClickListener retryListener, View.OnClickListener mShowLargeListener, View.OnClickListener actionClickListener) {
            super(view);

            title = (TextView) view.findViewById(R.id.title);
            shortDesc = (TextView) view.findViewById(R.id.short_desc);
            longDesc = (TextView) view.findViewById(R.id.long_desc);
            time = (TextView) view.findViewById(R.id.time);

            image = (ImageView) view.findViewById(R.id.image);
            imageFrame = (FrameLayout) view.findViewById(R.id.image_frame);

            share1 = (ImageButton) view.findViewById(R.id.share_1);
            share2 = (ImageButton) view.findViewById(R.id.share_2);
            share3 = (ImageButton) view.findViewById(R.id.share_3);
            shareMore = (ImageButton) view.findViewById(R.id.share_more);

            actionContainer = view.findViewById(R.id.action_container);
            shareContainer = view.findViewById(R.id.share_container);

            shadow = view.findViewById(R.id.shadow);
            newTag = (TextView) view.findViewById(R.id.new_tag);

            loadingMessage = (TextView) view.findViewById(R.id.loading_message);
            imageLoading = (ContentLoadingProgressBar) view.findViewById(R.id.image_loading);
            action = (TextView) view.findViewById(R.id.action);
            retry = (TextView) view.findViewById(R.id.retry);

            retry.setTag(this);
            retry.setOnClickListener(retryListener);
            shareMore.setTag(this);
            shareMore.setOnClickListener(shareMoreListener);
            share1.setOnClickListener(shareListener);
            share2.setOnClickListener(shareListener);
            share3.setOnClickListener(shareListener);
            imageFrame.setTag(this);
            imageFrame.setOnClickListener(mShowLargeListener);
            view.setTag(this);

            action.setOnClickListener(actionClickListener);

        }

        /**
         * Needs notification to be set first, which onBindViewHolder does. Type 4 loads
         * getImageUrl as a GIF into the image view; other types load the insights image URL as a
         * bitmap. The loaded resource is kept for the image-tap listener.
         */
        public void onShow() {
            imageBitmap = null;
            mGifDrawable = null;
            if (notification.getType() == 4) {
                String imageUrl = notification.getImageUrl();
                startLoading();
                Glide.with(mContext).
                        load(imageUrl).
                        asGif().
                        placeholder(R.drawable.image_loading_small).
                        diskCacheStrategy(DiskCacheStrategy.ALL).
                        listener(new RequestListener<String, GifDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                                // UnknownHostException, a failed host lookup, is skipped for
                                // logging. Any other error is logged along with heap figures
                                // before the retry control is shown.
                                if(e != null && e instanceof UnknownHostException) {
                                    // Network exception. no need to log this
                                } else {
                                    Runtime rt = Runtime.getRuntime();
                                    Log.i(TAG, " Error ", e);
                                    // Multiplying before dividing keeps the integer percentage
                                    // meaningful: totalMemory 64 MB and maxMemory 256 MB give
                                    // 64*100/256 = 25 %. The long arithmetic leaves ample room for
                                    // heap-sized values.
                                    Log.e(TAG, "Memory used " + rt.totalMemory() + " in bytes, Max heap size available " + rt.maxMemory() + " in bytes " + rt.totalMemory() * 100 / rt.maxMemory() + " %");
                                    Log.logCrashlyticsException(e);
                                }

                                // On failure the spinner hides and the message changes to the
                                // failure text but stays visible, with retry shown beside it.
                                retry.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.GONE);
                                loadingMessage.setText(R.string.loading_image_failed);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                endLoading();
                                mGifDrawable = resource;
                                // Sizes retry to the image's current measured size so that, when
                                // shown after a later failure, it covers the same area.
                                retry.setHeight(image.getMeasuredHeight());
                                retry.setWidth(image.getMeasuredWidth());
                                retry.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(image);

            } else {
                // The spinner and message stay visible until the success callback calls
                // endLoading.
                startLoading();
                String imageUrl = notification.getInsightsImageUrl(mContext);
                Log.d(TAG, "Insights URL " + imageUrl);
                Glide.with(mContext).
                        load(imageUrl).
                        asBitmap().
                        placeholder(R.drawable.image_loading_small).
                        diskCacheStrategy(DiskCacheStrategy.ALL).
                        listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                if(e != null && e instanceof UnknownHostException) {
                                    // Network exception. no need to log this
                                } else {
                                    Runtime rt = Runtime.getRuntime();
                                    Log.i(TAG, " Error ", e);
                                    Log.e(TAG, "Memory used " + rt.totalMemory() + " in bytes, Max heap size available " + rt.maxMemory() + " in bytes " + rt.totalMemory() * 100 / rt.maxMemory() + " %");
                                    Log.logCrashlyticsException(e);
                                }
                                retry.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.GONE);
                                loadingMessage.setText(R.string.loading_image_failed);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                endLoading();
                                imageBitmap = resource;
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
         * Called by onBindViewHolder before a recycled holder takes a new notification, with the
         * old one still set. For type 4 with an image URL it loads that URL as a still bitmap into
         * the image view; for other types it does nothing.
         */
        public void onHide() {
            if (notification.getType() == 4 && !TextUtils.isEmpty(notification.getImageUrl())) {
                Glide.with(mContext).
                        load(notification.getImageUrl()).
                        asBitmap().
                        diskCacheStrategy(DiskCacheStrategy.ALL).
                        listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                if(e != null && e instanceof UnknownHostException) {
                                    // Network exception. no need to log this
                                } else {
                                    Runtime rt = Runtime.getRuntime();
                                    Log.i(TAG, " Error ", e);
                                    Log.e(TAG, "Memory used " + rt.totalMemory() + " in bytes, Max heap size available " + rt.maxMemory() + " in bytes " + rt.totalMemory() * 100 / rt.maxMemory() + " %");
                                    Log.logCrashlyticsException(e);
                                }
                                retry.setVisibility(View.VISIBLE);
                                imageLoading.setVisibility(View.GONE);
                                loadingMessage.setText(R.string.loading_image_failed);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Success here only resizes and hides retry. It neither calls
                                // endLoading nor stores the bitmap.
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
         * Spinner and loading message are always shown and hidden together, through this method
         * and endLoading.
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
     * Used for every view type other than 1. The tag is set for symmetry with the item holder, and
     * onBindViewHolder leaves these rows untouched.
     */
    public static class NotificationUnknownHolder extends RecyclerView.ViewHolder {
        public NotificationUnknownHolder(View view) {
            super(view);
            view.setTag(this);
        }
    }

    /**
     * Only NotificationItemHolder rows are filled. Order matters: onHide runs for the old
     * notification, then the new one is assigned, then text, actions, share buttons, time, the
     * image load through onShow, the range title and the new tag.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder != null && viewHolder instanceof NotificationItemHolder) {
            NotificationItemHolder holder = (NotificationItemHolder) viewHolder;

            // notification is non-null only when this holder was bound before, so onHide runs only
            // on recycled holders, using the notification being replaced.
            if(holder.notification != null) {
                holder.onHide();
            }

            Notification notification = mNotifications.get(position);
            holder.notification = notification;

            holder.shortDesc.setText(notification.getShortDescription());
            if (notification.getShortDescription() != null) {
                holder.longDesc.setText(notification.getLongDescription());
            }

            // Hides the shadow on the last row; with 5 items only position 4 loses it.
            boolean last = position == (getItemCount() - 1);
            holder.shadow.setVisibility(last ? View.GONE: View.VISIBLE);

            // Picks the first of mainAction, action1 and action2 that passes useInInsights. With
            // none, action stays null and the container becomes INVISIBLE.
            NotificationInfo.Action action = null;
            NotificationInfo notificationInfo = notification.getNotificationInfo();
            if(notificationInfo != null && useInInsights(notificationInfo.mainAction)) {
                action = notificationInfo.mainAction;
            } else if(notificationInfo != null && useInInsights(notificationInfo.action1)) {
                action = notificationInfo.action1;
            } else if(notificationInfo != null && useInInsights(notificationInfo.action2)) {
                action = notificationInfo.action2;
            }

            // The action must also resolve to an installed activity. INVISIBLE, unlike GONE, keeps
            // the container's space in the layout.
            if(action != null && mContext.getPackageManager().resolveActivity(action.getIntent(),0)!=null) {
                holder.actionContainer.setVisibility(View.VISIBLE);
                holder.action.setText(action.getName());
                holder.action.setTag(action);
            }
            else {
                holder.actionContainer.setVisibility(View.INVISIBLE);
            }

            // The share row appears only when the notification has an image share URL and there is
            // at least one share target.
            if(!TextUtils.isEmpty(notification.getImageShareUrl())) {
                if (shareApps != null && shareApps.size() > 0) {
                    holder.shareContainer.setVisibility(View.VISIBLE);

                    // Each button is filled only if the list reaches its position: with two
                    // targets, only share1 and share2 are assigned here.
                    if(shareApps.size() > 0 && shareApps.get(0) != null) {
                        holder.share1.setTag(new ShareAction(notification, shareApps.get(0)));
                        // An entry whose package name is "copyToClipboard" is a marker rather than
                        // a real app. It gets a copy icon here, and share() copies the text for it
                        // instead of sending an intent.
                        if (shareApps.get(0).activityInfo.packageName.equals("copyToClipboard")) {
                            holder.share1.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_content_copy_white_24dp));
                        } else {
                            holder.share1.setImageDrawable(shareApps.get(0).activityInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
                        }
                    }

                    if(shareApps.size() > 1 && shareApps.get(1) != null) {
                        holder.share2.setTag(new ShareAction(notification, shareApps.get(1)));
                        if (shareApps.get(1).activityInfo.packageName.equals("copyToClipboard")) {
                            holder.share2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_content_copy_white_24dp));
                        } else {
                            holder.share2.setImageDrawable(shareApps.get(1).activityInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
                        }
                    }

                    if(shareApps.size()> 2 && shareApps.get(2) != null) {
                        holder.share3.setTag(new ShareAction(notification, shareApps.get(2)));
                        if (shareApps.get(2).activityInfo.packageName.equals("copyToClipboard")) {
                            holder.share3.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_content_copy_white_24dp));
                        } else {
                            holder.share3.setImageDrawable(shareApps.get(2).activityInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
                        }
                    }
                }
            } else {
                holder.shareContainer.setVisibility(View.GONE);
            }

            // Picks "Today" or "Yesterday" when they apply, otherwise a formatted date that
            // includes the year only when the time falls outside the current year.
            String s;
            // Need to switch between Today, Yesterday and date item ahead
            if (DateUtils.isToday(notification.getNotificationTime().getTime()))
                s = "Today";
            else if (Util.DateTimeUtil.isYesterday(notification.getNotificationTime().getTime()))
                s = "Yesterday";
            else {
                if (Util.DateTimeUtil.isCurrentYear(notification.getNotificationTime().getTime())){
                    s = sdf.format(notification.getNotificationTime().getTime());
                } else {
                    s = sdfYear.format(notification.getNotificationTime().getTime());
                }
            }
            holder.time.setText("Created " + s);
            // onShow calls startLoading right away, so the spinner hidden here reappears while the
            // image loads.
            holder.imageLoading.setVisibility(View.GONE);
            holder.onShow();

            // Builds the data range label: start only gives "<day> <Mon>", start and end give
            // "<day> <Mon> - <day> <Mon>", end only gives "Till <day> <Mon>", and the year is
            // appended to a side outside the current year. A null or zero (epoch) time counts as
            // absent.
            String timeString = null;
            if(notification.getDataStartTime() != null && notification.getDataStartTime().getTime() != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(notification.getDataStartTime());
                if(Util.DateTimeUtil.isSameYear(cal, Calendar.getInstance())) {
                    timeString = cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                } else {
                    timeString = cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " "+ cal.get(Calendar.YEAR);
                }
            }

            if(notification.getDataEndTime() != null && notification.getDataEndTime().getTime() != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(notification.getDataEndTime());
                if(timeString != null){
                    timeString = timeString + " - ";
                } else {
                    timeString = "Till ";
                }
                if(Util.DateTimeUtil.isSameYear(cal, Calendar.getInstance())) {
                    timeString += cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
                } else {
                    timeString += cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " "+ cal.get(Calendar.YEAR);
                }
            }

            // Any non-"global" policy shows the range label in the second title color; "global",
            // matched after lowercasing so "Global" also matches, shows a fixed heading in the
            // first color. With no range or no policy type, the title is hidden.
            if(timeString != null && holder.notification.getPolicyType() != null && !TextUtils.equals(holder.notification.getPolicyType().toLowerCase(), "global")) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(timeString);
                holder.title.setBackgroundColor(ContextCompat.getColor(mContext, R.color.profile_second_cardview_title_theme));

            } else if(timeString != null && holder.notification.getPolicyType() != null && TextUtils.equals(holder.notification.getPolicyType().toLowerCase(), "global")) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText("Global trends");
                holder.title.setBackgroundColor(ContextCompat.getColor(mContext, R.color.profile_first_cardview_title_theme));
            } else {
                holder.title.setVisibility(View.GONE);
            }

            // The new tag shows when the notification is later than the stored last-read time. The
            // default of -1 means that, with no stored value, any notification with a positive
            // time counts as new.
            if (sp.getLong("Pref-LST-Notifications-Read-Time", -1) < notification.getNotificationTime().getTime()){
                holder.newTag.setVisibility(View.VISIBLE);
            } else {
                holder.newTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Types 1 and 4 map to view type 1, which gets the full card; every other type maps to 0,
     * which gets the placeholder holder.
     */
    @Override
    public int getItemViewType(int position) {

        switch (mNotifications.get(position).getType()) {
            case 1:
            case 4:
                return 1;

            default:
                return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter; this adapter declares no stable ids of its own.
        return super.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Must stay in step with getItemViewType: only view type 1 inflates the card layout and
        // wires the shared listeners.
        if (viewType == 1) {
            View v = mInflater.inflate(R.layout.notification_item, parent, false);
            vh = new NotificationItemHolder(v, mShareListener, mShareMoreListener, mRetryListener, mShowLargeListener, mActionClickListener);
        } else {
            // A bare View with no content for notification types this adapter does not display.
            View v = new View(mContext);
            vh = new NotificationUnknownHolder(v);
        }
        return vh;
    }

    @Override
    public int getItemCount() {
        return mNotifications.size();
    }


    /**
     * Expects one of bitmap or gDrawable, as passed by the direct share listener. The clipboard
     * marker copies the body text and returns. Any other target gets the image written to a cache
     * file, exposed through FileProvider, and sent in an ACTION_SEND intent aimed at the chosen
     * activity, with type and extras adjusted by matching substrings of its package name.
     */
    private void share(Bitmap bitmap, GifDrawable gDrawable, ResolveInfo info, Notification notification) {
        String subject = "Walnut Power";
        String headingText = notification.getTitle();
        String bodyText = notification.getShareDescription();


        if (info.activityInfo.packageName.equals("copyToClipboard")) {
            Util.copyTextToClipboard(mContext, bodyText, mContext.getResources().getString(R.string.copied_clipboard_message));
        } else {
            String twitterText = notification.getShareDescription() + " @getwalnutapp ";
            Uri uri = null;
            // Both cache branches use the same retry-once pattern as the image-tap listener; with
            // neither image, uri stays null.
            if (bitmap != null) {
                try {
                    File file = WalnutResourceFactory.copyBitmapToCache(mContext, String.valueOf(System.currentTimeMillis()), bitmap);
                    uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                } catch (IllegalArgumentException exception) {
                    File file = WalnutResourceFactory.copyBitmapToCache(mContext, String.valueOf(System.currentTimeMillis()), bitmap, false);
                    uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                }

            } else if (gDrawable != null) {
                try {
                    File file = WalnutResourceFactory.copyGifToCache(mContext, String.valueOf(System.currentTimeMillis()), gDrawable);
                    uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                } catch (IllegalArgumentException exception) {
                    File file = WalnutResourceFactory.copyGifToCache(mContext, String.valueOf(System.currentTimeMillis()), gDrawable, false);
                    uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
                }
            }

            int resourceId = -1;

            Intent intent = new Intent(Intent.ACTION_SEND);
            // setClassName targets exactly the selected activity, so no system chooser appears.
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // text/plain is the default; the image branches below replace it with image/jpeg or
            // image/gif.
            intent.setType("text/plain");
            // Gives the chosen app read access to the cached image's content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            // The first branch hands off to a Util helper with the URI and body text and returns
            // without starting this intent. The URI is cleared when no bitmap was given, so a GIF
            // is never passed to that helper.
            if (info.activityInfo.packageName.contains("facebook.katana")) {
                if (bitmap == null) {
                    uri = null;
                    // Not Image. Facebook don't support
                }
                Util.shareOnFacebook(mContext, uri, bodyText);
                return;

            } else if (info.activityInfo.packageName.contains("twitter")) {
                    // The bitmap path is sent as JPEG and the GIF path as GIF, with the extended
                    // text that includes the appended handle.
                    if (gDrawable == null) {
                        intent.setType("image/jpeg");
                    } else {
                        intent.setType("image/gif");
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, twitterText);

            } else if (info.activityInfo.packageName.contains("whatsapp")) {
                    // The body text is added only for the bitmap path; the GIF path sends the
                    // image stream alone.
                    if (gDrawable == null) {
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                    } else {
                        intent.setType("image/gif");
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

            } else if (info.activityInfo.packageName.contains("facebook.orca")) {
                    // The same type choice as the other image branches, with the body text added
                    // in both cases.
                    if (gDrawable == null) {
                        intent.setType("image/jpeg");
                    } else {
                        intent.setType("image/gif");
                    }
                    if (resourceId != -1) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resourceId));
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, bodyText);

            } else {
                // Any other target gets the stream and body text under the default text/plain
                // type.
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            }

            Log.d(TAG, info.activityInfo.packageName);
            // No resolve check is made here; the target came from the share-target list that was
            // fetched in the constructor.
            mContext.startActivity(intent);
        }
    }
}
