/*
 * A String set whose membership tests ignore case, while each element is kept in the spelling it
 * was first added with. A side map from the upper-cased form (Locale.ROOT) to the stored original
 * answers contains, add and remove, and the inherited HashSet holds the originals for iteration
 * and size. Add, remove, removeAll, retainAll, clear and the iterator's remove each update both
 * structures. Objects that are not Strings are matched by their String.valueOf form.
 */
package com.galtenex.amutil.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveSet extends HashSet<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are upper-cased forms and values are the original-case elements held by the superclass,
	 * e.g. "Foo" is kept as "FOO" -> "Foo".
	 */
	private Map<String, String> insensitive;

	public CaseInsensitiveSet() {
	    this.insensitive = new HashMap<String, String>();
	}

	public CaseInsensitiveSet(int initialCapacity) {
	    this.insensitive = new HashMap<String, String>(initialCapacity);
	}

	@Override
	public boolean add(String o) {
	    String insensitiveKey = getInsensitiveKey(o);
	    // A later add of "FOO" after "Foo" finds the key, returns false and leaves the first
	    // spelling in place.
	    boolean hasIt = this.insensitive.containsKey(insensitiveKey);
	    if (!hasIt) {
	        this.insensitive.put(insensitiveKey, o);
	        return super.add(o);
	    }
	    return false;
	}

	@Override
	public void clear() {
	    this.insensitive.clear();
	    super.clear();
	}

	@Override
	public boolean contains(Object o) {
	    Object insensitiveKey = getInsensitiveKey(o);
	    return this.insensitive.containsKey(insensitiveKey);
	}

	protected static String getInsensitiveKey(Object o) {
	    return (o instanceof String) ? ((String)o).toUpperCase(Locale.ROOT) : String.valueOf(o);
	}

	@Override
	public Iterator<String> iterator() {
	    final Iterator<String> i = super.iterator();
	    return new Iterator<String>() {
	        private String current;

	        public boolean hasNext() {
	            return i.hasNext();
	        }

	        public String next() {
	            return current = i.next();
	        }

	        // The element last returned by next is used to drop its side-map key once the
	        // underlying iterator has removed it.
	        public void remove() {
	            i.remove();
	            insensitive.remove(getInsensitiveKey(current));
	        }
	    };
	}

	@Override
	public boolean remove(Object o) {
	    Object insensitiveKey = getInsensitiveKey(o);
	    // The side map gives back the stored spelling, which the case-sensitive superclass needs,
	    // so remove("foo") removes "Foo".
	    Object original = this.insensitive.remove(insensitiveKey);
	    boolean modified = (original != null);
	    if (modified) {
	        super.remove(original);
	    }
	    return modified;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
	    boolean modified = false;
	    for (Iterator<?> i=c.iterator(); i.hasNext(); ) {
	        Object o = i.next();
	        Object insensitiveKey = getInsensitiveKey(o);
	        Object original = this.insensitive.remove(insensitiveKey);
	        if (original != null) {
	            modified = true;
	            super.remove(original);
	        }
	    }
	    return modified;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
	    boolean modified = false;
	    // Collects the upper-cased keys of elements found in both this set and c.
	    Set<String> toBeRetained = new HashSet<String>();
	    for (Iterator<?> i=c.iterator(); i.hasNext(); ) {
	        Object o = i.next();
	        Object insensitiveKey = getInsensitiveKey(o);
	        if (this.insensitive.containsKey(insensitiveKey)) {
	            toBeRetained.add((String)insensitiveKey);
	        }
	    }
	    // Removing through i1 keeps the side map and superclass aligned without a
	    // concurrent-modification error.
	    for (Iterator<Map.Entry<String, String>> i1=this.insensitive.entrySet().iterator(); i1.hasNext(); ) {
	        Map.Entry<String, String> entry = i1.next();
	        if (!toBeRetained.contains(entry.getKey())) {
	            modified = true;
	            Object original = entry.getValue();
	            super.remove(original);
	            i1.remove();
	        }
	    }
	    return modified;
	}
}
