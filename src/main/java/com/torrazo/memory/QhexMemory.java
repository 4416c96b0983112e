/*
 * A memory window [base, end] written as an Intel HEX file of data words. Record addresses count
 * words from base, a record never crosses a 64K-word boundary, and each 64K-word block above the
 * first starts with an extended segment address record. A word that no section touched is not
 * written, so records break at such gaps. After setLane the writes give one byte lane instead.
 */
package com.torrazo.memory;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

/**
 * Memory that is written as a hex file for a memory component.
 *
 * @see Qhex
 * @see RWMemory
 */
public class QhexMemory extends RWMemory {
    // Byte order of the data words
    private boolean isBigEndian;
    // Bytes per data word
    private int wordBytes = 1;
    // Bytes per data record, -1 meaning one word per record
    private int bytesPerRecord = -1;
    private boolean lowerCase = false;
    // Byte lane to write, -1 meaning whole words
    private int lane = -1;

    /**
     * Constructor for QhexMemory.
     *
     * @param base first address of the window, word 0 of the hex file
     * @param end last address of the window
     * @param name name of the memory
     * @param isBigEndian true if the data words are big-endian, false for little-endian
     */
    public QhexMemory(long base, long end, String name, boolean isBigEndian) {
        super(base, end, name);
        this.isBigEndian = isBigEndian;
    }

    /**
     * Sets the width of a data word.
     *
     * @param bits word width in bits
     */
    public void setWidth(int bits) {
        wordBytes = bits / 8;
    }

    /**
     * Writes the hex digits in lower case.
     */
    public void setLowerCase() {
        lowerCase = true;
    }

    /**
     * Sets the number of data bytes per record, a multiple of the word width.
     *
     * @param bytes data bytes per record
     */
    public void setBytesPerRecord(int bytes) {
        bytesPerRecord = bytes;
    }

    /**
     * Makes the following writes produce a byte lane file.
     *
     * @param laneNumber byte of each word to write, counted from its least significant byte
     */
    public void setLane(int laneNumber) {
        lane = laneNumber;
    }

    /**
     * Fills every byte of the window with the pattern, repeated.
     *
     * @param pattern bytes to repeat
     * @return <code>true</code> when the window is filled
     */
    public boolean fill(byte[] pattern) {
        byte[] data = new byte[(int) (end - start + 1)];

        for (int i = 0; i < data.length; i++) {
            data[i] = pattern[i % pattern.length];
        }
        add(start, data);

        return true;
    }

    /**
     * Writes the memory, or the selected lane, as a hex file.
     *
     * @param fileName file to write
     * @return <code>true</code> success;
     *         <code>false</code> the file could not be written
     */
    public boolean write(String fileName) {
        int words = (int) ((end - start + 1) / wordBytes);
        byte[] image = new byte[words * wordBytes];
        boolean[] touched = new boolean[words];

        // Lay the sections out in one image and mark the words they touch
        Iterator sectionIt = iterator();
        while (sectionIt.hasNext()) {
            Object section = sectionIt.next();
            int offset = (int) (getAddr(section) - start);
            byte[] data = get(section);

            System.arraycopy(data, 0, image, offset, data.length);
            for (int k = offset / wordBytes; k <= (offset + data.length - 1) / wordBytes; k++) {
                touched[k] = true;
            }
        }

        int recordWords = (-1 == bytesPerRecord) ? 1 : (bytesPerRecord / wordBytes);
        int outBytes = (-1 == lane) ? wordBytes : 1;
        int segment = 0;
        StringBuffer text = new StringBuffer();

        for (int k = 0; k < words; ) {
            if (!touched[k]) {
                k++;
                continue;
            }

            // A record ends at its length, at an untouched word or at a 64K-word boundary
            int count = 1;
            while ((count < recordWords) && (k + count < words) && touched[k + count]
                    && (0 != ((k + count) & 0xFFFF))) {
                count++;
            }

            if (segment != (k >> 16)) {
                segment = k >> 16;
                appendRecord(text, Qhex.createExtendedAddress(k, isBigEndian));
            }

            byte[] data = new byte[count * outBytes];
            for (int i = 0; i < count; i++) {
                if (-1 == lane) {
                    System.arraycopy(image, (k + i) * wordBytes, data, i * wordBytes, wordBytes);
                } else {
                    // The least significant byte is the last one of a big-endian word
                    data[i] = image[(k + i) * wordBytes + (isBigEndian ? (wordBytes - 1 - lane) : lane)];
                }
            }
            appendRecord(text, Qhex.createData(k, data, outBytes, isBigEndian));

            k += count;
        }
        appendRecord(text, Qhex.createEnd(isBigEndian));

        try (FileWriter out = new FileWriter(fileName)) {
            out.write(text.toString());
        } catch (IOException ioe) {
            return false;
        }

        return true;
    }

    /**
     * Appends one record as a line, in the chosen case.
     */
    private void appendRecord(StringBuffer text, Qhex record) {
        String line = record.toString();
        text.append(lowerCase ? line.toLowerCase() : line);
        text.append('\n');
    }
}
