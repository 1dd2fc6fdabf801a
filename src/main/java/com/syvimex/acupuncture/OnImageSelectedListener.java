/*
 * Callback receiving the tapped grid index into ImageNames.positionNames.
 */
package com.syvimex.acupuncture;

public interface OnImageSelectedListener {
	public void onSelected(int index);
}
