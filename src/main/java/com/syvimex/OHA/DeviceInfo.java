package com.syvimex.OHA;

/**
 * Defaults until set: model "NA", disabled, version "old" and no serial.
 * UiVersionManager also keeps one UI version in it: date, lock and URL.
 */
public class DeviceInfo
{
	public String model = "NA";
	public boolean enabled = false;
	public String version = "old";
	public String serial = null;
	public String date = null;
	public boolean locked = false;
	public String url = null;
}
