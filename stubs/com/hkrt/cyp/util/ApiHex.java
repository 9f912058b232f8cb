// Stand-in for the encryption machine client's hex helper.
package com.hkrt.cyp.util;

import java.util.HexFormat;

public class ApiHex {
	/** Hex text to the bytes it spells. */
	public static byte[] fromString2Compress(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
