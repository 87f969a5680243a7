/*
 * Checked exception carrying only a message, raised by SignerConfig.enforceValid when the config
 * is null or one of its fields is null or empty.
 */
package com.huawei.provision.signer;

/**
 * Thrown when the signer config is missing, unreadable or incomplete.
 */
public class SignerConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message
     */
    public SignerConfigException(String message) {
        super(message);
    }
}
