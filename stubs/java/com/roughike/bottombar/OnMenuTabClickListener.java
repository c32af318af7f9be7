// Stand-in for roughike BottomBar's (v1) OnMenuTabClickListener: selection callbacks by menu item id.
package com.roughike.bottombar;

public interface OnMenuTabClickListener {

    void onMenuTabSelected(int menuItemId);

    void onMenuTabReSelected(int menuItemId);
}
