/*
 * Shows bank branch search results in a RecyclerView, one card per branch with its bank, branch,
 * IFSC code, city, state and address. The adapter is built only through getSearchInstance, which
 * fixes the view type at 2 so every row is inflated as a bank card. Each card keeps the bank it
 * shows and hands the same click listener to every row. The listener finds the bank through the
 * view's tag. Filtering is not done here: the caller supplies a Filter, and getFilter returns it.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearchObject;
import com.evdevio.walnut.app.R;

import java.util.ArrayList;

public class BankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
	private static final String TAG = BankAdapter.class.getSimpleName();
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * View type reported for every row. Only 2 produces bank cards, and any other value, including
	 * this default of 1, produces blank VoidHolder rows.
	 */
	private int mAdapterType = 1;
	private ArrayList<WalnutMIfscSearchObject> mBanks;
	private View.OnClickListener mListener;
	private Filter mSearchFilter;

	private BankAdapter(Context context, int type, ArrayList<WalnutMIfscSearchObject> banks, View.OnClickListener listener)
	{
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mBanks = banks;
		mAdapterType = type;
		mListener = listener;
	}

	public static BankAdapter getSearchInstance(Context context, ArrayList<WalnutMIfscSearchObject> banks, View.OnClickListener listener)
	{
		// Type 2 is what makes onCreateViewHolder inflate bank_views rows, not blank placeholders.
		return new BankAdapter(context, 2, banks, listener);
	}

	public class BankHolder extends RecyclerView.ViewHolder
	{
		public WalnutMIfscSearchObject bank;
		TextView name;
		TextView branch;
		TextView ifsc;
		TextView city;
		TextView state;
		TextView address;

		public BankHolder(View v, View.OnClickListener listener)
		{
			super(v);
			name = (TextView) v.findViewById(R.id.tvName);
			branch = (TextView) v.findViewById(R.id.tvBranch);
			ifsc = (TextView) v.findViewById(R.id.tvIfsc);
			city = (TextView) v.findViewById(R.id.tvCity);
			state = (TextView) v.findViewById(R.id.tvState);
			address = (TextView) v.findViewById(R.id.tvAddress);
			v.setOnClickListener(listener);
			// The view carries its holder as tag, so the shared click listener can read
			// holder.bank for whichever row was tapped.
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

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (holder instanceof BankHolder)
		{
			BankHolder bankHolder = (BankHolder)holder;
			// The bank is stored on the holder at each bind, because recycled holders move between
			// positions and the click handler must see the current one.
			bankHolder.bank = mBanks.get(position);
			bankHolder.name.setText(bankHolder.bank.getBank());
			// Branch and state are joined with " - ", so branch "X" in state "Y" shows as "X - Y".
			bankHolder.branch.setText(bankHolder.bank.getBranch() + " - " + bankHolder.bank.getState());
			bankHolder.ifsc.setText(bankHolder.bank.getIfsc());
			bankHolder.city.setText(bankHolder.bank.getCity());
			bankHolder.state.setText(bankHolder.bank.getState());
			bankHolder.address.setText(bankHolder.bank.getAddress());
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Type 2 gets a real bank card. Anything else gets an empty plain View, which binding then
		// leaves untouched.
		if (viewType == 2)
			return new BankHolder(mInflater.inflate(R.layout.bank_views, parent, false), mListener);
		else
			return new VoidHolder(new View(mContext));
	}

	@Override
	public int getItemCount()
	{
		return mBanks.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// Every position reports the same type, so all rows are one kind.
		return mAdapterType;
	}

	@Override
	public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
	{
		// Delegates unchanged to the base adapter.
		super.registerAdapterDataObserver(observer);
	}

	public void setSearchFilter(Filter filter)
	{
		mSearchFilter = filter;
	}

	@Override
	public Filter getFilter()
	{
		// Returns null until setSearchFilter has been called.
		return mSearchFilter;
	}
}
