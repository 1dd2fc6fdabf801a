/*
 * Told the file name on success, or file name and error text on failure.
 */
package com.syvimex.OHA;

public interface DownloadListener2
{
	void onSuccess(String filename);
	void onError(String filename, String error);
}
