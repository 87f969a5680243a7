/*
 * Computes a SHA-256 digest by handing the whole array to the provision library's Utils.sha256.
 */
package com.huawei.signclient.hap.utils;

import com.huawei.provision.lib.Utils;

/**
 * Digest helpers.
 */
public final class DigestUtils {
    private DigestUtils() {
    }

    /**
     * SHA-256 digest.
     *
     * @param data data
     * @return digest
     */
    public static byte[] sha256Digest(byte[] data) {
        return Utils.sha256(data);
    }
}
