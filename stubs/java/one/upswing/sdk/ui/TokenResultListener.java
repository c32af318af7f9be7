// Stand-in for the Upswing SDK's listener on Firebase's token task (one.upswing.sdk.ui): hands the token, or
// the failure, to the registration it was given.
package one.upswing.sdk.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class TokenResultListener implements OnCompleteListener<String> {

    private final int requestId;
    private final Function1<GroupEditEvent, Unit> handler;

    public TokenResultListener(int requestId, Function1<GroupEditEvent, Unit> handler) {
        this.requestId = requestId;
        this.handler = handler;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            handler.invoke(new GroupEditEvent.TokenReceived(task.getResult()));
        } else {
            handler.invoke(new GroupEditEvent.SelectMembersResult(task.getException()));
        }
    }
}
