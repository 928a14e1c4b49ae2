package com.galtenex.amutil.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class ClassLoaderUtil {
	
	private ClassLoaderUtil() {}
	
	/**
	 * Returns "" for a class in the default package; for example, "a.b.C" gives "a.b".
	 */
	public static String getPackageName(Class clz) {
		int lastDot = clz.getName().lastIndexOf('.');
		if (lastDot < 0) {
			return "";
		}
		return clz.getName().substring(0, lastDot);
	}

	/**
	 * Gets all class names of the package.
	 * 
	 * @param loader class loader
	 * @param clz a class of the package
	 * @return list of class names, or null if the class was not loaded from a jar file
	 * @throws IOException if I/O error occurrs
	 */
	public static List getClassesOfSamePackage(ClassLoader loader, Class clz) throws IOException {
		// A class inside a jar has a resource URL such as jar:file:/x.jar!/a/b/C.class. The '!'
		// separates the jar URL from the entry path.
		String jarFileName = loader.getResource(clz.getName().replace('.', '/') + ".class").toString();
		int idx = jarFileName.indexOf('!');
		if (idx == -1) {
			return null;
		}
		// Leaves the jar's own URL, here file:/x.jar.
		jarFileName = jarFileName.substring("jar:".length(), idx);
		try (InputStream is = (new URL(jarFileName)).openStream();
			JarInputStream jar = new JarInputStream(is)) {
			List classes = new ArrayList();
			String folder = ClassLoaderUtil.getPackageName(clz).replace('.', '/') + '/';

			JarEntry entry = null;
			while ((entry = jar.getNextJarEntry()) != null) {
				String name = entry.getName();
				// Keeps only entries directly in the folder: their last '/' is at folder.length()
				// - 1, so entries in subpackages are excluded.
				if (name.startsWith(folder) &&
					name.lastIndexOf('/') <= folder.length() &&
					name.indexOf(".class") > 0) {
					// "a/b/C.class" becomes "a.b.C".
					classes.add(name.substring(0, name.lastIndexOf('.')).replace('/', '.'));
				}
			}
			return classes;
		}
	}
	

}
