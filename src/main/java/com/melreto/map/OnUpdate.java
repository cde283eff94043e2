/*
 * Parameterless callback onUpdate, implemented by listeners; it carries no data at all.
 */
package com.melreto.map;

public interface OnUpdate {
	void onUpdate();
}
