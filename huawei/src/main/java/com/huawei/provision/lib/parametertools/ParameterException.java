package com.huawei.provision.lib.parametertools;

/**
 * Checked exception for bad parameters, so callers must catch or declare it.
 */
public class ParameterException extends Exception {
    /**
     * Instantiates a new Parameter exception.
     *
     * @param message the message
     */
    public ParameterException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
