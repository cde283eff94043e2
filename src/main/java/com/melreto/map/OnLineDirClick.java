/*
 * Callback passing a single boolean, dir_up, to a listener on click.
 */
package com.melreto.map;

public interface OnLineDirClick {
	void onClick(boolean dir_up);
}
