/*
 * Increments two launch counters kept in homeLayout's shared preferences each time this runs while
 * the transaction list is attached to a window. When a counter reaches its target (5 for spends, 3
 * for home), homeLayout is asked to show a tap-target hint instead.
 */
package com.evdevio.walnut.app;

class HomeLayoutLaunchCountRunnable implements Runnable {
    HomeLayoutLaunchCountRunnable(HomeLayout homeLayout) {
        this.homeLayout = homeLayout;
    }

    private final HomeLayout homeLayout;

    @Override
    public void run() {
        //check for TapTarget markers
        if(!homeLayout.mTxnListView.isAttachedToWindow()) return;

        int launchCount = homeLayout.sp.getInt("Pref-SpendsLayoutLaunchCount", 0);
        ++launchCount;
        // Example: a stored 4 becomes 5, so the hint is shown and 5 is not written here. Any other
        // value, such as 0 becoming 1, is stored.
        if(launchCount == 5) {
            homeLayout.showCatImgTapTarget(launchCount);
        } else {
            homeLayout.sp.edit().putInt("Pref-SpendsLayoutLaunchCount", launchCount).apply();
        }

        launchCount = homeLayout.sp.getInt("Pref-HomeLayoutLaunchCount", 0);
        ++launchCount;
        if(launchCount == 3) {
            homeLayout.showChartScreenTapTarget(launchCount);
        } else {
            homeLayout.sp.edit().putInt("Pref-HomeLayoutLaunchCount", launchCount).apply();
        }
    }
}
