package com.evdevio.walnut.app.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.g_2;

import com.evdevio.walnut.app.utility.AppUtils;

import text.TextUtils2;

import callbacks.TitleSummaryCallback;

/**
 * The row is disabled unless setReason(1) was called. With the default reason 0, it also shows the
 * backup toast on click.
 */
public class DisabledPreference extends Preference {
    public boolean disabledFlag = false;
    public int disabledReason = 0;

    public DisabledPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Walks every descendant, because enabling a ViewGroup does not change its children.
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
    public final void B(g_2 holder) {
        super.B(holder);
        TextView title = (TextView) holder.t(android.R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setPadding(0, 0, 0, Math.round(AppUtils.dpToPx(4, u)));
        TextView summary = (TextView) holder.t(android.R.id.summary);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        TextUtils2.apply(u, new TitleSummaryCallback(title, summary));

        // Enabled only when w() holds and the reason is 1.
        boolean enabled = w() && disabledFlag;
        setEnabledRecursively(holder.u, enabled);
    }

    @Override
    public final void C() {
        //Handle toast based on the reason
        if (disabledReason == 0) {
            // Reasons 0 and 2 each have a message. Reason 1 and any other value show nothing.
            Toast.makeText(u, u.getString(R.string.disable_backup_preference), Toast.LENGTH_SHORT).show();
        } else if (disabledReason == 2) {
            Toast.makeText(u, u.getString(R.string.back_up_already_deleted), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only 1 enables the row. Every other value, including unknown ones, disables it.
     */
    public final void setReason(int reason) {
        this.disabledReason = reason;
        if (reason == 1) {
            disabledFlag = true;
        } else {
            disabledFlag = false;
        }
        x();
    }
}
