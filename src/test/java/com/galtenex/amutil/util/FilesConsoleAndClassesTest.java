/*
 * Covers several small helpers: FileUtil path translation, stream copying and loading from disk or
 * the class path, ConsoleUtil prompts, ClassLoaderUtil's listing of a jar package, and the SM
 * provider registration. The console test consumes the input lines set up in the static block, so
 * its calls must keep their order.
 */
package com.galtenex.amutil.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.List;

import org.junit.Test;

public class FilesConsoleAndClassesTest {

    static {
        // ConsoleUtil reads the System.in that it finds when it is loaded
        System.setIn(new ByteArrayInputStream("42\nabc\n\nhello\n\n".getBytes()));
    }

    @Test
    public void canonicalPaths() throws Exception {
        // A relative path is resolved against the base, and .. is removed. An absolute path
        // ignores the base and only loses its dot segments. Comparing canonical forms keeps the
        // test independent of the file system.
        assertEquals(new File("/base/b").getCanonicalPath(), FileUtil.translateRelativeFilePathToCanonicalPath("/base", "a/../b"));
        assertEquals(new File("/x/y").getCanonicalPath(), FileUtil.translateRelativeFilePathToCanonicalPath("/base", "/x/./y"));
    }

    @Test
    public void copyStreamAndLoadFiles() throws Exception {
        byte[] data = "some file content".getBytes();
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // A 3-byte buffer forces several read/write rounds for the 17-byte input.
        FileUtil.copyStream(new ByteArrayInputStream(data), copy, 3);
        assertArrayEquals(data, copy.toByteArray());

        File file = File.createTempFile("fileutil", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        FileUtil.LoadedFile loaded = FileUtil.getFileInputStream(file.getPath(), null);
        assertFalse(loaded.isLoadedFromClassPath);
        assertEquals(file.getAbsolutePath(), loaded.fullPath);
        assertArrayEquals(data, loaded.stream.readAllBytes());
        loaded.stream.close();

        // This path is found as a class path resource, so file is null and url points at the
        // resource.
        FileUtil.LoadedFile resource = FileUtil.getFileInputStream("com/galtenex/amutil/util/FileUtil.class", null);
        assertTrue(resource.isLoadedFromClassPath);
        assertNull(resource.file);
        assertTrue(resource.url.toString().endsWith("FileUtil.class"));
        resource.stream.close();

        // A name found neither on disk nor on the class path gives null rather than an exception.
        assertNull(FileUtil.getFileInputStream("no/such/file.txt", getClass().getClassLoader()));
    }

    @Test
    public void consoleInputAndBanner() {
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        try {
            ConsoleUtil.writeBanner("Tool", "1.0");
            // Traces the prepared input in order. 42 is read, and abc is not a number so the
            // default 7 is returned. The empty line gives dflt, and hello is read as typed. pause
            // takes the last empty line, so the final prompt meets the end of input and returns
            // its default.
            assertEquals(42, ConsoleUtil.inputInteger("Number", 7));
            assertEquals(7, ConsoleUtil.inputInteger("Number", 7));
            assertEquals("dflt", ConsoleUtil.inputString(null, "dflt"));
            assertEquals("hello", ConsoleUtil.inputString("Text", "dflt"));
            ConsoleUtil.pause();
            assertEquals("dflt", ConsoleUtil.inputString("Text", "dflt"));
        } finally {
            System.setOut(out);
        }
        String[] lines = shown.toString().split("\n");
        // The banner is boxed in asterisks as wide as its middle line, which is 20 characters
        // here.
        assertEquals("********************", lines[0]);
        assertEquals("* Tool version 1.0 *", lines[1]);
        assertTrue(shown.toString().contains("Number (default: [7]) --> "));
        assertTrue(shown.toString().contains("Enter selection (default: [dflt]) --> "));
    }

    @Test
    public void classesOfTheSamePackageInAJar() throws Exception {
        // Given a class loaded from a jar, the result names classes directly in that package, but
        // not those in subpackages. FileUtil is not loaded from a jar in this run, so the call
        // gives null.
        List<?> classes = ClassLoaderUtil.getClassesOfSamePackage(getClass().getClassLoader(), org.junit.Test.class);
        assertTrue(classes.contains("org.junit.Assert"));
        assertFalse(classes.contains("org.junit.runner.Result"));
        assertNull(ClassLoaderUtil.getClassesOfSamePackage(getClass().getClassLoader(), FileUtil.class));
        assertEquals("com.galtenex.amutil.util", ClassLoaderUtil.getPackageName(FileUtil.class));
    }

    @Test
    public void smProviderIsRegistered() {
        // Needs the SM library classes on the test class path, where the provider registers under
        // the name SM.
        assertTrue(SMCryptoLoader.hasSMSupport());
        assertNotNull(Security.getProvider("SM"));
    }
}
