/*
 * Shows a share dialog for an image (bitmap, GIF or drawable resource) together with editable
 * text, then sends an ACTION_SEND intent built for the app the user taps. Each constructor copies
 * the image into the cache and wraps it in a FileProvider URI. share() lists the target apps,
 * builds the dialog and its grid adapter, and registers this object as the grid's click listener.
 * share() must run before onItemClick, because the adapter, inflater and list it uses are created
 * there. Callbacks report the chosen package name, or null when the dialog is cancelled without a
 * choice.
 */
package com.evdevio.walnut.app.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper implements AdapterView.OnItemClickListener
{
    private static final String TAG = "ShareHelper";

    private GridView mGrid;
    private ScrollView mScrollView;
    private int mMaxColumns;
    private EditText mShareMsg;

    private Activity mContext;
    private Dialog mDialog;
    private String subject;
    /**
     * Target list shared by share(), the adapter and onItemClick. Its first entries are
     * prioritised apps plus a synthetic clipboard entry, built by getShareApps.
     */
    private List<ResolveInfo> plainTextActivities;
    private ShareIntentAdapter mAdapter;
    private LayoutInflater mInflater;
    private Uri imageUri;
    /**
     * A boxed Integer, so null means that no banner resource was given. share() checks it before
     * bannerBitmap.
     */
    private Integer bannerResId;
    /**
     * -1 means no drawable resource was supplied. onItemClick tests it for the facebook.orca
     * branch.
     */
    private int imageResId = -1;
    private Bitmap bannerBitmap;
    private GifDrawable gifDrawable;
    private String textBody, twitterBody, facebookBody;
    String title;
    /**
     * Set when a real share target is chosen. The cancel listener reads it so that it does not
     * report null after a successful pick.
     */
    boolean selected;
    /**
     * An optional link that getUpdatedString appends to every outgoing text body.
     */
    String mShareLink;

    public interface ShareHelperCallbacks
    {
        void onItemSelected(String packageName);
    }

    private ShareHelperCallbacks itemSelectedListener;

    /**
     * Bitmap variant. The cache file is named by the current time in milliseconds, so repeated
     * shares write separate files.
     */
    public ShareHelper(Activity context, String title, Bitmap bannerBitmap, String textBody, String twitterBody, String facebookBody, ShareHelperCallbacks itemSelectedListener)
    {
        this.mContext = context;
        this.subject = "Walnut Power";
        this.title = title;
        this.bannerBitmap = bannerBitmap;
        this.textBody = textBody;
        this.twitterBody = twitterBody;
        this.facebookBody = facebookBody;
        try
        {
            // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
            // outside the provider's configured paths. The catch copies the bitmap again through
            // the overload with a false argument and builds the URI from that file. The authority
            // is the app package name plus ".fileprovider".
            imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", WalnutResourceFactory.copyBitmapToCache(context, String.valueOf(System.currentTimeMillis()), bannerBitmap));
        }
        catch (IllegalArgumentException e)
        {
            imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", WalnutResourceFactory.copyBitmapToCache(context, String.valueOf(System.currentTimeMillis()), bannerBitmap, false));
        }
        this.itemSelectedListener = itemSelectedListener;
        plainTextActivities = new ArrayList<ResolveInfo>();
        selected = false;
    }

    /**
     * GIF variant. gifDrawable is kept so that onItemClick sends image/gif types and share() can
     * size the preview from its intrinsic dimensions.
     */
    public ShareHelper(Activity context, String title, GifDrawable gifDrawable, String textBody, String twitterBody, String facebookBody, ShareHelperCallbacks itemSelectedListener)
    {
        this.mContext = context;
        this.subject = "Walnut Power";
        this.title = title;
        this.bannerBitmap = null;
        this.textBody = textBody;
        this.twitterBody = twitterBody;
        this.facebookBody = facebookBody;
        this.gifDrawable = gifDrawable;
        try
        {
            imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", WalnutResourceFactory.copyGifToCache(context, String.valueOf(System.currentTimeMillis()), gifDrawable));
        }
        catch (IllegalArgumentException e)
        {
            imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", WalnutResourceFactory.copyGifToCache(context, String.valueOf(System.currentTimeMillis()), gifDrawable, false));
        }
        this.itemSelectedListener = itemSelectedListener;
        plainTextActivities = new ArrayList<ResolveInfo>();
        selected = false;
    }

    /**
     * Drawable-resource variant. The cache file is named after imageResId, so sharing the same
     * resource again reuses the same file name. The parameter is used before being stored in the
     * field.
     */
    public ShareHelper(Activity context, String title, Integer bannerResId, Integer imageResId, String textBody, String twitterBody, String facebookBody, ShareHelperCallbacks itemSelectedListener)
    {
        this.mContext = context;
        this.subject = "Walnut Power";
        this.title = title;
        this.bannerResId = bannerResId;
        this.textBody = textBody;
        this.twitterBody = twitterBody;
        this.facebookBody = facebookBody;

        try
        {
            imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", WalnutResourceFactory.copyDrawableToCache(context, String.valueOf(imageResId), imageResId));
        }
        catch (IllegalArgumentException e)
        {
            imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", WalnutResourceFactory.copyDrawableToCache(context, String.valueOf(imageResId), imageResId, false));
        }
        this.itemSelectedListener = itemSelectedListener;
        this.imageResId = imageResId;
        plainTextActivities = new ArrayList<ResolveInfo>();
        selected = false;
    }

    public interface ShareHelperDismissListener {
        void onDialogDismissed();
    }

    private ShareHelperDismissListener dialogDismissedListener;

    public void setDialogDismissedListener(ShareHelperDismissListener dialogDismissedListener) {
        this.dialogDismissedListener = dialogDismissedListener;
    }

    /**
     * Builds and shows the dialog on each call, re-querying the installed share targets every
     * time.
     */
    public void share()
    {

        // The inflater is stored in a field because ShareIntentAdapter.getView inflates its grid
        // cells with it.
        mInflater = LayoutInflater.from(mContext);
        new Intent(Intent.ACTION_SEND).setType("text/plain");
        plainTextActivities = getShareApps(mContext);

        if (plainTextActivities.size() > 0)
        {
            mAdapter = new ShareIntentAdapter();
            View view = mInflater.inflate(R.layout.share_dialog_grid, null);
            mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
            mGrid = (GridView) view.findViewById(R.id.grid);
            mGrid.setAdapter(mAdapter);
            mGrid.setOnItemClickListener(this);
            mMaxColumns = 3;
            // Up to three columns, fewer when there are fewer targets. For example, 2 targets give
            // 2 columns and 7 give 3.
            mGrid.setNumColumns(Math.min(plainTextActivities.size(), mMaxColumns));

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.ShareDialogTheme);

            // Forwards every dismissal, whether cancel or programmatic, to the optional dismiss
            // listener.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (dialogDismissedListener != null)
                        dialogDismissedListener.onDialogDismissed();
                }
            });

            ImageView imageView = (ImageView) view.findViewById(R.id.walnut);

            // The banner source is chosen in order: resource id, then bitmap, then the cached GIF
            // loaded by Glide from imageUri.
            if (bannerResId != null)
            {
                imageView.setImageResource(bannerResId);
            }
            else if(bannerBitmap != null)
            {
                imageView.setImageBitmap(bannerBitmap);
            }
            else
            {
                if (null != imageUri)
                {
                    // Scale the GIF height to the dialog width (screen width minus 40dp)
                    DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                    // Example: a GIF 600 px wide and 300 px high on a 1080 px screen, with 40 dp
                    // equal to 120 px, gives a height of 300 * 960 / 600 = 480.
                    int height = (int) (gifDrawable.getIntrinsicHeight() * (displayMetrics.widthPixels - Util.dpToPx(mContext, 40)) / gifDrawable.getIntrinsicWidth());

                    // FIT_XY with bounds adjustment off stretches the GIF to fill the view. The
                    // minimum height keeps the view from collapsing before Glide delivers the
                    // frames.
                    imageView.setAdjustViewBounds(false);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    Glide.with(mContext).load(imageUri).into(imageView);
                    imageView.setMinimumHeight(height);
                }
            }

            mShareMsg = (EditText)view.findViewById(R.id.share_msg);
            mShareMsg.setText(textBody);

            // Places the cursor after the prefilled text, ready for appending.
            mShareMsg.setSelection(mShareMsg.getText().length());
            mShareMsg.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mShareMsg.setHorizontallyScrolling(false);
            mShareMsg.setLines(3);
            // On the Done key, hides the soft keyboard and returns the cursor to the end. It
            // returns true to consume only that action.
            mShareMsg.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mShareMsg.getWindowToken(), 0);
                        mShareMsg.setSelection(mShareMsg.getText().length());
                        return true;
                    }
                    return false;
                }
            });
            mShareMsg.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    textBody = mShareMsg.getText().toString();
                    twitterBody = mShareMsg.getText().toString();
                    facebookBody = mShareMsg.getText().toString();
                }
            });

            builder.setView(view);
            // Cancel (back or outside tap) reports null only when no target was picked.
            // onItemClick sets selected before launching.
            if(itemSelectedListener != null)
            {
                builder.setOnCancelListener(dialogInterface ->
                {
                    if(!selected)
                        itemSelectedListener.onItemSelected(null);
                });
            }
            mDialog = builder.create();
            mDialog.show();
        }
        else
        {
            Toast.makeText(mContext, "No apps installed to share Walnut!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // getItem returns the ResolveInfo from the shared list, including the synthetic clipboard
        // entry.
        ResolveInfo launchable = mAdapter.getItem(position);
        ActivityInfo activity = launchable.activityInfo;

        // The clipboard entry copies the text (with the link) and returns early. It neither marks
        // selected nor calls the callback, so a later cancel still reports null.
        if (activity.packageName.equals("copyToClipboard"))
        {
            Util.copyTextToClipboard(mContext, getUpdatedString(textBody), mContext.getResources().getString(R.string.text_copied));
            return;
        }
        if(itemSelectedListener != null)
        {
            selected = true;
            itemSelectedListener.onItemSelected(activity.packageName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClassName(activity.packageName, activity.name);

        // A generic type is set first. The app-specific branches below override it with jpeg or
        // gif.
        if(gifDrawable == null)
            intent.setType("image/*");
        else
            intent.setType("image/gif");
        // setFlags replaces all flags with the read grant, which lets the target app open the
        // FileProvider URI from EXTRA_STREAM.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_TITLE, subject);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Facebook (katana) gets only the image stream, with no EXTRA_TEXT.
        if (activity.packageName.contains("facebook.katana"))
        {
            if(gifDrawable == null)
                intent.setType("image/jpeg");
            else
                intent.setType("image/gif");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        else if (activity.packageName.contains("twitter"))
        {
            if(gifDrawable == null)
                intent.setType("image/jpeg");
            else
                intent.setType("image/gif");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            String updatedTwitterBody = getUpdatedString(twitterBody);
            // When a share link is set, the Twitter text is the body, the link, and then a handle.
            // For example, "Hi" with link L becomes "Hi L @sampleshareapp".
            intent.putExtra(Intent.EXTRA_TEXT, !TextUtils.isEmpty(mShareLink) ? updatedTwitterBody + " @sampleshareapp" : updatedTwitterBody);
        }
        else if (activity.packageName.contains("whatsapp"))
        {
            // For GIFs WhatsApp receives only the stream. Text is attached only for still images.
            if(gifDrawable == null)
            {
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_TEXT, getUpdatedString(textBody));
            }
            else
            {
                intent.setType("image/gif");
            }
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        else if (activity.packageName.contains("facebook.orca"))
        {
            if(gifDrawable == null)
                intent.setType("image/jpeg");
            else
                intent.setType("image/gif");
            // When a drawable resource was given, facebook.orca gets an android.resource URI built
            // from the package name and the id. This local variable shadows the cached
            // FileProvider URI.
            if (imageResId != -1)
            {
                Uri imageUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + imageResId);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
            else
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra(Intent.EXTRA_TEXT, getUpdatedString(textBody));
        }
        else
        {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra(Intent.EXTRA_TEXT, getUpdatedString(textBody));
        }
        Log.d(TAG, launchable.activityInfo.packageName);
        mContext.startActivity(intent);
    }

    public static List<ResolveInfo> getShareApps(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        List<ResolveInfo> resInfolist = context.getPackageManager().queryIntentActivities(intent, 0);

        List<ResolveInfo> fList = new ArrayList<>();
        // A synthetic ResolveInfo with the marker package name "copyToClipboard". onItemClick and
        // bindView test for this name.
        ResolveInfo resInfo = new ResolveInfo();
        resInfo.activityInfo = new ActivityInfo();
        resInfo.activityInfo.packageName = "copyToClipboard";
        resInfo.activityInfo.applicationInfo = new ApplicationInfo();
        resInfo.activityInfo.applicationInfo.icon = R.drawable.ic_content_copy;
        fList.add(resInfo);

        if(resInfolist.size() > 0)
        {
            for(ResolveInfo info: resInfolist)
            {
                if(info.activityInfo.packageName.contains("facebook"))
                    fList.add(0, info);
                else if(info.activityInfo.packageName.contains("whatsapp"))
                    fList.add(0, info);
                else if(info.activityInfo.packageName.contains("sms") || info.activityInfo.packageName.contains("messaging"))
                    fList.add(0, info);
                else if(info.activityInfo.packageName.contains("twitter"))
                    fList.add(0, info);
                else if(info.activityInfo.packageName.contains("instagram"))
                    fList.add(0, info);
                else if(info.activityInfo.packageName.contains("bluetooth") || info.activityInfo.packageName.contains("nfc"))
                    continue;
                else
                    fList.add(info);
            }
        }
        return fList;
    }

    public void setmShareLink(String mShareLink) {
        this.mShareLink = mShareLink;
    }

    /**
     * Appends a space and mShareLink when a link is set, otherwise returns the text as given.
     * Example: "Hi" with link L gives "Hi L".
     */
    private String getUpdatedString(String originalString)
    {
        String updatedString = "";
        if(!TextUtils.isEmpty(mShareLink))
            updatedString = originalString + " " + mShareLink;
        else
            updatedString = originalString;
        return updatedString;
    }

    public class ShareIntentAdapter extends BaseAdapter
    {
        /**
         * Initialised when the adapter is created in share(), from the Activity's package manager.
         * bindView uses it to load labels and icons.
         */
        PackageManager packageManager = mContext.getPackageManager();

        @Override
        public int getCount()
        {
            return plainTextActivities != null ? plainTextActivities.size() : 0;
        }

        @Override
        public ResolveInfo getItem(int position)
        {
            return plainTextActivities.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses recycled cells and inflates only when none is available. bindView then
            // overwrites both label and icon, so no stale content remains.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.share_grid_item, parent, false);
            }
            bindView(convertView, plainTextActivities.get(position));
            return convertView;
        }

        private final void bindView(View view, ResolveInfo item)
        {
            TextView labelView = (TextView) view.findViewById(android.R.id.text1);
            ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);

            // The synthetic clipboard entry takes its label and icon from the app's own resources.
            // Real entries load them through the package manager.
            if (item.activityInfo.packageName.equals("copyToClipboard"))
                labelView.setText(mContext.getResources().getString(R.string.copy_to_clipboard));
            else
                labelView.setText(item.loadLabel(packageManager));


            if (item.activityInfo.packageName.equals("copyToClipboard"))
                iconView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_content_copy));
            else
                iconView.setImageDrawable(item.loadIcon(packageManager));
        }
    }
}
