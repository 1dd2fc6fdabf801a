/*
 * Opens the page at index in the home manager's page list using its pageId, and does nothing when
 * index is past the end of the list.
 */
package com.syvimex.home;

class OpenPageTask extends Home.TimedPageTask {
    final Home home;

    OpenPageTask(Home home, int index) {
        home.super(index);
        this.home = home;
    }

    @Override
    public void run() {
        int index = this.index;
        if(index >= home.homeManager.pages.size()) {
            return;
        }

        int pageId = home.homeManager.pages.get(index).pageId;
        home.openPage(index, pageId);
    }
}
