/*
 * Tests that Qhex parses Intel HEX record strings: data records into an address and bytes,
 * extended segment records into an address, and end records into neither. It also checks that
 * malformed records are refused.
 */
package com.torrazo.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Reads Intel HEX records back through Qhex's parsing constructor. */
class QhexTest {
    @Test
    void dataRecordInBothByteOrders() throws InvalidDataRecordException {
        Qhex little = new Qhex(":0400000004030201F2", 4, false);
        assertEquals(0, little.getAddr());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, little.getData());
        // With the flag true the bytes keep record order 4,3,2,1, while with false they come back
        // reversed.
        assertArrayEquals(new byte[] {4, 3, 2, 1}, new Qhex(":0400000004030201F2", 4, true).getData());
    }

    @Test
    void extendedAddressAndEndRecords() throws InvalidDataRecordException {
        Qhex segment = new Qhex(":020000021000EC", 1, false);
        // The segment value 0x1000 is multiplied by 16 to give 0x10000.
        assertEquals(0x10000, segment.getAddr());
        // toString reproduces the record text exactly.
        assertEquals(":020000021000EC", segment.toString());
        Qhex end = new Qhex(":00000001FF", 1, false);
        assertFalse(end.hasAddr());
        assertFalse(end.hasData());
    }

    @Test
    void malformedRecordsAreRefused() {
        // Only the final checksum byte differs from the valid record.
        assertThrows(InvalidDataRecordException.class, () -> new Qhex(":0400000004030201F3", 4, false));
        // This is the valid record without its leading colon.
        assertThrows(InvalidDataRecordException.class, () -> new Qhex("0400000004030201F2", 4, false));
    }
}
