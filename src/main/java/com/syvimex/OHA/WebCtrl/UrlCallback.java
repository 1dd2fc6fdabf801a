/*
 * Callback pair reporting when loading of a given URL starts and ends.
 */
package com.syvimex.OHA.WebCtrl;

public interface UrlCallback {

	void onUrlStart(String url);
	void onUrlEnd(String url);
}
