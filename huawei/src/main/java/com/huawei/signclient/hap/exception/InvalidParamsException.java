/*
 * Checked exception for an invalid parameter value. The two-argument form keeps the underlying
 * failure as its cause.
 */
package com.huawei.signclient.hap.exception;

/**
 * Thrown when a parameter's value is invalid.
 */
public class InvalidParamsException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message
     */
    public InvalidParamsException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message error message
     * @param cause cause
     */
    public InvalidParamsException(String message, Throwable cause) {
        super(message, cause);
    }
}
