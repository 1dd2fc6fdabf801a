/*
 * Callback reporting progress, with a flag saying whether the length is determinate.
 */
package com.syvimex.OHA.WebCtrl;

public interface ProgressListener {

	void onProgress(boolean isDeterminate, int length);
}
