// Stand-in for the Upswing SDK's push-token registration (one.upswing.sdk.ui): keeps the device's token in the
// SDK's store (key "firebase_token"); a failure is only logged.
package one.upswing.sdk.ui;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import one.upswing.sdk.util.SharedPreferenceStore;

public class GroupEditEffect implements Function1<GroupEditEvent, Unit> {

    private final Activity activity;

    public GroupEditEffect(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(GroupEditEvent event) {
        if (event instanceof GroupEditEvent.TokenReceived) {
            SharedPreferenceStore store = SharedPreferenceStore.getOrCreate(new WeakReference<>(activity));
            store.putString("firebase_token", ((GroupEditEvent.TokenReceived) event).token);
        } else if (event instanceof GroupEditEvent.SelectMembersResult) {
            Log.w("UpswingSdk", "no push token", ((GroupEditEvent.SelectMembersResult) event).error);
        }
        return Unit.INSTANCE;
    }
}
