// Stand-in for Restlet (org.restlet.util.Series): an ordered list of named string values, such as HTTP headers.
package org.restlet.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ordered, multi-valued list of name/value pairs. The type parameter names the kind of entry the
 * series holds (for example Header); entries are kept as plain name/value strings. Names are matched
 * exactly unless a method takes an ignoreCase flag.
 */
public class Series<T> {

    private static final class Entry {
        final String name;
        final String value;

        Entry(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<Entry>();

    /**
     * @param entryClass the kind of entry this series holds.
     */
    public Series(Class<T> entryClass) {
    }

    private static boolean matches(Entry entry, String name, boolean ignoreCase) {
        return ignoreCase ? entry.name.equalsIgnoreCase(name) : entry.name.equals(name);
    }

    /** Appends a pair, keeping any existing pair of the same name. */
    public boolean add(String name, String value) {
        return entries.add(new Entry(name, value));
    }

    /**
     * Replaces the value of the first pair with this name and drops the other pairs of that name, or
     * appends a pair when there is none.
     */
    public synchronized void set(String name, String value) {
        int first = -1;
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (matches(entries.get(i), name, false)) {
                if (first >= 0) {
                    entries.remove(first);
                }
                first = i;
            }
        }
        if (first >= 0) {
            entries.set(first, new Entry(name, value));
        } else {
            entries.add(new Entry(name, value));
        }
    }

    /** @return the first value with this exact name, or null. */
    public String getFirstValue(String name) {
        return getFirstValue(name, false, null);
    }

    /** @return the first value with this name, or null. */
    public String getFirstValue(String name, boolean ignoreCase) {
        return getFirstValue(name, ignoreCase, null);
    }

    /** @return the first value with this name, or defaultValue when there is none. */
    public String getFirstValue(String name, boolean ignoreCase, String defaultValue) {
        for (Entry entry : entries) {
            if (matches(entry, name, ignoreCase)) {
                return entry.value;
            }
        }
        return defaultValue;
    }

    /**
     * @return all values of this name (any case) joined with ",", or null when there is none.
     */
    public String getValues(String name) {
        StringBuilder values = null;
        for (Entry entry : entries) {
            if (matches(entry, name, true)) {
                if (values == null) {
                    values = new StringBuilder(String.valueOf(entry.value));
                } else {
                    values.append(',').append(entry.value);
                }
            }
        }
        return values == null ? null : values.toString();
    }

    /** @return the values with this exact name, in order; empty when there is none. */
    public String[] getValuesArray(String name) {
        return getValuesArray(name, false);
    }

    /** @return the values with this name, in order; empty when there is none. */
    public String[] getValuesArray(String name, boolean ignoreCase) {
        List<String> values = new ArrayList<String>();
        for (Entry entry : entries) {
            if (matches(entry, name, ignoreCase)) {
                values.add(entry.value);
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /** @return the distinct names, in order of first appearance. */
    public Set<String> getNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (Entry entry : entries) {
            names.add(entry.name);
        }
        return names;
    }

    /** Removes every pair with this exact name. @return true if any was removed. */
    public synchronized boolean removeAll(String name) {
        List<Entry> removed = new ArrayList<Entry>();
        for (Entry entry : entries) {
            if (matches(entry, name, false)) {
                removed.add(entry);
            }
        }
        return entries.removeAll(removed);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Entry entry : entries) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(entry.name).append(": ").append(entry.value);
        }
        return sb.append(']').toString();
    }
}
