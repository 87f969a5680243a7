/*
 * Checked exception carrying only a message, raised when a required parameter is missing.
 */
package com.huawei.signclient.hap.exception;

/**
 * Thrown when a required parameter is missing.
 */
public class MissingParamsException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message
     */
    public MissingParamsException(String message) {
        super(message);
    }
}
