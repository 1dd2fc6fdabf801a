package com.syvimex.home;

class SelectTabTask extends Home.TimedPageTask {
    final Home home;

    SelectTabTask(Home home, int index) {
        home.super(index);
        this.home = home;
    }

    @Override
    public void run() {
        // Clamps the index to the last item of the tab adapter and the pager adapter in turn. The
        // pager's children are only the attached pages, so they do not bound the index.
        if(index >= home.tabAdapter.getCount()) {
            index = home.tabAdapter.getCount() - 1;
        }

        if(index >= home.viewPager.getAdapter().getCount()) {
            index = home.viewPager.getAdapter().getCount() - 1;
        }
        
        if(home.tabAdapter.getCurrentIndex() != index) {
            home.viewPager.setCurrentItem(index);
        }
    }
}
