/*
 * Checks that getPassword reads exactly one line from a raw stream. CRLF ends the line and the
 * UTF-8 ä arrives as one char. An empty line or end of input gives null, and later bytes stay
 * unread.
 */
package com.galtenex.amutil.util.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class PasswordFieldTest {

    @Test
    public void readsOneLineAndNoMore() throws Exception {
        InputStream in = new ByteArrayInputStream("pässword\r\n\nrest".getBytes("UTF-8"));
        assertArrayEquals("pässword".toCharArray(), PasswordField.getPassword(in, "Password: "));
        assertNull(PasswordField.getPassword(in, "Password: "));
        assertEquals('r', in.read());
        assertNull(PasswordField.getPassword(new ByteArrayInputStream(new byte[0]), "Password: "));
    }
}
