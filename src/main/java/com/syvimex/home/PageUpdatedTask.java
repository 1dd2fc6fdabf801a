/*
 * Uses one index in two roles: as a page index for the home manager, and as the ohaId that
 * identifies the web fragment showing that page.
 */
package com.syvimex.home;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

class PageUpdatedTask extends Home.TimedPageTask {
    final Home home;

    PageUpdatedTask(Home home, int index) {
        home.super(index);
        this.home = home;
    }

    @Override
    public void run() {
        // Marks the page updated and refreshes it, then clears pageUpdating on the web fragment
        // whose ohaId equals this index.
        int index = this.index;
        home.homeManager.pageProvider.getModelName(index);
        home.homeManager.markPageUpdated(index);
        home.homeManager.refreshPage(index);
        int size = home.fragments.size();
        int i = 0;
        android.support.v4.app.Fragment fragment;
        FragmentOhaWebCtrl webCtrl = null;
        while(i < size) {
            fragment = home.fragments.get(i);
            // The exact class name is compared, so subclasses of FragmentOhaWebCtrl are skipped.
            if(fragment.getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl")) {
                webCtrl = (FragmentOhaWebCtrl)fragment;
                if(index == webCtrl.ohaId) {
                    break;
                }
            }
            
            ++i;
        }
        
        // i equals size only when no fragment matched. webCtrl may then hold a non-matching
        // fragment, so it is used only after a break.
        if(i != size) {
            webCtrl.pageUpdating = false;
        }
    }
}
