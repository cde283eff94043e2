/*
 * Lazily creates a single NoHttp request queue on first call and hands that same instance to every
 * later caller.
 */
package com.melreto.map.net;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.RequestQueue;

public class Queue {
	private static RequestQueue sRequestQueue;
	
	public static RequestQueue queue() {
		if (sRequestQueue == null) {
			sRequestQueue = NoHttp.newRequestQueue();
		}
		
		return sRequestQueue;
	}
}
