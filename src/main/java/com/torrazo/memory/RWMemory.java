/*
 * A memory window [start, end] that holds sections, each an address and its bytes, kept in
 * address order. add clips the data to the window and merges it with the sections it overlaps or
 * touches, the new bytes winning, so the sections never overlap.
 */
package com.torrazo.memory;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Readable and writable memory made of sections within an inclusive address window.
 */
public class RWMemory {
    /**
     * Inclusive address window; bytes outside it are never stored.
     */
    protected long start;
    protected long end;
    protected String name;

    /**
     * Sections keyed by their first address; each value holds the section's bytes.
     */
    private TreeMap<Long, byte[]> sections = new TreeMap<Long, byte[]>();

    /**
     * Constructor for RWMemory.
     *
     * @param start first address of the window
     * @param end last address of the window
     * @param name name of the memory
     */
    public RWMemory(long start, long end, String name) {
        this.start = start;
        this.end = end;
        this.name = name;
    }

    /**
     * Walks the sections in address order.
     *
     * @return iterator over the sections, to be passed to getAddr and get
     */
    public Iterator iterator() {
        return sections.entrySet().iterator();
    }

    /**
     * Gives the address of a section from iterator.
     *
     * @param section section from iterator
     * @return first address of the section
     */
    public long getAddr(Object section) {
        return ((Map.Entry<Long, byte[]>) section).getKey();
    }

    /**
     * Gives the bytes of a section from iterator.
     *
     * @param section section from iterator
     * @return bytes of the section
     */
    public byte[] get(Object section) {
        return ((Map.Entry<Long, byte[]>) section).getValue();
    }

    /**
     * Counts the bytes of [addr, addr + len) that lie inside the window.
     *
     * @param addr first address
     * @param len number of bytes
     * @return bytes inside the window, 0 when none
     */
    public long intersection(long addr, long len) {
        return Math.max(0, Math.min(addr + len - 1, end) - Math.max(addr, start) + 1);
    }

    /**
     * Stores the part of data that lies inside the window, over what was there before.
     *
     * @param addr address of the first byte of data
     * @param data bytes to store
     */
    public void add(long addr, byte[] data) {
        long first = Math.max(addr, start);
        long last = Math.min(addr + data.length - 1, end);

        if (first > last)
            return;

        // Widen [first, last] to cover every section that overlaps or touches it.
        long low = first;
        long high = last;
        Map.Entry<Long, byte[]> before = sections.floorEntry(first);
        if ((null != before) && (before.getKey() + before.getValue().length >= first))
            low = before.getKey();

        SortedMap<Long, byte[]> joined = sections.subMap(low, true, last + 1, true);
        for (Map.Entry<Long, byte[]> section : joined.entrySet()) {
            high = Math.max(high, section.getKey() + section.getValue().length - 1);
        }

        // Old sections first, then the new data on top of them.
        byte[] merged = new byte[(int) (high - low + 1)];
        for (Map.Entry<Long, byte[]> section : joined.entrySet()) {
            byte[] old = section.getValue();
            System.arraycopy(old, 0, merged, (int) (section.getKey() - low), old.length);
        }
        System.arraycopy(data, (int) (first - addr), merged, (int) (first - low), (int) (last - first + 1));

        joined.clear();
        sections.put(low, merged);
    }
}
