package com.syvimex.OHA;

/**
 * One device page of the page table: which model and page it serves, where its config and
 * software (UI) come from, its version and titles.
 */
public class PageInfo
{
	public int pageId = -1;
	public String modelName = "";
	public String pageName = "";
	public String version = null;
	public String configUrl = "";
	public String softUrl = "";
	public String title = "";
	public String subtitle = "";
	public String longUrl = null;
	public String zipUrl = null;
	public String url = null;
	public boolean apiUiEnabled = false;
	public boolean locked = false;

	public PageInfo copy()
	{
		PageInfo info = new PageInfo();
		info.pageId = pageId;
		info.modelName = modelName;
		info.pageName = pageName;
		info.version = version;
		info.configUrl = configUrl;
		info.softUrl = softUrl;
		info.title = title;
		info.subtitle = subtitle;
		info.longUrl = longUrl;
		info.zipUrl = zipUrl;
		info.url = url;
		info.apiUiEnabled = apiUiEnabled;
		info.locked = locked;
		return info;
	}
}
