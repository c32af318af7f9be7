/*
 * Lists the user's own UPI virtual addresses. Each row shows the address, a radio-style marker, a
 * progress spinner, an optional block/unblock action and an optional QR-code button. Row taps go
 * to the constructor's listener, but VPAHolder's constructor reads the action and QR listeners, so
 * addActionClickListener and addQRClickListener must be called before holders are created.
 * onBindViewHolder then picks each row's marker, colours and buttons from the address's selected,
 * in-progress, primary and status values. Each button and row is tagged with its holder, whose vpa
 * field holds the bound address.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.upi.Components.Vpa;

import java.util.ArrayList;

public class UPIVpaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<Vpa> mVpaList;
    private LayoutInflater mInflater;
    private View.OnClickListener mActionClickListener = null, mListener, mQrClickListener;
    private Typeface mNormalTypeface = null;

    public UPIVpaAdapter(Context context, ArrayList<Vpa> list, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mVpaList = list;
        mListener = listener;
    }

    public void addActionClickListener(View.OnClickListener listener) {
        mActionClickListener = listener;
    }

    public void addQRClickListener(View.OnClickListener listener) {
        mQrClickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VPAHolder) {
            VPAHolder vpaHolder = (VPAHolder) holder;
            vpaHolder.vpa = mVpaList.get(position);
            vpaHolder.name.setText(vpaHolder.vpa.getVirtualAddress());

            if (position == mVpaList.size() - 1) {
                vpaHolder.divider.setVisibility(View.GONE);
            } else {
                vpaHolder.divider.setVisibility(View.GONE);
            }

            if (mNormalTypeface == null) {
                mNormalTypeface = vpaHolder.name.getTypeface();
            }

            // Status 2 is a blocked address, status 0 an active one
            if (vpaHolder.vpa.isSelected()) {
                vpaHolder.selection.setBackgroundResource(R.drawable.radio_selected);
            } else {
                // An unselected blocked address gets its own marker, so it stands apart from an
                // unselected active one.
                if (vpaHolder.vpa.getStatus() == 2) {
                    vpaHolder.selection.setBackgroundResource(R.drawable.radio_blocked);
                } else {
                    vpaHolder.selection.setBackgroundResource(R.drawable.radio_unselected);
                }
            }

            if (vpaHolder.vpa.isInProgress()) {
                vpaHolder.progress.setVisibility(View.VISIBLE);
            } else {
                vpaHolder.progress.setVisibility(View.GONE);
            }

            // Blocked addresses get a grey name and the unblock icon, and active ones get the
            // expense colour and the block icon; both icons are tinted the same dark colour.
            if (vpaHolder.vpa.getStatus() == 2) {
                vpaHolder.name.setTextColor(ContextCompat.getColor(mContext, R.color.disabled_grey));
                vpaHolder.action.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_vpa_unblock));
                vpaHolder.action.setColorFilter(ContextCompat.getColor(mContext, R.color.status_bar_dark), PorterDuff.Mode.SRC_IN);
            } else if (vpaHolder.vpa.getStatus() == 0) {
                vpaHolder.name.setTextColor(ContextCompat.getColor(mContext, R.color.amount_expense));
                vpaHolder.action.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_vpa_block));
                vpaHolder.action.setColorFilter(ContextCompat.getColor(mContext, R.color.status_bar_dark), PorterDuff.Mode.SRC_IN);
            }

            // Primary addresses never show the action, so the primary address cannot be blocked
            // from this list. When no action listener exists, the button stays hidden, as the
            // constructor left it.
            if (mActionClickListener != null) {
                if (vpaHolder.vpa.isPrimary()) {
                    vpaHolder.action.setVisibility(View.GONE);
                } else {
                    vpaHolder.action.setVisibility(View.VISIBLE);
                }
            }

            // The QR button is offered only for active addresses, and only when a QR listener was
            // registered.
            if (mQrClickListener != null) {
                if (vpaHolder.vpa.getStatus() == 0)
                    vpaHolder.qrCode.setVisibility(View.VISIBLE);
                else
                    vpaHolder.qrCode.setVisibility(View.GONE);
            } else {
                vpaHolder.qrCode.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.upi_vpa_row, parent, false);
        return new VPAHolder(view, mListener);
    }

    @Override
    public int getItemCount() {
        return mVpaList.size();
    }

    public class VPAHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public ImageView selection, action, qrCode;
        public ProgressBar progress;
        public Vpa vpa;
        public View divider;

        public VPAHolder(View v, View.OnClickListener listener) {
            super(v);
            name = (TextView) v.findViewById(R.id.vpa);
            selection = (ImageView) v.findViewById(R.id.vpa_selection);
            action = (ImageView) v.findViewById(R.id.vpa_action);
            progress = (ProgressBar) v.findViewById(R.id.vpa_progress);
            qrCode = (ImageView) v.findViewById(R.id.qr_code);
            divider = v.findViewById(R.id.divider);

            qrCode.setTag(this);
            if (mQrClickListener != null) {
                qrCode.setOnClickListener(mQrClickListener);
                qrCode.setVisibility(View.VISIBLE);
            } else {
                qrCode.setVisibility(View.GONE);
            }

            // Only with a listener is the action tagged and shown, and onBindViewHolder later
            // hides it again for primary addresses.
            if (mActionClickListener != null) {
                action.setTag(this);
                action.setVisibility(View.VISIBLE);
                action.setOnClickListener(mActionClickListener);
            } else {
                action.setVisibility(View.GONE);
            }

            // The whole row uses the listener given to the adapter's constructor, and the row's
            // tag lets that listener reach the holder's vpa.
            v.setOnClickListener(listener);
            v.setTag(this);

        }
    }
}
