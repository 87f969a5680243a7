package com.huawei.provision.lib;

/**
 * This exception is thrown when verifying provision failed.
 */
public class ProvisionVerifyException extends Exception {
    /**
     * A fixed serial version keeps serialized instances compatible across builds of this class.
     */
    private static final long serialVersionUID = 2L;

    public ProvisionVerifyException(String message) {
        super(message);
    }
}
