/*
 * A preference row whose look and click behaviour follow a reason code set from outside.
 * setEnabledAppearance stores the reason, derives mEnabledAppearance from it and calls
 * notifyChanged so the row is bound again. onBindView then resizes the title and summary and
 * enables or greys out the whole view tree, and onClick picks a toast from the same reason.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;

/**
 * The row looks disabled unless setEnabledAppearance(1) was called. With the default reason 0, it
 * also shows the backup toast on click.
 */
public class DisabledPreference extends Preference {
    public boolean mEnabledAppearance = false;
    /**
     * Reason 1 gives the enabled look; 0 and 2 each have their own toast, and any other value
     * gives neither.
     */
    public int disabledReason = 0;

    public DisabledPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the flag to v and then, depth first, to every descendant, so the title, summary and
     * any widget in the row change together rather than only the outer view.
     */
    public static void setEnabledRecursively(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursively(vg.getChildAt(i), enabled);
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setPadding(0, 0, 0, Math.round(Util.dpToPx(getContext(), 4)));
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

        // Enabled only when isEnabled() holds and the reason is 1.
        boolean enabled = isEnabled() && mEnabledAppearance;
        setEnabledRecursively(view, enabled);
    }

    @Override
    protected void onClick() {
        //Handle toast based on the reason
        if (disabledReason == 0) {
            Toast.makeText(getContext(), getContext().getString(R.string.disable_backup_preference), Toast.LENGTH_SHORT).show();
        } else if (disabledReason == 2) {
            // Reasons other than 0 and 2, including 1 for an enabled row, show no toast at all.
            Toast.makeText(getContext(), getContext().getString(R.string.back_up_already_deleted), Toast.LENGTH_SHORT).show();
        }
    }

    public final void setEnabledAppearance(int reason) {
        this.disabledReason = reason;
        if (reason == 1) {
            mEnabledAppearance = true;
        } else {
            mEnabledAppearance = false;
        }
        // Asks the list to bind this row again, so onBindView re-reads mEnabledAppearance; without
        // it the new look would only appear at the next bind.
        notifyChanged();
    }
}
