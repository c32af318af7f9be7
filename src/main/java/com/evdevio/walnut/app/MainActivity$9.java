/*
 * Dialog button handler that reads an address from the vpaTxtBox field and, if the field is not
 * empty, calls UPIApi.blockVpa with the stored default VPA's virtual address and that text. The
 * response or error text is logged and shown in a toast, and completion is only logged. An empty
 * field shows a warning toast instead.
 */
package com.evdevio.walnut.app;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.upi.UPIApi;

class MainActivity$9 implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    MainActivity$9(MainActivity mainActivity, View view) {
        this.mainActivity = mainActivity;
        this.view = view;
    }

    final View view;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!TextUtils.isEmpty(((EditText) view.findViewById(R.id.vpaTxtBox)).getText().toString())) {
            // The default VPA comes from the app database helper and is passed first, followed by
            // the typed address.
            UPIApi.blockVpa(mainActivity, mainActivity.mWalnutApp.getDbHelper().getDefaultVpa().getVirtualAddress(),
                    ((EditText) view.findViewById(R.id.vpaTxtBox)).getText().toString())
                    .subscribe(
                            upiResponse -> {

                                Log.d(MainActivity.TAG, "upiResponse = " + upiResponse.toPrettyString());
                                Toast.makeText(this.mainActivity, upiResponse.toPrettyString(), Toast.LENGTH_SHORT).show();

                            },
                            throwable -> {

                                Log.d(MainActivity.TAG, "throwable = " + throwable.getMessage());
                                // Uses the localized message when there is one, otherwise the
                                // error's toString, so the toast always has text.
                                Toast.makeText(this.mainActivity, throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage() : throwable.toString(), Toast.LENGTH_SHORT).show();

                            },
                            () -> {
                                Log.d(MainActivity.TAG, "onComplete");
                            }
                    );
        } else {
            Toast.makeText(mainActivity, "Cannot keep this empty ", Toast.LENGTH_SHORT).show();
        }
    }
}
