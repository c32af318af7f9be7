/*
 * Builds a promotion card from a Notification, then shows it at once or holds it back until later.
 * getView inflates the item layout and fills either the native-card section or the plain section.
 * It styles and binds the two footer buttons and the card click, and starts the image or GIF load.
 * For cancellable promotions it also attaches a swipe-dismiss behaviour and a close button. Every
 * dismiss path hides the containers, records the cancellation through DBHelper with the layout
 * bit, and clears mPromotionPopupShown. setVisibility reveals a held-back card, and
 * notifyGIFPromotions picks an animated or still GIF depending on the root view's visibility.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CustomSwipeDismissBehavior;

public class PromotionLayout{
    private DBHelper mDBHelper;
    private CoordinatorLayout mPromotionContainerCL;
    private CardView mPromotionContainer;
    private Activity mActivity;
    /**
     * True once getView has made the card visible, and false again after any dismiss path runs or
     * the caller resets it through setPromotionPopupShown.
     */
    private boolean mPromotionPopupShown = false;
    /**
     * Set when getView hid the card because the main screen was busy; setVisibility uses it once
     * and then clears it.
     */
    private boolean mShowLater = false;
    /**
     * mGIFPromotion holds the URL of the last type 4 promotion and stays null otherwise, which
     * turns notifyGIFPromotions into a no-op; mUUID is handed to the Glide listeners.
     */
    private String mGIFPromotion, mUUID;
    private ProgressBar mImageProgressBar;
    private ImageView mPromotionImage;
    private long mMainScreenPriority;
    private View mRootView, mSnackBarView;
    /**
     * Passed unchanged into the cancellation records and the stats hits, so each event is tagged
     * with the screen that showed it.
     */
    private int mLayoutBit;
    /**
     * Only the second constructor sets this callback; with the first constructor it stays null and
     * swipe dismissals skip it.
     */
    private OnSwipeComplete mOnSwipeComplete;

    /**
     * Keeps the CoordinatorLayout wrapper, which every show and hide step below toggles together
     * with the card.
     */
    public PromotionLayout(Activity activity, CardView promotionCardView, CoordinatorLayout promotionContainer,
                           View rootView, View snackBarView, int layoutBit){
        mActivity = activity;
        mPromotionContainer = promotionCardView;
        mPromotionContainerCL = promotionContainer;
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mRootView = rootView;
        mSnackBarView = snackBarView;
        mLayoutBit = layoutBit;
    }

    /**
     * Without a wrapper, mPromotionContainerCL stays null, so only the card itself is shown or
     * hidden; the callback runs after a swipe dismissal.
     */
    public PromotionLayout(Activity activity, CardView promotionCardView, View rootView, View snackBarView, int layoutBit, OnSwipeComplete onSwipeComplete){
        mActivity = activity;
        mPromotionContainer = promotionCardView;
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mRootView = rootView;
        mSnackBarView = snackBarView;
        mLayoutBit = layoutBit;
        mOnSwipeComplete = onSwipeComplete;
    }

    /**
     * Returns the inflated layout without attaching it to any parent, so the caller must place it.
     * The Undo action also calls this method again for the same promotion.
     */
    public View getView(final Notification promotion){
        mMainScreenPriority = promotion.getMainScreenPriority();

        // Only a MainActivity host can report a busy screen. In that case the card is hidden and
        // flagged for setVisibility to show later, and any other host shows it at once.
        if(!isSomethingShownInMainActivity()) {
            if(mPromotionContainerCL != null) mPromotionContainerCL.setVisibility(View.VISIBLE);
            mPromotionContainer.setVisibility(View.VISIBLE);
            mPromotionPopupShown = true;
        } else {
            if(mPromotionContainerCL != null) mPromotionContainerCL.setVisibility(View.GONE);
            mPromotionContainer.setVisibility(View.GONE);
            mPromotionPopupShown = false;
            mShowLater = true;
        }
        mUUID = promotion.getUUID();

        // The cast requires the card's parent to be a CoordinatorLayout. The behaviour is cleared
        // first so a swipe behaviour from an earlier call is not kept for a promotion that is not
        // cancellable.
        final CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams)mPromotionContainer.getLayoutParams();
        coordinatorParams.setBehavior(null);

        // Inflating with a null root means the caller's container decides the layout parameters.
        LinearLayout promotionLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.item_promotion, null);
        mImageProgressBar = (ProgressBar)promotionLayout.findViewById(R.id.native_notification_image_progress);

        final TextView button1TV = (TextView)promotionLayout.findViewById(R.id.notification_footer_button_1);
        final TextView action2TV = (TextView)promotionLayout.findViewById(R.id.notification_footer_button_2);
        if(promotion.isNativeCardType()){
            promotionLayout.findViewById(R.id.native_card_layout).setVisibility(View.VISIBLE);
            mPromotionImage = (ImageView)promotionLayout.findViewById(R.id.native_notification_image);
            mPromotionImage.setVisibility(View.VISIBLE);
            // When there is no card title, the title row is hidden and the content gets 16dp of
            // top padding to fill the gap.
            if(!TextUtils.isEmpty(promotion.getCardTitle())){
                TextView cardTV = (TextView)promotionLayout.findViewById(R.id.native_notification_card_title_tv);
                cardTV.setText(promotion.getCardTitle());
            } else {
                promotionLayout.findViewById(R.id.native_notification_card_title_ll).setVisibility(View.GONE);
                promotionLayout.findViewById(R.id.native_card_content_ll).
                        setPadding(0, (int)Util.dp2px(mActivity.getResources(), 16), 0, 0);
            }

            if(!TextUtils.isEmpty(promotion.getTitle())){
                TextView promotionTitleTV = (TextView)promotionLayout.findViewById(R.id.native_notification_title_tv);
                promotionTitleTV.setText(promotion.getTitle());
            } else promotionLayout.findViewById(R.id.native_notification_title_tv).setVisibility(View.GONE);

            if(!TextUtils.isEmpty(promotion.getShortDescription())){
                TextView promotionShortDescTV = (TextView)promotionLayout.findViewById(R.id.native_notification_description_tv);
                promotionShortDescTV.setText(promotion.getShortDescription());
            } else promotionLayout.findViewById(R.id.native_notification_description_tv).setVisibility(View.GONE);
        }  else {
            promotionLayout.findViewById(R.id.promotion_layout).setVisibility(View.VISIBLE);
            mPromotionImage = (ImageView)promotionLayout.findViewById(R.id.notification_image);
            mPromotionImage.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(promotion.getTitle())){
                TextView promotionTitleTV = (TextView)promotionLayout.findViewById(R.id.notification_heading);
                promotionTitleTV.setText(promotion.getTitle());
            } else promotionLayout.findViewById(R.id.notification_heading).setVisibility(View.GONE);

            if(!TextUtils.isEmpty(promotion.getShortDescription())){
                TextView promotionShortDescTV = (TextView)promotionLayout.findViewById(R.id.notification_description);
                promotionShortDescTV.setText(promotion.getShortDescription());
            } else promotionLayout.findViewById(R.id.notification_description).setVisibility(View.GONE);
        }

        promotionLayout.setBackgroundColor(promotion.getBgColor());

        // Colours arrive as strings for Color.parseColor, which throws IllegalArgumentException on
        // a string it cannot parse; empty strings keep the layout defaults.
        if(promotion.hasAction1()){
            if(!TextUtils.isEmpty(promotion.getAction1().getTextColor())){
                button1TV.setTextColor(Color.parseColor(promotion.getAction1().getTextColor()));
            }
            if(!TextUtils.isEmpty(promotion.getAction1().getBgColor())){
                promotionLayout.findViewById(R.id.notification_footer_button_1_container)
                        .setBackgroundColor(Color.parseColor(promotion.getAction1().getBgColor()));
            }
        }

        if(promotion.hasAction2()){
            if(!TextUtils.isEmpty(promotion.getAction2().getTextColor())){
                action2TV.setTextColor(Color.parseColor(promotion.getAction2().getTextColor()));
            }
            if(!TextUtils.isEmpty(promotion.getAction2().getBgColor())){
                promotionLayout.findViewById(R.id.notification_footer_button_2_container)
                        .setBackgroundColor(Color.parseColor(promotion.getAction2().getBgColor()));
            }
        }

        // A button whose action carries an intent launches it only if some activity resolves it,
        // and shows a toast otherwise. An action without an intent acts as a dismiss, just like
        // the close button.
        if(promotion.actionHasText(promotion.getAction2())) {
            action2TV.setText(promotion.getAction2().getName());
            action2TV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(promotion.actionHasIntent(mActivity, promotion.getAction2())){
                        Intent intent = promotion.getAction2().getIntent();
                        if(mActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                            mActivity.startActivity(intent);
                            WalnutApp.getInstance().sendAppStatsHit("PromotionButtonClickedB2", promotion.getPromotionType(), mLayoutBit);
                        } else {
                            Toast.makeText(mActivity, "No match found ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if(mPromotionContainerCL != null) mPromotionContainerCL.setVisibility(View.GONE);
                        mPromotionContainer.setVisibility(View.GONE);
                        mDBHelper.updateCancelledPromotion(promotion, mLayoutBit);
                        mPromotionPopupShown = false;
                        coordinatorParams.setBehavior(null);
                    }
                }
            });
        } else promotionLayout.findViewById(R.id.notification_footer_button_2_container).setVisibility(View.GONE);

        // Same binding as button 2, with its own stats label; an action with no text hides its
        // container.
        if(promotion.actionHasText(promotion.getAction1())) {
            button1TV.setText(promotion.getAction1().getName());
            button1TV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(promotion.actionHasIntent(mActivity, promotion.getAction1())){
                        Intent intent = promotion.getAction1().getIntent();
                        if(mActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                            mActivity.startActivity(intent);
                            WalnutApp.getInstance().sendAppStatsHit("PromotionButtonClickedB1", promotion.getPromotionType(), mLayoutBit);
                        } else {
                            Toast.makeText(mActivity, "No match found ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if(mPromotionContainerCL != null) mPromotionContainerCL.setVisibility(View.GONE);
                        mPromotionContainer.setVisibility(View.GONE);
                        mDBHelper.updateCancelledPromotion(promotion, mLayoutBit);
                        mPromotionPopupShown = false;
                        coordinatorParams.setBehavior(null);
                    }
                }
            });
        } else promotionLayout.findViewById(R.id.notification_footer_button_1_container).setVisibility(View.GONE);

        // The footer row is hidden only when both button containers ended up gone.
        if(promotionLayout.findViewById(R.id.notification_footer_button_1_container).getVisibility() == View.GONE &&
                promotionLayout.findViewById(R.id.notification_footer_button_2_container).getVisibility() == View.GONE){
            promotionLayout.findViewById(R.id.notification_footer).setVisibility(View.GONE);
        }

        // The main action wins; if it resolves to nothing, the tap does nothing and shows no
        // toast. Without a main action, the tap falls back to button 1 only when action 2 has no
        // intent. For example, if action 1 opens a page and action 2 is a plain dismiss, tapping
        // the card acts like pressing button 1.
        mPromotionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (promotion.hasActionMain() && promotion.actionHasIntent(mActivity, promotion.getMainAction())) {
                    Intent intent = promotion.getMainAction().getIntent();
                    if (mActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                        mActivity.startActivity(intent);
                        WalnutApp.getInstance().sendAppStatsHit("PromotionButtonClickedMain", promotion.getPromotionType(), mLayoutBit);
                    }
                } else if (promotion.actionHasIntent(mActivity, promotion.getAction1()) && !promotion.actionHasIntent(mActivity, promotion.getAction2())) {
                    button1TV.callOnClick();
                }
            }
        });

        // type 4: GIF promotion, type 1: image promotion
        if(promotion.getType() == 4 && !mActivity.isFinishing()){
            mImageProgressBar.setVisibility(View.VISIBLE);
            // The URL is kept so that later setVisibility or notifyGIFPromotions calls can reload
            // the image with the right mode.
            mGIFPromotion = promotion.getImageUrl();
            notifyGIFPromotions();
        } else if(promotion.getType() == 1 && !mActivity.isFinishing()){
            mImageProgressBar.setVisibility(View.VISIBLE);
            Glide.with(mActivity)
                    .load(promotion.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(new Notification.GlidePromotionImageRequestListener(mImageProgressBar, mPromotionImage, promotion.getUUID()))
                    .into(mPromotionImage);
        }

        // Only cancellable promotions get the swipe behaviour and the close button; others keep
        // the null behaviour set earlier.
        if(promotion.isCancellable()) {
            CustomSwipeDismissBehavior swipeDismissBehavior = new CustomSwipeDismissBehavior();
            swipeDismissBehavior.setSwipeDirection(CustomSwipeDismissBehavior.SWIPE_DIRECTION_ANY);
            swipeDismissBehavior.setListener((new CustomSwipeDismissBehavior.OnDismissListener() {
                @Override
                public void onDismiss(View view) {
                    // Hiding, recording and clearing the behaviour follow the same order as the
                    // button dismiss paths, then an Undo snackbar is offered.
                    if(promotion == null || mPromotionContainer == null) return;
                    if(mPromotionContainerCL != null) mPromotionContainerCL.setVisibility(View.GONE);
                    mPromotionContainer.setVisibility(View.GONE);
                    mDBHelper.updateCancelledPromotion(promotion, mLayoutBit);
                    mPromotionPopupShown = false;
                    coordinatorParams.setBehavior(null);
                    Snackbar.make(mSnackBarView, "Done", Snackbar.LENGTH_LONG).setAction("Undo", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Undo passes the bitwise complement of the layout bit and rebuilds
                            // through getView. That call re-checks the main-screen flag and
                            // rebinds listeners and behaviour on the existing card, and the view
                            // it returns is not used here.
                            mDBHelper.undoCancelledPromotion(promotion, ~mLayoutBit);
                            getView(promotion);
                        }
                    }).show();
                    // The callback fires right after the snackbar is shown, not after the Undo
                    // window closes.
                    if(mOnSwipeComplete != null) mOnSwipeComplete.onSwipeComplete();
                }

                @Override
                public void onDragStateChanged(int state) {

                }
            }));

            coordinatorParams.setBehavior(swipeDismissBehavior);

            // The close button takes the same dismiss path as an intent-less action, with no Undo
            // offered.
            promotionLayout.findViewById(R.id.notification_footer_button_none_container).setVisibility(View.VISIBLE);
            promotionLayout.findViewById(R.id.notification_footer_button_none_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mPromotionContainerCL != null) mPromotionContainerCL.setVisibility(View.GONE);
                    mPromotionContainer.setVisibility(View.GONE);
                    mDBHelper.updateCancelledPromotion(promotion, mLayoutBit);
                    mPromotionPopupShown = false;
                    coordinatorParams.setBehavior(null);
                }
            });
        } else promotionLayout.findViewById(R.id.notification_footer_button_none_container).setVisibility(View.GONE);
        return promotionLayout;
    }

    /**
     * Reloads the GIF first, so it animates if the root view is now visible, then reveals a
     * held-back card once.
     */
    public void setVisibility(){
        notifyGIFPromotions();
        if(mShowLater){
            if(mPromotionContainerCL != null) mPromotionContainerCL.setVisibility(View.VISIBLE);
            mPromotionContainer.setVisibility(View.VISIBLE);
            mShowLater = false;
        }
    }

    /**
     * Reads MainActivity's static flag; for any other host the answer is always false.
     */
    private boolean isSomethingShownInMainActivity(){
        if(mActivity instanceof MainActivity){
            return MainActivity.isSomethingShowingOnScreen;
        }
        return false;
    }

    public interface OnSwipeComplete{
        void onSwipeComplete();
    }

    /**
     * Does nothing until a GIF promotion has been bound. A null root view counts as visible, so
     * the GIF animates.
     */
    public void notifyGIFPromotions(){
        if(mPromotionContainer != null && mGIFPromotion != null){
            if(mRootView == null || mRootView.getVisibility() == View.VISIBLE){
                Glide.with(mActivity)
                        .load(mGIFPromotion).
                        asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new Notification.GlidePromotionGIFRequestListener(mImageProgressBar, mPromotionImage, mUUID))
                        .into(mPromotionImage);
            } else {
                //Show a still frame of the gif while the root view is hidden
                Glide.with(mActivity)
                        .load(mGIFPromotion).
                        asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new Notification.GlidePromotionBitmapRequestListener(mImageProgressBar, mPromotionImage, mUUID))
                        .into(mPromotionImage);
            }
        }
    }

    /**
     * Reports whether the card is currently shown, as tracked by getView, the dismiss paths and
     * setPromotionPopupShown.
     */
    public boolean isPromotionPopupShown() {
        return mPromotionPopupShown;
    }

    public void setPromotionPopupShown(boolean promotionPopupShown) {
        mPromotionPopupShown = promotionPopupShown;
    }

    public CardView getPromotionContainer() {
        return mPromotionContainer;
    }
}
