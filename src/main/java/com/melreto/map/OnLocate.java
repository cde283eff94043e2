/*
 * Callback passing two boolean flags, b_no_loc and b_follow, to a listener.
 */
package com.melreto.map;

public interface OnLocate {
	void onLocate(boolean b_no_loc, boolean b_follow);
}
