/*
 * Callback that receives a loaded page's URL and info, or an error code and text.
 */
package com.syvimex.OHA.WebCtrl;

import com.syvimex.OHA.PageInfo;

// Page loading event listener
public interface PageListener {
	void onPageReady(String url, PageInfo info);
	void onPageError(int error, String desc) throws Exception;
}
