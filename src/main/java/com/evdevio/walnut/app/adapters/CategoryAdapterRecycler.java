/*
 * Lists spending categories in a RecyclerView, along with an optional pie chart, header and
 * footer. Each CategoryData item's type picks its row kind, and its position in mItems is its
 * position on screen. The chart, header and footer views are built and refreshed by creator
 * callbacks that the caller sets. Category rows are filled here with icon, name, spend count and
 * total. Holders tag their views with themselves, so a click listener shared by all category rows
 * can reach the tapped row's CategoryData.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.CategoryData;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CategoryAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
{
	private static final String TAG = CategoryAdapterRecycler.class.getSimpleName();
	/**
	 * Callbacks that own the chart, footer and header views. The adapter only asks them to build
	 * or refresh those views.
	 */
	private PieChartCreator mPieChartCreator;
	private FooterViewCreator mFooterViewCreator;
    private HeaderViewCreator mHeaderViewCreator;
	/**
	 * Row source: each item's type decides its view type, 0 for a category, 1 for the graph, 2 for
	 * the header, 3 for the footer.
	 */
	public ArrayList<CategoryData> mItems;

	public Context context;
	public Activity mActivity;

	public NumberFormat nf;
	public NumberFormat nf2;
	public View.OnClickListener mClickListener;
	private String uncategorized;

	private int greyColor;
	private int redColor;

	public CategoryAdapterRecycler(Activity activity, ArrayList<CategoryData> items, View.OnClickListener listener)
	{
		mActivity = activity;
		context = activity;
		mItems = items;
		mClickListener = listener;

		// Localized label compared against each category's name to single out the uncategorized
		// entry.
		uncategorized = activity.getString(R.string.uncategorized);
		nf = WalnutApp.getInstance().getCurrencyNumberFormat();
		// Absolute currency format, used for category totals so amounts show without a sign.
		nf2 = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
		greyColor = ContextCompat.getColor(activity, R.color.info_text_color);
		redColor = ContextCompat.getColor(activity, R.color.red);
	}

	@Override
	public int getItemCount()
	{
		return mItems.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// The item's type field picks which holder onCreateViewHolder builds.
		return mItems.get(position).type;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (holder instanceof CategoryHolder)
		{
			CategoryHolder catHolder = (CategoryHolder) holder;
			CategoryData categoryData = mItems.get(position);
			// The data is kept on the holder so a click handler reading the view tag gets this
			// row's category.
			catHolder.categoryData  = categoryData;
			// Without categoryInfo, the icon and name keep whatever a recycled row showed before.
			// Only the count and amount below are rewritten.
			if(categoryData.categoryInfo != null)
			{
				catHolder.catImg.setImageDrawable(categoryData.categoryInfo.getDrawableFilled(mActivity));
				// The uncategorized entry shows its spend count in red, and every other category
				// in grey. The name comes from categoryInfo either way.
				if(TextUtils.equals(categoryData.categoryName, uncategorized))
				{
					catHolder.catName.setText(categoryData.categoryInfo.getCategoryName());
					catHolder.catSpends.setTextColor(redColor);
				}
				else
				{
					catHolder.catName.setText(categoryData.categoryInfo.getCategoryName());
					catHolder.catSpends.setTextColor(greyColor);
				}
			}
			// Singular only for exactly one, so 1 gives "1 Spend" while 0 and 3 give "0 Spends"
			// and "3 Spends".
			catHolder.catSpends.setText(categoryData.noOfSpends + " " + ((categoryData.noOfSpends == 1) ? "Spend" : "Spends"));
			catHolder.catAmount.setText(nf2.format(categoryData.spendsTotal));
		}
		else if (holder instanceof GraphHolder)
		{
			// Graph, header and footer rows are rebuilt by their creators on bind. With no creator
			// set, the row is left as it is.
			if(mPieChartCreator != null)
				mPieChartCreator.refreshPieChartView();
		}
        else if (holder instanceof FooterViewHolder)
        {
            if(mFooterViewCreator != null)
                mFooterViewCreator.refreshView();
        }
        else if (holder instanceof HeaderViewHolder)
        {
            if(mHeaderViewCreator != null)
                mHeaderViewCreator.refreshView();
        }
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		switch(viewType)
		{
			case 1: // graph
				// A graph item with no chart creator gets a blank placeholder row, so the list
				// still lays out.
				if (mPieChartCreator != null)
					return new GraphHolder(mPieChartCreator.getPieChartView(parent));
				else
					return new VoidHolder(new View(parent.getContext()));
            // Header and footer rows call their creator directly, so it must be set before any
            // such item is shown.
            case 2: // header
				return new HeaderViewHolder(mHeaderViewCreator.getView(parent));
            case 3: // footer
				return new FooterViewHolder(mFooterViewCreator.getView(parent));
			case 0: // category entry
				return new CategoryHolder(LayoutInflater.from(mActivity).inflate(R.layout.category_views_recycler,
                        parent, false), mClickListener);
			// Unknown types become blank placeholder rows.
			default:
				return new VoidHolder(new View(parent.getContext()));
		}
	}

	public static class CategoryHolder extends RecyclerView.ViewHolder
	{
		public CategoryData categoryData;
		private ImageView catImg;
		private TextView catName;
		private TextView catAmount;
		private TextView catSpends;
		private ImageView catArrow;

		public CategoryHolder(View v, View.OnClickListener clickListener)
		{
			super(v);
			catImg = (ImageView) v.findViewById(R.id.catImg);
			catArrow = (ImageView) v.findViewById(R.id.catArrow);
			catName = (TextView) v.findViewById(R.id.catName);
			catAmount = (TextView) v.findViewById(R.id.catAmount);
			catSpends = (TextView) v.findViewById(R.id.catSpends);

			// With a null listener the row is not clickable. The tag is set either way.
			if (clickListener != null)
				v.setOnClickListener(clickListener);

			v.setTag(this);
		}
	}

	public static class GraphHolder extends RecyclerView.ViewHolder
	{
		public GraphHolder(View v)
		{
			super(v);
			v.setTag(this);
		}
	}

    public static class FooterViewHolder extends RecyclerView.ViewHolder
    {
        public FooterViewHolder(View v)
        {
            super(v);
            v.setTag(this);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public HeaderViewHolder(View v)
        {
            super(v);
            v.setTag(this);
        }
    }

	public static class VoidHolder extends RecyclerView.ViewHolder
	{
		public VoidHolder(View v)
		{
			super(v);
			v.setTag(this);
		}
	}

	public void setPieChartCreator(PieChartCreator pieChartCreator)
	{
		mPieChartCreator = pieChartCreator;
	}

    public void setFooterViewCreator(FooterViewCreator footerViewCreator)
    {
        mFooterViewCreator = footerViewCreator;
    }

    public void setHeaderViewCreator(HeaderViewCreator headerViewCreator)
    {
        mHeaderViewCreator = headerViewCreator;
    }

	public interface PieChartCreator 
	{
		void refreshPieChartView();
		View getPieChartView(ViewGroup container);
		/**
		 * Part of the interface for callers, but the adapter itself never calls it.
		 */
		void setForceRefresh();
	}

    public interface FooterViewCreator
    {
        void refreshView();
        View getView(ViewGroup container);
    }

    public interface HeaderViewCreator
    {
        void refreshView();
        View getView(ViewGroup container);
    }
}
