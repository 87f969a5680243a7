/*
 * Holds the bundle part of a provision under hyphenated JSON keys and checks it against the
 * provision's build type. Provision.enforceValid calls enforceValid with its own build type after
 * confirming that type is listed. Here a release build needs the distribution certificate and any
 * other type needs the development certificate. The app feature must also appear in the shared
 * FieldConstraint list.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.ProvisionFormatException;

/**
 * Store bundle info.
 *
 */
public class BundleInfo {
    /**
     * App-feature values used by the internal generators and by the FieldConstraint defaults.
     */
    public static final String APP_FEATURE_HOS_SYSTEM_APP = "hos_system_app";
    public static final String APP_FEATURE_HOS_NORMAL_APP = "hos_normal_app";

    @SerializedName("developer-id")
    private String developerId;

    @SerializedName("distribution-certificate")
    private String distCert;

    @SerializedName("development-certificate")
    private String devCert;

    @SerializedName("bundle-name")
    private String bundleName;

    @SerializedName("app-feature")
    private String appFeature;

    public BundleInfo() {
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

    public String getDevCert() {
        return devCert;
    }

    public void setDevCert(String devCert) {
        this.devCert = devCert;
    }

    public String getBundleName() {
        return bundleName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getAppFeature() {
        return appFeature;
    }

    public void setAppFeature(String appFeature) {
        this.appFeature = appFeature;
    }

    /**
     * enforce valid.
     *
     * @param buildType buildType
     * @throws ProvisionFormatException
     */
    public void enforceValid(String buildType) throws ProvisionFormatException {
        // Checks run in a fixed order and stop at the first failure. Only null is tested for the
        // strings, so an empty developer id or bundle name passes.
        if (developerId == null) {
            throw new ProvisionFormatException("Require developerId in bundleInfo!");
        }
        // Only the exact string release selects the distribution certificate; debug, null or any
        // other value falls to the development-certificate branch.
        if (Provision.isBuildTypeRelease(buildType)) {
            if (distCert == null) {
                throw new ProvisionFormatException("Require distribution cert in release build in bundleInfo!");
            }
        } else {
            if (devCert == null) {
                throw new ProvisionFormatException("Require development cert in debug build in bundleInfo!");
            }
        }
        if (bundleName == null) {
            throw new ProvisionFormatException("Require bundleName in bundleInfo!");
        }
        // The allowed set comes from the FieldConstraint singleton, so it is either the loaded
        // config or the built-in defaults. The message prints that list and the rejected value.
        if (appFeature == null || !isAppFeatureValid(appFeature)) {
            throw new ProvisionFormatException("Require appFeature be " +
                    FieldConstraint.getInstance().getAppFeatureConstraints().toString() + ",curr is :" +
                    this.appFeature + " in bundleInfo!");
        }
    }

    private boolean isAppFeatureValid(String feature) {
        return FieldConstraint.getInstance().isAppFeatureValid(feature);
    }
}
