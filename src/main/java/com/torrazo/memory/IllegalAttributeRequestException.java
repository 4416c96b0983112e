package com.torrazo.memory;

/**
 * Thrown when a record is asked for a field that its type does not carry.
 */
public class IllegalAttributeRequestException extends RuntimeException {

    /**
     * @param message which field was asked for
     */
    public IllegalAttributeRequestException(String message) {
        super(message);
    }
}
