/*
 * Callback carrying the position of a clicked list row to a listener.
 */
package com.melreto.map;

public interface OnItemClick {
	void onClick(int pos);
}
