/*
 * Callbacks a registration step view uses to reach the screen that hosts it.
 */
package com.evdevio.walnut.app.loc.views;

import io.reactivex.disposables.Disposable;

public interface LOCRegistrationParentInterface
{
  void OnActionDone();
  void ShowActionText(boolean show, String text);
  void EnableActionText(boolean enable);
  void AddToDisposable(Disposable disposable);
}
