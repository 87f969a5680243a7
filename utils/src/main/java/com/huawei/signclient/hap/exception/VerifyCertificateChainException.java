/*
 * Declares a checked exception that carries only a message and no cause, so any method throwing it
 * must declare it and its callers must handle it.
 */
package com.huawei.signclient.hap.exception;

/**
 * Thrown when a certificate in a chain is not signed by the key of the one that follows it.
 */
public class VerifyCertificateChainException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message
     */
    public VerifyCertificateChainException(String message) {
        super(message);
    }
}
