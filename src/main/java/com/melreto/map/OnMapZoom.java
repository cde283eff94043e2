/*
 * Parameterless callback onZoom, implemented by listeners; it carries no data at all.
 */
package com.melreto.map;

public interface OnMapZoom {
	void onZoom();
}
