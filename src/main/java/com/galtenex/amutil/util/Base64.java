package com.galtenex.amutil.util;

/**
 * Base64 encoding and decoding of byte arrays, handed on to <code>java.util.Base64</code>.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Encodes the input bytes with the Base64 algorithm.
	 * 
	 * @param input bytes to be encoded
	 * @return Base64 encoded bytes
	 */
	public static byte[] encode(byte[] input) {
		// Standard alphabet, with padding and no line breaks.
		return java.util.Base64.getEncoder().encode(input);
	}

	/**
	 * Decodes the Base64 encoded input bytes.
	 * 
	 * @param input Base64 encoded bytes
	 * @return decoded bytes
	 */
	public static byte[] decode(byte[] input) {
		// Throws IllegalArgumentException on characters outside the standard alphabet or on bad
		// padding, including line breaks.
		return java.util.Base64.getDecoder().decode(input);
	}
}
