package com.galtenex.amutil.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Hexadecimal encoding and decoding of byte arrays; the encoded form holds the hex digits as bytes.
 */
public class HexBin {

	/**
	 * Encoding emits upper-case digits; parseHex accepts either case.
	 */
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private HexBin() {
	}

	/**
	 * Encodes the input bytes as hex digits, two for each byte.
	 * 
	 * @param input bytes to be encoded
	 * @return hex digits as bytes
	 */
	public static byte[] encode(byte[] input) {
		// Each input byte becomes two ASCII bytes, e.g. {0x0A, 0xFF} becomes "0AFF".
		return HEX.formatHex(input).getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Decodes hex digits (upper or lower case) into bytes.
	 * 
	 * @param input hex digits as bytes, an even number of them
	 * @return decoded bytes
	 */
	public static byte[] decode(byte[] input) {
		// An odd length or a non-hex character makes parseHex throw IllegalArgumentException.
		return HEX.parseHex(new String(input, StandardCharsets.US_ASCII));
	}
}
