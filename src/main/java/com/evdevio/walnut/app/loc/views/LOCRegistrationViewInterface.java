/*
 * Contract for one step view that a host activity shows, drives through its action button and
 * lifecycle, refreshes with a loan application, and forwards state and activity results to.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evdevio.walnut.app.loc.components.LoanApplication;

public interface LOCRegistrationViewInterface
{
  View GetView();
  void OnAction();
  void OnShow();
  void OnHide();
  void OnDestroy();
  void OnRefresh(LoanApplication loanApplication, Intent intent);

  void saveState(Bundle outState);
  void restoreState(Bundle savedInstanceState);

  void onActivityResult(int requestCode, int resultCode, Intent data);
}
