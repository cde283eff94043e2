/*
 * Callback carrying the position of an item to delete to a listener.
 */
package com.melreto.map;

public interface OnItemDelete {
	void onDelete(int pos);
}
