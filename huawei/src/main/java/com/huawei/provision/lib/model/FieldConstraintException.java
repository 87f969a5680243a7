/*
 * Checked exception raised when the field-constraint config cannot be found, read or parsed.
 */
package com.huawei.provision.lib.model;

/**
 * fieldValue exception.
 *
 */
public class FieldConstraintException extends Exception {
    private static final long serialVersionUID = -2L;

    public FieldConstraintException(String message) {
        super(message);
    }
}
