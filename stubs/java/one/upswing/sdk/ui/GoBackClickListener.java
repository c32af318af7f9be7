// Stand-in for the Upswing SDK's go-back listener of its no-network sheet (one.upswing.sdk.ui): closes the sheet
// and the SDK's screen.
package one.upswing.sdk.ui;

import android.app.Activity;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class GoBackClickListener implements View.OnClickListener {

    private final BottomSheetDialog dialog;
    private final Activity activity;

    public GoBackClickListener(BottomSheetDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        activity.finish();
    }
}
