package com.torrazo.memory;

/**
 * Thrown when a memory cannot be read, filled or written.
 */
public class RWMemoryException extends Exception {

    /**
     * @param message why the memory operation failed
     */
    public RWMemoryException(String message) {
        super(message);
    }
}
