// Stand-in for roughike BottomBar's (v2) OnTabReselectListener: told when the selected tab is selected again.
package com.roughike.bottombar;

public interface OnTabReselectListener {

    void onTabReSelected(int tabId);
}
