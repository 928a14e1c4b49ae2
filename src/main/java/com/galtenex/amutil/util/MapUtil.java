package com.galtenex.amutil.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Provides convenience methods for extracting or converting objects to values of supported types. Supported types are
 * boolean, long, int, Date and String.
 * 
 * This helps reducing the code to parse Properties objects by encapsulating and centralizing exception handling.
 */
public class MapUtil {

	private static Logger logger = Logger.getLogger(MapUtil.class);

	// This is a static utility class so we prevent an instance from being created by declaring a private constructor.
	private MapUtil() {
		// empty implementation
	}

	/**
	 * Prefix-stripped view over another map. When case is ignored, keys are lower-cased with
	 * Locale.ROOT, and get and containsKey fold the same way. Only put can write through to the
	 * original map.
	 */
	static class MapWrapper extends HashMap {
		private Map originalMap;
		private boolean ignorePropertyNameCase;
		private String originalPrefix;
		private Map originalCaseMapper;
		boolean propagateChangesToOriginalMap;

		MapWrapper(Map originalMap, String originalPrefix, boolean ignorePropertyNameCase) {
			this.originalMap = originalMap;
			this.originalPrefix = originalPrefix;
			this.ignorePropertyNameCase = ignorePropertyNameCase;

			this.originalCaseMapper = new HashMap();
		}

		public Object put(Object key, Object value) {
			// When case is ignored, keys must be non-null, since toString is called on them.
			Object mapperKey = ignorePropertyNameCase ? key.toString().toLowerCase(Locale.ROOT) : key;
			// The first spelling put for a key fixes the original-map key used for every later
			// write to it.
			String originalKey = (String) originalCaseMapper.get(mapperKey);
			if (originalKey == null) {
				// Built from the prefix as passed plus the key before lower-casing, e.g. prefix
				// "sample." and key "Name" give "sample.Name".
				originalKey = originalPrefix + key;
				originalCaseMapper.put(mapperKey, originalKey);
			}

			if (ignorePropertyNameCase) {
				key = key.toString().toLowerCase(Locale.ROOT);
			}

			// This stays off while wrapMap fills the wrapper, so the initial copy is not written
			// back.
			if (propagateChangesToOriginalMap) {
				originalMap.put(originalKey, value);
			}

			return super.put(key, value);
		}

		public Object get(Object key) {
			if (this.ignorePropertyNameCase) {
				key = key.toString().toLowerCase(Locale.ROOT);
			}

			return super.get(key);
		}

		public boolean containsKey(Object key) {
			if (this.ignorePropertyNameCase) {
				key = key.toString().toLowerCase(Locale.ROOT);
			}

			return super.containsKey(key);
		}
	}

	/**
	 * This method filters a given map to form another one with only entries matching the given prefix pattern. The
	 * prefix is stripped out from the key in the newly formed map.
	 * 
	 * For example, given the prefix <code>sample.</code>, the keys of the properties where the sample. prefix is found
	 * here are added to the new Map with the <code>sample.</code> prefix stripped out. Keywords <code>name</code> and
	 * <code>password</code> will then be used to refer to their values. For example:
	 * 
	 * <pre>
	 *         original map			  filtered map <br>
	 *         <code>sample.name=user		---->		name=user <br>
	 *         sample.password=xxx		------>		password=xxx <br>
	 *         http.host.name=host.example	---->	    <i>entry not added</i> <br>
	 *         mqueue.queue=work        ---->	    <i>entry not added</i>
	 * </pre>
	 * 
	 * @param sourceMap
	 *            the original map, with actual entries from which to extract those matching the given prefix.
	 * @param prefix
	 *            the prefix to use to filter the given map properties. If empty or null, then all entries are
	 *            considered matching.
	 * @param ignorePropertyNameCase
	 *            controls whether the new map entries retains the case of the original or not.
	 * @param propagateChangesToOriginalMap
	 *            whether to store updates back into the original map immediately.
	 * 
	 * @return the newly generated map, based on the original, with entries matching the given prefix.
	 */
	public static Map wrapMap(Map sourceMap, String prefix, boolean ignorePropertyNameCase,
			boolean propagateChangesToOriginalMap) {
		// With no prefix and no case folding there is nothing to rewrite. The source map itself is
		// returned, so every write lands in it directly, whatever propagateChangesToOriginalMap
		// says.
		if (prefix == null || prefix.length() == 0) {
			if (!ignorePropertyNameCase)
				return sourceMap;
		}

		MapWrapper newprop = new MapWrapper(sourceMap, prefix == null ? "" : prefix, ignorePropertyNameCase);

		Iterator keys = sourceMap.keySet().iterator();
		if (prefix == null)
			prefix = "";
		int offset = prefix.length();
		String prefixLower = prefix.toLowerCase(Locale.ROOT);
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String keyLower = key.toLowerCase(Locale.ROOT);
			// With case ignored the match is case-insensitive, e.g. prefix "sample." also takes
			// "SAMPLE.name". The remainder is folded by put.
			if (key.startsWith(prefix) || (ignorePropertyNameCase && keyLower.startsWith(prefixLower))) { // add the entry to the new map with the prefix stripped
				newprop.put(key.substring(offset), sourceMap.get(key));
			}
		}
		// Set only after the copy loop. Enabling it earlier would make each put above write into
		// sourceMap while its key set is being iterated.
		newprop.propagateChangesToOriginalMap = propagateChangesToOriginalMap;

		return newprop;

	}

	/**
	 * Get the String property with the given name or the default given value.
	 */
	public static String getProperty(Map properties, String propertyName, String defaultValue) {
		String value = (properties == null ? null : (String) properties.get(propertyName));

		// Whitespace-only values count as missing; a non-blank value is returned untrimmed. Values
		// must be Strings, or the cast throws ClassCastException.
		if (value == null || value.trim().length() == 0) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Get the String property with the given name. If the property is not defined or invalid, then throw the exception
	 * <code>MandatoryPropertyNotDefinedOrInvalid</code>
	 */
	public static String getMandatoryProperty(Map properties, String propertyName)
			throws MandatoryPropertyNotDefinedOrInvalid {
		String value = MapUtil.getProperty(properties, propertyName, null);

		if (value == null) {
			throw new MandatoryPropertyNotDefinedOrInvalid(propertyName);
		}

		return value;
	}

	/**
	 * Get the property with the given name as comma-separated and trimmed string list
	 */
	public static List<String> getPropertyAsStringList(Map properties, String propertyName) {
		final String string = properties == null ? null : (String) properties.get(propertyName);

		if (string == null || string.trim().length() == 0) {
			return null;
		} else {
			ArrayList<String> stringList = new ArrayList<String>();
			// StringTokenizer skips empty tokens, so "a,,b" gives [a, b]. "a, ,b" gives [a, "",
			// b], because the blank token survives and is trimmed to empty.
			StringTokenizer st = new StringTokenizer(string, ",");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (s != null) {
					s = s.trim();
					stringList.add(s);
				}
			}
			// A value made only of commas, such as ",,", yields no tokens and so null rather than
			// an empty list.
			return stringList.size() == 0 ? null : stringList;
		}
	}

	/**
	 * Get the boolean property with the given name or the default given value. Case of the value is ignored. Valid
	 * values are: "true", "yes", "on" or "1" for true and "false", "no", "off", "0" for false.
	 */
	public static boolean getPropertyAsBoolean(Map properties, String propertyName, boolean defaultValue) {
		String value = properties == null ? null : (String) properties.get(propertyName);
		if (value != null)
			value = value.trim().toLowerCase();

		// Anything else, including null or an unrecognized word such as "maybe", yields the
		// default.
		if ("true".equals(value) || "yes".equals(value) || "on".equals(value) || "1".equals(value)) {
			return true;
		} else if ("false".equals(value) || "no".equals(value) || "off".equals(value) || "0".equals(value)) {
			return false;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Get the long property with the given name or the default given value. If the value does not represent a valid
	 * long, the default value is returned.
	 */
	public static long getPropertyAsLong(Map properties, String propertyName, long defaultValue) {
		String value = properties == null ? null : (String) properties.get(propertyName);
		// Catching Exception covers both a missing value (null) and unparsable text, e.g. " 42 "
		// gives 42 and "4.2" gives the default.
		try {
			return Long.valueOf(value.trim()).longValue();
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Get the int property with the given name or the default given value. If the value does not represent a valid int,
	 * the default value is returned.
	 */
	public static int getPropertyAsInt(Map properties, String propertyName, int defaultValue) {
		String value = properties == null ? null : (String) properties.get(propertyName);
		try {
			// Values outside the int range, such as "3000000000", also give the default.
			return Integer.valueOf(value.trim()).intValue();
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Get the int property with the given name. If the value does not represent a valid int, then throw the exception
	 * MandatoryPropertyNotDefinedOrInvalid
	 */
	public static int getMandatoryPropertyAsInt(Map properties, String propertyName)
			throws MandatoryPropertyNotDefinedOrInvalid {
		// Integer.MIN_VALUE marks a missing or invalid value, so a stored "-2147483648" is
		// rejected the same way.
		int value = MapUtil.getPropertyAsInt(properties, propertyName, Integer.MIN_VALUE);

		if (value == Integer.MIN_VALUE) {
			throw new MandatoryPropertyNotDefinedOrInvalid(propertyName);
		}

		return value;
	}

	public static String getPropertyAsFilePath(Map properties, String propertyName, String defaultValue,
			String parentPath) {
		String value = (properties == null ? null : (String) properties.get(propertyName));

		if (value == null || value.trim().length() == 0) {
			value = defaultValue;
		}

		// A value still empty after defaulting is returned as is, without path resolution.
		if (value == null || value.trim().length() == 0) {
			return value;
		}

		// Same absolute-path test as in FileUtil. An absolute value is returned unchanged, not
		// canonicalized.
		boolean isAbsolutePath = (value != null && value.length() > 1 && (value.charAt(1) == ':'
				|| value.charAt(0) == '/' || value.charAt(0) == '\\'));

		if (!isAbsolutePath) {
			if (parentPath == null || parentPath.length() == 0) { // resolve relative to the properties file the map was loaded from
				// Without a parent path, the location of the properties file itself is used if the
				// map holds one.
				String thisFilePath = (properties == null ? null : (String) properties.get("properties.thisFilePath"));
				if (thisFilePath != null && thisFilePath.length() > 0)
					parentPath = thisFilePath + "/../";
			}

			if (parentPath != null && parentPath.length() > 0)
				value = FileUtil.translateRelativeFilePathToCanonicalPath(parentPath, value, defaultValue);
		}

		return value;
	}

	/**
	 * Returns the next occurrence of the time of day held by the given date: today at that time, or tomorrow at that
	 * time if it has already passed today.
	 * 
	 * @param date
	 *            the date whose time of day is used.
	 */
	public static java.util.Date rollToNextTimeOfDay(java.util.Date date) {

		GregorianCalendar now = new GregorianCalendar();
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(date);
		// Sets only the date fields, so the time of day, down to milliseconds, is kept from the
		// given date.
		c.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		// A time strictly earlier than now moves to tomorrow: at 14:00, 09:30 becomes tomorrow
		// 09:30 and 15:00 stays today. A time equal to now stays today.
		if (c.before(now)) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return c.getTime();
	}

	// -----------------------------------------
	// date related methods
	// -----------------------------------------

	// Shared instances for date formatting and parsing.
	static DateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * SimpleDateFormat is not thread-safe, which is why getPropertyAsDate and setPropertyAsDate
	 * are synchronized; any other use of these shared instances needs the same lock. Time-only
	 * patterns parse to that time on 1 January 1970 in the default time zone.
	 */
	static DateFormat _time1Format = new SimpleDateFormat("HH:mm:ss");

	static DateFormat _time2Format = new SimpleDateFormat("HH:mm");

	/**
	 * Get a the value associated with the given name as a date. If the value does not represent a valid date, the
	 * default value is returned. The value indicated is parsed using one of the following formats: "yyyy/MM/dd
	 * HH:mm:ss", "HH:mm:ss" or "HH:mm". If parsing the value fails, the default value is then returned.
	 */
	public static synchronized java.util.Date getPropertyAsDate(Map properties, String propertyName, java.util.Date defaultValue) {
		// Unlike the other getters, this one needs a non-null map.
		String value = (String) properties.get(propertyName);
		if (value == null) return defaultValue;
		// "now" matches without regard to case or surrounding spaces and gives the current time.
		if (value != null && value.trim().equalsIgnoreCase("now")) return new java.util.Date();

		try {
			// Order matters: parse accepts a match on a leading part of the text, so trying
			// "HH:mm" before "HH:mm:ss" would turn "12:30:45" into 12:30.
			return _dateFormat.parse(value);
		} catch (ParseException ex) {
			try {
				return _time1Format.parse(value);
			} catch (ParseException ex1) {
				try {
					return _time2Format.parse(value);
				} catch (ParseException ex2) {
					return defaultValue;
				}
			}
		}
	}

	/**
	 * Set a the date value associated with the given name. Date values are formatted using the format defined by
	 * "yyyy/MM/dd HH:mm:ss"
	 */
	public static synchronized void setPropertyAsDate(Map properties, String propertyName, java.util.Date value) {
		properties.put(propertyName, _dateFormat.format(value));
	}

	/**
	 * macro expand the macro entries to using 2nd and following maps used as macro source, first is not needed to pass
	 * in, it will be the part of the optionals
	 */
	public static void macroExpand(Map expanded, Map[] optionals) {
		// A null optionals array counts as no extra maps.
		if (null == optionals) optionals = new Map[0];

		Iterator keys = expanded.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String macro = (String) expanded.get(key);

			// Repeats until a pass changes nothing, so values that contain macros are fully
			// expanded. Values must be non-null Strings.
			String resolved = internalExpand(macro, expanded, optionals);

			if (!resolved.equals(macro)) {
				while (!resolved.equals(macro)) {
					macro = resolved;
					resolved = internalExpand(macro, expanded, optionals);
				}

				// Only the value of an existing key is replaced, so the key set being iterated
				// does not change.
				expanded.put(key, resolved);

			}
		}
	}

	/**
	 * macro expand the macro entries to using following maps used as macro source, the given map is not the part of
	 * optionals
	 */
	public static String macroExpand(String macro, Map main, Map[] optionals) {
		return internalExpand(macro, main, optionals);
	}

	/**
	 * expand the macro in the given string from the given map as a source of the macros to be replaced, possibly the
	 * additional maps will be used to the macro resolution if the symbol is not found in the given map.
	 */
	private static String internalExpand(String macro, Map expanded, Map[] optionals) {
		// "${name}" is replaced from expanded, then from the optional maps in order. "$!{name}"
		// works the same but is removed when unresolved; an unresolved "${name}" stays, and the
		// scan moves past it. With host=h1 only, "${host}:$!{port}/${x}" becomes "h1:/${x}".
		int dollarIndex;
		int fromIndex = 0;

		while (fromIndex < macro.length()) {
			boolean bQuiet = false;
			dollarIndex = macro.indexOf("$", fromIndex);

			if (dollarIndex < 0) {
				break;
			}

			// Taken before the "!" is skipped, so neither "$" nor "!" survives a substitution.
			String head = macro.substring(0, dollarIndex);

			if ((dollarIndex + 1) < macro.length() && macro.charAt(dollarIndex + 1) == '!') {
				++dollarIndex;
				bQuiet = true;
			}

			if (!(dollarIndex + 1 < macro.length() && macro.charAt(dollarIndex + 1) == '{')) {
				// A "$" not followed by "{" (after an optional "!") is left as literal text.
				fromIndex = dollarIndex + 1;
				continue;
			}

			int closeIndex = macro.indexOf("}", dollarIndex + 2);
			if (closeIndex < 0) {
				// An unclosed "${" ends the scan, and the rest is left as is.
				break;
			}

			String symbol = macro.substring(dollarIndex + 2, closeIndex);
			String tail = macro.substring(closeIndex + 1);

			// The main map wins over every optional map for the same name.
			if (expanded.containsKey(symbol)) {
				String value = (String) expanded.get(symbol);
				// fromIndex is not advanced after a substitution, so the inserted value is scanned
				// again and macros inside it expand in the same call.
				macro = head + value + tail;

			} else {
				boolean bResolved = false;
				for (int i = 0; !bResolved && i < optionals.length; ++i) {
					if (optionals[i].containsKey(symbol)) {
						String value = (String) optionals[i].get(symbol);
						macro = head + value + tail;
						bResolved = true;
					}
				}

				if (bResolved) {
					continue;

				} else if (bQuiet) {
					// fromIndex lies before the removed text, so the scan resumes there.
					macro = head + tail;

				} else {
					// Resumes at the closing brace, so the unresolved macro is kept verbatim.
					fromIndex = closeIndex;
				}
			}
		}

		return macro;
	}

	/**
	 * Sets JVM system properties from the map entries named prefix1 to prefix999, each holding a value of the form
	 * name=value.
	 */
	public static void addSystemProperties(Map properties, String prefix) {
		// All keys from prefix1 to prefix999 are probed and gaps are allowed, e.g. "sys.1" and
		// "sys.5" both apply.
		for (int i = 1; i < 1000; i++) {
			String prop = (String) properties.get(prefix + i);
			if (prop != null && prop.length() > 0) {
				int pos = prop.indexOf('=');
				// pos > 0 requires a non-empty name. Only the first "=" splits, so "a=b=c" sets a
				// to "b=c", and an empty value is allowed.
				if (pos > 0) {
					String name = prop.substring(0, pos);
					String value = prop.substring(pos + 1);
					System.setProperty(name, value);
				}
			}
		}
	}

	/**
	 * Values must be non-null Strings. A value longer than 40 characters is shown as its first 37
	 * plus "...", so no shown value exceeds 40.
	 */
	public static void list(Map properties, PrintWriter out) {
		out.println("-- listing map entries --");
		Iterator keys = properties.keySet().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			String val = (String) properties.get(key);
			if (val.length() > 40) val = val.substring(0, 37) + "...";
			out.println(key + "=" + val);
		}
	}

	public static String listAsString(Map properties) {
		StringWriter sw = new StringWriter();
		list(properties, new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Creates a new map containing all entries (and their associated values) from <em>properties</em> where the
	 * entry's key starts with the given prefix string, optionally stripping the prefix from the keys in the resulting
	 * map. The original map is not modified.
	 * 
	 * @param properties
	 *            the original map to be filtered.
	 * @param prefix
	 *            the prefix to match.
	 * @param truncatePrefix
	 *            <code>true</code> to strip the matched prefix from the keys in the filtered map.
	 * @param isPrefixCaseSensitive
	 *            whether the prefix matching is case sensitive or not (if not, the filtered map retains the original
	 *            case of the matched prefix)
	 * @return the filtered map, or <code>null</code> if the given map was <code>null</code>.
	 */
	public static <V> Map<String, V> filterByPrefix(Map<String, V> properties, String prefix, boolean truncatePrefix,
			boolean isPrefixCaseSensitive) {
		if (properties == null) return null;
		// An empty prefix returns a plain copy with no keys stripped.
		if (prefix == null || prefix.length() == 0) return new HashMap<String, V>(properties);
		// convert the prefix to upper case if we're accepting
		// case-insensitive prefix.
		prefix = (isPrefixCaseSensitive ? prefix : prefix.toUpperCase(Locale.ROOT));
		final int prefixLength = prefix.length();
		final Map<String, V> filtered = new HashMap<String, V>();
		for (Map.Entry<String, V> i : properties.entrySet()) {
			String keyOriginal = i.getKey();
			String key = (isPrefixCaseSensitive ? keyOriginal : keyOriginal.toUpperCase(Locale.ROOT));
			if (key.startsWith(prefix)) {
				V value = i.getValue();
				// Strips by length: prefix "db." with key "DB.host" gives "host" when case is
				// ignored.
				if (truncatePrefix) keyOriginal = keyOriginal.substring(prefixLength);
				filtered.put(keyOriginal, value);
			}
		}
		return filtered;
	}

	/**
	 * Converts an original map into a nested map that categorizes the original entries by prefix. Map entries whose
	 * key does not have a non-empty prefix and a non-empty remainder are skipped.
	 * 
	 * @param properties
	 *            the original map to be converted.
	 * @param prefixDelimiterRegex
	 *            the regular expression matching the delimiter used to extract prefix parts in the keys (for example,
	 *            for a key such as "opensso.cookie.name", "
	 *            <code>\\.</code>" would be appropriate).
	 * @param truncatePrefix
	 *            whether to strip the prefix from the keys in the resulting map.
	 * @return a new map with all keys belonging to the given map grouped by their prefix, or <code>null</code> if the
	 *         given map is null.
	 */
	public static <V> Map<String, Map<String, V>> generateNestedMap(final Map<String, V> properties,
			String prefixDelimiterRegex, boolean truncatePrefix) {
		if (properties == null) return null;
		// use a default regular expression if none is provided.
		// the default is to break at the first dot (".") after any
		// prefix.
		if (stringEmpty(prefixDelimiterRegex, false)) prefixDelimiterRegex = "\\.";
		final Map<String, Map<String, V>> result = new HashMap<String, Map<String, V>>();
		for (final Object i : properties.keySet()) {
			final String key = i.toString();
			if (key == null) continue;
			// Limit 2 splits at the first delimiter only, so "opensso.cookie.name" goes under
			// "opensso" as "cookie.name", or as the full key when not truncating.
			final String[] parts = key.split(prefixDelimiterRegex, 2);
			if (parts.length < 2) continue;
			// Keys with nothing before or after the first delimiter, such as ".x" or "x.", are
			// skipped, as are keys with no delimiter.
			if (stringEmpty(parts[0], false)) continue;
			if (stringEmpty(parts[1], false)) continue;
			Map<String, V> subMap = result.get(parts[0]);
			if (subMap == null) {
				subMap = new HashMap<String, V>();
				result.put(parts[0], subMap);
			}
			final String newKey = (truncatePrefix ? parts[1] : key);
			subMap.put(newKey, properties.get(i));
		}
		return result;
	}

	/**
	 * Returns whether a given <code>String</code> object is a <code>null</code> reference or does not contain any
	 * characters (or only whitespace characters if the <code>trim</code> parameter is <code>true</code>)
	 */
	private static boolean stringEmpty(String s, boolean trim) {
		return s == null || (trim && s.trim().length() == 0) || (!trim && s.length() == 0);
	}

	/**
	 * Splits each <code>String</code> element in the given array into name-value pairs, adding them to a map where the
	 * name is the map key and the value is the map's associated entry. Names and values are trimmed. Elements without
	 * a separator are added with the <code>null</code> value.
	 * <p>
	 * If <code>separatorRegex</code> is <code>null</code> or empty, the default separator regular expression "=" is
	 * applied.
	 * </p>
	 * 
	 * @param nameValuePairString
	 *            the array of <code>String</code> objects to be parsed.
	 * @param separatorRegex
	 *            the regular expression for matching the pair separator.
	 * @param trim
	 *            not used; names and values are always trimmed.
	 * @param isCaseSensitive
	 *            whether the resulting map is case sensitive or not (i.e. whether or not to trim uppercase/lowercase
	 *            differences in the name part for retrieval).
	 * @param skipCommentLine
	 *            whether entries with name starting with "#" or "!" should be skipped from the resulting map (these
	 *            indicate comment lines in a properties file)
	 * @return a new <code>Map&lt;String, String&gt;</code> with the contents of <code>nameValuePairString</code>
	 *         translated into its entries. If the original <code>String[]</code> was <code>null</code>, this method
	 *         also returns <code>null</code>.
	 */
	public static Map<String, String> parseToMap(String[] nameValuePairString, String separatorRegex, boolean trim,
			boolean isCaseSensitive, boolean skipCommentLine) {
		if (nameValuePairString == null) return null;
		if (stringEmpty(separatorRegex, false)) separatorRegex = "=";
		// The trim argument is ignored; names and values are always trimmed.
		final Map<String, String> result = (isCaseSensitive ? new HashMap<String, String>(nameValuePairString.length)
				: new CaseInsensitiveHashMap<String>(nameValuePairString.length));
		for (String i : nameValuePairString) {
			// Only the first separator splits, so "a=b=c" maps a to "b=c". An element without a
			// separator maps to null, and a later duplicate name overwrites an earlier one.
			final String[] pair = i.split(separatorRegex, 2);
			final String key = pair[0].trim();
			// skip comment lines (begin with "#" or "!")
			if (skipCommentLine && (key.startsWith("#") || key.startsWith("!"))) continue;
			final String value = (pair.length >= 2 ? pair[1].trim() : null);
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Places all entries of one map into another. It iterates through <em>source</em>'s entries and adds them to
	 * <em>target</em> (with existing keys prone to being overwritten, if <em>copyOnlyIfNotSet</em> is
	 * <code>false</code>)
	 * 
	 * @param target
	 *            the map to copy the entries to.
	 * @param source
	 *            the map to copy the entries from.
	 * @param copyOnlyIfNotSet
	 *            Determines whether to copy source's entries if their keys already exist in <em>target</em>
	 * @param createNewMap
	 *            if <code>true</code>, will create and return a new map based on <em>target</em>. Otherwise,
	 *            <em>target</em> will have its elements modified.
	 * @return The map with the set entries depending on the parameter <em>createNewMap</em>.
	 */
	public static <K, V> Map<K, V> copyEntries(Map<K, V> target, Map<K, V> source, boolean copyOnlyIfNotSet,
			boolean createNewMap) {
		// A null source copies nothing. A null target yields a new map of the source entries,
		// whatever the flags.
		if (source == null) source = Collections.emptyMap();
		if (target == null) return new HashMap<K, V>(source);

		final Map<K, V> result = (createNewMap ? new HashMap<K, V>(target) : target);

		for (Map.Entry<K, V> i : source.entrySet()) {
			// Presence is checked in target, not result. Both start with the same keys and source
			// keys are distinct, so the outcome is the same.
			if (!copyOnlyIfNotSet || !target.containsKey(i.getKey())) result.put(i.getKey(), i.getValue());
		}

		return result;
	}

	/**
	 * Transfers the entries from a given properties object into a given map.
	 * 
	 * @param properties
	 *            the original <code>Properties</code> object. If it is <code>null</code>, an empty map is returned.
	 * @param target
	 *            the map to copy the contents of the <code>Properties</code> object into. If it is <code>null</code>, a
	 *            new map will be created.
	 * @return the target map as it is after its contents have been copied.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> toMap(Properties properties, Map<K, V> target) {
		// The returned empty map is immutable, and a given target is neither filled nor returned.
		if (properties == null) return Collections.emptyMap();
		if (target == null) target = new HashMap<K, V>(properties.size());

		for (Map.Entry i : properties.entrySet()) {
			// Unchecked casts: a wrong K or V shows up only when the entries are read.
			target.put((K) i.getKey(), (V) i.getValue());
		}

		return target;
	}

	/**
	 * 
	 * Transfers entries from a given map into a given properties object.
	 * 
	 * @param map
	 *            the original map. If it is <code>null</code> the properties object is returned as is.
	 * @param target
	 *            the properties object. If it is <code>null</code>, a new properties object will be created and
	 *            returned.
	 * @return the target properties object as it is after its contents have been copied.
	 */
	public static Properties toProperties(Map<String, String> map, Properties target) {
		if (target == null) target = new Properties();
		if (map == null) return target;

		for (final Map.Entry<String, String> i : map.entrySet()) {
			// Properties is a Hashtable, so a null key or value throws NullPointerException.
			target.setProperty(i.getKey(), i.getValue());
		}

		return target;
	}

	public static Map<String, Serializable> toSerializableMap(Map<String, Object> map) {
		Map<String, Serializable> returnMap = new HashMap<String, Serializable>();
		if (map == null) return returnMap;

		for (String key : map.keySet()) {
			Object obj = map.get(key);
			// Null values fail instanceof too, so they are dropped and logged like
			// non-serializable ones.
			if (obj instanceof Serializable) {
				returnMap.put(key, (Serializable) obj);
			} else {
				logger.error("erro when convert Map<String, Object> map, to Map<String, Serializable>, key="
						+ key + ", value=" + obj + " is not serializable");
			}
		}
		return returnMap;
	}

	/**
	 * 
	 * Returns a nested map with the given collection entries categorized by prefix.
	 * 
	 * @param list
	 *            the collection to extract the entries from.
	 * @param prefixDelimiterRegex
	 *            the regular expression matching the prefix/part delimiter.
	 * @param truncatePrefix
	 *            whether to remove the prefix from the name of the mapped entries or not.
	 * @param useSet
	 *            if <code>true</code> then <code>Set</code>s are used to store the underlying entries with no
	 *            duplicates (and based on the order provided by the iterator of the given <code>list</code>) else
	 *            <code>List</code>s are used.
	 * @return a map from prefixes to collections of entries that have the same prefix. Every entry that has no prefix
	 *         is added to a collection associated to the empty string key. If the given list is null, then the resulting
	 *         nested map is empty.
	 */
	public static Map<String, Collection<String>> categorizeByPrefix(Collection<String> list,
			String prefixDelimiterRegex, boolean truncatePrefix, boolean useSet) {
		final HashMap<String, Collection<String>> result = new HashMap<String, Collection<String>>();
		if (list == null) return result;
		for (final String i : list) {
			// break the string into 2 parts.
			final String[] parts = i.split(prefixDelimiterRegex, 2);
			final String key, truncated;
			if (parts.length >= 2) {
				key = parts[0];
				truncated = parts[1];
			} else {
				// An entry with no delimiter is filed whole under "", so truncating leaves it
				// unchanged.
				key = "";
				truncated = parts[0];
			}
			// obtain (or create if necessary) the sub-collection.
			Collection<String> coll = result.get(key);
			if (coll == null) {
				// A set drops duplicates, so with the main() data "testB:222" is kept once.
				coll = (useSet ? new HashSet<String>() : new ArrayList<String>());
				result.put(key, coll);
			}
			coll.add(truncatePrefix ? truncated : i);
		}
		return result;
	}

	public static <K, V> StringBuilder dumpMap(Map<K, V> map, int level, boolean dumpClassName, boolean verbose) {
		final StringBuilder sb = new StringBuilder();
		// level is the indent width and must not be negative; nested maps are indented four more.
		final char[] indent = new char[level];
		Arrays.fill(indent, ' ');
		// next level of indentation.
		level += 4;
		for (final Map.Entry<K, V> i : map.entrySet()) {
			final boolean isMap = i.getValue() instanceof Map;
			sb.append(indent).append(" + ").append(i.getKey());
			// A nested map's line ends with ":" and is followed by its entries, so " = " is needed
			// only before a value, a count or a class name.
			if (!isMap || verbose || dumpClassName) {
				sb.append(" = ");
			}
			if (dumpClassName) sb.append('{').append(i.getValue().getClass().getName()).append('}');
			if (isMap) {
				if (verbose) sb.append(((Map<?, ?>) i.getValue()).size()).append(" entries");
				sb.append(':').append('\n').append(dumpMap((Map<?, ?>) i.getValue(), level, dumpClassName, verbose));
			} else {
				sb.append(i.getValue()).append('\n');
			}
		}
		return sb;
	}

	// -----------------------------------------
	// nested classes
	// -----------------------------------------

	/**
	 * The <code>MandatoryPropertyNotDefinedOrInvalid</code> exception is thrown when a required property is not defined
	 * or has an invalid value.
	 */
	public static class MandatoryPropertyNotDefinedOrInvalid extends Exception {
		private String propertyName = null;

		/**
		 * Creates a new exception attaching the property name and the error message.
		 * 
		 * @param propertyName
		 *            the name of the associated property that raised the exception
		 */
		public MandatoryPropertyNotDefinedOrInvalid(String propertyName) {
			super("Mandatory property not defined or invalid, propertyName=" + propertyName);
			this.propertyName = propertyName;
		}
	}

	public static Map<String, String> parseToMap(String mapString) {
		// Each entry's first "=" is swapped for this marker of a NUL character plus "0", which the
		// entry is then split on, so only the first "=" divides key from value.
		final String UNICODE_NULL = new Character((char) 0).toString() + "0";
		final String EQ_SIGN = "=";
		Map<String, String> returnedMap = new HashMap<String, String>();
		// A null input gives null.
		if (mapString == null) return null;
		// Entries are split on every comma, so a key or value containing "," is broken apart.
		String[] stringEntries = mapString.split(",");
		int i = 0;
		for (String stringEntry : stringEntries) {
			// Expects the shape of Map.toString: the first and last characters are dropped as the
			// braces, so "{a=1, b=x=y}" gives a=1 and b=x=y.
			if (i == 0) stringEntry = stringEntry.substring(1);
			if (i == (stringEntries.length - 1)) stringEntry = stringEntry.substring(0, stringEntry.length() - 1);
			stringEntry = stringEntry.trim();
			stringEntry = stringEntry.replaceFirst(EQ_SIGN, UNICODE_NULL);
			String[] mapEntries = stringEntry.split(UNICODE_NULL);
			// Entries with no value, such as "a=" or "a", are not added.
			if (mapEntries.length == 2) returnedMap.put(mapEntries[0], mapEntries[1]);
			i++;
		}
		return returnedMap;
	}

	public static void main(String[] args) {
		List<String> list = Arrays.asList("test:123", "test:456", "testA:111", "testB:222", "123456", "testB:222");
		System.out.println(list);

		System.out.println(categorizeByPrefix(list, "\\:", false, true));
	}

}
