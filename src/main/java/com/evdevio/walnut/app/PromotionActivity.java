/*
 * Shows a promotional animated image loaded from a URL passed in the launch intent, with an
 * optional message and a control that closes the screen. launchIntent puts the two extras that
 * onCreate reads back. onCreate starts a Glide load with a listener and shows a progress bar; when
 * the first load reports ready, the listener hides the progress bar and loads the same URL into
 * the view again. finish is overridden so each call to it, from the button or from the
 * missing-intent case, plays the disappear exit animation.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evdevio.walnut.app.components.Log;

public class PromotionActivity extends AppCompatActivity {
    private static final String TAG = PromotionActivity.class.getSimpleName();

    private String mURL;
    private ImageView mGif;
    private ProgressBar mProgress;
    private TextView mOpen;

    /**
     * The extra keys "GIFURL" and "PromotionMessage" must match the ones onCreate reads; a null or
     * empty message leaves the message view invisible.
     */
    public static Intent launchIntent(Context context, String gifURL, String message) {
        Intent intent = new Intent(context, PromotionActivity.class);
        intent.putExtra("GIFURL", gifURL);
        intent.putExtra("PromotionMessage", message);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        mGif = (ImageView) findViewById(R.id.gif);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mOpen = (TextView) findViewById(R.id.open);

        TextView mMessage = (TextView) findViewById(R.id.message);
        mOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without an intent there is no URL to load, so the screen closes through the overridden
        // finish.
        if(getIntent() != null) {
            mURL = getIntent().getStringExtra("GIFURL");
            String message = getIntent().getStringExtra("PromotionMessage");
            // The progress bar is shown right after the load starts, and only the listener's ready
            // callback hides it again.
            Glide.with(this).load(mURL).listener(new CustomRequestListener()).into(mGif);
            mProgress.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the message's space in the layout when there is no
            // text.
            if(!TextUtils.isEmpty(message)) {
                mMessage.setText(message);
                mMessage.setVisibility(View.VISIBLE);
            } else {
                mMessage.setVisibility(View.INVISIBLE);
            }
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // This must run after super.finish: 0 gives no enter animation, and R.anim.disappear is
        // the exit animation.
        overridePendingTransition(0, R.anim.disappear);
    }

    private class CustomRequestListener implements RequestListener<String, GlideDrawable> {

        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            Log.d(TAG, "onException "+e);
            // Returning false lets Glide carry on with its default failure handling; the progress
            // bar stays visible after an error.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            Log.d(TAG, "onResourceReady "+mURL);
            // Skips the view changes and the second load once the screen is already closing.
            if(!isFinishing()) {
                mProgress.setVisibility(View.GONE);
                Glide.with(PromotionActivity.this).load(mURL).into(mGif);
            }
            return false;
        }
    }
}
