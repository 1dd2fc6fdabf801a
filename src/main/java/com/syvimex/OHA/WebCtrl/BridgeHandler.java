/*
 * Callback contract that JsBridge forwards its page-facing calls to: text commands, tests, polling
 * control, and banked reads and writes.
 */
package com.syvimex.OHA.WebCtrl;

public interface BridgeHandler
{
	public String command(String cmdStr);
	public void onTest(String test);
	public void swift();
	public void stopPolling();
	public void writeCommand(int adressBank,byte[] data) throws Exception;
	public String readCommand(int adressBank,byte _cmd,byte address,int _level) throws Exception;
}
