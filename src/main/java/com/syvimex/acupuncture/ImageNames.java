/*
 * Base names of the thirteen grid images; array order gives adapter positions and file names.
 */
package com.syvimex.acupuncture;

public class ImageNames {
	public static final String[] positionNames = new String[]{
		"positions_1", "positions_2", "positions_3", "positions_4", "positions_5",
		"positions_6", "positions_7", "positions_8", "positions_9", "positions_10",
		"positions_11", "positions_12", "positions_13"
	};
}
