/*
 * Abstract store whose string values are read and written by integer offset.
 */
package com.syvimex.OHA;

public abstract class Setting
{
	public abstract String getValue(int offset);
	public abstract void setValue(int offset, String value);
}
