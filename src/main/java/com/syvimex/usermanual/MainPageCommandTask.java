package com.syvimex.usermanual;

/**
 * Waits until the manual page has finished loading, then runs the task's command on it.
 */
class MainPageCommandTask extends fra_user_manual_main.HideBlocksTask {
    final fra_user_manual_main owner;

    MainPageCommandTask(fra_user_manual_main owner, String taskName, String[] taskArgs) {
        // The superclass is an inner class, so owner supplies its enclosing instance.
        owner.super(taskName, taskArgs);
        this.owner=owner;
    }

    @Override
    public void run() {
        // Blocks the calling thread for 2 s, then polls every 200 ms. Any exception, including
        // interruption, ends the task without running the command.
        try {
            Thread.sleep(2000);
                while (owner.webViewCtrl.isPageFinished()==false)
                    Thread.sleep(200);
            if(owner.webViewCtrl!=null) {
                owner.webViewCtrl.runJavaCmd(taskName, taskArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
