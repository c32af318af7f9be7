/*
 * Shows a single web page under a toolbar, with JavaScript and DOM storage enabled. The URL, the
 * intent action and the exit-alert settings come from the launching intent or, after recreation,
 * from the state saved in onSaveInstanceState; onCreate passes both to onNewIntent(Intent,
 * Bundle), which reads them and loads the page. Back navigation steps through the page history
 * first. When no history is left, the activity finishes, after a confirmation dialog if the intent
 * asked for one. The page closing its own window also finishes the activity.
 */
package com.evdevio.walnut.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WebViewActivity extends AppCompatActivity 
{
    private String TAG = WebViewActivity.class.getSimpleName();
    /**
     * Intent-extra and saved-state keys: a boolean asking for the exit confirmation, and the
     * optional message that confirmation shows.
     */
    public static String SHOW_EXIT_ALERT = "ShowExitAlert";
    public static String SHOW_EXIT_ALERT_MESSAGE = "ShowExitAlertMessage";

    WebView myWebView;
    private String mAction;
    private String mData;
    private boolean mShowExitAlert;
    private String mShowExitAlertMessage;
    Toolbar mToolbar;
    ProgressBar webProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.webview_linear_layout);
        webProgressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        mToolbar = (Toolbar) findViewById(R.id.webview_toolbar);
        Util.adjustCutoutDisplayFromParent(linearLayout, mToolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.walnut_color));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The saved state is passed along so that a recreated activity reloads the page it had
        // before.
        onNewIntent(getIntent(), savedInstanceState);

        // Sends a screen-view hit named after this class.
        Tracker mTracker = ((WalnutApp) getApplication()).getTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            // The toolbar's up arrow acts like back, including web history and the exit alert.
            case android.R.id.home:
                this.onBackPressed();
                return true;

            default :
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes the Bundle as well, so it is not the framework's onNewIntent override. Whenever a
     * Bundle is present, its saved values are used instead of the intent's.
     */
    protected void onNewIntent(Intent intent, Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            mAction = intent.getAction();
            mData = intent.getDataString();
            mShowExitAlert = intent.getBooleanExtra(SHOW_EXIT_ALERT, false);
            mShowExitAlertMessage = intent.getStringExtra(SHOW_EXIT_ALERT_MESSAGE);
        }
        else
        {
            mAction = savedInstanceState.getString("Action");
            mData = savedInstanceState.getString("Data");
            mShowExitAlert = savedInstanceState.getBoolean(SHOW_EXIT_ALERT);
            mShowExitAlertMessage = savedInstanceState.getString(SHOW_EXIT_ALERT_MESSAGE);
        }

        String url = (Intent.ACTION_VIEW.equals(mAction) && mData != null) ? mData : mData;
        Log.d(TAG, "Loading URL: " + url);
                
        // A missing or empty URL finishes the activity.
        if (url == null || url.isEmpty())
        {
            finish();
        }

        // Set up web view with proper config
        myWebView = (WebView) findViewById(R.id.webview);
        // Both clients are installed before loading, so the first page already drives the progress
        // bar.
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.setWebChromeClient(mWebChromeClient);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // The hardware back key goes to web history first; otherwise normal key handling reaches
        // onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) 
        {
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOW_EXIT_ALERT, mShowExitAlert);
        outState.putString(SHOW_EXIT_ALERT_MESSAGE, mShowExitAlertMessage);
        // The Action and Data keys are read back in onNewIntent.
        outState.putString("Action", mAction);
        outState.putString("Data", mData);
    }

    @Override
    public void onBackPressed()
    {
        // Back presses are ignored while the activity is finishing.
        if (!isFinishing())
        {
            if (myWebView != null && myWebView.canGoBack())
                myWebView.goBack();
            else
            {
                if (mShowExitAlert)
                    showExitAlert();
                else
                    finish();
            }
        }
    }

    private void showExitAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Walnut_AlertDialog);

        // Falls back to the default exit text when no message was supplied or the message is
        // empty.
        String exitMessage = (!TextUtils.isEmpty(mShowExitAlertMessage)) ? mShowExitAlertMessage : getString(R.string.exit_walnut_webview);

        builder.setMessage(exitMessage);
        // Only the exit button finishes the activity; the dismiss button just closes the dialog.
        builder.setPositiveButton(R.string.menu_exit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }

        }).setNegativeButton(R.string.txt_dismiss, null);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {

            }
        });
        builder.show();
    }

    // Finishes the activity when the page closes its window
    private WebChromeClient mWebChromeClient = new WebChromeClient()
    {
        @Override
        public void onCloseWindow(WebView window)
        {
            super.onCloseWindow(window);
            Log.d(TAG, "onCloseWindow" );
            finish();
        }
    };

    // Keeps navigation inside the web view and tracks page loading
    private class MyWebViewClient extends WebViewClient
    {
        /**
         * Returning false lets every link load inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
            Log.d(TAG , "handling url : " + url);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The progress bar is shown at the start of each page load and hidden when it
            // finishes.
            webProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            webProgressBar.setVisibility(View.INVISIBLE);
            super.onPageFinished(view, url);
        }
    }
}
