/*
 * Checked exception carrying only a message, signalling that the verify config could not be found,
 * read or parsed.
 */
package com.huawei.provision.tool;

/**
 * Thrown when the verify config can't be found, read or parsed.
 */
public class ConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message
     */
    public ConfigException(String message) {
        super(message);
    }
}
