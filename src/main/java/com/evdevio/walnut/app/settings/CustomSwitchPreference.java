/*
 * A switch preference that keeps the standard androidx behaviour and only restyles its row on each
 * bind: a 14sp title with a small bottom padding and an 11sp summary, the same sizes
 * DisabledPreference applies.
 */
package com.evdevio.walnut.app.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceViewHolder;

import com.evdevio.walnut.app.utility.AppUtils;

public class CustomSwitchPreference extends SwitchPreference {
    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs after super so these sizes and padding override whatever the default binding set.
        super.onBindViewHolder(holder);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The arguments here are the value first and the context second, the reverse order of the
        // helper DisabledPreference calls.
        title.setPadding(0, 0, 0, Math.round(AppUtils.dpToPx(4, getContext())));

        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    }
}
