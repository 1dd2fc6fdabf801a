/*
 * Callback fired when a grid cell is tapped, given that cell's adapter position.
 */
package com.syvimex.usermanual;

public interface ItemClickListener {
    void onItemClick(int position);
}
