/*
 * Checked exception for a non-200 answer from the sign server, keeping the server's answer as the
 * message and the HTTP status separately.
 */
package com.huawei.signclient.hap.exception;

/**
 * Thrown when the sign server answers with an HTTP status other than 200.
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The HTTP status, kept apart from the message so callers can branch on it.
     */
    private final int errorCode;

    /**
     * Constructor.
     *
     * @param message the server's answer
     * @param errorCode HTTP status
     */
    public HttpException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
