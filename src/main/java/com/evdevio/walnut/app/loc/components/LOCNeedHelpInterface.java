/*
 * Callback set of four no-argument hooks: action, show, hide, destroy.
 */
package com.evdevio.walnut.app.loc.components;

public interface LOCNeedHelpInterface {
    void OnAction();
    void OnShow();
    void OnHide();
    void OnDestroy();
}
