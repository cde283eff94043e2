/*
 * Decodes binary data field by field, with every read advancing one shared offset, so callers must
 * read fields in exactly the order they were written. No bounds checks are made, so reading past
 * the end throws from the array access.
 */
package com.melreto.map.tool;

import java.io.UnsupportedEncodingException;

// Sequential little-endian reader over a byte array
public class Reader {
	private byte[] bytes;
	private int offset;
	
	public Reader(byte[] bytes) {
		this.bytes = bytes;
		offset = 0;
	}
	
	public int readInt() {
		// Each byte is masked to undo the sign extension of byte-to-int promotion. For example,
		// the bytes 01 00 00 80 produce 0x80000001, which is a negative int.
		int result = bytes[offset] & 0xff | (bytes[offset + 1] << 8) & 0xff00 | (bytes[offset + 2] << 16) & 0xff0000 | (bytes[offset + 3] << 24) & 0xffffffff;
		offset += 4;
		return result;
	}
	
	public byte readByte() {
		byte result = bytes[offset];
		offset ++;
		return result;
	}
	
	public float readFloat() {
		long accum = bytes[offset + 0] & 0xFF;
		accum |= (bytes[offset + 1] & 0xFF) << 8;
		accum |= (bytes[offset + 2] & 0xFF) << 16;
		// Widening to long before the 24-bit shift keeps the high byte from sign-extending into
		// accum. The int cast below keeps only the low 32 bits.
		accum |= (long)(bytes[offset + 3] & 0xFF) << 24;
		
		offset += 4;
		return Float.intBitsToFloat((int)accum);
	}
	
	public double readDouble() {
		long accum = bytes[offset + 0] & 0xFF;
		// Every byte is widened to long before shifting because an int shift of 32 or more wraps:
		// Java masks the shift count to five bits.
		accum |= (long)(bytes[offset + 1] & 0xFF) << 8;
		accum |= (long)(bytes[offset + 2] & 0xFF) << 16;
		accum |= (long)(bytes[offset + 3] & 0xFF) << 24;
		accum |= (long)(bytes[offset + 4] & 0xFF) << 32;
		accum |= (long)(bytes[offset + 5] & 0xFF) << 40;
		accum |= (long)(bytes[offset + 6] & 0xFF) << 48;
		accum |= (long)(bytes[offset + 7] & 0xFF) << 56;
		offset += 8;
		return Double.longBitsToDouble(accum);
	}
	
	// Length-prefixed string; the length counts UTF-16 code units
	public String readString() {
		int len = readInt();
		String string = "";
		
		try {
			// Each UTF-16 code unit takes two bytes, so a length of 3 reads 6 bytes, and a length
			// of 0 gives an empty string.
			string = new String(bytes, offset, len  << 1, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The offset advances even if decoding failed and the string stays empty, so later reads
		// stay aligned.
		offset += len  << 1;
		return string;
	}
}
