/*
 * Round-trips a fixed byte array through EncodingUtil's Base64 and hex codecs, both directly and
 * through encode/decode, which pick the codec by name. Unknown or null names must pass the bytes
 * through unchanged.
 */
package com.galtenex.amutil.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodingUtilTest {

    /**
     * Holds zero and bytes with the high bit set, which catch sign and padding slips.
     */
    private static final byte[] BYTES = { 0, 10, (byte) 0xbc, (byte) 0xff };

    @Test
    public void base64() {
        assertEquals("AAq8/w==", EncodingUtil.base64EncodeAsString(BYTES));
        assertArrayEquals(BYTES, EncodingUtil.base64Decode("AAq8/w=="));
        assertArrayEquals(BYTES, EncodingUtil.decode("base64", EncodingUtil.encode("base64", BYTES)));
        assertArrayEquals(BYTES, EncodingUtil.decode(EncodingUtil.base64Encode(BYTES)));
    }

    @Test
    public void hex() {
        // Hex output is upper case while lower-case input is accepted. An odd-length string reads
        // as if led by a 0, so abc gives 0x0a 0xbc.
        assertEquals("000ABCFF", EncodingUtil.hexBinEncodeAsString(BYTES));
        assertArrayEquals(BYTES, EncodingUtil.hexBinDecode("000abcff"));
        assertArrayEquals(new byte[] { 0x0a, (byte) 0xbc }, EncodingUtil.hexBinDecode("abc"));
        assertArrayEquals(BYTES, EncodingUtil.decode("hex", EncodingUtil.encode("hex", BYTES)));
    }

    @Test
    public void otherEncodingsLeaveTheInput() {
        assertArrayEquals(BYTES, EncodingUtil.encode("rot13", BYTES));
        assertArrayEquals(BYTES, EncodingUtil.decode(null, BYTES));
    }

    @Test
    public void zipAndUnzip() throws Exception {
        // The non-ASCII characters test the character-encoding round trip, and the repeated word
        // gives the compressor something to shrink.
        String text = "Grüße, 世界 — " + "repeat ".repeat(50);
        String zipped = EncodingUtil.zipString(text);
        assertEquals(text, EncodingUtil.unzipString(zipped));
        assertEquals((byte) 0x1f, EncodingUtil.base64Decode(zipped)[0]);
    }
}
