package com.melreto.map;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The host's part: on a device the input method is active while it serves a shown keyboard;
 * Robolectric's own shadow always answers false (robolectric.properties names this one).
 */
@Implements(InputMethodManager.class)
public class ActiveInputMethodManager extends ShadowInputMethodManager {
	@Implementation
	protected boolean isActive() {
		return isSoftInputVisible();
	}
}
