/*
 * Static settings shared by the USB host code: a log tag, the preference file and key names for
 * the saved attach state, and a debug flag copied from MassConfig.
 */
package com.syvimex.oha_api.usb;

import com.syvimex.oha_api.oMass.MassConfig;

public class UsbConstants
{
	static public String tag = "UsbHostCtrl";
	static public String prefsName = "UsbHostPref";
	static public String hostApiKey = "HostApiOK";
	static public String attachedKey = "AttachedOK";
	static public boolean debugEnabled = MassConfig.debugEnabled;
	
	static public final String[] knownDevices = {
		"Xperia Z1", "Xperia Z2", "Xperia Z3"
	};
	
}
