/*
 * Callback passing the newly chosen LocModeSelector.Mode value to a listener.
 */
package com.melreto.map;

public interface OnLocModeChanged {
	void onModeChanged(LocModeSelector.Mode mode);
}
