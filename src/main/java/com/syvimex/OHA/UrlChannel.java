/*
 * Writes a URL to some target and reads back the stored URL.
 */
package com.syvimex.OHA;

public interface UrlChannel
{
	void writeUrl(String url) throws Exception;
	String readUrl();
}
