/*
 * Lets the user pick one GIF from a promotion and hands the choice back to the calling screen.
 * launchIntent packs the GIF list, promotion id and message into extras. onCreate reads them back
 * from the intent or from saved state, sorts the GIFs by order and builds one GifView page for
 * each GIF with a non-empty URL. A page listener starts image loads for the selected page and its
 * neighbours once scrolling settles. The select button maps the current page back to its GIF and
 * returns it with RESULT_OK, and onSaveInstanceState writes the same three keys so a recreated
 * activity restores them.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Promotion;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.views.InkPageIndicator;
import com.evdevio.walnut.app.views.PagerContainer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectGifActivity extends AppCompatActivity {

    private static final String TAG = SelectGifActivity.class.getSimpleName();

    private ArrayList<Promotion.PromotionGif> mGifs;
    private TextView mGifTitle;
    private LayoutInflater mInflater;
    private SimplePagerAdapter mPagerAdapter;
    private ArrayList<View> mViews;
    private InkPageIndicator mIndicator;

    private View mSelectBtn;
    private ViewPager mViewPager;


    private String mPromotionUUID;
    private String mPromotionMessage;

    /**
     * The keys "GIFS", "PromotionUUID" and "PromotionMessage" must match the ones read in onCreate
     * and written in onSaveInstanceState. The message carried is the promotion's payment details
     * text.
     */
    public static Intent launchIntent(Context applicationContext, Promotion promotion) {
        Intent intent = new Intent(applicationContext, SelectGifActivity.class);
        intent.putExtra("GIFS", promotion.getPromotionGifs());
        intent.putExtra("PromotionUUID", promotion.getPromotionUUID());
        intent.putExtra("PromotionMessage", promotion.getPaymentDetailsText());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_gif_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On first launch the values come from the launch intent. After recreation they come from
        // the bundle written by onSaveInstanceState, so both sources use the same keys.
        if(savedInstanceState == null) {
            mGifs = (ArrayList<Promotion.PromotionGif>) getIntent().getSerializableExtra("GIFS");
            mPromotionUUID = getIntent().getStringExtra("PromotionUUID");
            mPromotionMessage = getIntent().getStringExtra("PromotionMessage");
        }else{
            mGifs = (ArrayList<Promotion.PromotionGif>) savedInstanceState.getSerializable("GIFS");
            mPromotionUUID = savedInstanceState.getString("PromotionUUID");
            mPromotionMessage = savedInstanceState.getString("PromotionMessage");
        }

        mInflater = LayoutInflater.from(this);
        // With no GIF list the activity finishes at once, yet the analytics hit at the end of
        // onCreate still runs.
        if(mGifs != null){
            mViews = new ArrayList<View>(mGifs.size());

            // Sorts in place by ascending order value, so pages follow getOrder. Comparing as Long
            // objects avoids the overflow that subtracting two longs could hit.
            Collections.sort(mGifs, new Comparator<Promotion.PromotionGif>() {
                @Override
                public int compare(Promotion.PromotionGif lhs, Promotion.PromotionGif rhs) {
                    return Long.valueOf(lhs.getOrder()).compareTo(Long.valueOf(rhs.getOrder()));
                }
            });

            // GIFs with an empty or null URL get no page, so page indexes can lag list indexes,
            // and getGifAtPage repeats this filter to map back. Example: [A, B with empty URL, C]
            // gives page 0 = A and page 1 = C.
            for(Promotion.PromotionGif gif:mGifs){
                if(!TextUtils.isEmpty(gif.getURL())){
                    mViews.add(getGifView(gif.getURL(), gif.getText()));
                }
            }

            //Set the view width properly.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            PagerContainer pagerContainer = (PagerContainer) findViewById(R.id.pager_container);
            if(pagerContainer != null) {
                //Center a page 324 dp wide
                int padding = (int) (metrics.widthPixels - Util.dpToPx(this, 324)) / 2;
                pagerContainer.setPadding(padding, 0 , padding, 0);
            }

            mGifTitle = (TextView) findViewById(R.id.gif_name);
            mViewPager = (ViewPager) findViewById(R.id.pager);

            mViewPager.setPageMargin( (int) Util.dpToPx(this,10));
            // Keeps up to two pages on each side of the current one attached, so views whose loads
            // process() has started stay in the pager.
            mViewPager.setOffscreenPageLimit(2);
            mSelectBtn = findViewById(R.id.set_as_gif_btn);
            mPagerAdapter = new SimplePagerAdapter(mViews);
            mViewPager.setAdapter(mPagerAdapter);

            mIndicator = (InkPageIndicator) findViewById(R.id.pageIndicator);
            mIndicator.setViewPager(mViewPager);
            mViewPager.addOnPageChangeListener(mPageChangeListener);
            //Start loading from the first page.
            if (!mViews.isEmpty()) mPageChangeListener.onPageSelected(0);

            mSelectBtn.setOnClickListener(mSelectListener);
        }else{
            finish();
        }


        // Obtain the shared Tracker instance.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Tapping a page only flashes the select button as pressed for 100 ms, released by a posted
     * runnable; it selects nothing itself.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSelectBtn.setPressed(true);
            mSelectBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectBtn.setPressed(false);
                }
            }, 100);
        }
    };


    /**
     * Defers loading until the pager is idle. onPageSelected records the position but processes it
     * only when no scroll is under way; otherwise onPageScrollStateChanged processes it once the
     * state returns to 0 (ViewPager.SCROLL_STATE_IDLE).
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        // selectedPosition is the last reported page, prevPosition is the last processed page (-1
        // before the first), and state is the last scroll state, where 0 means idle.
        private int selectedPosition = 0;
        private int prevPosition = -1;
        private int state = 0;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            if(state == 0){
                process();
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            state = i;
            if(state == 0){
                process();
            }
        }

        private void process(){
            // A second call for the same page, such as selection followed by idle, does nothing.
            if(selectedPosition != prevPosition) {
                if (prevPosition != -1) {
                    GifView prevView = (GifView) mViews.get(prevPosition);
                    prevView.onPause();
                }

                // Resumes the selected page and its direct neighbours so they load ahead of a
                // swipe. Example: at page 2 of 5, pages 2, 3 and 1 are resumed. onResume starts a
                // load only while that view has not loaded successfully.
                GifView selectedView = (GifView) mViews.get(selectedPosition);
                selectedView.onResume();

                if( (selectedPosition+1) < mViews.size()){
                    GifView nextCurrentView = (GifView) mViews.get(selectedPosition+1);
                    nextCurrentView.onResume();
                }

                if( (selectedPosition-1) >= 0){
                    GifView nextCurrentView = (GifView) mViews.get(selectedPosition-1);
                    nextCurrentView.onResume();
                }
                // Each neighbour's onResume also sets the shared title, so the selected page's
                // title is set last to win.
                mGifTitle.setText(selectedView.mTitle);

                prevPosition = selectedPosition;
            }
        }
    };

    private View.OnClickListener mSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The bounds check keeps a current item outside the page list from selecting anything.
            if (mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < mViews.size())
                setGifSelected(getGifAtPage(mViewPager.getCurrentItem()));
        }
    };

    /**
     * Counts only GIFs with a non-empty URL, the same filter onCreate used to build pages. Because
     * && short-circuits, page-- runs only for those GIFs. Example: [A, B with empty URL, C] with
     * page 1: A takes 1 to 0, B is skipped, C matches 0 and is returned. A page past the count
     * gives null.
     */
    private Promotion.PromotionGif getGifAtPage(int page) {
        for (Promotion.PromotionGif gif : mGifs) {
            if (!TextUtils.isEmpty(gif.getURL()) && page-- == 0) return gif;
        }
        return null;
    }

    /**
     * Returns the promotion id, the message, and the chosen GIF's id and URL with RESULT_OK, then
     * closes the screen.
     */
    private void setGifSelected(Promotion.PromotionGif selectedGif) {
        Intent intent = new Intent();
        intent.putExtra("PromotionUUID", mPromotionUUID);
        intent.putExtra("GIFUUID", selectedGif.getUUID());
        intent.putExtra("PromotionMessage", mPromotionMessage);
        intent.putExtra("GIFURL", selectedGif.getURL());
        setResult(RESULT_OK, intent);
        finish();
    }


    private View getGifView(String URL, String title){
        GifView view = new GifView(this);
        view.init(URL, title);
        view.setOnClickListener(mOnClickListener);
        return view;
    }

    /**
     * One pager page: a card layout inflated into a FrameLayout, plus the URL and title. init must
     * run before onResume, which uses the listener and views that init creates.
     */
    private class GifView extends FrameLayout {
        private ProgressBar mPb;
        private ImageView mIV;
        private String mURL;
        private String mTitle;
        private CustomRequestListener mListener;

        public GifView(Context context) {
            super(context);
        }

        private void init(String URL, String title){
            mURL = URL;
            mTitle = title;
            View view = mInflater.inflate(R.layout.view_gif_card, null);
            mIV = (ImageView) view.findViewById(R.id.iv);
            mPb = (ProgressBar) view.findViewById(R.id.pb);
            mListener = new CustomRequestListener(mPb);
            FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(view,lp);
        }

        /**
         * Loads through Glide until a load succeeds; after a failure isLoaded stays false, so the
         * next resume retries. Every call also sets the shared title to this page's title.
         */
        public void onResume() {
            if(!mListener.isLoaded){
                Log.d(TAG, "Loading URL " + mURL);

                //Need to have this the first time only.
                mPb.setVisibility(VISIBLE);
                Glide.with(SelectGifActivity.this)
                        .load(mURL)
                        .listener(mListener)
                        .into(mIV);
            }
            mGifTitle.setText(mTitle);
        }

        public void onPause() {
        }
    }


    /**
     * Both the up button and any other item finish the activity. Only the up case returns true
     * directly; other items fall through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("GIFS", mGifs);
        outState.putString("PromotionUUID", mPromotionUUID);
        outState.putString("PromotionMessage", mPromotionMessage);
    }

    /**
     * Per-page Glide callback that hides the progress bar when a load ends either way and records
     * success in isLoaded, which GifView.onResume reads. Returning false leaves Glide's default
     * handling of the target in place.
     */
    private class CustomRequestListener implements RequestListener<String, GlideDrawable> {

        private ProgressBar mProgressBar;
        private boolean isLoaded;

        public CustomRequestListener(ProgressBar pb) {
            mProgressBar = pb;
        }

        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            Log.d(TAG, "onException " + e);
            Toast.makeText(SelectGifActivity.this, "Please check your network settings and retry", Toast.LENGTH_LONG).show();
            mProgressBar.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            mProgressBar.setVisibility(View.GONE);
            isLoaded = true;
            return false;
        }
    }

}
