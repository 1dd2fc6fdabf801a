/*
 * Callbacks for cache start/end events and finished background downloads.
 */
package com.syvimex.OHA.WebCtrl;

public interface PageLoadListener {
    void onLoadingStopped();
    void onLoadingCancelled(boolean bCancelled);
    void onDownloadComplete();

    void onLoadingReset();
}
