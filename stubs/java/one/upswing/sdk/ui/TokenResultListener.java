// Stand-in for the Upswing SDK's listener on Firebase's instance-id task (one.upswing.sdk.ui): hands the token, or
// the failure, to the registration it was given.
package one.upswing.sdk.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class TokenResultListener implements OnCompleteListener<InstanceIdResult> {

    private final int requestId;
    private final Function1<GroupEditEvent, Unit> handler;

    public TokenResultListener(int requestId, Function1<GroupEditEvent, Unit> handler) {
        this.requestId = requestId;
        this.handler = handler;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (task.isSuccessful()) {
            handler.invoke(new GroupEditEvent.TokenReceived(task.getResult().getToken()));
        } else {
            handler.invoke(new GroupEditEvent.SelectMembersResult(task.getException()));
        }
    }
}
