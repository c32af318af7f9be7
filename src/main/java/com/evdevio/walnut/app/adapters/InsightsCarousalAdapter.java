/*
 * Feeds a carousel of notification cards, each loading the notification's image URL with Glide
 * behind a progress spinner, with a retry label on failure and an optional close button. Card size
 * comes from setViewWidthHeight, and the item and close listeners come from setters. All three
 * take effect only when a row is first inflated, so they must be set before views are created.
 * Each card's InsightsHolder is the tag of both the row and the close button and holds the
 * notification currently shown, so click handlers can find it.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;

import java.util.ArrayList;

public class InsightsCarousalAdapter extends ArrayAdapter<Notification> {
    private final static String TAG = InsightsCarousalAdapter.class.getSimpleName();

    private Context context;
    private ArrayList<Notification> data;
    private View.OnClickListener mItemClickListener;
    private int mWidth = 0, mHeight = 0;
    private View.OnClickListener mCancelClickListener;

    public InsightsCarousalAdapter(Context context, ArrayList<Notification> data) {
        // Passes no list to the superclass; getCount and getView read the data field instead.
        super(context, R.layout.view_insights_card);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        InsightsHolder holder=null;

        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.view_insights_card, parent, false);

            holder = new InsightsHolder();

            holder.progress = (ProgressBar) row.findViewById(R.id.uil_loader);
            holder.image = (ImageView) row.findViewById(R.id.image);
            holder.retry = (TextView) row.findViewById(R.id.uil_retry);
            holder.close = (ImageView) row.findViewById(R.id.uil_close_btn);

            // The close button's visibility and listener are set only at inflation, so a listener
            // set after rows exist does not reach them.
            if(mCancelClickListener != null) {
                holder.close.setVisibility(View.VISIBLE);
                holder.close.setOnClickListener(mCancelClickListener);
            }else{
                holder.close.setVisibility(View.GONE);
            }

            holder.retry.setOnClickListener(holder.mRetryClickListener);

            // Sizes the image and the row to mWidth by mHeight in pixels through pager layout
            // params. With the defaults of 0, rows get zero size unless setViewWidthHeight runs
            // before the first getView.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
            lp.width = mWidth;
            lp.height = mHeight;
            holder.image.setLayoutParams(lp);
            holder.image.invalidate();

            ViewPager.LayoutParams vlp = new ViewPager.LayoutParams();
            vlp.width = mWidth;
            vlp.height = mHeight;

            row.setLayoutParams(vlp);
            row.setMinimumHeight(mHeight);
            row.setMinimumWidth(mWidth);
            row.invalidate();

            if(mItemClickListener != null)
                row.setOnClickListener(mItemClickListener);

            row.setTag(holder);

        } else {
            holder = (InsightsHolder) row.getTag();
        }
        //Ensure that there are data members to hold state.
        holder.close.setTag(holder);
        row.setTag(holder);

        // Every bind, whether new or recycled, points the holder at this position's notification
        // and restarts the image load.
        Notification insight = data.get(position);
        holder.notification = insight;
        holder.onShow();
        return row;
    }

    public void setViewWidthHeight(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public void setOnItemClickListener(View.OnClickListener clickListener){
        mItemClickListener = clickListener;
    }

    public void setOnCancelClickListener(View.OnClickListener canceClickListener) {
        mCancelClickListener = canceClickListener;
    }

    public class InsightsHolder {
        private ProgressBar progress;
        private ImageView image;
        private TextView retry;
        private ImageView close;
        public Notification notification;

        public View.OnClickListener mRetryClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                onShow();
            }
        };

        /**
         * Hides retry and shows progress before loading. On failure progress hides and retry
         * shows, and tapping retry calls onShow again; on success both are hidden. Returning false
         * keeps Glide's default handling of the image target.
         */
        public void onShow() {
            retry.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(notification.getImageUrl())
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Log.d(TAG, "onException " + e);
                            if (progress != null)
                                progress.setVisibility(View.GONE);
                            if (retry != null)
                                retry.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (progress != null)
                                progress.setVisibility(View.GONE);

                            if (retry != null)
                                retry.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(image);
        }
    }
}
