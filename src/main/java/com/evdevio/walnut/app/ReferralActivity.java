package com.evdevio.walnut.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user share a referral code kept in default SharedPreferences through installed apps or
 * the clipboard. onCreate finishes with a toast if there is no code or no share target. Otherwise
 * it copies the banner drawable to a cache file exposed through FileProvider, builds the share
 * text, and fills a grid. getShareApps queries ACTION_SEND handlers for images, filters and orders
 * them, and adds a synthetic clipboard entry. ShareIntentAdapter draws that list, and onItemClick
 * dispatches on the chosen package name.
 */
public class ReferralActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = ReferralActivity.class.getSimpleName();
    /**
     * Built once by getShareApps and shared by the adapter and onItemClick; a grid position
     * indexes straight into it.
     */
    private List<ResolveInfo> mPlainTextActivities;
    private ShareIntentAdapter mAdapter;
    /**
     * FileProvider content Uri for the cached banner, attached as EXTRA_STREAM so receiving apps
     * can read the file.
     */
    private Uri mImageUri;
    private GridView mGrid;
    /**
     * Banner drawable id, also used in decimal form as the cache file name.
     */
    private Integer mImageResId;
    private Toolbar mToolbar;
    private ImageView mReferralCodeIV;
    private TextView mReferralCodeInfoTV, mReferralCodeTV;
    private String mReferralCode;
    private SharedPreferences sp;
    /**
     * onCreate sets all three to the same text; they are kept apart per target app.
     */
    private String mFacebookBody, mTextBody, mTwitterBody;
    private Bitmap mBannerBitmap;

    View.OnClickListener copyReferralCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.copyTextToClipboard(ReferralActivity.this, mReferralCode,
                    getResources().getString(R.string.text_code_has_been_copied));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = (TextView)mToolbar.findViewById(R.id.title);
        if(tvTitle != null) {
            tvTitle.setText("Refer and earn");
        }

        TextView tvSubTitle = (TextView)mToolbar.findViewById(R.id.sub_title);
        if(tvSubTitle != null) {
            tvSubTitle.setVisibility(View.GONE);
        }

        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.light_primary));
        // A null default means a missing or an empty code both end the screen.
        mReferralCode = sp.getString("Pref-ReferralCode", null);

        if(TextUtils.isEmpty(mReferralCode)) {
            Toast.makeText(this, "No referral code found!", Toast.LENGTH_LONG).show();
            finish();
        } else {
            mPlainTextActivities = getShareApps(this);

            if(mPlainTextActivities.size() > 0) {
                String appUrl = getString(R.string.app_url);
                mImageResId = R.drawable.referral_banner;
                File file = WalnutResourceFactory.copyDrawableToCache(this, String.valueOf(mImageResId), mImageResId);
                mImageUri = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".fileprovider", file);

                // A stored "Pref-ReferralCodeShareInfo" value is used as is; only the resource
                // default gets the code and app URL formatted into it.
                String body = sp.getString("Pref-ReferralCodeShareInfo",
                        getResources().getString(R.string.how_easy_it_is_to_settle_expenses_with_walnut, mReferralCode, appUrl));

                mFacebookBody = body;
                mTwitterBody = body;
                mTextBody = body;

                mReferralCodeInfoTV = (TextView)findViewById(R.id.text_code_info);
                mReferralCodeInfoTV.setText(sp.getString("Pref-ReferralCodeInfo",
                        getResources().getString(R.string.why_your_friends_love_you_refer_and_earn)));

                mReferralCodeTV = (TextView)findViewById(R.id.text_code);
                mReferralCodeIV = (ImageView)findViewById(R.id.copy_code);
                mReferralCodeTV.setText(mReferralCode);
                mReferralCodeIV.setOnClickListener(copyReferralCodeClickListener);

                mAdapter = new ShareIntentAdapter();
                mGrid = (GridView)findViewById(R.id.grid);
                mGrid.setAdapter(mAdapter);
                mGrid.setOnItemClickListener(this);
                // For example, 2 targets give 2 columns and 7 targets give 3.
                mGrid.setNumColumns(Math.min(mPlainTextActivities.size(), 3)); // Maximum number of columns is 3
                // Screen views are reported under the class's simple name.
                Tracker tracker = ((WalnutApp)getApplication()).getTracker();
                tracker.setScreenName(TAG);
                tracker.send(new HitBuilders.AppViewBuilder().build());
            } else {
                Toast.makeText(this, "No apps installed to share Walnut!", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResolveInfo info = mAdapter.getItem(position);
        // This check must come first, because the synthetic entry has no activity name to launch.
        if (info.activityInfo.packageName.equals("copyToClipboard")) {
            Util.copyTextToClipboard(this, mTextBody,
                    getResources().getString(R.string.feed_details_copied));
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // An explicit component sends the intent straight to the chosen app without a chooser.
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, "Walnut Power");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Walnut Power");
            // Facebook goes through Util.shareOnFacebook instead of the built intent; the image
            // Uri is passed only when mBannerBitmap is non-null.
            if (info.activityInfo.packageName.contains("facebook.katana")) { /* Facebook */
                Uri uri = null;
                if(mBannerBitmap != null) {
                    uri = mImageUri;
                }
                Util.shareOnFacebook(this, uri,  mFacebookBody);
            } else {
                // These are substring matches on the package name, so "twitter" covers both the
                // Tweet composer and the other Twitter entries.
                if (info.activityInfo.packageName.contains("twitter")) { /* Twitter */
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
                    intent.putExtra(Intent.EXTRA_TEXT, mTwitterBody);
                } else if (info.activityInfo.packageName.contains("whatsapp")) { /* Whatsapp */
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
                    intent.putExtra(Intent.EXTRA_TEXT, mTextBody);
                } else if(info.activityInfo.packageName.contains("facebook.orca")) { /* Facebook Messenger */
                    intent.setType("image/jpeg");
                    // Messenger gets an android.resource Uri built from the package name and the
                    // numeric drawable id instead of the cached file's Uri.
                    if (mImageResId != -1) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                                + "://" + getPackageName() + "/" + mImageResId));
                    }
                    else {
                        intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, mTextBody);
                }
                else {
                    intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
                    intent.putExtra(Intent.EXTRA_TEXT, mTextBody);
                }

                Log.d(TAG, info.activityInfo.packageName);
                startActivity(intent);
            }
        }
    }

    private static List<ResolveInfo> getShareApps(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");

        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> origActivities = pm.queryIntentActivities(sendIntent, 0);
        List<ResolveInfo> plainTextActivities = new ArrayList<>();

        ResolveInfo whatsApp = null;
        ResolveInfo facebook = null;
        ResolveInfo twitter = null;
        ResolveInfo instagram = null;
        ResolveInfo tweet = null;

        // If nothing matched, the method returns an empty list with no clipboard entry.
        if(origActivities.size() > 0) {
            for (ResolveInfo info : origActivities) {
                // Social and messaging packages are sorted into fixed slots; other packages,
                // except Bluetooth and NFC, are appended in query order.
                if (info.activityInfo.packageName.contains("facebook")
                        || info.activityInfo.packageName.contains("whatsapp")
                        || info.activityInfo.packageName.contains("sms")
                        || info.activityInfo.packageName.contains("messaging")
                        || info.activityInfo.packageName.contains("twitter")
                        || info.activityInfo.packageName.contains("instagram")) {

                    // This compares the activity name, not the package. A Messenger package that
                    // misses this test falls to the last else branch and is inserted at the front.
                    if(TextUtils.equals(info.activityInfo.name, "facebook.orca")) {
                        plainTextActivities.add(info);
                    } else if (info.activityInfo.packageName.contains("whatsapp")) {
                        // Each slot keeps only the last match, so with two WhatsApp activities the
                        // later one in the query wins.
                        whatsApp = info;
                    } else if (info.activityInfo.packageName.contains("facebook.katana")) {
                        facebook = info;
                    } else if (info.activityInfo.packageName.contains("twitter")) {
                        if (TextUtils.equals(info.activityInfo.name, "com.twitter.android.composer.ComposerActivity")) {
                            tweet = info;
                        } else {
                            twitter = info;
                        }
                    } else if (info.activityInfo.packageName.contains("instagram")) {
                        instagram = info;
                    } else {
                        // Repeated inserts at index 0 leave these entries in reverse query order,
                        // in front of the ones appended at the end.
                        plainTextActivities.add(0, info);
                    }
                } else if(!info.activityInfo.packageName.contains("bluetooth")
                        && !info.activityInfo.packageName.contains("nfc")) {
                    plainTextActivities.add(info);
                }
            }

            // Only packageName is set; the adapter and onItemClick recognise this entry by that
            // string.
            ResolveInfo copyToClipboard = new ResolveInfo();
            copyToClipboard.activityInfo = new ActivityInfo();
            copyToClipboard.activityInfo.packageName="copyToClipboard";
            plainTextActivities.add(0, copyToClipboard);

            // Each insert at index 0 pushes the earlier ones down. The final order is WhatsApp,
            // Facebook, Tweet, Twitter, Instagram, clipboard, the front-inserted entries, then the
            // appended ones; a missing app just drops out.
            if(instagram != null) {
                plainTextActivities.add(0, instagram);
            }
            if(twitter != null) {
                plainTextActivities.add(0, twitter);
            }
            if(tweet != null) {
                plainTextActivities.add(0, tweet);
            }
            if(facebook != null) {
                plainTextActivities.add(0, facebook);
            }
            if(whatsApp != null){
                plainTextActivities.add(0, whatsApp);
            }
        }
        return plainTextActivities;
    }

    public class ShareIntentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 while the list is unset.
            return mPlainTextActivities != null ? mPlainTextActivities.size() : 0;
        }
        @Override
        public ResolveInfo getItem(int position) {
            return mPlainTextActivities.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one, and inflates share_grid_item only for new
            // rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(ReferralActivity.this)
                        .inflate(R.layout.share_grid_item, parent, false);
            }
            bindView(convertView, mPlainTextActivities.get(position));
            return convertView;
        }
        private final void bindView(View view, ResolveInfo info) {
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);

            // Two Twitter entries come from the same application, so the DM and composer
            // activities get their own labels instead of the shared app label.
            if (info.activityInfo.packageName.contains("twitter")) {
                if (TextUtils.equals(info.activityInfo.name, "com.twitter.app.dm.DMActivity")) {
                    text.setText("Direct Message");
                } else if (TextUtils.equals(info.activityInfo.name, "com.twitter.android.composer.ComposerActivity")) {
                    text.setText("Tweet");
                } else {
                    text.setText(info.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString());
                }
            } else if (info.activityInfo.packageName.equals("copyToClipboard")) {
                // The clipboard entry reuses the feed SMS label and the chat SMS icon, because it
                // has no application to load them from.
                text.setText(getResources().getString(R.string.feed_item_type_sms));
            } else {
                text.setText(info.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString());
            }

            if (info.activityInfo.packageName.equals("copyToClipboard")) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.chat_icn_sms));
            } else {
                icon.setImageDrawable(info.activityInfo.applicationInfo.loadIcon(getPackageManager()));
            }
        }
    }
}
