/*
 * Gson model of a provision's permissions section, mapping two hyphenated JSON keys to string
 * lists; no checks are made here.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Restricted permissions and capabilities granted by a provision.
 */
public class Permissions {
    /**
     * The lists are stored and returned as given, and they stay null when their key is absent from
     * the JSON.
     */
    @SerializedName("restricted-permissions")
    private List<String> restrictedPermissions;

    @SerializedName("restricted-capabilities")
    private List<String> restrictedCapabilities;

    public List<String> getRestrictedPermissions() {
        return restrictedPermissions;
    }

    public void setRestrictedPermissions(List<String> restrictedPermissions) {
        this.restrictedPermissions = restrictedPermissions;
    }

    public void setRestrictedCapabilities(List<String> restrictedCapabilities) {
        this.restrictedCapabilities = restrictedCapabilities;
    }
}
