// Stand-in for the Upswing SDK's retry listener of its no-network sheet (one.upswing.sdk.ui): closes the sheet
// and starts the SDK's screen again.
package one.upswing.sdk.ui;

import android.app.Activity;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class RetryClickListener implements View.OnClickListener {

    private final BottomSheetDialog dialog;
    private final Activity activity;

    public RetryClickListener(BottomSheetDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        activity.recreate();
    }
}
