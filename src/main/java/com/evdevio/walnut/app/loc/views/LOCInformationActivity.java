/*
 * Shows the loan FAQ or terms page in a WebView, picked by the intent action that
 * launchLOCFAQIntent or launchLOCTNCIntent sets. onCreate binds the views, then processIntent
 * reads the action, from the intent on first launch or from saved state after recreation, resolves
 * the URL from configured strings with a resource default as fallback and sets the header.
 * setupViews must come after that, since it loads the URL processIntent chose. The back key, the
 * home button and the toolbar's up item all step back through web history before finishing the
 * activity.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LOCInformationActivity extends AppCompatActivity {
    private String TAG = LOCInformationActivity.class.getSimpleName();
    public static String ACTION_FAQ = "ActionFAQ";
    public static String ACTION_TNC = "ActionTNC";
    private String mLoadUrl;
    private String mAction;

    private WebView mWebView;
    private TextView mHeaderTitle;
    private ImageButton mHome;
    private ProgressBar mWebProgressBar;

    private ImageButton.OnClickListener mHomeClickListener = new ImageButton.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_pay_details);
        // Status bar colouring needs Lollipop or newer, so older versions keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        }

        mHome = (ImageButton) findViewById(R.id.Home);
        mHeaderTitle = (TextView) findViewById(R.id.header_title);

        mWebView = (WebView) findViewById(R.id.web_wv);
        mWebProgressBar = (ProgressBar) findViewById(R.id.web_pb);

        mHome.setOnClickListener(mHomeClickListener);

        // Must run before setupViews, which loads the mLoadUrl set here.
        processIntent(savedInstanceState);

        setupViews();

        // ### BEGIN Google Analytics Code
        Tracker t = ((WalnutApp) this.getApplication()).getTracker();
        // Set screen name.
        t.setScreenName(TAG);
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        // ### END
    }

    public static Intent launchLOCFAQIntent(Context context) {
        Intent actionIntent = new Intent(context, LOCInformationActivity.class);
        actionIntent.setAction(ACTION_FAQ);
        return actionIntent;
    }

    public static Intent launchLOCTNCIntent(Context context) {
        Intent actionIntent = new Intent(context, LOCInformationActivity.class);
        actionIntent.setAction(ACTION_TNC);
        return actionIntent;
    }

    private void processIntent(Bundle savedInstanceState) {
        // A null bundle means a fresh launch; after recreation the action comes from the value
        // onSaveInstanceState stored under "Action".
        if(savedInstanceState == null) {
            mAction = getIntent().getAction();
        } else {
            mAction = savedInstanceState.getString("Action");
        }

        // A configured link wins over the default; for FAQ, an empty configured link falls back to
        // the loc_default_faq string. Any other action leaves the URL and header unset.
        if(TextUtils.equals(mAction, ACTION_FAQ)) {
            mLoadUrl = LOCStrings.getInstance(this).mFAQLink;
            if(TextUtils.isEmpty(mLoadUrl)) {
                mLoadUrl = getString(R.string.loc_default_faq);
            }
            mHeaderTitle.setText(getString(R.string.loc_faq_title));
        } else if(TextUtils.equals(mAction, ACTION_TNC)) {
            mLoadUrl = LOCStrings.getInstance(this).mTNCLink;
            if(TextUtils.isEmpty(mLoadUrl)) {
                mLoadUrl = getString(R.string.loc_default_tnc);
            }
            mHeaderTitle.setText(getString(R.string.loc_tnc_title));
        }
    }

    private void setupViews() {
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(mWebChromeClient);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are turned on for the loaded page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.loadUrl(mLoadUrl);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "handling url : " + url);
            // Returning false lets the WebView load every link itself, so navigation stays inside
            // this screen and builds the history that back steps through.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress bar is visible from each page start until that page finishes.
            mWebProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mWebProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView's history; only with no history left does the
        // default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the action so processIntent can rebuild the same page after recreation.
        outState.putString("Action", mAction);
    }

    @Override
    public void onBackPressed() {
        // Skipped while the activity is already finishing; otherwise goes back in web history, or
        // finishes when there is none.
        if(!isFinishing()) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        }
    }

    /**
     * When the page closes its own window, the whole activity finishes.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            Log.d(TAG, "onCloseWindow");
            LOCInformationActivity.this.finish();
        }
    };
}
