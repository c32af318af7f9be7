/*
 * Supplies the pages of a ViewPager, one page for each inner list of notifications. A list whose
 * first notification has type 99 gets an intro page from getIntroView. Every other list gets a
 * page from NotificationViewFactory, which keeps a pool of pages: destroyItem returns pages to the
 * pool, and later pages are refilled with a new title, item list and favorite icon.
 * requestNotificationFocus stores a list index and an item index, and a later instantiateItem for
 * that list scrolls its RecyclerView to the item. Clicking a page's favorite icon sets one flag on
 * all of its notifications and passes the list to OnFavoriteListener.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;

import java.util.ArrayList;

public class NotificationPagerAdapter extends PagerAdapter{
    private static final String TAG = NotificationPagerAdapter.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. Each constructor call overwrites it, and the
     * factory inflates whichever layout was passed last.
     */
    private static int mLayoutId;
    private Activity mContext;
    private ArrayList<ArrayList<Notification>> mNotifications;
    private NotificationViewFactory mFactory;
    private OnFavoriteListener mFavoriteListener;
    private SharedPreferences sp;
    /**
     * -1 means no focus has been requested. These two values are set only by
     * requestNotificationFocus and are never cleared.
     */
    private int mListIndex = -1;
    private int mNotificationIndex = -1;

    public NotificationPagerAdapter(Activity context, ArrayList<ArrayList<Notification>> notifications,
                                    int layoutId, OnFavoriteListener favoriteListener) {
        mNotifications = notifications;
        mLayoutId = layoutId;
        mContext = context;
        mFavoriteListener = favoriteListener;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        mFactory = new NotificationViewFactory();

        Log.d(TAG, "Created of size : " + notifications.size());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager pager = (ViewPager) container;
        ArrayList<Notification> notifications = mNotifications.get(position);
        View view;

        // A null inner list does not get the intro page. It goes to the factory, which hands back
        // an invisible page.
        if ( (notifications != null) && (notifications.get(0) != null) && (notifications.get(0).getType() == 99) ) {
            view = getIntroView();
        } else {
            view = mFactory.getInstance(mContext, mNotifications.get(position), mFavoriteListener);

            // The item index must be above 0, so a request for item 0 never scrolls. The stored
            // indexes stay in place, so each later instantiation of the same position scrolls
            // again.
            if((mListIndex >= 0)
                    && (mNotificationIndex > 0)
                    && (position == mListIndex)
                    && (view.getTag() != null)
                    && (view.getTag() instanceof NotificationViewFactory.NotificationViewHolder)) {
                NotificationViewFactory.NotificationViewHolder holder =
                        (NotificationViewFactory.NotificationViewHolder)view.getTag();
                holder.list.scrollToPosition(mNotificationIndex);
            }

        }

        pager.addView(view);

        return view;
    }

    @Override
    public String getPageTitle(int position) {
        // Titles come from the first notification of each list, the same value the factory shows
        // as the page title.
        return mNotifications.get(position).get(0).getTitle();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View)view);
        ArrayList<Notification> notifications = mNotifications.get(position);

        // Same test as in instantiateItem, inverted. Intro pages are inflated new on each call, so
        // they are dropped, and only factory pages go back into the pool. The pool already exists
        // at this point, because getInstance created it when it built the page.
        if ( (notifications == null) || (notifications.get(0) == null) || (notifications.get(0).getType() != 99) ) {
            mFactory.releaseInstance((View) view);
        }
    }

    @Override
    public int getCount() {
        return mNotifications.size();
    }

    @Override
    public int getItemPosition(Object object){
        // Returning POSITION_NONE for every object makes notifyDataSetChanged destroy and recreate
        // all pages, so no page keeps stale data.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    public interface OnFavoriteListener {
        /**
         * Called after the flags have changed. It receives the holder's own list, which holds the
         * same Notification objects as the adapter's inner list.
         */
        void OnFavorite(ArrayList<Notification> notifications);
    }

    /**
     * Only stores the indexes and does not refresh the pager. They take effect the next time the
     * page at listIndex is instantiated.
     */
    public void requestNotificationFocus(int listIndex, int notificationIndex) {
        mListIndex = listIndex;
        mNotificationIndex = notificationIndex;
    }

    public class NotificationViewFactory {

        /**
         * Created lazily on first use. Pages are taken from the front and returned at the back, so
         * the oldest released page is reused first.
         */
        private ArrayList<View> mViews;

        public View getInstance(Activity context, ArrayList<Notification> notifications, OnFavoriteListener favoriteListener) {
            if (mViews == null) {
                mViews = new ArrayList<>(5);
            }

            View view;
            NotificationViewHolder holder;

            if (mViews.size() == 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // With a null root, the layout parameters declared on the layout's root are not
                // applied.
                view = inflater.inflate(mLayoutId, null);
                holder = new NotificationViewHolder(context, view, favoriteListener);
            } else {
                view = mViews.remove(0);
                holder = (NotificationViewHolder) view.getTag();
            }

            // For a null list the page is kept but made INVISIBLE, and any content from its last
            // use stays in place.
            if (notifications != null) {
                view.setVisibility(View.VISIBLE);

                holder.title.setText(notifications.get(0).getTitle());
                holder.icon.setVisibility(View.GONE);
                // The item adapter holds this same list object, so refilling it in place and then
                // notifying updates the RecyclerView without a new adapter.
                holder.notifications.clear();
                holder.notifications.addAll(notifications);
                holder.adapter.notifyDataSetChanged();

                // The icon shows only the first notification's flag, which matches the value the
                // click handler toggles.
                if (holder.notifications.get(0).isFavorite()) {
                    holder.favorite.setImageResource(R.drawable.ic_favorite_black_24dp);
                } else {
                    holder.favorite.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                }
            } else {
                view.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        public void releaseInstance(View view) {
            mViews.add(view);
        }

        public class NotificationViewHolder {
            public TextView title;
            public ImageView icon;
            public ImageView favorite;
            public RecyclerView list;
            public ArrayList<Notification> notifications;
            public NotificationItemAdapter adapter;
            /**
             * Set once, when the page is first inflated. A pooled page keeps the listener it was
             * created with, even if a later call passes a different one.
             */
            public OnFavoriteListener mFavoriteListener;

            NotificationViewHolder(Activity context, View view, OnFavoriteListener favoriteListener) {
                title = (TextView) view.findViewById(R.id.notification_page_title);
                icon = (ImageView) view.findViewById(R.id.notification_page_icon);
                favorite = (ImageView) view.findViewById(R.id.notification_page_favorite);
                list = (RecyclerView) view.findViewById(R.id.notification_page_recyclerview);
                notifications = new ArrayList<>();

                adapter = new NotificationItemAdapter(context, notifications);
                mFavoriteListener = favoriteListener;

                list.setAdapter(adapter);
                list.setLayoutManager(new LinearLayoutManager(context));

                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new value is the opposite of the first notification's flag. For
                        // example, if the first is false, every notification is set to true,
                        // including any that were already true.
                        boolean favoriteVal = false;
                        if(!notifications.get(0).isFavorite()) {
                            favoriteVal = true;
                        }

                        for (Notification notification : notifications) {
                            notification.setFavorite(favoriteVal);
                        }

                        if (favoriteVal) {
                            favorite.setImageResource(R.drawable.ic_favorite_black_24dp);
                        } else {
                            favorite.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                        }
                        mFavoriteListener.OnFavorite(notifications);
                    }
                });

                // Storing the holder on the view lets a pooled page get it back without calling
                // findViewById again.
                view.setTag(this);
            }
        }
    }

    /**
     * Builds a new intro page on each call. The enable-backup prompt is shown only when master
     * auto-sync is off or the backup preference is off; a missing preference counts as on.
     */
    public View getIntroView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.notification_intro, null);

        final LinearLayout enableBackupContainer = (LinearLayout)view.findViewById(R.id.notification_enable_backup_container);
        TextView enableText = (TextView)view.findViewById(R.id.notification_enable_backup_enable);
        final TextView waitText = (TextView)view.findViewById(R.id.notification_enable_backup_wait);

        // Both values are read once, when the page is built, and the click handler below acts on
        // these saved copies.
        final boolean masterSync = ContentResolver.getMasterSyncAutomatically();
        final boolean walnutBackup = sp.getBoolean(mContext.getResources().getString(R.string.settings_sync_backup), true);
        if (masterSync && walnutBackup) {
            enableBackupContainer.setVisibility(View.GONE);
        } else {
            enableBackupContainer.setVisibility(View.VISIBLE);
            enableText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the setting that was off is turned on. Sync is set up and requested
                    // only when the backup preference was off, not when master sync alone was off.
                    if (!masterSync) {
                        ContentResolver.setMasterSyncAutomatically(true);
                    }
                    if (!walnutBackup) {
                        sp.edit().putBoolean(mContext.getResources().getString(R.string.settings_sync_backup), true).apply();
                        WalnutApp.setupSync(mContext);
                        WalnutApp.requestSync(mContext);
                    }
                    // Once clicked, the prompt is replaced by the waiting text, and nothing on
                    // this page shows the prompt again.
                    waitText.setVisibility(View.VISIBLE);
                    enableBackupContainer.setVisibility(View.GONE);
                }
            });
        }

        return view;
    }


}
