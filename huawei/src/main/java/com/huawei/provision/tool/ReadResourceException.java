package com.huawei.provision.tool;

/**
 * Thrown when a bundled resource cannot be read.
 */
public class ReadResourceException extends RuntimeException {
    /**
     * The constructor of ReadResourceException.
     *
     * @param message message
     */
    public ReadResourceException(String message) {
        // Unchecked, so it is not handled by main's catch, which lists only checked exceptions.
        super(message);
    }
}
