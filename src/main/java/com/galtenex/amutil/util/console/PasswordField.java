package com.galtenex.amutil.util.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a password from an input stream while a {@link MaskingThread} masks what is typed.
 */
public class PasswordField {

    private PasswordField() {
    }

    /**
     * Shows the prompt and reads one line from the input stream, masking the echoed characters.
     * The stream is read byte by byte, so nothing past the line is consumed.
     *
     * @param in the input stream to read from
     * @param prompt the prompt to show
     * @return the characters of the line, or null for an empty line or the end of the stream
     * @throws IOException if reading fails
     */
    public static char[] getPassword(InputStream in, String prompt) throws IOException {
        MaskingThread masking = new MaskingThread(prompt);
        // Flushed before masking starts, so the prompt is shown before any backspaces are printed.
        System.out.flush();
        masking.start();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                line.write(c);
            }
        } finally {
            // In finally so masking stops even when read throws; otherwise the masking thread
            // would loop forever.
            masking.stopMasking();
        }
        String password = line.toString(StandardCharsets.UTF_8);
        // A CRLF line ends in "\r" after the '\n' check; "abc\r" becomes "abc".
        if (password.endsWith("\r")) {
            password = password.substring(0, password.length() - 1);
        }
        // An empty line and an immediate end of stream both give null.
        return password.length() == 0 ? null : password.toCharArray();
    }
}
