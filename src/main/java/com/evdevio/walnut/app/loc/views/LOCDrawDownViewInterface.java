/*
 * Callbacks a parent uses to drive one step's view and pass results.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Intent;

public interface LOCDrawDownViewInterface {
    void OnAction();
    void OnShow();
    void OnHide();
    void OnDestroy();
    void onActivityResult(int requestCode, int result, Intent data);
}
