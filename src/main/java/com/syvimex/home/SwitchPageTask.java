/*
 * Moves the pager to index when the tab adapter shows another tab. Only when index is already
 * current is it stored as Home's currentPageIndex. Exceptions are printed and logged.
 */
package com.syvimex.home;

import android.util.Log;

class SwitchPageTask extends Home.TimedPageTask {
    final Home home;

    SwitchPageTask(Home home, int index) {
        home.super(index);
        this.home = home;
    }

    @Override
    public void run() {
    	try {
            if(home.tabAdapter.getCurrentIndex() != index) {
                home.viewPager.setCurrentItem(index);
                return;
            }

            home.currentPageIndex = index;
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.i("home", "home.SwitchPage().Exception:" + e.toString());
        }
    }
}
