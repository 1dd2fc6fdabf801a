/*
 * Resizes and repositions mainWebView according to the bodySize prefix held by FragmentOhaWebCtrl.
 * "full" restores the saved mMarginsParams, while "corner" and the four bar modes compute new
 * margins from bodyHeight, webTop, webLeft, webRight and the percentage mnResizeCmd. Each mode
 * also sets isResizeMode and fullSizeLayout, and "full" and "bottomBar" also move rlErrorLayout.
 * Nothing is applied until mMarginsParams has been set on the controller; before that, the command
 * string may be kept in strBodySizeCommand.
 */
package com.syvimex.OHA.WebCtrl;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvimex.home.AppConfig;

class ApplyMarginsTask extends FragmentOhaWebCtrl.BaseWebTask
{
    /**
     * Controller whose views, saved margins and layout flags this task reads and writes.
     */
    final FragmentOhaWebCtrl webCtrl;

    /**
     * ctrl.super binds the inner BaseWebTask to ctrl as its enclosing instance; ctrl is also kept
     * in webCtrl for run().
     */
    ApplyMarginsTask(FragmentOhaWebCtrl ctrl, String url, boolean keep) {
        ctrl.super(url, keep);
        this.webCtrl = ctrl;
    }

    public void run() {
        // The four margins read below come from this copy; if bodySize starts with none of the
        // known prefixes, they are set back unchanged.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(this.webCtrl.mainWebView.getLayoutParams());
        if (this.webCtrl.mMarginsParams == null) {
            if (AppConfig.showTips) {
                Log.e("webview", "bodySize_: mMarginsParams==null return");
            }

            // The command string is stored only when bValue is false; this branch changes no
            // layout.
            if (!this.bValue) {
                this.webCtrl.strBodySizeCommand = this.strValue;
            }

        } else {
            int leftMargin = params.leftMargin;
            int topMargin = params.topMargin;
            int rightMargin = params.rightMargin;
            int bottomMargin = params.bottomMargin;
            RelativeLayout.LayoutParams barParams;
            // indexOf(...) == 0 is a prefix test, so any bodySize beginning with "full" selects
            // this branch.
            if (this.webCtrl.bodySize.indexOf("full") == 0) {
                // With bValue set, full mode leaves the layout, the flags and the error bar
                // untouched.
                if (this.bValue) {
                    return;
                }

                leftMargin = this.webCtrl.mMarginsParams.leftMargin;
                topMargin = this.webCtrl.mMarginsParams.topMargin;
                rightMargin = this.webCtrl.mMarginsParams.rightMargin;
                bottomMargin = this.webCtrl.mMarginsParams.bottomMargin;
                this.webCtrl.isResizeMode = false;
                this.webCtrl.fullSizeLayout = false;
                barParams = (RelativeLayout.LayoutParams)this.webCtrl.rlErrorLayout.getLayoutParams();
                // The error bar's top margin goes to 0 and its bottom margin to the bar's own
                // height.
                barParams.setMargins(barParams.leftMargin, 0, barParams.rightMargin, barParams.height);
                this.webCtrl.rlErrorLayout.setLayoutParams(barParams);
            } else {
                if (this.webCtrl.bodySize.indexOf("corner") == 0) {
                    topMargin = this.webCtrl.bodyHeight * 8 / 10;
                    // rightMargin still holds the value from params here, because it is replaced
                    // only on the next line: a right margin of 100 gives a left margin of 80. The
                    // top margin is 80% of bodyHeight, so 1000 gives 800.
                    leftMargin = rightMargin * 8 / 10;
                    rightMargin = this.webCtrl.mMarginsParams.rightMargin;
                    bottomMargin = this.webCtrl.mMarginsParams.bottomMargin;
                    this.webCtrl.isResizeMode = true;
                    this.webCtrl.fullSizeLayout = true;
                } else if (this.webCtrl.bodySize.indexOf("bottomBar") == 0) {
                    if (AppConfig.showTips) {
                        Log.d("webview", "bodySize_:" + this.webCtrl.webLeft + ":" + this.webCtrl.webTop + ":" + this.webCtrl.webRight + ":" + this.webCtrl.bodyHeight);
                    }

                    // The top margin leaves mnResizeCmd percent of bodyHeight for the view:
                    // bodyHeight 1000 and mnResizeCmd 30 give 1000*70/100 = 700. Multiplying
                    // before dividing keeps integer division from rounding the percentage away.
                    topMargin = this.webCtrl.bodyHeight * (100 - this.webCtrl.mnResizeCmd) / 100;
                    leftMargin = this.webCtrl.mMarginsParams.leftMargin;
                    rightMargin = this.webCtrl.mMarginsParams.rightMargin;
                    bottomMargin = this.webCtrl.mMarginsParams.bottomMargin;
                    if (AppConfig.showTips) {
                        Log.d("webview", "bodySize_:" + leftMargin + ":" + topMargin + ":" + rightMargin + ":" + bottomMargin);
                    }

                    this.webCtrl.isResizeMode = true;
                    this.webCtrl.fullSizeLayout = true;
                    barParams = (RelativeLayout.LayoutParams)this.webCtrl.rlErrorLayout.getLayoutParams();
                    // Centres the error bar in the body height: with bodyHeight 1000 and a bar
                    // height of 100, the top margin is 450 and the bottom margin 600.
                    barParams.setMargins(barParams.leftMargin, this.webCtrl.bodyHeight / 2 - barParams.height / 2, barParams.rightMargin, this.webCtrl.bodyHeight / 2 + barParams.height);
                    this.webCtrl.rlErrorLayout.setLayoutParams(barParams);
                } else if (this.webCtrl.bodySize.indexOf("topBar") == 0) {
                    topMargin = this.webCtrl.webTop;
                    leftMargin = this.webCtrl.webLeft;
                    rightMargin = this.webCtrl.mMarginsParams.rightMargin;
                    // The bottom margin takes (100 - mnResizeCmd) percent of bodyHeight, so the
                    // view keeps mnResizeCmd percent of the height, starting at webTop.
                    bottomMargin = this.webCtrl.bodyHeight * (100 - this.webCtrl.mnResizeCmd) / 100;
                    this.webCtrl.isResizeMode = true;
                    this.webCtrl.fullSizeLayout = true;
                } else if (this.webCtrl.bodySize.indexOf("leftBar") == 0) {
                    topMargin = this.webCtrl.mMarginsParams.topMargin;
                    leftMargin = this.webCtrl.mMarginsParams.leftMargin;
                    // The right margin is a percentage of webRight: webRight 800 and mnResizeCmd
                    // 25 give 800*75/100 = 600.
                    rightMargin = this.webCtrl.webRight * (100 - this.webCtrl.mnResizeCmd) / 100;
                    bottomMargin = this.webCtrl.mMarginsParams.bottomMargin;
                    this.webCtrl.isResizeMode = true;
                    this.webCtrl.fullSizeLayout = true;
                } else if (this.webCtrl.bodySize.indexOf("rightBar") == 0) {
                    topMargin = this.webCtrl.webTop;
                    // The left margin uses the same webRight percentage that leftBar uses for its
                    // right margin.
                    leftMargin = this.webCtrl.webRight * (100 - this.webCtrl.mnResizeCmd) / 100;
                    rightMargin = this.webCtrl.mMarginsParams.rightMargin;
                    bottomMargin = this.webCtrl.mMarginsParams.bottomMargin;
                    this.webCtrl.isResizeMode = true;
                    this.webCtrl.fullSizeLayout = true;
                }
            }

            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            // The computed margins are wrapped in RelativeLayout.LayoutParams before being set on
            // mainWebView.
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(params);
            this.webCtrl.mainWebView.setLayoutParams(newParams);
        }
    }
}
