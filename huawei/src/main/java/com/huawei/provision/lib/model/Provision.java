/*
 * Models a provision as the object written to and read from JSON under hyphenated keys. It also
 * holds the constants for its build type, distribution type, issuer and version. The static
 * enforceValid checks the required fields in a fixed order and hands the bundle, validity, debug
 * and base-app parts to their own enforceValid methods. Build and distribution types are judged
 * against the shared FieldConstraint instance. The internal generators build a Provision, fill
 * some fields, call enforceValid and then serialize it.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.ProvisionFormatException;

/**
 * The model of Provision.
 *
 */
public final class Provision {
    /**
     * isBuildTypeRelease matches these exactly, and FieldConstraint uses them as its default build
     * types.
     */
    public static final String BUILD_TYPE_RELEASE = "release";
    public static final String BUILD_TYPE_DEBUG = "debug";
    public static final String DISTRIBUTION_TYPE_APP_GALLERY = "app_gallery";
    public static final String DISTRIBUTION_TYPE_ENTERPRISE = "enterprise";
    public static final String DISTRIBUTION_TYPE_OS_INTEGRATION = "os_integration";
    public static final String ISSUER_PKI_INTERNAL = "pki_internal";
    public static final String ISSUER_APP_GALLERY = "app_gallery";
    /**
     * enforceValid requires a version name and a non-zero code but never compares them with these
     * constants.
     */
    public static final String PROVISION_VERSION_NAME = "1.0.0";
    public static final int PROVISION_VERSION_CODE = 1;


    @SerializedName("version-name")
    private String versionName;

    /**
     * Because this is an int, an unset code reads as zero, which enforceValid treats as missing.
     */
    @SerializedName("version-code")
    private int versionCode;

    /**
     * Validated only when the build type is release.
     */
    @SerializedName("app-distribution-type")
    private String appDistType;

    private String uuid;

    private Validity validity;

    /**
     * Serialized under the key type and checked against the build-type constraints.
     */
    @SerializedName("type")
    private String buildType;

    @SerializedName("bundle-info")
    private BundleInfo bundleInfo;

    @SerializedName("baseapp-info")
    private BaseAppInfo baseAppInfo;

    private Permissions permissions;

    @SerializedName("debug-info")
    private DebugInfo debugInfo;

    private String issuer;

    public Provision() {
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getAppDistType() {
        return appDistType;
    }

    public void setAppDistType(String appDistType) {
        this.appDistType = appDistType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Validity getValidity() {
        return validity;
    }

    public void setValidity(Validity validity) {
        this.validity = validity;
    }

    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    public BundleInfo getBundleInfo() {
        return bundleInfo;
    }

    public void setBundleInfo(BundleInfo bundleInfo) {
        this.bundleInfo = bundleInfo;
    }

    public BaseAppInfo getBaseAppInfo() {
        return baseAppInfo;
    }

    public void setBaseAppInfo(BaseAppInfo baseAppInfo) {
        this.baseAppInfo = baseAppInfo;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * Checks whether the {@code buildType} is valid.
     *
     * @param buildType Build type.
     * @return True if the {@code buildType} is valid.
     */
    public static boolean isBuildTypeValid(String buildType) {
        // Depends on whichever list the FieldConstraint singleton holds, so the accepted set can
        // differ from the two constants here.
        return FieldConstraint.getInstance().isBuildTypeValid(buildType);
    }

    /**
     * Checks whether the {@code appDistType} is valid.
     *
     * @param appDistType Application distribution type.
     * @return True if the {@code appDistType} is valid.
     */
    public static boolean isAppDistTypeValid(String appDistType) {
        return FieldConstraint.getInstance().isAppDistTypeValid(appDistType);
    }

    public static boolean isBuildTypeRelease(String buildType) {
        // Calling equals on the constant makes null return false instead of throwing. The match is
        // case-sensitive, so "Release" does not count.
        return BUILD_TYPE_RELEASE.equals(buildType);
    }

    /**
     * enforce valid.
     *
     * @param provision Provision
     * @throws ProvisionFormatException provision format exception with message
     */
    public static void enforceValid(Provision provision) throws ProvisionFormatException {
        // Checks stop at the first failure, so their order decides the reported message: top-level
        // fields first, then build and distribution types, then the nested parts, with the issuer
        // last.
        if (provision == null) {
            throw new ProvisionFormatException("Require provision not empty!");
        }
        if (provision.versionName == null) {
            throw new ProvisionFormatException("Require provision version name!");
        }
        if (provision.versionCode == 0) {
            throw new ProvisionFormatException("Require provision version code!");
        }
        if (provision.uuid == null) {
            throw new ProvisionFormatException("Require provision uuid!");
        }
        // The build type is confirmed here before anything else uses it, so BundleInfo's
        // certificate choice below only sees a listed type.
        if (provision.buildType == null || !isBuildTypeValid(provision.buildType)) {
            throw new ProvisionFormatException("Require build type must be "
                    + FieldConstraint.getInstance().getBuildTypeConstraints().toString() + ", "
                    + "current is :" + provision.buildType);
        }
        // For example, type debug with no distribution type passes this step, while type release
        // with a null or unlisted one throws.
        if (Provision.isBuildTypeRelease(provision.buildType)) {
            if (provision.appDistType == null || (!isAppDistTypeValid(provision.appDistType))) {
                throw new ProvisionFormatException("Require app distribution type must be one of "
                        + FieldConstraint.getInstance().getDistTypeConstraints().toString() + ", current is "
                        + provision.appDistType);
            }
        }
        if (provision.bundleInfo == null) {
            throw new ProvisionFormatException("Require bundleInfo in provision!");
        }
        // Runs only after the null check above and receives the build type so it can pick which
        // certificate to require.
        provision.bundleInfo.enforceValid(provision.buildType);
        if (provision.validity == null) {
            throw new ProvisionFormatException("Require validity in provision!");
        }
        provision.validity.enforceValid();

        // Debug info and base-app info are optional: absent parts are skipped, and present ones
        // must pass their own checks.
        if (provision.debugInfo != null) {
            provision.debugInfo.enforceValid();
        }
        if (provision.baseAppInfo != null) {
            provision.baseAppInfo.enforceValid();
        }
        // Checked last, so a provision missing several fields reports the earlier ones first; the
        // internal generators fill a default issuer before calling here.
        if (provision.issuer == null) {
            throw new ProvisionFormatException("Require issuer in provision!");
        }
    }
}
