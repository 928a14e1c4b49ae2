package com.galtenex.amutil.util;

/**
 *
 * Utility to encode and decode using the Base64 and HEX algorithms
 *
 */
public class EncodingUtil
{

    /**
     *
     * Private constructor to avoid instantiation
     */
    private EncodingUtil()
    {
    }
    /**
     * Encoding names are matched case-sensitively, so "BASE64" or null returns the input
     * unchanged.
     */
    private static final String BASE64 = "base64";
    private static final String HEX = "hex";

    /**
     * Encode the input bytes with the named encoding ("base64" or "hex"); other encodings return the input unchanged
     */
    public static byte[] encode(String encoding, byte[] input)
    {
        if (BASE64.equals(encoding))
        {
            return Base64.encode(input);
        }
        else if (HEX.equals(encoding))
        {
            return HexBin.encode(input);
        }
        // For an unknown encoding the same array is returned, not a copy.
        return input;
    }

    /**
     * Decode the input bytes with the named encoding ("base64" or "hex"); other encodings return the input unchanged
     */
    public static byte[] decode(String encoding, byte[] input)
    {
        if (BASE64.equals(encoding))
        {
            return Base64.decode(input);
        }
        else if (HEX.equals(encoding))
        {
            return HexBin.decode(input);
        }
        return input;
    }

    /**
     * Base64 Decode the input bytes
     */
    public static byte[] decode(byte[] content)
    {
        // Always Base64, whatever the data.
        return Base64.decode(content);
    }

    /**
     * Base64 Encode the input bytes and return the result as new byte array
     *
     * @param input to be base64-encoded
     * @return result byte array
     */
    public static byte[] base64Encode(byte[] input)
    {
        return Base64.encode(input);
    }

    /**
     * Base64 Encode the input bytes and return the result as new string
     *
     * @param input to be base64-encoded
     * @return result string
     */
    public static String base64EncodeAsString(byte[] input)
    {
        return EncodingUtil.toString(EncodingUtil.base64Encode(input));
    }

    /**
     * Base64 Decode the input bytes and return the result as new byte array
     *
     * @param input base64-encoded bytes
     * @return result byte array
     */
    public static byte[] base64Decode(byte[] input)
    {
        return Base64.decode(input);
    }

    /**
     * Base64 Decode the input string and return the result as new byte array
     *
     * @param input base64-encoded string
     * @return result byte array
     */
    public static byte[] base64Decode(String input)
    {
        return base64Decode(EncodingUtil.toBytes(input));
    }

    /**
     * HexBin Encode the input bytes and return the result as new byte array
     *
     * @param input to be hexbin-encoded
     * @return result byte array
     */
    public static byte[] hexBinEncode(byte[] input)
    {
        return HexBin.encode(input);
    }

    /**
     * HexBin Encode the input bytes and return the result as new string
     *
     * @param input to be hexbin-encoded
     * @return result string
     */
    public static String hexBinEncodeAsString(byte[] input)
    {
        return EncodingUtil.toString(HexBin.encode(input));
    }

    /**
     * HexBin Decode the input bytes and return the result as new byte array
     *
     * @param input hexbin-encoded bytes
     * @return result byte array
     */
    public static byte[] hexBinDecode(byte[] input)
    {
        return HexBin.decode(input);
    }

    /**
     * HexBin Decode the input string and return the result as new byte array
     *
     * @param input hexbin-encoded string
     * @return result byte array
     */
    public static byte[] hexBinDecode(String input)
    {
        // For example, "abc" becomes "0abc" and decodes to the two bytes 0x0A 0xBC. The byte-array
        // overload does no padding, and null input throws here.
        if ((input.length()%2)==1)
        {
            // If odd number of characters, add a zero in front
            input = "0" + input;
        }
        return hexBinDecode(EncodingUtil.toBytes(input));
    }
    // ------------------------------------------------------------------------

    /**
     * Converts the specified <code>String</code> into an array of bytes using
     * the default character encoding of <code>UTF-8</code>.
     * <p/>
     *
     * @param str String to be converted to a byte array
     * @return byte array, or <code>null</code> if the input was <code>null</code>.
     * @see #toString(byte[])
     */
    public static byte[] toBytes(String str)
    {
        if (str == null)
        {
            return null;
        }
        try
        {
            // Every Java platform must support UTF-8, so the fallback to the platform charset is
            // not expected to run.
            return str.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return str.getBytes();
        }
    }

    /**
     * Converts the specified array of bytes into a string using the default character encoding of <code>UTF-8</code>.
     *
     * @param bytes byte array to be encoded into a string
     * @return String, or <code>null</code> if the byte array was <code>null</code>.
     * @see #toBytes
     */
    public static String toString(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        try
        {
            return new String(bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return new String(bytes);
        }
    }

    /**
     * ZIP the input string and return the result as base64-encoded string
     *
     * @param input The input string
     * @return Base64 encoded string of the ZIP-ed input string
     * @throws java.io.IOException in case of error
     */
    public static String zipString(String input)
        throws java.io.IOException
    {
        // Compress the the input string
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.util.zip.GZIPOutputStream gzos = new java.util.zip.GZIPOutputStream(baos);
        gzos.write(input.getBytes("UTF-8"));
        // Closing writes the gzip trailer; taking the bytes before this would give an incomplete
        // stream.
        gzos.close();
        byte[] raw = baos.toByteArray();
        // Convert to base64 string
        raw = Base64.encode(raw);
        // Base64 output is ASCII text.
        return new String(raw);
    }

    /**
     * UnZIP the input base64-encoded string and return the result as string
     *
     * @param input The input base64-encoded, ZIP-ed string
     * @return The inflated string
     * @throws java.io.IOException in case of error
     */
    public static String unzipString(String input)
        throws java.io.IOException
    {
        // Unzip the input
        byte[] zipped = Base64.decode(input.getBytes());
        // The decoded bytes must start with a gzip header, or this throws an IOException.
        java.util.zip.GZIPInputStream zis = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(zipped));
        byte[] readData = new byte[1024];
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        try
        {
            while (true)
            {
                int cnt = zis.read(readData);
                // read returns -1 only at the end of the stream.
                if (cnt > -1)
                {
                    baos.write(readData, 0, cnt);
                } else
                {
                    break;
                }
            }
        } finally
        {
            // Closes the stream even when reading fails part way.
            zis.close();
        }
        // Convert to final uncompressed string
        return new String(baos.toByteArray(), "UTF-8");
    }
}
