/*
 * Static string helper that can't be instantiated; isEmpty treats null and the empty string alike,
 * so callers need only one check.
 */
package com.huawei.signclient.hap.utils;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null and for the empty string.
     *
     * @param str string
     * @return whether it is empty
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
