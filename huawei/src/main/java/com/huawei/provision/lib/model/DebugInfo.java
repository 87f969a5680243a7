/*
 * Gson model of a provision's debug-info section: a device-id type and the device ids a debug
 * build may run on, with enforceValid checking the type against FieldConstraint.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.ProvisionFormatException;

import java.util.List;

/**
 * The devices a debug provision may run on.
 */
public class DebugInfo {
    /**
     * The hyphenated JSON keys map to these fields through SerializedName.
     */
    @SerializedName("device-id-type")
    private String deviceIdType;

    @SerializedName("device-ids")
    private List<String> deviceIds;

    public void setDeviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds;
    }

    /**
     * enforce valid.
     *
     * @throws ProvisionFormatException if the device id type is not one of the constraint list
     */
    public void enforceValid() throws ProvisionFormatException {
        // Null is tested first so the constraint lookup never sees it. The message lists the
        // allowed types from FieldConstraint. The device id list is not checked here.
        if (deviceIdType == null || !FieldConstraint.getInstance().isDeviceIdTypeValid(deviceIdType)) {
            throw new ProvisionFormatException("Require device id type be "
                    + FieldConstraint.getInstance().getDeviceIdTypeConstraints().toString() + ", current is :"
                    + deviceIdType + " in debugInfo!");
        }
    }
}
