/*
 * Callback passing a pair of integer values, rpt_x and rpt_y, to listeners.
 */
package com.melreto.map;

public interface OnMapLocation {
	void onLocation(int rpt_x, int rpt_y);
}
