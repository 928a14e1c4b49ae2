/*
 * Drives the EncryptorUtil console program as a child JVM. start merges its output and error
 * streams, and a daemon thread copies them into the shared buffer out. expect then scans forward
 * from the index read, so each prompt or message is matched once and in order. answer waits for
 * the next prompt before it types, which keeps input in step with the menus. The system property
 * jar must name the built jar, and the no-jar run uses the classes folder beside it.
 */
package com.galtenex.amutil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Runs EncryptorUtil as a person does: a separate JVM whose console is answered prompt by prompt.
 */
public class EncryptorUtilIT {

    private static final String PROMPT = "-->";
    private static final String[] ENCRYPTORS = { "Base64Encoder", "ClearTextEncoder", "PbeEncryptor",
        "TripleDesEncryptor", "HostBasedPbeEncryptor", "HostBasedTripleDesEncryptor", "HostBasedXorEncryptor" };

    private Process process;
    private Writer in;
    /**
     * A StringBuffer, because the pump thread appends while the test thread searches and reads it.
     */
    private final StringBuffer out = new StringBuffer();
    /**
     * Index in out up to which expect has consumed output. It only moves forward.
     */
    private int read;

    private void start(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        process = builder.start();
        in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        final Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
        // Reads one char at a time, so a prompt that ends without a newline shows up in out at
        // once.
        Thread pump = new Thread(() -> {
            try {
                for (int c; (c = reader.read()) != -1;) {
                    out.append((char) c);
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        // A daemon, so a pump blocked on a stuck child cannot keep the test JVM alive.
        pump.setDaemon(true);
        pump.start();
    }

    /** Waits until the output after what was already read holds text, and returns that output up to it. */
    private String expect(String text) throws InterruptedException {
        // The wait lasts 20 seconds in total. Once the deadline passes, the assertion fails and
        // shows the unread output, which points to where the program stalled.
        long deadline = System.currentTimeMillis() + 20000;
        int at;
        while ((at = out.indexOf(text, read)) < 0) {
            assertTrue("no '" + text + "' in:\n" + out.substring(read), System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        String seen = out.substring(read, at + text.length());
        // Moving read past the match means a later expect of the same text needs a new occurrence.
        read = at + text.length();
        return seen;
    }

    private void type(String line) throws Exception {
        in.write(line + "\n");
        in.flush();
    }

    private String answer(String line) throws Exception {
        expect(PROMPT);
        type(line);
        return line;
    }

    /** Types the passphrase and its confirmation; returns the single-field value, checked to decrypt. */
    private String encrypt(String passphrase) throws Exception {
        // The passphrase and then its confirmation.
        answer(passphrase);
        answer(passphrase);
        expect("SingleFieldEncryptedValue:");
        // The value runs up to the first blank line, and trim strips the newlines around it. It is
        // then decrypted in this JVM to prove the tool and the library agree.
        String value = expect("\n\n").trim();
        assertEquals(passphrase, BaseEncryptor.decryptPassphrase(value));
        expect("Press [Enter] to continue");
        type("");
        return value;
    }

    @After
    public void stop() {
        if (process != null) {
            process.destroyForcibly();
        }
    }

    private static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    private static int menuNumber(String menu, String encryptor) {
        // The trailing whitespace in the pattern stops a name from matching a longer name that
        // begins with it.
        Matcher m = Pattern.compile("(\\d+)\\. " + encryptor + "\\s").matcher(menu);
        assertTrue(encryptor + " not listed:\n" + menu, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void encryptsAndSaltsFromTheJar() throws Exception {
        start(java(), "-jar", System.getProperty("jar"));
        String menu = expect(PROMPT);
        for (String encryptor : ENCRYPTORS) {
            menuNumber(menu, encryptor);
        }
        type("" + menuNumber(menu, "PbeEncryptor"));

        // In the encryptor menu, 1 asks for the passphrase twice. Entries that differ are refused
        // and asked for again, and the encrypt call that follows answers that second round.
        answer("1");
        answer("first");
        answer("other");
        expect("The values do not match. Please try again");
        assertTrue(encrypt("my secret").startsWith("PbeEncryptor:"));

        // 2 takes a typed salt and 3 generates one, and each shows the new id and waits for Enter.
        // The generated salt is eight Base64 characters and replaces s4lt, as the prefix of the
        // next value shows.
        answer("2");
        answer("s4lt");
        expect("New EncryptorId: PbeEncryptor:s4lt");
        type("");
        answer("3");
        expect("New EncryptorId: PbeEncryptor:");
        String salt = expect("\n").trim();
        assertTrue(salt, salt.matches("[A-Za-z0-9+/]{8}"));
        type("");

        answer("1");
        assertTrue(encrypt("salted").startsWith("PbeEncryptor:" + salt + ":"));

        // The first 0 leaves the encryptor menu and the second leaves the main menu. The program
        // must then exit with status 0.
        answer("0");
        answer("0");
        expect("have a nice day");
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    @Test
    public void noJarRegistersTheEncryptors() throws Exception {
        // Run from the classes folder with -nojar, the menu must still list every encryptor in
        // this order, numbered from 1.
        File classes = new File(System.getProperty("jar")).getParentFile().toPath().resolve("classes").toFile();
        start(java(), "-cp", classes.getPath(), EncryptorUtil.class.getName(), "-nojar");
        String menu = expect(PROMPT);
        for (int i = 0; i < ENCRYPTORS.length; i++) {
            assertTrue(menu, menu.contains((i + 1) + ". " + ENCRYPTORS[i] + "\n"));
        }
        type("" + menuNumber(menu, "ClearTextEncoder"));
        String encryptorMenu = expect(PROMPT);
        assertNotEquals(-1, encryptorMenu.indexOf("EncryptorId: ClearTextEncoder"));
        // ClearTextEncoder's menu offers no user salt option.
        assertEquals(-1, encryptorMenu.indexOf("user salt"));
        type("0");
        answer("0");
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }
}
