/*
 * Reads and writes unsigned values as hex text. The chomp and clip helpers take a field off the
 * front or the end of a buffer and return its value, so a record can be read field by field.
 */
package com.torrazo.flashDevice;

/**
 * Unsigned hex conversions for bytes, shorts and hex text buffers.
 */
public class Unsigned {

    /**
     * Formats a byte as two upper case hex digits, treating it as unsigned.
     *
     * @param value byte to format
     * @return two hex digits
     */
    public static String toHexString(byte value) {
        return String.format("%02X", value & 0xFF);
    }

    /**
     * Formats a short as four upper case hex digits, treating it as unsigned.
     *
     * @param value short to format
     * @return four hex digits
     */
    public static String toHexString(short value) {
        return String.format("%04X", value & 0xFFFF);
    }

    /**
     * Removes the first num characters of the buffer and reads them as hex.
     *
     * @param buf hex text
     * @param num number of characters to remove
     * @return value of the removed characters
     * @throws NumberFormatException when the characters are no hex number
     */
    public static int chompInt(StringBuffer buf, int num) {
        int value = Integer.parseInt(buf.substring(0, num), 16);
        buf.delete(0, num);
        return value;
    }

    /**
     * Removes the first byte (two hex digits) of the buffer.
     *
     * @param buf hex text
     * @return the removed byte
     */
    public static byte chompByte(StringBuffer buf) {
        return (byte) chompInt(buf, 2);
    }

    /**
     * Removes the last byte (two hex digits) of the buffer.
     *
     * @param buf hex text
     * @return the removed byte
     */
    public static byte clipByte(StringBuffer buf) {
        int last = buf.length() - 2;
        byte value = (byte) Integer.parseInt(buf.substring(last), 16);
        buf.delete(last, buf.length());
        return value;
    }
}
