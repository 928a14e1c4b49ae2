package com.galtenex.amutil.util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A case-insensitive, string key <code>Map</code> wrapper for
 * HashMap.
 * 
 * <p>This map stores the String keys in their original case.
 * However when you check for the presence of a particular String
 * key, you can use any case.
 *     
 * 
 */
public class CaseInsensitiveHashMap<V> extends HashMap<String, V> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
     * A map containing the original keys:
     * <p><code>Map&lt;String toUpperCase(key) -> String key&gt;</code>.
     */
    private Map<String, String> originalCaseMap;
    /**
     * Rule: originalCaseMap maps each upper-cased key to the exact key held in the super map, one
     * entry per stored key. Every change must update both maps. The views are created lazily, and
     * transient, so a deserialized map builds them again.
     */
    private transient volatile Set<String> ownKeySet = null;
    private transient volatile Collection<V> ownValues = null;
    private transient volatile Set<Entry<String, V>> ownEntrySet = null;

    /**
     * Create a new map.
     */
    public CaseInsensitiveHashMap() {
        super();
        this.originalCaseMap = new HashMap<String, String>();
    }

    /**
     * Create a map with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of this map
     */
    public CaseInsensitiveHashMap(int initialCapacity) {
        super(initialCapacity);
        this.originalCaseMap = new HashMap<String, String>(initialCapacity);
    }

    /**
     * Create a map with the specified initial capacity
     * and load factor.
     *
     * @param initialCapacity the initial capacity of this map
     * @param loadFactor      the load factor of this map
     */
    public CaseInsensitiveHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        this.originalCaseMap =
                new HashMap<String, String>(initialCapacity, loadFactor);
    }

    /**
     * Construct a map with the specified <code>Map</code>'s elements.
     *
     * @param m The map whose elements are to be placed into this map.
     */
    public CaseInsensitiveHashMap(Map<String, V> m) {
        // A null map gives capacity 0, and putAll then adds nothing.
        this((m != null ? m.size() : new HashMap<String, V>().size()));
        putAll(m);
    }

    /**
     * @see java.util.Map#clear()
     */
    @Override
    public void clear() {
        super.clear();
        // Both maps are cleared together. Otherwise a later put would reuse a stale spelling that
        // the super map no longer holds.
        this.originalCaseMap.clear();
    }

    /**
     * @return true if the given key is found in the
     *         <code>Map</code>, false otherwise.
     */
    @Override
    public boolean containsKey(Object key) {
        String insensitiveKey = getInsensitiveKey(key);
        String originalKey = this.originalCaseMap.get(insensitiveKey);
        // The lookup goes through the stored spelling, since super.containsKey on the caller's
        // spelling misses keys stored in another case.
        return originalKey != null ? super.containsKey(originalKey) : false;
    }

    /**
     * @see java.util.Map#entrySet()
     */
    @Override
    public Set<Entry<String, V>> entrySet() {
        Set<Entry<String, V>> es = ownEntrySet;
        // Created once and reused. The view reads through to this map, so entries show keys in the
        // case first stored.
        return (es != null ? es : (this.ownEntrySet = new EntrySet()));
    }

    /**
     * @param key java.lang.String key
     * @return the value for the given key, or null if no
     *         mapping exists.
     */
    @Override
    public V get(Object key) {
        String insensitiveKey = getInsensitiveKey(key);
        String originalKey = this.originalCaseMap.get(insensitiveKey);
        // Null means either no mapping or a key mapped to null. Use containsKey to tell them
        // apart.
        return originalKey != null ? super.get(originalKey) : null;
    }

    /**
     * @see java.util.Map#keySet()
     */
    @Override
    public Set<String> keySet() {
        Set<String> ks = ownKeySet;
        return (ks != null ? ks : (this.ownKeySet = new KeySet()));
    }

    /**
     * <p>Adds the specified key value mapping to this map.</p>
     *
     * @param key the key value.
     * @param value the value for the key value mapping.
     * @return the previous value if the key value mapping was already
     *         present, otherwise null.
     */
    @Override
    public V put(String key, V value) {
        String insensitiveKey = getInsensitiveKey(key);
        String originalKey = this.originalCaseMap.get(insensitiveKey);
        if (originalKey == null) {
            // The first spelling stays: put("Date", a) then put("DATE", b) leaves key "Date"
            // holding b.
            originalKey = key;
            this.originalCaseMap.put(insensitiveKey, originalKey);
        }
        return super.put(originalKey, value);
    }

    /**
     * <p>Adds all the specified key value mappings to this map.</p>
     *
     * @param map a map containing the key value mappings to add.
     */
    @Override
    public void putAll(Map<? extends String, ? extends V> map) {
        // A null map is ignored rather than rejected.
        if (map == null) {
            return;
        }
        // Each entry goes through put so the case map stays in step. HashMap's own putAll would
        // bypass it.
        for (final String key : map.keySet()) {
            put(key, map.get(key));
        }
    }
    
    /**
     * @param key java.lang.String
     * @return the removed value for the given key.
     */
    @Override
    public V remove(Object key) {
        String insensitiveKey = getInsensitiveKey(key);
        String originalKey = this.originalCaseMap.get(insensitiveKey);
        if (originalKey != null) {
            // Dropping the case entry too means the next put, in any spelling, stores that new
            // spelling.
            this.originalCaseMap.remove(insensitiveKey);
            return super.remove(originalKey);
        } else {
            return null;
        }
    }

    /**
     * @see java.util.Map#values()
     */
    @Override
    public Collection<V> values() {
        Collection<V> values = ownValues;
        return (values != null ? values : (ownValues = new Values()));
    }

    private Set<Map.Entry<String, V>> getSuperEntrySet() {
        return super.entrySet();
    }

    /**
     * Use String.toUpperCase() for case-insensitive key and convert
     * non-String key to String.
     * 
     * @param o key in the <code>Map</code>
     * @return String.toUpperCase() if the key is String; otherwise
     * String.valueOf(o)
     */
    protected static String getInsensitiveKey(Object o) {
        // Locale.ROOT keeps the folding the same under every default locale. A non-String key
        // becomes String.valueOf(o): null becomes "null", which no upper-cased String key can
        // equal.
        return (o instanceof String) ? ((String)o).toUpperCase(Locale.ROOT) : String.valueOf(o);
    }

    /*
     * -------------------------------------------------------
     * All inner classes
     * -------------------------------------------------------
     */
    /**
     * Values
     */
    private class Values extends AbstractCollection<V> {
        /**
         * @see java.util.AbstractCollection#iterator()
         */
        @Override
        public Iterator<V> iterator() {
            // The views iterate the super map's entries directly. Removal goes through
            // MapIterator.remove so the case map stays in step.
            return new ValueIterator(getSuperEntrySet().iterator());
        }

        /**
         * @see java.util.AbstractCollection#size()
         */
        @Override
        public int size() {
            return CaseInsensitiveHashMap.this.size();
        }

        /**
         * @see java.util.AbstractCollection#clear()
         */
        @Override
        public void clear() {
            CaseInsensitiveHashMap.this.clear();
        }

        /**
         * @see java.util.AbstractCollection#contains(Object o)
         */
        @Override
        public boolean contains(Object o) {
            // containsValue is not overridden, so HashMap's scan of values applies.
            return CaseInsensitiveHashMap.this.containsValue(o);
        }
    }

    /**
     * Key Set
     */
    private class KeySet extends AbstractSet<String> {
        /**
         * @see java.util.AbstractSet#iterator()
         */
        @Override
        public Iterator<String> iterator() {
            return new KeyIterator(getSuperEntrySet().iterator());
        }

        /**
         * @see java.util.AbstractSet#size()
         */
        @Override
        public int size() {
            return CaseInsensitiveHashMap.this.size();
        }

        /**
         * @see java.util.AbstractSet#clear()
         */
        @Override
        public void clear() {
            CaseInsensitiveHashMap.this.clear();
        }

        /**
         * @see java.util.AbstractSet#contains(Object o)
         */
        @Override
        public boolean contains(Object o) {
            return CaseInsensitiveHashMap.this.containsKey(o);
        }

        /**
         * @see java.util.AbstractSet#remove(Object o)
         */
        @Override
        public boolean remove(Object o) {
            return (CaseInsensitiveHashMap.this.remove(o) != null);
        }
    }

    private class EntrySet extends AbstractSet<Map.Entry<String, V>> {
        /**
         * @see java.util.AbstractSet#iterator()
         */
        @Override
        public Iterator<Map.Entry<String, V>> iterator() {
            return new EntryIterator(getSuperEntrySet().iterator());
        }

        /**
         * @see java.util.AbstractSet#size()
         */
        @Override
        public int size() {
            return CaseInsensitiveHashMap.this.size();
        }

        /**
         * @see java.util.AbstractSet#clear()
         */
        @Override
        public void clear() {
            CaseInsensitiveHashMap.this.clear();
        }

        /**
         * @see java.util.AbstractSet#contains(Object o)
         */
        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry<?, ?>)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Map.Entry<String, V> e = (Map.Entry<String, V>)o;
            V value = e.getValue();
            V candidate = CaseInsensitiveHashMap.this.get(e.getKey());
            // containsKey is needed because get returns null both for an absent key and for one
            // mapped to null.
            return CaseInsensitiveHashMap.this.containsKey(e.getKey()) &&
                   (value==candidate || (candidate!=null && candidate.equals(value)));
        }

        /**
         * @see java.util.AbstractSet#remove(Object o)
         */
        @Override
        public boolean remove(Object o) {
            if (!(o instanceof Map.Entry<?, ?>)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Map.Entry<String, V> e = (Map.Entry<String, V>)o;
            // An entry is removed only when its value matches too, not on the key alone.
            return contains(e) && (CaseInsensitiveHashMap.this.remove(e.getKey()) != null);
        }
    }

    private class EntryIterator extends MapIterator<Map.Entry<String, V>> {
        @SuppressWarnings("synthetic-access")
        EntryIterator(Iterator<Map.Entry<String, V>> superIterator) {
            super(superIterator);
        }

        /**
         * @see java.util.Iterator#next()
         */
        @Override
		public Map.Entry<String, V> next() {
            return nextEntry();
        }
    }

    private class KeyIterator extends MapIterator<String> {
        @SuppressWarnings("synthetic-access")
        KeyIterator(Iterator<Map.Entry<String, V>> superIterator) {
            super(superIterator);
        }

        /**
         * @see java.util.Iterator#next()
         */
        @Override
		public String next() {
            return nextEntry().getKey();
        }
    }

    private class ValueIterator extends MapIterator<V> {
        @SuppressWarnings("synthetic-access")
        ValueIterator(Iterator<Map.Entry<String, V>> superIterator) {
            super(superIterator);
        }

        /**
         * @see java.util.Iterator#next()
         */
        @Override
		public V next() {
            return nextEntry().getValue();
        }
    }

    /**
     * The three views share this base, so every removal through any iterator also updates
     * originalCaseMap.
     */
    private abstract class MapIterator<E> implements Iterator<E> {
        Iterator<Map.Entry<String, V>> superIterator;
        String currentKey = null;

        @SuppressWarnings("synthetic-access")
        MapIterator(Iterator<Map.Entry<String, V>> superIterator) {
            this.superIterator = superIterator;
        }

        /**
         * @see java.util.Iterator#hasNext()
         */
        @Override
		public boolean hasNext() {
            return superIterator.hasNext();
        }

        /**
         * This is the common next() implementation.
         * This is the ONLY place where currentKey is assigned.
         * This is the ONLY place where superIterator.next() is
         * called.
         * @return Map.Entry&lt;String, Object&gt;
         */
        @SuppressWarnings("synthetic-access")
        Map.Entry<String, V> nextEntry() {
            Map.Entry<String, V> e = superIterator.next();
            // The key is remembered so remove() knows which case-map entry to drop.
            this.currentKey = e.getKey();
            return e;
        }

        /**
         * @see java.util.Iterator#next()
         */
        @Override
		public abstract E next();

        /**
         * @see java.util.Iterator#remove()
         */
        @SuppressWarnings("synthetic-access")
        @Override
		public void remove() {
            // This throws before the first next(). A second remove() after one next() is rejected
            // by the HashMap iterator itself.
            if (currentKey == null) {
                throw new IllegalStateException("remove() can only be called once after a call of next()");
            }
            // The super map goes first, so if its iterator throws, the case map is left untouched
            // and both stay consistent.
            this.superIterator.remove();
            CaseInsensitiveHashMap.this.originalCaseMap.remove(getInsensitiveKey(currentKey));
        }
    }
    
    /**
     * Test main method
     * @param args arguments
     */
    public static void main(String[] args) {
        Map<String, Object> map = new CaseInsensitiveHashMap<Object>();
        Map<String, Object> map2 = new HashMap<String, Object>();
        
        map2.put("test", "abcde");
        map2.put("Date", new Date());
        map2.put("UPPER", "upper2");
        map2.put("ArrAy", new String [] { "abcd", "efgh" });

        map.put("test", "abcd");
        map.put("Date", new Date());
        map.put("True", true);
        map.put("One", 1);
        map.put("Two", 2L);
        map.put("One.Two", 1.2);
        map.put("Char", 'c');
        map.put("UPPER", "upper");
        map.put("ArrAy", new String [] { "abcd", "efgh" });
        System.out.println(map.toString());
        
        System.out.println("tEsT=" + map.get("tEsT"));
        System.out.println("dATE=" + map.get("dATE"));
        System.out.println("one.two=" + map.get("one.two"));
        System.out.println("ARRAY=" + map.get("ARRAY"));
        System.out.println("contains date=" + map.containsKey("date"));
        System.out.println("contains True=" + map.containsKey("True"));
        System.out.println("contains chAR=" + map.containsKey("chAR"));
        System.out.println("contains one.two=" + map.containsKey("one.two"));
        
        map.remove("Date");
        // Removal ignores case: "teST" removes the key stored as "test".
        map.remove("teST");
        map.remove("two");
        map.remove("UPPER");
        map.remove("one.Two");
        // Finds nothing, since null folds to "null" and no stored key matches it.
        map.remove(null);
        System.out.println(map.toString());
        // "ArrAy" is still present, so it keeps its spelling and only its value is replaced. Keys
        // removed above are stored again in map2's spelling.
        map.putAll(map2);
        System.out.println(map.toString());
        
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            System.out.println("entry key=" + entry.getKey() + ", value=" + entry.getValue());
        }
        Set<String> set = map.keySet();
        System.out.println("set="+ set);
        // AbstractSet.removeAll calls either the set's remove or the iterator's remove, and both
        // keep the case map in step.
        set.removeAll(map2.keySet());
        System.out.println("set="+ set);

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            System.out.println("entry key=" + entry.getKey() + ", value=" + entry.getValue());
        }
    }
}
