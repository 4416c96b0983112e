package com.torrazo.memory;

/**
 * Thrown when a line of a hex file is no valid record.
 */
public class InvalidDataRecordException extends Exception {

    /**
     * @param message why the record was refused
     */
    public InvalidDataRecordException(String message) {
        super(message);
    }
}
