/*
 * Loads the native library when the class is first used and exposes its byte-array transforms.
 */
package com.melreto.map.tool;

public class Native {
	static {
		System.loadLibrary("native");
	}
	
	public static native byte[] decode(byte[] source);
	public static native byte[] encode2(byte[] source);
	public static native byte[] decode2(byte[] source);
}
