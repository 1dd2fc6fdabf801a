/*
 * Reloads the Home page at this task's index when run.
 */
package com.syvimex.home;

class ReloadPageTask extends Home.TimedPageTask {
    final Home home;

    ReloadPageTask(Home home, int index) {
        home.super(index);
        this.home = home;
    }

    @Override
    public void run() {
        home.reloadPage(this.index);
    }
}
