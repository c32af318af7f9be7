/*
 * Declares four callbacks: set or enable an action text, go back, and report completion.
 */
package com.evdevio.walnut.app.upi;

public interface UPIRegistrationParentViewInterface {
    void setActionText(String actionText);

    void enableActionText(boolean toEnable);

    void requestToGoBack();

    void onActionDone();
}
