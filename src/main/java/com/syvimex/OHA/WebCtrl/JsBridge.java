/*
 * Exposes methods to JavaScript in an Android WebView and forwards each call unchanged to a
 * BridgeHandler. Until setHandler supplies a handler, the built-in one ignores every call and
 * returns null for commands and reads. Read and write failures are caught and printed here, so
 * page scripts never see the exception, and a failed read returns null.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JsBridge  
{
	private Context context = null;	
	private BridgeHandler handler = new BridgeHandler() {
	
		@Override
		public String command(String cmdStr) {
			return null;
		}
	
		@Override
		public void onTest(String test){
		
		}
	
		@Override
		public void swift() {
			
		}

		@Override
		public void stopPolling() {
			
		}

		@Override
		public void writeCommand(int adressBank,byte[] data) {

		}

		@Override
		public String readCommand(int adressBank,byte address, byte msb, int lsb) {
			return null;
		}
	};

	public JsBridge(Context _cotext)
	{
		context = _cotext;
	}	
	
	//user function here, for js call
	@JavascriptInterface
	public String CMD(String cmdStr) 
	{
		return handler.command(cmdStr);
	}
    @JavascriptInterface
    public String OHA_CMDR(int adressBank ,byte address, byte msb, int lsb) {
		try {
			return handler.readCommand(adressBank, address, msb, lsb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	@JavascriptInterface
	public void OHA_CMDW(int adressBank, byte[] data) {
		try {
			handler.writeCommand(adressBank,data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
    public void OHA_TEST(String test) {

		handler.onTest(test);
    }
	
	@JavascriptInterface
	public void StopPolling() {
		handler.stopPolling();
	}
	
	@JavascriptInterface
    public void Swift() {
		handler.swift();
	}
	
	/**
	 * Replaces the no-op default for all later calls. If null is passed, CMD, OHA_TEST,
	 * StopPolling and Swift throw NullPointerException, while OHA_CMDR and OHA_CMDW catch it.
	 */
	public void setHandler(BridgeHandler _handler) {
		handler = _handler;
	}
	
}
