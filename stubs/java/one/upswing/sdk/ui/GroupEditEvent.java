// Stand-in for the Upswing SDK's push-token results (one.upswing.sdk.ui): the token Firebase gave, or why it
// gave none.
package one.upswing.sdk.ui;

public abstract class GroupEditEvent {

    private GroupEditEvent() {
    }

    /** Firebase gave no token. */
    public static final class SelectMembersResult extends GroupEditEvent {
        public final Exception error;

        public SelectMembersResult(Exception error) {
            this.error = error;
        }
    }

    /** The push token Firebase gave. */
    public static final class TokenReceived extends GroupEditEvent {
        public final String token;

        public TokenReceived(String token) {
            this.token = token;
        }
    }
}
