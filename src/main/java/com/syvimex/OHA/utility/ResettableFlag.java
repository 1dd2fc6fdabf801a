package com.syvimex.OHA.utility;

/**
 * 
 * Mutable boolean holder that can be reset to false.
 */
public class ResettableFlag {

public boolean flag;
	
	public void reset() {
		this.flag = false;
	}
}
