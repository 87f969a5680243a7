/*
 * Checked exception raised when the help page can't be read. The two-argument form keeps the
 * underlying failure as its cause.
 */
package com.huawei.signclient.hap.exception;

/**
 * Thrown when the help page can't be read.
 */
public class ReadHelpException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message
     */
    public ReadHelpException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message error message
     * @param cause cause
     */
    public ReadHelpException(String message, Throwable cause) {
        super(message, cause);
    }
}
