/*
 * Shows or hides the current page as one step that showContent posts to the main thread; the show
 * flag picks the direction.
 */
package com.syvimex.home;

import android.view.View;

class ContentVisibilityTask extends Home.TimedPageTask {
    final Home home;

    ContentVisibilityTask(Home home, boolean show) {
        home.super(show);
        this.home = home;
    }

    @Override
    public void run() {
        // Showing resumes the content before revealing it; hiding hides first, then pauses.
        if(this.show) {
            home.contentView.onResume();
            home.setCoverVisible(false);
            home.pageContainer.setVisibility(View.VISIBLE);
            home.onContentShown();
        }
        else {
            home.pageContainer.setVisibility(View.INVISIBLE);
            home.contentView.onPause();
            home.setCoverVisible(true);
            if(!AppConfig.sessionValid) {
                // Without a valid session, hiding clears the run's active flag; showing sets it
                // again from the run's enabled state in onContentShown.
                home.setActive(false);
            }
        }
    }
}
