package com.galtenex.amutil.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A collection of methods to access the system console.
 */
public class ConsoleUtil {

	/**
	 * One shared reader keeps any input it has buffered beyond a line for the next call.
	 */
	private static BufferedReader console =	new BufferedReader(new InputStreamReader(System.in));

	private ConsoleUtil() {
	}
	
	/**
	 * Writes banner to the console
	 * 
	 * @param title title of the program
	 * @param version version string
	 */
	public static void writeBanner(String title, String version) {
		// The 13 covers "* ", " version " and " *", so the borders match the middle line; title
		// "App" and version "1.0" give 19 asterisks.
		int len = title.length() + version.length() + 13;
		for (int i = 0; i < len; i++) {
			System.out.print("*");
		}
		System.out.println("\n* " + title + " version " + version + " *");
		for (int i = 0; i < len; i++) {
			System.out.print("*");
		}
	}

	/**
	 * Inputs integer data from the system console
	 * 
	 * @param prompt the prompt for the input field
	 * @param defaultInt the default input value, this value is return to the caller
	 * if there is any error when inputting from the system console
	 * @return integer value
	 */
	public static int inputInteger(String prompt, int defaultInt) {
		String s = ConsoleUtil.inputString(prompt, String.valueOf(defaultInt));
		try {
			// Non-numeric or out-of-range text throws here and falls back to defaultInt.
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			System.err.println("WARNING: " + e.getClass().getName() + ", " + e.getMessage());
			System.err.println("  Assume default value: " + defaultInt);
			return defaultInt;
		}
	}

	/**
	 * Inputs textual data from the system console
	 * 
	 * @param prompt the prompt for the input field
	 * @param defaultString the default input value, this value is return to the caller
	 * if there is any error when inputting from the system console
	 * @return textual value
	 */
	public static String inputString(String prompt, String defaultString) {
		String line = null;
	
		if (prompt == null || prompt.length() == 0) {
			prompt = "Enter selection";
		}
		if (defaultString != null && defaultString.length() > 0) {
			prompt += " (default: [" + defaultString +"])";
		}
		prompt += " --> ";
	
		try {
			System.out.println();
			System.out.print(prompt);
			// The prompt has no line break, so flushing shows it before readLine blocks.
			System.out.flush();
			Thread.sleep(200L);
	
			line = console.readLine();
	
			System.out.println();
		} catch (Exception e) {
			System.err.println("WARNING: " + e.getMessage());
		}
	
		// End of input gives null and a bare Enter gives an empty line; both yield the default,
		// which may itself be null.
		if (line == null || line.length() == 0) {
			line = defaultString;
		}
	
		return line;
	}

	/**
	 * Waits until [Enter] is pressed on the system console.
	 */
	public static void pause() {
		System.err.print("\nPress [Enter] to continue ... ");
		try {
			console.readLine();
		} catch (IOException e) {
		}
	}
}
