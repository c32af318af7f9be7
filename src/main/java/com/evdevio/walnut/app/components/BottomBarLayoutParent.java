/*
 * Callback contract a bottom bar tab uses to reach its host: asking for a tab to be shown, reading
 * and setting a shared "something showing" flag, handing over RxJava Disposables, and looking up
 * names.
 */
package com.evdevio.walnut.app.components;

import android.view.View;

public interface BottomBarLayoutParent {
    void lockUnlockClicked();
    View.OnClickListener onProfileBarClicked();
    void requestToShowTab(int tabId, CreditTabPosition position);
    boolean isSomethingShowing();
    void setSomethingShowing(boolean somethingShowing);
    void addToDisposable(io.reactivex.disposables.Disposable disposable);
    String getUserDisplayName();
    String getParentSimpleName();
}
