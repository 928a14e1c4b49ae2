package com.galtenex.am.saml.impl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.joda.time.DateTime;

/**
 * Helpers for SAMLProcessor: the HTTP-Redirect encoding and checks of times.
 */
public class SAMLUtil {

    private SAMLUtil() {
    }

    /**
     * Encodes a message for the HTTP-Redirect binding: raw DEFLATE (no zlib header) and then Base64.
     *
     * @param message the message's XML
     * @return the deflated, Base64 encoded message
     */
    public static String deflate(String message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // nowrap=true gives raw DEFLATE with no zlib header or checksum, which is the form
        // HTTP-Redirect receivers inflate.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater)) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // A DeflaterOutputStream built around a caller's Deflater does not end it on close, so
            // its native memory is freed here.
            deflater.end();
        }
        // The bytes are read only after the stream has closed, so the final deflate block has been
        // flushed.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * @return true if time lies from secondsBefore before now to secondsAfter after now, both included
     */
    public static boolean isTimeWithinWindow(DateTime now, DateTime time, int secondsBefore, int secondsAfter) {
        // Both ends are included. Example: with now 12:00:00, 60 before and 30 after, times from
        // 11:59:00 through 12:00:30 pass.
        return !time.isBefore(now.minusSeconds(secondsBefore)) && !time.isAfter(now.plusSeconds(secondsAfter));
    }

    /**
     * @return true if now is not before notBefore and is before notOnOrAfter; a null bound does not limit
     */
    public static boolean isTimeWithinRange(DateTime now, DateTime notBefore, DateTime notOnOrAfter) {
        // notOnOrAfter is exclusive: a now equal to it fails, while a now equal to notBefore
        // passes.
        return (notBefore == null || !now.isBefore(notBefore))
            && (notOnOrAfter == null || now.isBefore(notOnOrAfter));
    }
}
