package com.huawei.provision.lib;

/**
 * Exception in generating authorization file occurs.
 */
public class ProvisionFormatException extends Exception {
    /**
     * Fixed serial version, so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2;

    public ProvisionFormatException(final String msg) {
        super(msg);
    }

}
