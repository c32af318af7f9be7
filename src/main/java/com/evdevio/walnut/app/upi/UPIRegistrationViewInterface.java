/*
 * Declares three no-argument callbacks: act, be shown, and be hidden.
 */
package com.evdevio.walnut.app.upi;

public interface UPIRegistrationViewInterface {
    void onAction();

    void onShow();

    void onHide();
}
