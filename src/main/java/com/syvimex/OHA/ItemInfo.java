/*
 * Plain mutable data for one list entry; score starts at -1, and every other field starts null or
 * false.
 */
package com.syvimex.OHA;

import android.graphics.drawable.Drawable;

public class ItemInfo
{
	public String title = null;
	public String subtitle = null;
	public String summary = null;
	public float score = -1;
	public Drawable icon = null;
	public String iconUrl = null;
	public boolean selected = false;
	public String url = null;
}
