/*
 * Callback interface whose implementer opens a session from account, password and key, and
 * receives user selection events, saved connection records, load results and update values.
 */
package com.syvimex.OHA;

import java.util.ArrayList;

public interface ApiCallback
{
	PageInfo createSession(String account, String passwd, String key);

	void onFinish();

	void onSelect(int pos, boolean longClick);

	void onToggle(int pos, boolean checked, boolean longClick);

	void onRecordSaved(String account, String passwd, String key, String domain, String port, String protocol, String type, String proxy);

	void onLoadError(String msg, boolean isSevere, Exception e);

	void onListLoaded(boolean isSuccess, ArrayList<ItemInfo> al);

	void onUpdate(int value, boolean isValid);
}
