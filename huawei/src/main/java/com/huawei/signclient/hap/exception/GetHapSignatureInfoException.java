/*
 * Checked exception carrying only a message, raised when a signed HAP's signature info can't be
 * read.
 */
package com.huawei.signclient.hap.exception;

/**
 * Thrown when the signature info of a signed HAP can't be read.
 */
public class GetHapSignatureInfoException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message
     */
    public GetHapSignatureInfoException(String message) {
        super(message);
    }
}
