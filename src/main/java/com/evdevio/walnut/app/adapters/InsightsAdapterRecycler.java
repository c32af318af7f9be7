/*
 * Shows a scrolling list of insight cards, each built from a Notification, and loads its report
 * image or animated GIF with Glide. onBindViewHolder fills the text, the date-range title and
 * visibility, and starts the image load through InsightsHolder.onShow; a rebound holder first runs
 * onHide for the item it held before. Click listeners are shared by all rows and find their row
 * because every clickable view is tagged with its InsightsHolder. The share listener fetches a
 * shareable image and passes it to ShareHelper; the adapter-wide shareInProgress flag allows one
 * share at a time across all rows.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.NotificationsActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.views.ShareHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Rows whose type is 1, 4 or 99 get a full InsightsHolder; any other type gets an empty
 * placeholder view that is never bound.
 */
public class InsightsAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = InsightsAdapterRecycler.class.getSimpleName();
    /**
     * Attached to each holder's enable button only if it is set before that holder is constructed.
     */
    private View.OnClickListener mEnableClickListener;

    /**
     * The given list backs every position lookup, so changes to it must be followed by a notify
     * call. A null list fails at the size log below.
     */
    public InsightsAdapterRecycler(Activity context, ArrayList<Notification> notifications) {
        this.mContext = context;
        this.mNotifications = notifications;
        mInflater = LayoutInflater.from(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d(TAG, "Initialised of length: " + notifications.size());
    }

    /**
     * Rebinds a recycled holder: it resets the text, decides between the intro view and the image
     * view, and builds the date title. Each view is set on both branches so that nothing carries
     * over from the previous item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null)
            return;

        if (! (holder instanceof InsightsHolder))
            return;

        InsightsHolder insightsHolder = (InsightsHolder)holder;
        // A non-null notification means the holder was bound before, so onHide runs against the
        // old item before the new one replaces it.
        if (insightsHolder.notification != null) {
            insightsHolder.onHide();
        }

        Notification notification = mNotifications.get(position);
        insightsHolder.notification = notification;
        insightsHolder.shortDesc.setText(notification.getShortDescription());
        // A null long description clears the text from the previously bound item.
        if (notification.getLongDescription() != null) {
            insightsHolder.longDesc.setText(notification.getLongDescription());
        } else {
            insightsHolder.longDesc.setText("");
        }

        // The spinner starts hidden, and onShow makes it visible again when it begins an image
        // load.
        insightsHolder.imageLoading.setVisibility(View.GONE);
        // Type 99 rows show the intro view and the enable button, with no image, no share button
        // and no image load. All other types hide the intro and start loading the image.
        if (insightsHolder.notification.getType() != 99) {
            insightsHolder.introView.setVisibility(View.GONE);
            insightsHolder.imageSV.setVisibility(View.VISIBLE);
            insightsHolder.onShow();
            insightsHolder.shareFl.setVisibility(View.VISIBLE);
            insightsHolder.enable.setVisibility(View.GONE);
        } else {
            insightsHolder.introView.setVisibility(View.VISIBLE);
            insightsHolder.imageSV.setVisibility(View.GONE);
            insightsHolder.shareFl.setVisibility(View.GONE);
            insightsHolder.enable.setVisibility(View.VISIBLE);
        }

        // Builds the title from the start and end dates. Each date gets its year only when it
        // falls outside the current year.
        String title = null;
        // A zero epoch time counts as no date, the same as null.
        if (notification.getDataStartTime() !=null && notification.getDataStartTime().getTime() != 0) {
            Calendar dob = Calendar.getInstance();
            String fromTimeStr;
            dob.setTime(notification.getDataStartTime());
            if (Util.DateTimeUtil.isSameYear(dob, Calendar.getInstance()))
                fromTimeStr = dob.get(Calendar.DAY_OF_MONTH) + " " + dob.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
            else
                fromTimeStr = dob.get(Calendar.DAY_OF_MONTH) + " " + dob.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + dob.get(Calendar.YEAR);
            title = fromTimeStr;
        }

        // With a start of 3 Mar and an end of 10 Mar, both in the current year, the title becomes
        // "3 Mar - 10 Mar". An end alone gives "Till 10 Mar", and a start alone gives "3 Mar".
        if (notification.getDataEndTime() !=null && notification.getDataEndTime().getTime() != 0) {
            Calendar dob = Calendar.getInstance();
            String toTimeStr;
            dob.setTime(notification.getDataEndTime());
            String baseStr = "Till ";
            if (title != null)
                baseStr = title + " - ";
            if (Util.DateTimeUtil.isSameYear(dob, Calendar.getInstance()))
                toTimeStr = baseStr + dob.get(Calendar.DAY_OF_MONTH) + " " + dob.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
            else
                toTimeStr = baseStr + dob.get(Calendar.DAY_OF_MONTH) + " " + dob.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + dob.get(Calendar.YEAR);
            title = toTimeStr;
        }

        // A title plus a non-"global" policy type (compared case-insensitively) shows the date
        // range on the personal colour. A "global" type replaces the dates with "Global trends" on
        // the global colour. With no dates or a null policy type, the title is hidden.
        if (title != null && insightsHolder.notification.getPolicyType() != null && !TextUtils.equals(insightsHolder.notification.getPolicyType().toLowerCase(), "global")) {
            insightsHolder.title.setVisibility(View.VISIBLE);
            insightsHolder.title.setText(title);
            insightsHolder.title.setBackgroundColor(ContextCompat.getColor(mContext, R.color.insights_personal_bg));
        } else if (title != null && insightsHolder.notification.getPolicyType() != null && TextUtils.equals(insightsHolder.notification.getPolicyType().toLowerCase(), "global")) {
            insightsHolder.title.setVisibility(View.VISIBLE);
            insightsHolder.title.setText("Global trends");
            insightsHolder.title.setBackgroundColor(ContextCompat.getColor(mContext, R.color.insights_global_bg));
        } else {
            insightsHolder.title.setVisibility(View.GONE);
        }
    }

    /**
     * Defers to the base adapter, so items have no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * View type 1 comes from getItemViewType. The inflated row gets the adapter's share, retry and
     * show-large listeners. Any other type gets a bare View.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = mInflater.inflate(R.layout.insight_row, parent, false);
            InsightsHolder holder = new InsightsHolder(v, mShareMoreListener, mRetryListener, mShowLargeListener);
            return holder;
        } else {
            View v = new View(mContext);
            InsightsUnknownHolder holder = new InsightsUnknownHolder(v);
            return holder;
        }
    }

    /**
     * Types 1, 4 and 99 map to view type 1 and all other types map to 0, which matches the two
     * branches in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        Notification notification = mNotifications.get(position);
        int typeInt = notification.getType();
        if (typeInt == 1 || typeInt == 4 || typeInt == 99)
           type = 1;
        else
            type = 0;
        return type;
    }

    @Override
    public int getItemCount() {
        return mNotifications.size();
    }

    /**
     * Takes effect only for holders created after this call, because the InsightsHolder
     * constructor reads the field once.
     */
    public void setmEnableClickListener(View.OnClickListener mEnableClickListener) {
        this.mEnableClickListener = mEnableClickListener;
    }

    /**
     * Placeholder for unsupported types; onBindViewHolder returns early for it.
     */
    public static class InsightsUnknownHolder extends RecyclerView.ViewHolder {
        public InsightsUnknownHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
        }
    }

    /**
     * Inner class so that its Glide loads can reach the adapter's activity context.
     */
    public class InsightsHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onBindViewHolder; onShow, onHide and every click listener read it.
         */
        public Notification notification;
        /**
         * Last bitmap delivered by onShow for non-GIF items.
         */
        public Bitmap imageBitmap = null;
        /**
         * Last GIF delivered by onShow for type 4 items.
         */
        public GifDrawable mGifDrawable;

        public LinearLayout rootView;
        public TextView title;
        public TextView longDesc;
        public TextView shortDesc;
        public ImageView image;
        public LinearLayout imageFrame;
        public RelativeLayout introView;
        public ScrollView imageSV;
        public ImageView shareMore;
        public FrameLayout shareFl;
        public TextView loadingMessage;
        public ContentLoadingProgressBar imageLoading;
        public TextView retry;
        public TextView enable;

        /**
         * Looks up the row's views and tags each clickable view with this holder, so the shared
         * listeners can get it back through getTag.
         */
        public InsightsHolder(View itemView, View.OnClickListener shareListener, View.OnClickListener retryListener, View.OnClickListener showListener) {
            super(itemView);
            rootView = (LinearLayout) itemView.findViewById(R.id.item_holder);
            title = (TextView) itemView.findViewById(R.id.ca_item_title);
            shortDesc = (TextView) itemView.findViewById(R.id.ca_item_short_desc);
            longDesc = (TextView) itemView.findViewById(R.id.ca_item_long_desc);
            image = (ImageView) itemView.findViewById(R.id.item_image);
            imageFrame = (LinearLayout) itemView.findViewById(R.id.item_image_frame);
            introView = (RelativeLayout) itemView.findViewById(R.id.ca_default_long_desc);
            imageSV = (ScrollView) itemView.findViewById(R.id.report_image_scrollview);
            shareMore = (ImageView) itemView.findViewById(R.id.ca_more);
            shareFl = (FrameLayout) itemView.findViewById(R.id.share_more_fl);
            loadingMessage = (TextView) itemView.findViewById(R.id.loading_report);
            imageLoading = (ContentLoadingProgressBar) itemView.findViewById(R.id.noti_image_loading);
            retry = (TextView) itemView.findViewById(R.id.retry_buy_tip_des);
            enable = (TextView) itemView.findViewById(R.id.enable_button);

            // A null listener here leaves the enable button without a click handler for this
            // holder's whole life.
            if (mEnableClickListener != null) {
                enable.setTag(this);
                enable.setOnClickListener(mEnableClickListener);
            }
            retry.setTag(this);
            retry.setOnClickListener(retryListener);
            shareMore.setTag(this);
            shareMore.setOnClickListener(shareListener);
            imageFrame.setTag(this);
            imageFrame.setOnClickListener(showListener);
            // Both the image frame and the whole row open the large view.
            rootView.setTag(this);
            rootView.setOnClickListener(showListener);
            itemView.setTag(this);
        }

        /**
         * Starts the image load for the bound notification and shows the spinner until Glide
         * reports success or failure. Type 4 loads getImageUrl as an animated GIF. Every other
         * type loads getInsightsImageUrl as a bitmap. Both cache on disk and show the placeholder
         * meanwhile.
         */
        public void onShow() {
            if (notification.getType() == 4) {
                final String imageURL = notification.getImageUrl();
                startLoading();
                Glide.with(mContext).load(imageURL)
                        .asGif()
                        .placeholder(R.drawable.insights_image_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GifDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                                    // Unknown-host failures are expected when offline and are not
                                    // reported. Every other failure, including a null exception,
                                    // is logged with memory figures and sent to the crash log.
                                    if (e == null || !(e instanceof UnknownHostException)) {
                                        Runtime runtime = java.lang.Runtime.getRuntime();
                                        // The percentage is total heap over max heap. For example,
                                        // 64 MB used of 256 MB logs 25 %.
                                        Log.i(TAG, " Error ", e);Log.e(TAG, "Memory used " + runtime.totalMemory() + " in bytes, Max heap size available " + runtime.maxMemory() + " in bytes " + ((runtime.totalMemory() * 100) / runtime.maxMemory()) + " %");
                                        Log.logCrashlyticsException(e);
                                    }

                                    // On failure, the retry view and the failure message replace
                                    // the spinner. The retry listener reverses this and calls
                                    // onShow again.
                                    retry.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.GONE);
                                    loadingMessage.setText(R.string.insight_image_load_failed);
                                    // Returning false lets Glide carry on with its normal handling
                                    // of the target.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                                    // Hides the spinner and message, then sizes the hidden retry
                                    // view to the image's measured size for any later failure.
                                    endLoading();
                                    mGifDrawable = resource;
                                    retry.setHeight(image.getMeasuredHeight());
                                    retry.setWidth(image.getMeasuredWidth());
                                    retry.setVisibility(View.GONE);
                                    return false;
                                }
                            }
                        ).into(image);
            } else {
                // Non-GIF items use the insights URL, which is built with the context.
                startLoading();
                final String imageURL = notification.getInsightsImageUrl(mContext);
                Log.d(TAG, "Insights URL " + imageURL);
                Glide.with(mContext).load(imageURL)
                        .asBitmap()
                        .placeholder(R.drawable.insights_image_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    // The same failure handling as the GIF branch: unknown-host
                                    // errors are skipped, and others are logged with the heap
                                    // percentage.
                                    if (e == null || !(e instanceof UnknownHostException)) {
                                        Runtime runtime = java.lang.Runtime.getRuntime();
                                        Log.i(TAG, " Error ", e);Log.e(TAG, "Memory used " + runtime.totalMemory() + " in bytes, Max heap size available " + runtime.maxMemory() + " in bytes " + ((runtime.totalMemory() * 100) / runtime.maxMemory()) + " %");
                                        Log.logCrashlyticsException(e);
                                    }
                                    retry.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.GONE);
                                    loadingMessage.setText(R.string.insight_image_load_failed);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFirstResource, boolean isFromMemoryCache) {
                                    endLoading();
                                    imageBitmap = resource;
                                    retry.setHeight(image.getMeasuredHeight());
                                    retry.setWidth(image.getMeasuredWidth());
                                    retry.setVisibility(View.GONE);
                                    return false;
                                }
                            }
                        ).into(image);
            }
        }

        /**
         * Called before a holder is rebound. For a type 4 item with a non-empty URL, it reloads
         * that URL as a static bitmap into the image view, so the previous GIF is replaced by a
         * still frame. It does not touch the spinner or store the resource.
         */
        public void onHide() {
            if (notification.getType() == 4 && ! TextUtils.isEmpty(notification.getImageUrl())) {
                final String imageURL = notification.getImageUrl();

                Glide.with(mContext).load(imageURL)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    // The same reporting rule as onShow: only failures other than
                                    // unknown host are reported.
                                    if (e == null || !(e instanceof UnknownHostException)) {
                                        Runtime runtime = java.lang.Runtime.getRuntime();
                                        Log.i(TAG, " Error ", e);Log.e(TAG, "Memory used " + runtime.totalMemory() + " in bytes, Max heap size available " + runtime.maxMemory() + " in bytes " + ((runtime.totalMemory() * 100) / runtime.maxMemory()) + " %");
                                        Log.logCrashlyticsException(e);
                                    }

                                    retry.setVisibility(View.VISIBLE);
                                    imageLoading.setVisibility(View.GONE);
                                    loadingMessage.setText(R.string.insight_image_load_failed);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFirstResource, boolean isFromMemoryCache) {
                                    // On success, it only resizes and hides the retry view.
                                    retry.setHeight(image.getMeasuredHeight());
                                    retry.setWidth(image.getMeasuredWidth());
                                    retry.setVisibility(View.GONE);
                                    return false;
                                }
                            }
                        ).into(image);
            }
        }

        /**
         * Shows the spinner and the loading message together. endLoading hides both.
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
     * Shared with the caller; each adapter callback reads it by position.
     */
    private ArrayList<Notification> mNotifications;
    private SharedPreferences sp;
    /**
     * An Activity because it is also used to start NotificationsActivity and to host ShareHelper.
     */
    private Activity mContext;
    private LayoutInflater mInflater;

    /**
     * Retry is tagged with its holder in the constructor. This resets the message to loading,
     * hides retry and calls onShow to start the load again.
     */
    private View.OnClickListener mRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InsightsHolder holder = (InsightsHolder)v.getTag();
            holder.loadingMessage.setText(R.string.insight_image_loading);
            holder.retry.setVisibility(View.GONE);
            holder.onShow();
        }
    };

    /**
     * Opens NotificationsActivity with the tapped notification highlighted. Type 99 intro rows
     * ignore the tap.
     */
    private View.OnClickListener mShowLargeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Notification notification = ((InsightsHolder)v.getTag()).notification;
            if (notification.getType() != 99) {
                Intent i = NotificationsActivity.launchIntentWithHighlight(mContext, notification);
                mContext.startActivity(i);
            }
        }
    };

    /**
     * Adapter-wide, so a share started from one row blocks share taps on every row until a Glide
     * callback clears it.
     */
    boolean shareInProgress = false;
    private View.OnClickListener mShareMoreListener = new View.OnClickListener() {
        // Reports which app the user picked, or "nothing" when the app is null, as a stats hit.
        public ShareHelper.ShareHelperCallbacks callbacks = new ShareHelper.ShareHelperCallbacks() {
                @Override
                public void onItemSelected(String app) {
                    if (app == null)
                        WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", "nothing", 0);
                    else
                        WalnutApp.getInstance().sendAppStatsHit("InsightsShareSelected", app, 0);
                }
            };
        @Override
        public void onClick(View v) {
            // Ignores taps while an earlier share image is still loading.
            if (shareInProgress)
                return;
            Object o = v.getTag();
            // The share button's parent is the share frame. The progress bar lookup depends on
            // that frame's child order.
            FrameLayout fl = (FrameLayout)v.getParent();
            // the share progress bar is the third child of the share frame
            final ProgressBar pb = (ProgressBar)fl.getChildAt(2);
            if (o instanceof InsightsHolder) {
                final InsightsHolder holder = (InsightsHolder)o;
                final String shareUrl = holder.notification.getInsightsImageShareUrl(mContext);
                // Returns before setting the flag or showing progress, so a null share URL leaves
                // the share state untouched.
                if (shareUrl == null)
                    return;
                shareInProgress = true;
                pb.setVisibility(View.VISIBLE);
                Log.d(TAG, "Share URL " + shareUrl + " shareUrl : " + holder.notification.getImageShareUrl());
                final String title = holder.notification.getTitle();
                final String description = holder.notification.getShareDescription();
                // The Twitter text is the share description with a handle appended.
                final String twitterDescription = holder.notification.getShareDescription() + " @exampleapp ";
                // Type 4 fetches getImageShareUrl as a GIF; other types fetch the share URL
                // computed above as a bitmap. preload only fills Glide's cache and hands the
                // result to the listener, without any view target.
                if (holder.notification.getType() == 4) {
                    Glide.with(mContext).load(holder.notification.getImageShareUrl())
                            .asGif()
                            .placeholder(R.drawable.insights_image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, GifDrawable>() {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                                            // On failure, it shows a snackbar anchored to the
                                            // progress bar, hides the bar and clears the flag so
                                            // that another share can start.
                                            Snackbar.make(pb, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                            pb.setVisibility(View.GONE);
                                            shareInProgress = false;
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                                            // Opens the share sheet only while the hosting
                                            // MainActivity reports itself running. The progress
                                            // bar is hidden only in that case, but the flag is
                                            // cleared either way.
                                            if (mContext instanceof MainActivity && ((MainActivity)mContext).isRunning) {
                                                ShareHelper shareHelper = new ShareHelper(mContext, title, resource, description, twitterDescription, description, callbacks);
                                                shareHelper.share();
                                                pb.setVisibility(View.GONE);
                                            }
                                            shareInProgress = false;
                                            return false;
                                        }
                                    }
                            ).preload();
                } else {
                    Glide.with(mContext).load(shareUrl)
                            .asBitmap()
                            .placeholder(R.drawable.insights_image_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, Bitmap>() {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                            Snackbar.make(pb, "Could not load shareable insight", Snackbar.LENGTH_SHORT).show();
                                            pb.setVisibility(View.GONE);
                                            shareInProgress = false;
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFirstResource, boolean isFromMemoryCache) {
                                            // The flag is cleared only when a bitmap was
                                            // delivered. The share sheet additionally needs a
                                            // running MainActivity.
                                            if (resource != null) {
                                                if (mContext instanceof MainActivity && ((MainActivity) mContext).isRunning) {
                                                    ShareHelper shareHelper = new ShareHelper(mContext, title, resource, description, twitterDescription, description, callbacks);
                                                    shareHelper.share();
                                                    pb.setVisibility(View.GONE);
                                                }
                                                shareInProgress = false;
                                            }
                                            return false;
                                        }
                                    }
                            ).preload();
                }
            }
        }
    };
}
