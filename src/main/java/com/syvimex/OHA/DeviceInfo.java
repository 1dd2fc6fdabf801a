package com.syvimex.OHA;

/**
 * Defaults until set: model "NA", disabled, version "old" and no serial.
 */
public class DeviceInfo
{
	public String model = "NA";
	public boolean enabled = false;
	public String version = "old";
	public String serial = null;
}
