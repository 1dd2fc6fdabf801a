package com.syvimex.home;

class Home$12 extends Home.TimedPageTask {
    final Home home;

    Home$12(Home home, int index) {
        home.super(index);
        this.home = home;
    }

    @Override
    public void run() {
        // Reloads the page at the index captured when the task was made.
        home.reloadPage(this.index);
    }
}
