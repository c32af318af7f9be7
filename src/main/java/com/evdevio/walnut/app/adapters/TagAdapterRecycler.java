/*
 * Shows a list of Tag objects in a RecyclerView, one row per tag, with the tag's name, formatted
 * amount, transaction count and a colored icon background. The constructor keeps the caller's list
 * and an absolute currency formatter. onCreateViewHolder inflates either a layout set by the
 * caller or the default row. onBindViewHolder fills a TagHolder from the tag at that position.
 * Every row shares one click listener, and each row view carries its TagHolder as its view tag, so
 * the listener can reach the Tag that is bound to that row.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TagAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context mContext;
    private ArrayList<Tag> data;
    /**
     * -1 means no custom layout. onCreateViewHolder uses a custom layout only when this value is
     * above 0, so setting 0 or a negative id falls back to R.layout.tag_row.
     */
    private int layoutResId = -1;
    private NumberFormat nf;
    private View.OnClickListener clickListener;
    private final static String TAG = TagAdapterRecycler.class.getSimpleName();

    /**
     * The list reference is stored, not copied, so changes the caller makes to it reach the
     * adapter once the caller notifies it. data must not be null, because its size is logged here.
     */
    public TagAdapterRecycler(Context context, ArrayList<Tag> data, View.OnClickListener listener) {
        this.mContext = context;
        this.data = data;
        this.clickListener = listener;
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        Log.d(TAG, "Initialised of length: " + data.size());
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 0, so onCreateViewHolder always takes the TagHolder branch.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0){
            View view;
            if(layoutResId > 0){
                view = LayoutInflater.from(mContext).inflate(layoutResId, parent, false);
                return new TagHolder(view, clickListener);
            }
            view = LayoutInflater.from(mContext).inflate(R.layout.tag_row, parent, false);
            return new TagHolder(view, clickListener);
        }
        return new VoidHolder(null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, " onBindViewHolder " +  position);
        if(holder instanceof TagHolder){
            TagHolder tagHolder = (TagHolder) holder;
            Tag tag = data.get(position);
            tagHolder.tag = tag;
            tagHolder.textName.setText(tag.getTag());

            // Amounts of zero or below are shown as a formatted 0, so -5.0 displays the same as
            // 0.0.
            if(tag.getAmount() > 0.0d){
                tagHolder.textAmount.setText(""  + nf.format(tag.getAmount()));
            }else {
                tagHolder.textAmount.setText("" + nf.format(0.0d));
            }
            tagHolder.textCount.setVisibility(View.VISIBLE);
            // Counts above 1 use the plural string resource, and 0 and 1 use the singular one. A
            // count of 3 gives the plural label followed by " : 3".
            if(tag.getCount() > 1){
                tagHolder.textCount.setText(mContext.getResources().getString(R.string.tag_count_transactions) + " : " + tag.getCount());
            }else{
                tagHolder.textCount.setText(mContext.getResources().getString(R.string.tag_count_transaction) + " : " + tag.getCount());
            }

            // The row position, not the tag, is passed in to pick the color.
            int color = WalnutResourceFactory.getRandomColor(mContext, position);
            tagHolder.iconBackground.setBackgroundColor(color);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The id is read only when a holder is created, so it must be set before rows are inflated.
     * Holders that already exist keep their old layout.
     */
    public void setCustomLayoutResId(int layoutResId){
        this.layoutResId = layoutResId;
    }

    public static class TagHolder extends RecyclerView.ViewHolder{
        TextView textName, textAmount, textCount;
        ImageView iconBackground;
        public Tag tag;

        /**
         * The layout must contain the four tag_row ids. The holder is stored as the view's tag so
         * the shared listener can read holder.tag, which onBindViewHolder sets on each bind.
         */
        public TagHolder(View view, View.OnClickListener listener) {
            super(view);
            textName = (TextView) view.findViewById(R.id.tag_row_name);
            textAmount = (TextView) view.findViewById(R.id.tag_row_amt);
            textCount = (TextView) view.findViewById(R.id.tag_row_cnt);
            iconBackground = (ImageView) view.findViewById(R.id.tag_row_img);
            view.setOnClickListener(listener);
            view.setTag(this);
        }
    }

    public static class VoidHolder extends RecyclerView.ViewHolder{
        public VoidHolder(View view) {
            super(view);
            view.setTag(this);
        }
    }
}
