package com.galtenex.amutil.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class contains static helper routines for file handling
 */
public class FileUtil
{

    /**
     * Private Constructor
     */
    private FileUtil()
    {
    }

    /**
     * Translate the input relative path to canonical path using the parent path
     *
     * @param parent the parent path
     * @param relativePath the relative path to use for resolving, either absolute or relative to the parent path. Use normal/normalized java paths such as "some/dir", "/my/dir")
     * @return the canonical path as full string, or simply returns the relative path itself in case of error
     */
    public static String translateRelativeFilePathToCanonicalPath(String parent, String relativePath)
    {
        // Passing relativePath as the fallback means a failed resolution returns the input
        // unchanged.
        return translateRelativeFilePathToCanonicalPath(parent, relativePath, relativePath);
    }

    /**
     * Translate the input relative path to canonical path using the parent path
     *
     * @param parent the parent path
     * @param relativePath the relative path to use for resolving, either absolute or relative to the parent path. Use normal/normalized java paths such as "some/dir", "/my/dir")
     * @param defaultPathIfFailed the default relative path to return if canonical path cannot be resolved
     * @return the canonical path as full string, or return "defaultPathIfFailed" in case of error
     */
    public static String translateRelativeFilePathToCanonicalPath(String parent, String relativePath, String defaultPathIfFailed)
    {
        try
        {
            // A path counts as absolute when it starts with "/" or "\", or has a drive colon as
            // its second character, as in "C:\x". A one-character path is never absolute, so "/"
            // alone is joined to the parent.
            boolean isAbsolutePath = (relativePath != null) && (relativePath.length() > 1) && (relativePath.charAt(1) == ':' || relativePath.charAt(0) == '/' || relativePath.charAt(0) == '\\');
            if (isAbsolutePath)
            {
                // new File(parent, child) would put even an absolute child under the parent, so
                // the parent is dropped here.
                parent = null;
            }
            File f = new File(parent, relativePath);
            return f.getCanonicalPath();
        } catch (IOException e)
        {
            // Only IOException falls back to the default; runtime exceptions propagate.
            return defaultPathIfFailed;
        }
    }

    /**
     * Copy the input stream to the output stream
     *
     * @param in The input stream
     * @param out The output stream
     * @param bufferSize The buffer size for reading intermediate data
     * @throws java.io.IOException in case of error
     */
    public static void copyStream(InputStream in, OutputStream out, int bufferSize)
            throws IOException
    {
        // bufferSize must be positive: with an empty buffer read returns 0, never -1. Neither
        // stream is flushed or closed here; the caller owns both.
        byte buf[] = new byte[bufferSize];
        int len;
        while ((len = in.read(buf)) != -1)
        {
            out.write(buf, 0, len);
        }
    }

    /**
     * Utility class to store the loaded information about a file
     *
     */
    public static class LoadedFile
    {

        /**
         * The input stream for the file
         */
        public final InputStream stream;
        /**
         * The full path for the input file
         */
        public final String fullPath;
        /**
         * True if the file has been loaded from the input classloader
         */
        public final boolean isLoadedFromClassPath;
        /**
         * The URL representing the loaded path, if available
         */
        public final URL url;
        /**
         * The file path, if the file was loaded as a file
         */
        public final File file;

        /**
         * For a classpath load file is null, and url may be null too.
         */
        public LoadedFile(InputStream stream, URL url, File file, String fullPath, boolean isLoadedFromClassPath)
        {
            this.stream = stream;
            this.url = url;
            this.file = file;
            this.fullPath = fullPath;
            this.isLoadedFromClassPath = isLoadedFromClassPath;
        }
    }

    /**
     * Get the input stream for the input file name. The input classLoader can be used to load the file from the classpath or a JAR
     *
     * @param filePath The file path to use to load the input stream
     * @param classLoader The input classloader to use in case the file is not found directly but on the classpath
     * @return A LoadedFile object containing the input stream and some other information if the file exists, or return null if the file cannot be load
     */
    public static LoadedFile getFileInputStream(String filePath, ClassLoader classLoader)
    {
        String loadedFullPath = "";
        URL url = null;
        boolean isLoadedFromClassLoader = false;
        //Try and see if there is a file to use
        File f = new File(filePath);

        InputStream stream = null;
        if (f.exists())
        {
            try
            {
                stream = new FileInputStream(f);
            } catch (FileNotFoundException e)
            {
                // Clearing f means LoadedFile.file is non-null only for a stream opened from disk.
                f = null;
            }
            if (stream != null)
            {
                // Yes it is a file
                loadedFullPath = f.getAbsolutePath();
                try
                {
                    url = f.toURL();
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
        } else
        {
            f = null;
        }

        // Reached when the path does not exist or could not be opened; the classpath is then the
        // fallback.
        if (stream == null)
        {
            // Use the classloader
            if (classLoader == null)
            {
                // A null loader falls back to the one that loaded FileUtil.
                classLoader = FileUtil.class.getClassLoader();
            }
            // Use the classloader
            stream = classLoader.getResourceAsStream(filePath);
            if (stream != null)
            {
                url = classLoader.getResource(filePath);
                // url.getFile() gives only the path part of the URL. The fixed text is used when
                // the loader gives a stream but no URL.
                loadedFullPath = url != null ? url.getFile() : "a file in the AccessMatrix ClassLoader";
                isLoadedFromClassLoader = true;
            }
        }
        // Returns null when neither source has the file. Otherwise the caller must close the
        // returned stream.
        return stream != null ? new LoadedFile(stream, url, f, loadedFullPath, isLoadedFromClassLoader) : null;
    }
}
