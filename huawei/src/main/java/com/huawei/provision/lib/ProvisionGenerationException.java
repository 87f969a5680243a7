package com.huawei.provision.lib;

/**
 * Exception in generating signature block occurs.
 */
public class ProvisionGenerationException extends Exception {
    // To make sure a class works with different versions of serialized objects.
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param msg error message.
     */
    public ProvisionGenerationException(final String msg) {
        // This form has no cause, so the underlying stack trace is lost.
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param msg error message.
     * @param throwable error object.
     */
    public ProvisionGenerationException(final String msg, final Throwable throwable) {
        // Keeps the cause so the original exception and its stack trace stay reachable.
        super(msg, throwable);
    }

}
