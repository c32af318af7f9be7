/*
 * Builds and runs the row of category chips shown over a transaction row for three adapter holder
 * types. The three for…_TxnHolder methods follow one flow: hide the previous holder's row, inflate
 * the overlay into the holder once, rebuild one chip per loaded category, highlight the
 * transaction's current category by moving it to the front, then reveal the row with a circular
 * animation. Each chip carries a CategoryHolder in its tags, which setCurrentCategory and
 * updateCategory read back; updateCategory also saves the chosen category to the database.
 */
package com.evdevio.walnut.app.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.NewTxnAdapterRecycler;
import com.evdevio.walnut.app.adapters.TxnAdapter;
import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.wefika.flowlayout.FlowLayout;

import java.util.HashMap;

public class CategoryView {

    /**
     * Ties a chip view to its category: the plain tag is the category string, which
     * setCurrentCategory looks up with findViewWithTag, and the R.id.categoryHolder tag is this
     * holder, read back when a chip is highlighted or chosen.
     */
    public static class CategoryHolder{
        public ImageView categoryIcon;
        public TextView categoryName;
        public CategoryInfo categoryInfo;

        public CategoryHolder(View itemView, CategoryInfo categoryInfo) {
            categoryIcon = itemView.findViewById(R.id.category_icon);
            categoryName = itemView.findViewById(R.id.category_name);
            this.categoryInfo = categoryInfo;
            itemView.setTag(categoryInfo.getCategory());
            itemView.setTag(R.id.categoryHolder, this);
        }
    }

    /**
     * Categories are comma separated and the uncategorized name is skipped; only the first one
     * with a chip is filled and moved, so "Food,Travel" with both chips present changes only Food.
     * Null or empty categories change nothing, and the chips must already be inflated.
     */
    private static void setCurrentCategory(Context context, Transaction bankMessage, LinearLayout linearLayout){
        String category = bankMessage.getTxnCategories();
        if(category == null || category.isEmpty())
            return;

        String []categories = category.split(",", 0);
        for(String categoryString : categories){
            if(TextUtils.equals(categoryString, context.getResources().getString(R.string.category_uncategorized)))
                continue;
            View view = linearLayout.findViewWithTag(categoryString);
            if(view != null) {
                CategoryHolder categoryHolder = (CategoryHolder) view.getTag(R.id.categoryHolder);
                categoryHolder.categoryIcon.setImageDrawable(categoryHolder.categoryInfo.getDrawableFilled(context));
                linearLayout.removeView(view);
                linearLayout.addView(view, 0); // Move category to first position
                break;
            }
        }
    }

    public static void inflateAllCategoryView(Context context, ViewGroup categoryContainer, View.OnClickListener listener,
                                       View.OnLongClickListener onLongClickListener, int layout){
        // HashMap iteration order is unspecified, so chips are not sorted; each one is appended at
        // the end.
        HashMap<String, CategoryInfo> categoryInfoHashMap = WalnutApp.getInstance().loadAllCategories();
        LayoutInflater inflater = LayoutInflater.from(context);
        for(String category : categoryInfoHashMap.keySet())
            inflateCategoryView(context, inflater, categoryContainer, categoryInfoHashMap.get(category), listener, onLongClickListener, false, layout);
    }

    public static View inflateCategoryView(Context context, LayoutInflater inflater, ViewGroup categoryContainer,
                                    CategoryInfo categoryInfo, View.OnClickListener listener, View.OnLongClickListener onLongClickListener, boolean addFirst, int layout){
        // Inflated with no parent, so the wrap-content FlowLayout parameters below give its size.
        // The ring drawable marks an unselected chip, and the filled one replaces it when the chip
        // is highlighted or chosen.
        View categoryView = inflater.inflate(layout, null);
        CategoryHolder categoryHolder = new CategoryHolder(categoryView, categoryInfo);
        categoryHolder.categoryIcon.setImageDrawable(categoryInfo.getDrawableRing(context));
        categoryHolder.categoryName.setText(WalnutApp.getCategoryName(context, categoryInfo.getCategoryName()));
        if (listener != null)
            categoryView.setOnClickListener(listener);
        if (onLongClickListener != null)
            categoryView.setOnLongClickListener(onLongClickListener);
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);
        // addFirst puts the new chip at index 0 instead of after the others.
        if(addFirst)
            categoryContainer.addView(categoryView, 0, lp);
        else
            categoryContainer.addView(categoryView, lp);
        return categoryView;
    }

    public interface LambdaFunction{
        void execute();
    }
    /**
     * Before Lollipop nothing is animated: entering does nothing more, and leaving hides the row
     * and runs the callback at once. Otherwise a 300 ms circular reveal centred on catImg grows
     * from 0 to the parent's width when entering and shrinks back when leaving; only the leaving
     * path hides the row and runs callback, after the animation ends.
     */
    public static void animateCategoryOverlay(HorizontalScrollView mCategoryScrollView,
                                                 LinearLayout mParentLL, ImageView catImg, boolean isEnter, LambdaFunction callback){
        float startRadius = 0.0f;
        float endRadius = 0.0f;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if(!isEnter) {
                mCategoryScrollView.setVisibility(View.GONE);
                callback.execute();
            }
            return;
        }

        if(isEnter) {
            startRadius = 0.0f;
            endRadius = mParentLL.getWidth();
        }else{
            startRadius = mParentLL.getWidth();
            endRadius = 0.0f;
        }
        // The centre is catImg's position plus half its size; x 16 with width 40 gives 36.
        Animator anim = ViewAnimationUtils.createCircularReveal(mCategoryScrollView,
                (int) catImg.getX() + catImg.getWidth() / 2, (int) catImg.getY() + catImg.getHeight() / 2,
                startRadius, endRadius);
        if(!isEnter){
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mCategoryScrollView.setVisibility(View.GONE);
                    callback.execute();
                }
            });
        }
        anim.setDuration(300);
        anim.start();
    }

    /**
     * lastHolder's row is hidden first, even when this call then returns null for transaction
     * types 15 and 3; otherwise holder is returned so the caller can pass it back as lastHolder.
     * The callback goes to an entering animation, and animateCategoryOverlay does not call it on
     * that path.
     */
    public static NewTxnAdapterRecycler.TxnHolder forNewTxnAdapterRecycler_TxnHolder(final Context context,
                                                                                   NewTxnAdapterRecycler.TxnHolder holder,
                                                                                   NewTxnAdapterRecycler.TxnHolder lastHolder,
                                                                                   View.OnClickListener listener,
                                                                                   LambdaFunction callback){
        if(lastHolder != null && lastHolder.mCategoryScrollView != null){
            lastHolder.mCategoryScrollView.setVisibility(View.GONE);
        }

        if(holder.transaction.getTxnType() == 15 || holder.transaction.getTxnType() == 3)
            return null;

        // The overlay is inflated only once per holder, and its scroll view and chip row are
        // cached on the holder; the row is tagged with the holder so getTag() on the row gives it
        // back.
        if(holder.mCategoryScrollView == null){
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View categoryRootView = layoutInflater.inflate(R.layout.txn_category_view_v2, null, false);
            holder.mCategoryRootFrameLayout.addView(categoryRootView);
            holder.mCategoryScrollView = categoryRootView.findViewById(R.id.category_root_scrollview);
            holder.mCategoryLL = categoryRootView.findViewById(R.id.category_final_ll);
            holder.mCategoryLL.setTag(holder);
        }
        // Clearing first keeps a reused holder from gaining a second set of chips. Scrolling to 0
        // shows the first chip, which setCurrentCategory then makes the current category.
        holder.mCategoryLL.removeAllViews();
        holder.mCategoryScrollView.scrollTo(0,0);
        holder.mCategoryScrollView.setVisibility(View.VISIBLE);
        inflateAllCategoryView(context, holder.mCategoryLL, listener, null, R.layout.txn_category_layout_light);
        setCurrentCategory(context, holder.transaction, holder.mCategoryLL);
        animateCategoryOverlay(holder.mCategoryScrollView, holder.mParentLL, holder.catImg, true,
                callback);
        return holder;

    }

    /**
     * Same flow as forNewTxnAdapterRecycler_TxnHolder for this holder type; holder.sms is cast to
     * Transaction, so any other type throws ClassCastException.
     */
    public static TxnAdapterRecycler.TxnHolder forTxnAdapterRecycler_TxnHolder(final Context context,
                                                                               TxnAdapterRecycler.TxnHolder holder,
                                                                               TxnAdapterRecycler.TxnHolder lastHolder,
                                                                               View.OnClickListener listener,
                                                                               LambdaFunction callback){
        if(lastHolder != null && lastHolder.mCategoryScrollView != null){
            lastHolder.mCategoryScrollView.setVisibility(View.GONE);
        }

        if(((Transaction)holder.sms).getTxnType() == 15 || ((Transaction)holder.sms).getTxnType() == 3)
            return null;

        if(holder.mCategoryScrollView == null){
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View categoryRootView = layoutInflater.inflate(R.layout.txn_category_view_v2, null, false);
            holder.mCategoryRootFrameLayout.addView(categoryRootView);
            holder.mCategoryScrollView = categoryRootView.findViewById(R.id.category_root_scrollview);
            holder.mCategoryLL = categoryRootView.findViewById(R.id.category_final_ll);
            holder.mCategoryLL.setTag(holder);
        }
        holder.mCategoryLL.removeAllViews();
        holder.mCategoryScrollView.scrollTo(0,0);
        holder.mCategoryScrollView.setVisibility(View.VISIBLE);
        inflateAllCategoryView(context, holder.mCategoryLL, listener, null, R.layout.txn_category_layout_light);
        setCurrentCategory(context, (Transaction) holder.sms, holder.mCategoryLL);
        animateCategoryOverlay(holder.mCategoryScrollView, holder.mParentLL, holder.catImg, true,
                callback);
        return holder;

    }

    /**
     * Same flow as forNewTxnAdapterRecycler_TxnHolder for TxnAdapter's holder type.
     */
    public static TxnAdapter.TxnHolder forTxnAdapter_TxnHolder(final Context context,
                                                                               TxnAdapter.TxnHolder holder,
                                                                               TxnAdapter.TxnHolder lastHolder,
                                                                               View.OnClickListener listener,
                                                                               LambdaFunction callback){
        if(lastHolder != null && lastHolder.mCategoryScrollView != null){
            lastHolder.mCategoryScrollView.setVisibility(View.GONE);
        }

        if(holder.transaction.getTxnType() == 15 || holder.transaction.getTxnType() == 3)
            return null;

        if(holder.mCategoryScrollView == null){
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View categoryRootView = layoutInflater.inflate(R.layout.txn_category_view_v2, null, false);
            holder.mCategoryRootFrameLayout.addView(categoryRootView);
            holder.mCategoryScrollView = categoryRootView.findViewById(R.id.category_root_scrollview);
            holder.mCategoryLL = categoryRootView.findViewById(R.id.category_final_ll);
            holder.mCategoryLL.setTag(holder);
        }
        holder.mCategoryLL.removeAllViews();
        holder.mCategoryScrollView.scrollTo(0,0);
        holder.mCategoryScrollView.setVisibility(View.VISIBLE);
        inflateAllCategoryView(context, holder.mCategoryLL, listener, null, R.layout.txn_category_layout_light);
        setCurrentCategory(context, holder.transaction, holder.mCategoryLL);
        animateCategoryOverlay(holder.mCategoryScrollView, holder.mParentLL, holder.catImg, true,
                callback);
        return holder;
    }

    /**
     * view must be a LinearLayout with a CategoryHolder tag, as inflateCategoryView sets up, or
     * the cast or holder lookup fails. The transaction's category list is replaced by this single
     * category, so "Food,Travel" becomes just the chosen one, and the change is written through
     * DBHelper.
     */
    public static void updateCategory(Context context, Transaction transaction, View view) {
        DBHelper db = WalnutApp.getInstance().getDbHelper();

        CategoryHolder categoryHolder = (CategoryHolder) ((LinearLayout)view).getTag(R.id.categoryHolder);
        categoryHolder.categoryIcon.setImageDrawable(categoryHolder.categoryInfo.getDrawableFilled(context));

        transaction.setTxnCategories(categoryHolder.categoryInfo.getCategory());
        db.updateTransactionDetails(transaction);
    }

}
