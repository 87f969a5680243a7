/*
 * Holds an optional package name and certificate pair, serialized under hyphenated JSON keys, and
 * checks that the two are given together.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.ProvisionFormatException;

/**
 * Base app info.
 *
 */
public class BaseAppInfo {

    @SerializedName("package-name")
    private String packageName;

    @SerializedName("package-cert")
    private String packageCert;

    public BaseAppInfo() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageCert() {
        return packageCert;
    }

    public void setPackageCert(String packageCert) {
        this.packageCert = packageCert;
    }

    /**
     * enforce valid.
     *
     * @throws ProvisionFormatException
     */
    public void enforceValid() throws ProvisionFormatException {
        // Both present or both absent passes. A name of "a" with a null cert fails the second
        // check, while two empty strings pass because an empty value counts as absent.
        if (!isValid(packageName) && isValid(packageCert)) {
            throw new ProvisionFormatException("Require packageName in BaseAppInfo! " +
                    "The package name and certificate must exist at the same time.");
        }
        if (isValid(packageName) && !isValid(packageCert)) {
            throw new ProvisionFormatException("Require packageCert in BaseAppInfo! " +
                    "The package name and certificate must exist at the same time.");
        }
    }

    /**
     * Treats null and the empty string alike as missing.
     */
    private boolean isValid(String info) {
        return info != null && !info.isEmpty();
    }
}
