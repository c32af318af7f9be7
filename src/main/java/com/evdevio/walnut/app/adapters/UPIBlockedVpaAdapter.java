/*
 * Lists blocked UPI payment addresses, with an optional unblock button on each row. Each
 * VPAHolder's constructor reads the unblock listener, so addUnblockClickListener must run before
 * holders are created; without a listener the button is hidden. The button and the row are tagged
 * with the holder, whose instrument field is set on bind, so the listener can find which address
 * to unblock.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;

import java.util.ArrayList;

public class UPIBlockedVpaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<UPIInstrument> mVpaList;
    private View.OnClickListener mUnblockClickListener;

    public UPIBlockedVpaAdapter(Context context, ArrayList<UPIInstrument> list) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mVpaList = list;
    }

    public void addUnblockClickListener(View.OnClickListener listener) {
        mUnblockClickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VPAHolder) {
            VPAHolder vpaHolder = (VPAHolder) holder;
            vpaHolder.instrument = mVpaList.get(position);

            // The instrument's name is preferred; when it is null or empty, the VPA name is shown
            // instead. The second line always shows the full address.
            String displayName = vpaHolder.instrument.getName();
            if (TextUtils.isEmpty(displayName)) displayName = vpaHolder.instrument.getVpaName();

            vpaHolder.name.setText(displayName);
            vpaHolder.vpa.setText(vpaHolder.instrument.getVpa());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.upi_blocked_vpa_row, parent, false);
        return new VPAHolder(view);
    }

    @Override
    public int getItemCount() {
        return mVpaList.size();
    }

    public class VPAHolder extends RecyclerView.ViewHolder {

        public TextView name, vpa;
        public ImageView unblock;
        public UPIInstrument instrument;

        public VPAHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.vpa_name);
            vpa = (TextView) v.findViewById(R.id.vpa);
            unblock = (ImageView) v.findViewById(R.id.unblock);
            // The tag is set whether or not a listener exists, so the holder is reachable from the
            // button in either case.
            unblock.setTag(this);
            if (mUnblockClickListener != null) {
                unblock.setOnClickListener(mUnblockClickListener);
                unblock.setVisibility(View.VISIBLE);
            } else {
                unblock.setVisibility(View.GONE);
            }
            v.setTag(this);
        }
    }
}
