package com.belrotix.XbmcServerFree;

import java.util.Locale;

/**
 * The hash remote apps compute for the media center's thumbnail names: CRC-32 with polynomial
 * 0x04C11DB7, most significant bit first, initial value 0xFFFFFFFF and no final xor, over the
 * lower-cased text.
 */
public class Crc32 {
	public static String computeAsHexLowerCase(String text) {
		int crc = 0xFFFFFFFF;
		for (byte b : text.toLowerCase(Locale.US).getBytes()) {
			crc ^= (b & 0xFF) << 24;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
		}
		return String.format("%08x", crc);
	}
}
