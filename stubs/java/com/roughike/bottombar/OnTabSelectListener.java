// Stand-in for roughike BottomBar's (v2) OnTabSelectListener: told when another tab becomes selected.
package com.roughike.bottombar;

public interface OnTabSelectListener {

    void onTabSelected(int tabId);
}
