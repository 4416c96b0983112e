/*
 * Models one Intel HEX record, which is a data, end-of-file or extended segment address record. A
 * record is either parsed from a text line by the string constructor or built from fields by the
 * factory methods, and toString renders it back to text. Parsing goes through trimRecord, which
 * checks the colon, checksum and length and then reads the address and type, after which the
 * constructor reads the payload for that type. For little-endian records, load reverses the bytes
 * within each word of qhexByteWidth bytes when storing them, and getData reverses them back, so
 * callers see their own byte order while the stored bytes follow file order.
 */
package com.torrazo.memory;

import com.torrazo.flashDevice.Unsigned;

/**
 * Hex Record Data Structure and methods.
 *
 * Encapsulates the data structure for a Hex record as well as methods
 * for accessing the data within the data structure.
 *
 * @see QhexMemory
 *
 */
public class Qhex {
    // Invalid record
    private static final int INVALID_RECORD = -1;
    // Data Record
    private static final int DATA_RECORD = 0;
    // End of file record
    private static final int END_OF_FILE_RECORD = 1;
    // Extended Segment address Record
    private static final int EXTENDED_SEGMENT_ADDRESS_RECORD = 2;
    // Start Segment Address Record
    private static final int START_SEGMENT_ADDRESS_RECORD = 3;
    // Extended Linear Address Record
    private static final int EXTENDED_LINEAR_ADDRESS_RECORD = 4;
    // Start Linear Address Record
    private static final int START_LINEAR_ADDRESS_RECORD = 5;

    /**
     * Sentinels for an unloaded record; a width of 0 makes isValid return false.
     */
    private static final int INVALID_ADDRESS = -1;
    private static final int INVALID_WIDTH   = 0;

    /**
     * Extended segment address records always carry two payload bytes holding the segment value.
     */
    private static final int EXTENDED_SEGMENT_WIDTH  = 2;

    // Fields in the Qhex
    private int     qhexType        = INVALID_RECORD;     // Record Type
    /**
     * qhexAddr holds the 16-bit load offset for data records and the segment base address for
     * extended segment records; qhexData holds bytes in the order they appear in the hex text.
     */
    private int     qhexByteWidth   = INVALID_WIDTH;      // Record byte width
    private int     qhexAddr        = INVALID_ADDRESS;    // Record Address
    private boolean qhexIsBigEndian = false;              // Endianness
    private byte[]  qhexData        = null;               // Data bytes

    /**
     * Constructor for Qhex.
     *
     * @param hexString String to parse into a HEX record structure.
     * @param dataWidth Data width in bytes, by which getData restores little-endian words.
     * @param isBigEndian True if the data bytes are in big-endian format, false otherwise.
     * @throws InvalidDataRecordException
     * @throws IllegalArgumentException
     */
    public Qhex(String hexString, int dataWidth, boolean isBigEndian)
            throws InvalidDataRecordException {

        qhexIsBigEndian = isBigEndian;
        qhexByteWidth   = dataWidth;

        // Copied into a mutable buffer because trimRecord and the chomp helpers remove characters
        // from it as each field is read.
        StringBuffer hexBuf = new StringBuffer(hexString);

        if (trimRecord(hexBuf)) {

            // The address field of a type 2 record must be zero, and its two payload bytes hold
            // the segment; shifting by 4 turns segment 0x1000 into base address 0x10000.
            if (EXTENDED_SEGMENT_ADDRESS_RECORD == qhexType) {

                if (0 != qhexAddr) {
                    throw
                            new IllegalArgumentException(
                                    "Invalid Extended Address Record."
                            );
                } else {
                    // The segment value is shifted left by four bits
                    qhexAddr = chompAddr(hexBuf) << 4;
                }

            } else if (DATA_RECORD == qhexType) {
                // The data characters left after trimRecord are stored in text order with no
                // per-word reordering, unlike records built through load.
                qhexData = processData(hexBuf);
            } else if (END_OF_FILE_RECORD == qhexType) {

                // The end-of-file record must carry address zero, as in ":00000001FF".
                if (0 != qhexAddr) {
                    throw
                            new IllegalArgumentException(
                                    "Invalid End of File Record."
                            );
                }

            } else {
                // Any other record type is unsupported
                qhexType = INVALID_RECORD;
                throw
                        new InvalidDataRecordException(
                                "Unsupported HEX record type."
                        );
            }
        } else {
            // Mark the record as invalid
            qhexType = INVALID_RECORD;
            throw
                    new InvalidDataRecordException(
                            "Bad HEX file"
                    );
        }
    }

    /**
     * Constructor for Qhex.
     *
     * @param type The type of Qhex Record
     * @param addr The address for the record
     * @param data The data being stored in the record
     * @param byteWidth The record byte width
     * @param isBigEndian True if the data bytes are in big-endian format, false otherwise.
     * @throws IllegalArgumentException
     */
    public Qhex(int type, int addr, byte[] data, int byteWidth, boolean isBigEndian) {
        // load checks the type and payload, then stores the data in file byte order.
        qhexIsBigEndian = isBigEndian;
        load(type, addr, data, byteWidth);
    }

    /**
     * Constructor for Qhex records without address or data.
     *
     * @param type The type of Qhex Record
     * @param isBigEndian True if the data bytes are in big-endian format, false otherwise.
     * @throws IllegalArgumentException
     */
    public Qhex(int type, boolean isBigEndian) {
        qhexIsBigEndian = isBigEndian;
        // Passes a null payload, so this works only for the end-of-file type; a data type throws
        // IllegalArgumentException from load.
        load(type, 0, null, 0);
    }

    /**
     * Routine to create Data QhexRecords
     *
     * @param addr Address to associate with this record
     * @param data Data to store into the Data Segment at addr.
     * @param isBigEndian True if the data bytes are in big-endian format, false otherwise.
     * @return QhexRecord
     */
    public static Qhex
    createData(int addr, byte [] data, int byteWidth, boolean isBigEndian) {
        // In little-endian mode data.length must be a multiple of byteWidth, or load indexes past
        // the end of the array and throws.
        return new Qhex(Qhex.DATA_RECORD, addr, data, byteWidth, isBigEndian);
    }

    /**
     * Routine to create Extended Segment Address QhexRecords
     *
     * @param addr Address to be segmented
     * @param isBigEndian True if the data bytes are in big-endian format, false otherwise.
     * @return QhexRecord
     */
    public static Qhex
    createExtendedAddress(int addr, boolean isBigEndian) {

        // load keeps only bits 16 to 19 of addr, so 0x34567 becomes 0x30000 and toString writes
        // segment 0x3000; addresses at or above 1 MiB cannot be represented.
        return
                new Qhex(
                        Qhex.EXTENDED_SEGMENT_ADDRESS_RECORD,
                        addr,
                        null,
                        Qhex.EXTENDED_SEGMENT_WIDTH,
                        isBigEndian
                );
    }

    /**
     * Routine to create End of File QhexRecord
     *
     * @param isBigEndian True if the data bytes are in big-endian format, false otherwise.
     * @return QhexRecord
     */
    public static Qhex
    createEnd(boolean isBigEndian) {
        return new Qhex(Qhex.END_OF_FILE_RECORD, isBigEndian);
    }

    public boolean
    isValid() {
        // A record is valid only when its type is one of the three supported codes and a nonzero
        // word width was set.
        return checkType(qhexType) && (INVALID_WIDTH != qhexByteWidth);
    }

    /**
     * This routine identifies if the qhexRecord contains a valid address
     *
     * @return true if record contains a valid address
     */
    public boolean
    hasAddr() {
        // Matches the check in getAddr, so callers can test this first and avoid the exception.
        return (
                (Qhex.DATA_RECORD == qhexType) ||
                        (Qhex.EXTENDED_SEGMENT_ADDRESS_RECORD == qhexType)
        );
    }

    /**
     * Gets the address from the qhexRecord
     *
     * @return address from qhexRecord
     */
    public int
    getAddr() {
        // End-of-file records carry no meaningful address, so asking for one throws.
        if (
                ((Qhex.DATA_RECORD != qhexType) &&
                        (Qhex.EXTENDED_SEGMENT_ADDRESS_RECORD != qhexType))
        ) {
            throw
                    new IllegalAttributeRequestException(
                            "HEX record does not contain a valid address"
                    );
        }

        return qhexAddr;
    }

    /**
     * This routine identifies if the qhexRecord contains a valid data.
     *
     * @return true if record contains a data
     */
    public boolean
    hasData() {
        return (Qhex.DATA_RECORD == qhexType);
    }

    /**
     * Retrieves the data from the qhexRecord.
     *
     * @return data from qhexRceord
     */
    public byte []
    getData() {
        // Parsed data records and records built through load both set qhexData; every other type
        // throws here.
        if ((Qhex.DATA_RECORD != qhexType) || (null == qhexData)) {
            throw
                    new IllegalAttributeRequestException(
                            "HEX record does not contain valid data"
                    );
        }

        // Returns a fresh array, so callers cannot change the stored bytes.
        byte [] normData = new byte[qhexData.length];

        if (qhexIsBigEndian) {

            for (int i = 0; i < normData.length; i++) {
                normData[i] = qhexData[i];
            }
        } else {

            // Undoes the reversal done in load; with width 4, stored bytes [d, c, b, a] come back
            // as [a, b, c, d].
            for (int i = 0; i < normData.length; i = i + qhexByteWidth) {

                for (int j = 0; j < qhexByteWidth; j++) {
                    normData[i + j] =
                            qhexData[(i + (qhexByteWidth - 1)) - j];
                }
            }
        }

        return normData;
    }

    @Override
    public String
    toString(){

        // Builds ":" followed by the length byte, the 16-bit address, the type, the data and the
        // checksum, all as hex; an end-of-file record gives "00000001" followed by checksum FF.
        StringBuffer  hexString = null;
        int           dataNum   = 0;
        long          addr      = 0;
        byte []       data      = null;

        if (INVALID_RECORD != qhexType) {

            if (DATA_RECORD == qhexType) {

                addr = qhexAddr;
                dataNum = qhexData.length;
                data = qhexData;

            } else if (EXTENDED_SEGMENT_ADDRESS_RECORD == qhexType) {

                // The segment is written big-endian in two bytes, with qhexAddr >> 12 as the high
                // byte; base 0x30000 gives bytes 30 00, which is segment 0x3000.
                dataNum = EXTENDED_SEGMENT_WIDTH;
                data = new byte [EXTENDED_SEGMENT_WIDTH];
                data[0] = (byte) (qhexAddr >> 12);
                data[1] = 0;
            }

            hexString = new StringBuffer(Unsigned.toHexString((byte)dataNum));
            // Only the low 16 bits of the address are written.
            hexString.append(Unsigned.toHexString((short) addr));
            hexString.append(Unsigned.toHexString((byte)qhexType));

            if (null != data) {
                for (int i = 0; i < data.length; i++) {
                    hexString.append(Unsigned.toHexString(data[i]));
                }
            }
            // The checksum is computed before the colon is added, because calcSum parses every
            // character pair as hex and would reject the colon.
            hexString.append(Unsigned.toHexString(calcSum(hexString)));
            hexString.insert(0, ":");
        }

        return hexString.toString();
    }

    /**
     * Loads the fields of a QhexRecord.
     *
     * @param type The type of Qhex Record.
     * @param addr The address for the record.
     * @param data The data being stored in the record.
     * @param byteWidth The record byte width.
     * @throws IllegalArgumentException
     */
    private void
    load(int type, int addr, byte [] data, int byteWidth) {

        // Only types that pass checkType are loaded; any other code throws
        // IllegalArgumentException before any field changes.
        if (checkType(type)) {

            qhexType        = type;
            qhexByteWidth   = byteWidth;

            if (DATA_RECORD == qhexType) {

                if ((null == data) || (0 == data.length)) {
                    throw
                            new IllegalArgumentException(
                                    "No data supplied for HEX data record."
                            );
                }

                // Copies the caller's array, so later changes to it do not affect the record.
                qhexAddr    = addr;
                qhexData    = new byte[data.length];

                if (qhexIsBigEndian) {

                    for (int i = 0; i < data.length; i++) {
                        qhexData[i] = data[i];
                    }

                } else {
                    // Reverses each word as it is stored; data [1, 2, 3, 4] with width 4 is stored
                    // as [4, 3, 2, 1], and a byteWidth of 0 would never advance i.
                    for (int i = 0; i < data.length; i = i + qhexByteWidth) {
                        for (int j = 0; j < qhexByteWidth; j++) {
                            qhexData[(i + (qhexByteWidth - 1)) - j] =
                                    data[i + j];
                        }
                    }
                }

            } else if (EXTENDED_SEGMENT_ADDRESS_RECORD == qhexType) {

                if (null != data) {
                    throw
                            new IllegalArgumentException(
                                    "Data is not allowed in " +
                                            "HEX Extended Segment Address " +
                                            "Record."
                            );
                }

                // We only support Extended Segment address records
                qhexAddr = addr & 0x000F0000;

            } else {

                if (null != data) {
                    throw
                            new IllegalArgumentException(
                                    "Data is not allowed in " +
                                            "HEX End of File Record."
                            );
                }

                // Only the end-of-file type reaches this branch, and its address is always zero.
                qhexAddr = 0;
            }
        } else {
            throw
                    new IllegalArgumentException(
                            "Bad HEX type"
                    );
        }
    }

    private boolean
    checkType(int type) {

        // Lists the three record types that this class can parse and render.
        return ((type == DATA_RECORD) ||
                (type == END_OF_FILE_RECORD) ||
                (type == EXTENDED_SEGMENT_ADDRESS_RECORD));
    }

    /**
     * This method checks for a correct checksum, throws away the
     * checksum byte and reads the length, address and type fields.
     *
     * @param   str containing unprocessed file record
     * @return  <code>true</code> record was valid.
     *          <code>false</code> record was invalid.
     */
    private boolean
    trimRecord(StringBuffer str) {

        // Check for the colon that indicates the beginning of a line
       if (! ":".equals(chompString(str, 1)) )
            return false;

        // Chop off the checksum
        byte inputCheckSum = clipCheckSum(str);

        // Calculate the checksum of the remaining part
        byte calculatedCheckSum = calcSum(str);

        // If the recorded and calculated checksum do not
        // match then believe nothing
        if (inputCheckSum != calculatedCheckSum)
            return false;

        // The length field gives the number of data bytes, each written as two hex
        // characters, after the four address and two type characters
        int length = Unsigned.chompInt(str, 2);
        if (str.length() != (2 * length + 6)) {
            return false;
        }

        // Calculate the address
        qhexAddr = chompAddr(str);

        // Calc the type
        qhexType = chompType(str);

        return true;
    }

    /**
     * Calculates the checksum of the Hex record
     *
     * @param str containing the Hex record.
     * @return checksum of the Hex record
     */
    private byte
    calcSum(StringBuffer str) {

        // Adds each pair of hex characters as one byte value, so the buffer must have even length;
        // for "00000001" the sum is 1 and the result is 0xFF.
        int sum = 0;

        for (int j = 0; j < str.length(); j = j + 2) {
            sum += (Integer.parseInt(str.substring(j, j + 2), 16));
        }

        // The checksum is the 2's complement of the byte-level
        // summation of all bytes.
        // The '& 255' keeps the result to a single byte.
        return ((byte)((-1 * sum) & 255));

    }

    /**
     * Converts a string containing ASCII hex bytes into an unsigned byte array
     *
     * @param str hex characters of the data field
     * @return unsigned byte[]
     */
    private byte[] processData(StringBuffer str) {
        // The array gets one byte per two characters, and each chompByte call removes characters
        // from the front until the buffer is empty.
        byte [] data = new byte [str.length() / 2];

        for (int i = 0; str.length() > 0; i++) {
            data[i] = Unsigned.chompByte(str);
        }

        return data;
    }

    /**
     * Returns the checksum from the string as a byte
     *
     * @param str hex record
     * @return byte
     */
    private byte clipCheckSum(StringBuffer str) {
        return(Unsigned.clipByte(str));
    }

    /**
     * Returns the address from the string as an int.
     *
     * @param str hex record
     * @return int
     */
    private int chompAddr(StringBuffer str) {
        // Reads the 16-bit address field from the front of the buffer.
        return Unsigned.chompInt(str, 4);
    }

    /**
     * Returns the Hex record type from the string as an int.
     *
     * @param str hex record
     * @return int record type
     */
    private int chompType(StringBuffer str) {
        // Reads the record type field from the front of the buffer.
        return Unsigned.chompInt(str, 2);
    }

    /**
     * Removes and returns the Hex fields as a String.
     *
     * @param str hex record
     * @param num number of characters to remove
     * @return String field
     */
    private String
    chompString(StringBuffer str, int num) {
        // Returns the first num characters and deletes them, so repeated calls walk through the
        // record field by field.
        String tmpStr = str.substring(0, num);
        str.delete(0, num);
        return tmpStr;
    }

}
