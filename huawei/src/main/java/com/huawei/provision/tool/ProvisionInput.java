/*
 * Gson-mapped request models for provisioning input, with each field bound to a hyphenated JSON
 * key through @SerializedName. BaseInput carries the fields that every input kind shares. Debug
 * variants add a device UDID list and a development certificate. The internal release variant adds
 * a distribution type, and the gallery release variant adds nothing. The string constants name
 * three kinds of input, and the nested classes are package-private, so only this package can
 * deserialize into them.
 */
package com.huawei.provision.tool;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ProvisionInput {

    /**
     * These identifiers are plain strings and must be compared with equals.
     */
    public static final String INPUT_TYPE_RAW_PROVISION = "raw_provision";
    public static final String INPUT_TYPE_APP_GALLERY_INPUT = "app_gallery_input";
    public static final String INPUT_TYPE_PKI_INTERNAL_INPUT = "pki_internal_input";

    /**
     * When Gson deserializes a subclass, it fills these inherited fields from the same JSON object
     * as the subclass's own fields.
     */
    static class BaseInput {

        /**
         * The wire format follows the annotation value, not the field name, so a Java field can be
         * renamed freely, but changing a key breaks existing input files.
         */
        @SerializedName("restricted-permissions")
        private List<String> restrictedPermissions;

        @SerializedName("restricted-capabilities")
        private List<String> restrictedCapabilities;

        @SerializedName("package-name")
        private String packageName;

        @SerializedName("package-cert")
        private String packageCert;

        @SerializedName("developer-id")
        private String developerId;

        @SerializedName("distribution-certificate")
        private String distCert;

        @SerializedName("bundle-name")
        private String bundleName;

        /**
         * When the key is absent, Gson leaves this primitive at 0. The unit is not defined here.
         */
        @SerializedName("validity")
        private int validity;

        public List<String> getRestrictedPermissions() {
            return restrictedPermissions;
        }

        public void setRestrictedPermissions(List<String> restrictedPermissions) {
            this.restrictedPermissions = restrictedPermissions;
        }

        public List<String> getRestrictedCapabilities() {
            return restrictedCapabilities;
        }

        public void setRestrictedCapabilities(List<String> restrictedCapabilities) {
            this.restrictedCapabilities = restrictedCapabilities;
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

        public String getDeveloperId() {
            return developerId;
        }

        public void setDeveloperId(String developerId) {
            this.developerId = developerId;
        }

        public String getDistCert() {
            return distCert;
        }

        public void setDistCert(String distCert) {
            this.distCert = distCert;
        }

        public String getBundleName() {
            return bundleName;
        }

        public void setBundleName(String bundleName) {
            this.bundleName = bundleName;
        }

        public int getValidity() {
            return validity;
        }

        public void setValidity(int validity) {
            this.validity = validity;
        }
    }

    /**
     * Debug input for the gallery flow extends the shared fields with the target devices and a
     * development certificate.
     */
    static class AppGalleryDebugInput extends BaseInput {

        /**
         * Stays null when the key is absent. An empty JSON array gives an empty list instead.
         */
        @SerializedName("udid-of-devices")
        private List<String> udidOfDevices;

        @SerializedName("development-certificate")
        private String devCert;

        public List<String> getUdidOfDevices() {
            return udidOfDevices;
        }

        public void setUdidOfDevices(List<String> udidOfDevices) {
            this.udidOfDevices = udidOfDevices;
        }

        public String getDevCert() {
            return devCert;
        }

        public void setDevCert(String devCert) {
            this.devCert = devCert;
        }
    }

    /**
     * This class declares no extra fields. It exists as a separate type so that release input can
     * be told apart from other input by its class.
     */
    static class AppGalleryReleaseInput extends BaseInput {
    }

    /**
     * Uses the same two JSON keys as AppGalleryDebugInput, but the two classes share only
     * BaseInput. An instance of one therefore cannot be passed where the other is expected.
     */
    static class PkiInternalDebugInput extends BaseInput {

        @SerializedName("development-certificate")
        private String devCert;

        @SerializedName("udid-of-devices")
        private List<String> udidOfDevices;

        public String getDevCert() {
            return devCert;
        }

        public void setDevCert(String devCert) {
            this.devCert = devCert;
        }

        public List<String> getUdidOfDevices() {
            return udidOfDevices;
        }

        public void setUdidOfDevices(List<String> udidOfDevices) {
            this.udidOfDevices = udidOfDevices;
        }
    }

    /**
     * Adds the "app-distribution-type" key, which is held as a free-form string. Nothing here
     * checks it against a fixed set of values.
     */
    static class PkiInternalReleaseInput extends BaseInput {

        @SerializedName("app-distribution-type")
        private String appDistType;

        public String getAppDistType() {
            return appDistType;
        }

        public void setAppDistType(String appDistType) {
            this.appDistType = appDistType;
        }
    }
}
