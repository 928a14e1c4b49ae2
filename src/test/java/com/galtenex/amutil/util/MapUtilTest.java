/*
 * Tests MapUtil's static helpers over String maps. They cover typed getters with defaults,
 * mandatory getters that throw, and date conversion that must work across threads. Also covered
 * are prefix wrapping, filtering and nesting, ${} macro expansion, parsing from text, copying,
 * conversion to and from Properties, and the dump and list printers. The map helper pairs
 * alternating keys and values, so it needs an even number of arguments.
 */
package com.galtenex.amutil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class MapUtilTest {

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void propertyGettersFallBackToDefaults() throws Exception {
        // Several values are padded with spaces: Yes, 42 and the list items come back trimmed. A
        // value of only spaces counts as missing.
        Map<String, String> p = map("s", "text", "blank", " ", "b", " Yes ", "off", "OFF", "n", " 42 ", "bad", "x",
            "list", "a, b ,,c", "date", "2026/01/02 03:04:05", "time", "10:30", "file", "sub/f.txt");
        assertEquals("text", MapUtil.getProperty(p, "s", "d"));
        // A blank value and a null map both give the default.
        assertEquals("d", MapUtil.getProperty(p, "blank", "d"));
        assertEquals("d", MapUtil.getProperty(null, "s", "d"));
        // Boolean words match in any case. An unrecognised value such as x gives back the default.
        assertTrue(MapUtil.getPropertyAsBoolean(p, "b", false));
        assertFalse(MapUtil.getPropertyAsBoolean(p, "off", true));
        assertTrue(MapUtil.getPropertyAsBoolean(p, "bad", true));
        assertEquals(42, MapUtil.getPropertyAsInt(p, "n", 0));
        assertEquals(42L, MapUtil.getPropertyAsLong(p, "n", 0));
        assertEquals(7, MapUtil.getPropertyAsInt(p, "bad", 7));
        assertEquals(7L, MapUtil.getPropertyAsLong(p, "missing", 7));
        // Items are trimmed and empty items dropped, so a, b ,,c becomes a, b, c. A blank value
        // gives null, not an empty list.
        assertEquals(Arrays.asList("a", "b", "c"), MapUtil.getPropertyAsStringList(p, "list"));
        assertNull(MapUtil.getPropertyAsStringList(p, "blank"));
        // Dates use the slash-separated year/month/day, 24-hour form that setPropertyAsDate
        // writes. A bare hours:minutes value is also accepted. Calendar months count from 0.
        assertEquals(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime(), MapUtil.getPropertyAsDate(p, "date", null));
        Calendar time = new GregorianCalendar();
        time.setTime(MapUtil.getPropertyAsDate(p, "time", null));
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        Date fallback = new Date(0);
        // Unparseable text returns the very default object.
        assertSame(fallback, MapUtil.getPropertyAsDate(p, "bad", fallback));
        MapUtil.setPropertyAsDate(p, "written", new GregorianCalendar(2025, 11, 31, 23, 59, 58).getTime());
        assertEquals("2025/12/31 23:59:58", p.get("written"));
        // A relative path is joined to the base directory and made canonical. A missing property
        // returns the default path as given, without the base.
        assertEquals(new java.io.File("/base/sub/f.txt").getCanonicalPath(), MapUtil.getPropertyAsFilePath(p, "file", null, "/base"));
        assertEquals("/abs", MapUtil.getPropertyAsFilePath(p, "missing", "/abs", "/base"));
        assertEquals("text", MapUtil.getMandatoryProperty(p, "s"));
        assertEquals(42, MapUtil.getMandatoryPropertyAsInt(p, "n"));
    }

    @Test
    public void datePropertiesHoldAcrossThreads() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            Future<?>[] runs = new Future<?>[4];
            for (int t = 0; t < runs.length; t++) {
                // Each task writes and reads its own date 2000 times. Any date-conversion state
                // shared between threads would show up as a mismatch.
                final Date date = new GregorianCalendar(2020 + t, t, 10 + t, t, 20 + t, 30 + t).getTime();
                runs[t] = pool.submit(() -> {
                    Map<String, String> p = new HashMap<String, String>();
                    for (int i = 0; i < 2000; i++) {
                        MapUtil.setPropertyAsDate(p, "date", date);
                        assertEquals(date, MapUtil.getPropertyAsDate(p, "date", null));
                    }
                });
            }
            // get rethrows a task's assertion failure wrapped in an ExecutionException, which
            // fails this test.
            for (Future<?> run : runs) {
                run.get();
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void mandatoryPropertiesThrowWhenMissingOrInvalid() {
        // Missing and blank values both throw, and the message ends with propertyName= and the
        // name. A non-integer value throws the same type.
        for (String name : new String[] { "missing", "blank" }) {
            try {
                MapUtil.getMandatoryProperty(map("blank", " "), name);
                fail(name);
            } catch (MapUtil.MandatoryPropertyNotDefinedOrInvalid e) {
                assertTrue(e.getMessage().endsWith("propertyName=" + name));
            }
        }
        try {
            MapUtil.getMandatoryPropertyAsInt(map("n", "x"), "n");
            fail();
        } catch (MapUtil.MandatoryPropertyNotDefinedOrInvalid e) {
            assertTrue(e.getMessage().endsWith("propertyName=n"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wrapMapStripsThePrefixAndPropagates() {
        Map<String, String> source = map("db.User", "sa", "db.url", "jdbc", "other", "x");
        // An empty prefix with both flags false returns the very same map.
        assertSame(source, MapUtil.wrapMap(source, "", false, false));
        // With both flags true, the view finds keys in any case and writes new keys back under the
        // prefix. With both false, a put leaves the source alone. A null prefix covers every key
        // and writes back without one.
        Map<String, String> wrapped = MapUtil.wrapMap(source, "db.", true, true);
        assertEquals(2, wrapped.size());
        assertEquals("sa", wrapped.get("USER"));
        assertTrue(wrapped.containsKey("Url"));
        wrapped.put("pool", "5");
        assertEquals("5", source.get("db.pool"));
        Map<String, String> fixed = MapUtil.wrapMap(source, "db.", false, false);
        fixed.put("user", "root");
        assertEquals("sa", source.get("db.User"));
        Map<String, String> all = MapUtil.wrapMap(source, null, true, true);
        assertEquals("x", all.get("OTHER"));
        all.put("extra", "y");
        assertEquals("y", source.get("extra"));
    }

    @Test
    public void macroExpand() {
        // Values refer to each other through ${name}, chained here as log to home to name. An
        // unmatched ${x} stays as written, while $!{x} becomes empty. Names missing from the main
        // map are looked up in the extra maps, and a $ without a following { is plain text.
        Map<String, String> main = map("home", "/opt/${name}", "name", "app", "log", "${home}/log", "quiet", "[$!{none}]",
            "loud", "[${none}]", "fromOther", "${user}");
        Map<String, String> other = map("user", "alice");
        MapUtil.macroExpand(main, new Map[] { other });
        assertEquals("/opt/app", main.get("home"));
        assertEquals("/opt/app/log", main.get("log"));
        assertEquals("[]", main.get("quiet"));
        assertEquals("[${none}]", main.get("loud"));
        assertEquals("alice", main.get("fromOther"));
        assertEquals("alice at $5", MapUtil.macroExpand("${user} at $5", main, new Map[] { other }));
    }

    @Test
    public void filterAndNest() {
        Map<String, String> p = map("Http.host", "h", "http.port", "80", "mq.queue", "q", "plain", "p", ".x", "1");
        // With both flags true, only http. in exact case matches, and the prefix is stripped. With
        // both false, matching ignores case and keys stay whole. A null prefix gives an equal map,
        // and a null map gives null.
        assertEquals(map("port", "80"), MapUtil.filterByPrefix(p, "http.", true, true));
        assertEquals(map("Http.host", "h", "http.port", "80"), MapUtil.filterByPrefix(p, "HTTP.", false, false));
        assertEquals(p, MapUtil.filterByPrefix(p, null, true, true));
        assertNull(MapUtil.filterByPrefix(null, "a", true, true));

        // Keys split at the dot. The outer key is compared in exact case, so Http and http stay
        // apart, and keys with nothing before the dot or no dot are left out. Passing false keeps
        // the full key in the inner map.
        Map<String, Map<String, String>> nested = MapUtil.generateNestedMap(p, null, true);
        assertEquals(new HashSet<String>(Arrays.asList("Http", "http", "mq")), nested.keySet());
        assertEquals(map("port", "80"), nested.get("http"));
        assertEquals(map("mq.queue", "q"), MapUtil.generateNestedMap(p, "\\.", false).get("mq"));

        Map<String, Collection<String>> byPrefix = MapUtil.categorizeByPrefix(
            Arrays.asList("test:1", "test:2", "test:1", "lone"), ":", true, false);
        assertEquals(Arrays.asList("1", "2", "1"), byPrefix.get("test"));
        assertEquals(Arrays.asList("lone"), byPrefix.get(""));
        assertEquals(new HashSet<String>(Arrays.asList("test:1", "test:2")),
            MapUtil.categorizeByPrefix(Arrays.asList("test:1", "test:2", "test:1"), ":", false, true).get("test"));
    }

    @Test
    public void parseToMap() {
        // Reads a map's toString text back. Only the first = of an entry splits it, so a value may
        // itself hold =.
        assertEquals(map("a", "1"), MapUtil.parseToMap("{a=1}"));
        assertEquals(map("a", "1", "b", "x=y"), MapUtil.parseToMap(map("a", "1", "b", "x=y").toString()));
        assertEquals(map(), MapUtil.parseToMap("{}"));
        assertNull(MapUtil.parseToMap((String) null));

        // Each line splits at its first = and is trimmed, so Name = v = w gives the value v = w.
        // Here keys are looked up in any case, a line without a separator gets a null value, and #
        // lines are skipped. The last call shows flags that keep a # line.
        Map<String, String> pairs = MapUtil.parseToMap(new String[] { " Name = v = w ", "#comment=1", "flag" }, null,
            true, false, true);
        assertEquals("v = w", pairs.get("NAME"));
        assertTrue(pairs.containsKey("flag"));
        assertNull(pairs.get("flag"));
        assertFalse(pairs.containsKey("#comment"));
        assertTrue(MapUtil.parseToMap(new String[] { "#c:1" }, ":", true, true, false).containsKey("#c"));
    }

    @Test
    public void copyAndConvert() {
        Map<String, String> target = map("a", "1");
        // true,false fills target in place and keeps its existing values, so a stays 1. false,true
        // returns a new map in which the source wins and target is untouched. A null target gives
        // a new map.
        assertSame(target, MapUtil.copyEntries(target, map("a", "2", "b", "3"), true, false));
        assertEquals(map("a", "1", "b", "3"), target);
        Map<String, String> copy = MapUtil.copyEntries(target, map("a", "9"), false, true);
        assertEquals(map("a", "9", "b", "3"), copy);
        assertEquals("1", target.get("a"));
        assertEquals(map("c", "4"), MapUtil.copyEntries(null, map("c", "4"), false, false));

        Properties properties = MapUtil.toProperties(target, null);
        assertEquals("3", properties.getProperty("b"));
        assertEquals(target, MapUtil.toMap(properties, null));
        assertTrue(MapUtil.toMap(null, null).isEmpty());

        Map<String, Object> objects = new HashMap<String, Object>();
        objects.put("s", "text");
        objects.put("o", new Object());
        // Only Serializable values survive, so the plain Object is dropped.
        assertEquals(java.util.Collections.singletonMap("s", "text"), MapUtil.toSerializableMap(objects));
    }

    @Test
    public void dumpListAndSystemProperties() {
        Map<String, Object> nested = new HashMap<String, Object>();
        nested.put("inner", map("k", "v"));
        // A nested map prints indented under its key, and the last flag adds the entry count to
        // the header.
        assertEquals(" + inner:\n     + k = v\n", MapUtil.dumpMap(nested, 0, false, false).toString());
        assertEquals(" + inner = 1 entries:\n     + k = v\n", MapUtil.dumpMap(nested, 0, false, true).toString());

        StringWriter listed = new StringWriter();
        // list cuts a value longer than 40 characters to 37 plus an ellipsis, as Properties.list
        // does. Normalising line separators keeps the check platform-independent.
        MapUtil.list(map("long", "0123456789012345678901234567890123456789X"), new PrintWriter(listed, true));
        assertEquals("-- listing map entries --\nlong=0123456789012345678901234567890123456...\n",
            listed.toString().replace(System.lineSeparator(), "\n"));

        // Each value under the prefix has the form name=value and splits at its first =, so three
        // gets a=b.
        MapUtil.addSystemProperties(map("sys.1", "mapUtilTest.one=1", "sys.2", "noValue", "sys.3", "mapUtilTest.three=a=b"), "sys.");
        assertEquals("1", System.getProperty("mapUtilTest.one"));
        assertEquals("a=b", System.getProperty("mapUtilTest.three"));
    }

    @Test
    public void mainRuns() {
        // Only checks that the demo main completes without an exception.
        MapUtil.main(new String[0]);
    }
}
