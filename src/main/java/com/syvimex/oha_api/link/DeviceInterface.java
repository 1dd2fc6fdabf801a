/*
 * Operations a LinkController calls to get command bytes, send raw frames and report a sub-device
 * plugging in or out.
 */
package com.syvimex.oha_api.link;

public interface DeviceInterface {
	byte[] transact(byte baseCmd, byte[] arg);

	void sendFrame(int id, byte payload[]) throws Exception;

	void subDevPlugIn(int id, String modal, String url) throws Exception;

	void subDevPlugOut(int id) throws Exception;
}
