/*
 * Gson model of a provision's validity period, with a check that its start comes before its end.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.ProvisionFormatException;

/**
 * Validity period of a provision, in seconds since the epoch.
 */
public class Validity {
    @SerializedName("not-before")
    private long notBefore;

    @SerializedName("not-after")
    private long notAfter;

    public void setNotBefore(long notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(long notAfter) {
        this.notAfter = notAfter;
    }

    /**
     * enforce valid.
     *
     * @throws ProvisionFormatException if the period is empty
     */
    public void enforceValid() throws ProvisionFormatException {
        // Equal bounds are rejected. Absent JSON keys leave both fields at 0, so a validity with
        // neither set fails (0 >= 0). For example, not-before 100 with not-after 200 passes.
        if (notBefore >= notAfter) {
            throw new ProvisionFormatException("Require notBefore earlier than notAfter in validity!");
        }
    }
}
