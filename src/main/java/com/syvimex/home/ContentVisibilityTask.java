package com.syvimex.home;

class ContentVisibilityTask extends Home.TimedPageTask {
    final Home home;

    ContentVisibilityTask(Home home, boolean show) {
        home.super(show);
        this.home = home;
    }

    @Override
    public void run() {
        // Showing resumes the content before revealing it; hiding hides first, then pauses. 0 and
        // 4 are View.VISIBLE and View.INVISIBLE.
        if(this.show) {
            home.contentView.onResume();
            home.setCoverVisible(false);
            home.pageContainer.setVisibility(0);
            home.onContentShown();
        }
        else {
            home.pageContainer.setVisibility(4);
            home.contentView.onPause();
            home.setCoverVisible(true);
            if(!AppConfig.sessionValid) {
                home.setActive(false);
            }
        }
    }
}
