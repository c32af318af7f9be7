// Stand-in for the Upswing SDK's UpswingTheme (one.upswing.sdk.partner): the partner's theme mode for the SDK's screens.
package one.upswing.sdk.partner;

public enum UpswingTheme {
    LIGHT,
    DARK,
    SYSTEM
}
