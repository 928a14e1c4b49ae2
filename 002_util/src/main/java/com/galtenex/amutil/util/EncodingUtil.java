/*
 * Converts byte arrays to and from Base64 or hex, selected by a name string, and converts between
 * strings and UTF-8 bytes. It also packs strings as GZIP then Base64 and unpacks them in reverse.
 * The encode and decode dispatchers and the named helpers all delegate to the Base64 and HexBin
 * classes. toBytes and toString supply the UTF-8 conversion that the string-based variants build
 * on.
 */
package com.galtenex.amutil.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility to hide different between different encoding (base64, hex).
 */
public class EncodingUtil {

    /**
     * These names are matched case-sensitively with equals, so "Base64" or "HEX" match neither
     * branch.
     */
    private static final String BASE64 = "base64";
    private static final String HEX = "hex";
    
    // static utility, not instantiable
    private EncodingUtil() { }

    // put all different of encoding Base64 and HexBin inside this class
    public static byte[] encode(String encoding, byte[] data) {
        // A null encoding makes both equals checks false, so the input array comes back unchanged.
        if (BASE64.equals(encoding))
            return Base64.encode(data);
        else if (HEX.equals(encoding))
            return HexBin.encode(data);
        
        // Any unrecognised name returns the same array reference, not a copy.
        return data;  // no encoding is processed
    }

    // put all different of decoding Base64 and HexBin inside this class
    public static byte[] decode(String encoding, byte[] data) {
        if (BASE64.equals(encoding))
            return Base64.decode(data);
        else if (HEX.equals(encoding))
            return HexBin.decode(data);
        
        return data;  // no decoding is processed
    }
   
    
    // always decodes as Base64
    public static byte[] decode(byte[] data) {
        // Ignores any encoding name and always treats the input as Base64.
        return Base64.decode(data);
    }

    // Base64
    public static byte[] base64Encode(byte[] data) {
        return Base64.encode(data);
    }
  
    public static String base64EncodeAsString(byte[] data) {
        // Encodes first, then reads the encoded bytes back as UTF-8 text.
        return EncodingUtil.toString( EncodingUtil.base64Encode(data) );
    }

    public static byte[] base64Decode(byte[] data) {
        return Base64.decode(data);
    }
    
    public static byte[] base64Decode(String dataAsString) {
        return base64Decode(EncodingUtil.toBytes(dataAsString));
    }

    // HexBin
    public static byte[] hexBinEncode(byte[] data) {
        return HexBin.encode(data);
    }         
      
    public static String hexBinEncodeAsString(byte[] data) {
        return EncodingUtil.toString( HexBin.encode(data) );
    }
    
    public static byte[] hexBinDecode(byte[] data) {
        return HexBin.decode(data);
    }

    public static byte[] hexBinDecode(String dataAsString) {
        // Odd-length hex gets a leading zero so digits pair up: "abc" becomes "0abc", which yields
        // two bytes.
        if (dataAsString.length()%2 == 1) {
            dataAsString = "0" + dataAsString;
        }
        return hexBinDecode(EncodingUtil.toBytes(dataAsString));
    }

    // utility
    public static byte[] toBytes(String text) {
        // Null passes through as null rather than throwing.
        if (text == null)
            return null;
        
        try {
            return text.getBytes("UTF-8");  // UTF-8 always exists
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } 
        // Reached only if UTF-8 were unavailable; it falls back to the platform default charset.
        return text.getBytes();    
    }
    
    public static String toString(byte[] bytes) {
        if (bytes == null)
            return null;
        
        try {
            // Mirrors toBytes, so toString(toBytes(s)) returns s.
            return new String(bytes, "UTF-8");  // UTF-8 always exists 
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new String(bytes);
    }    
  
    /**
     * Compress a String with GZIP then Base64 Encode.
     * @param uncompressed
     * @return String Compressed 
     */
    public static String zipString(String uncompressed) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = new GZIPOutputStream(byteOut);
        
        gzipOut.write(uncompressed.getBytes("UTF-8"));
        // Closing the GZIP stream writes its trailer, so it must come before toByteArray or the
        // output is truncated.
        gzipOut.close();
        
        byte[] compressed = byteOut.toByteArray(); 
        
        // Base64 encode the zipped bytes
        compressed = Base64.encode(compressed);
        
        // The Base64 bytes become text through the platform default charset.
        return new String(compressed);
    }
    
    public static String unzipString(String compressed) throws IOException {
        // Base64 decode the zipped bytes
        byte[] zipped = Base64.decode(compressed.getBytes());
        
        GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(zipped));
        
        byte[] buffer = new byte[1024];
        
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        
        int count;
        try {
            // read returns -1 at end of stream; each pass copies only the count bytes actually
            // read.
            while ((count = gzipIn.read(buffer)) > -1) {
                byteOut.write(buffer, 0, count);
            }
        } finally {
            // The finally block closes the stream even when a corrupt input makes read throw.
            gzipIn.close();
        }
        // Decodes as UTF-8 to match the encoding used in zipString.
        return new String(byteOut.toByteArray(), "UTF-8");
    }
    
}
