/*
 * Tests that CaseInsensitiveHashMap and CaseInsensitiveSet match String keys in any case. This
 * holds for the direct methods and for the views: keySet, values, entrySet, their iterators and
 * removeIf. Each collection keeps the spelling a key had when it was first added.
 */
package com.galtenex.amutil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class CaseInsensitiveCollectionsTest {

    @Test
    public void mapFindsKeysInAnyCaseAndKeepsTheFirstCase() {
        CaseInsensitiveHashMap<Object> map = new CaseInsensitiveHashMap<Object>();
        map.put("Date", 1);
        // The second put replaces the value but not the key's spelling. The result is one entry
        // whose key is Date and whose value is 2.
        map.put("DATE", 2);
        assertEquals(1, map.size());
        assertEquals(2, map.get("date"));
        assertTrue(map.containsKey("dAtE"));
        assertEquals(Collections.singleton("Date"), new java.util.HashSet<String>(map.keySet()));
        // entrySet lookups ignore case too, so an entry keyed DATE matches the stored Date entry.
        assertTrue(map.entrySet().contains(new java.util.AbstractMap.SimpleEntry<String, Object>("DATE", 2)));
        assertEquals(2, map.remove("date"));
        assertFalse(map.containsKey("Date"));
        assertNull(map.get("date"));
        // Removing null gives null rather than throwing.
        assertNull(map.remove(null));
    }

    @Test
    public void mapViewsRemoveThroughTheMap() {
        Map<String, String> source = new HashMap<String, String>();
        source.put("One", "1");
        source.put("Two", "2");
        source.put("Three", "3");
        CaseInsensitiveHashMap<String> map = new CaseInsensitiveHashMap<String>(source);
        // Removal through keySet matches in any case and writes through to the map.
        map.keySet().removeAll(Arrays.asList("ONE"));
        assertFalse(map.containsKey("one"));
        // Removing through the values iterator deletes the whole entry, key included.
        for (Iterator<String> i = map.values().iterator(); i.hasNext();) {
            if ("2".equals(i.next())) {
                i.remove();
            }
        }
        assertFalse(map.containsKey("TWO"));
        // The key is re-added in lower case. keySet().contains still matches the spelling Two, and
        // the copy at the end shows the stored key is now two.
        map.put("two", "again");
        assertTrue(map.keySet().contains("Two"));
        // Removing through entrySet needs a key that matches in any case and an equal value.
        map.entrySet().remove(new java.util.AbstractMap.SimpleEntry<String, String>("THREE", "3"));
        assertEquals(Collections.singletonMap("two", "again"), new HashMap<String, String>(map));
    }

    @Test
    public void mapDemoRuns() {
        // Only checks that the demo main completes without an exception.
        CaseInsensitiveHashMap.main(new String[0]);
    }

    @Test
    public void setIgnoresCase() {
        CaseInsensitiveSet set = new CaseInsensitiveSet();
        assertTrue(set.add("Alpha"));
        // add reports false for a case variant of an element already present, so the set keeps
        // Alpha.
        assertFalse(set.add("ALPHA"));
        assertTrue(set.add("beta"));
        assertTrue(set.add("Gamma"));
        assertTrue(set.contains("alpha"));
        assertEquals(3, set.size());
        assertTrue(set.remove("BETA"));
        assertFalse(set.remove("beta"));
        // retainAll and removeAll also compare in any case. retainAll reports true here because it
        // dropped Alpha.
        assertTrue(set.retainAll(Arrays.asList("gamma")));
        assertEquals(Collections.singleton("Gamma"), new java.util.HashSet<String>(set));
        assertTrue(set.removeAll(Arrays.asList("GAMMA")));
        assertTrue(set.isEmpty());
        assertFalse(set.contains("gamma"));
        assertTrue(set.add("Delta"));
        // The removeIf predicate sees the stored spelling, so an exact-case match works. After
        // that the name can be added again in another case.
        assertTrue(set.removeIf("Delta"::equals));
        assertFalse(set.contains("DELTA"));
        assertTrue(set.add("delta"));
    }
}
