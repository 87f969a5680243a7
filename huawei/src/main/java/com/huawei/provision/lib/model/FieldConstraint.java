/*
 * Holds the allowed values for build type, distribution type, app feature and device id type, and
 * answers membership checks against them. One shared instance is created on the first getInstance
 * call. The holder class reads fieldConstraints.json from the classpath through Utils.GSON. If the
 * resource is missing, unreadable or malformed, it falls back to a new instance whose constructor
 * fills in the built-in lists. Provision and BundleInfo validate against this instance, so its
 * lists decide which provisions pass.
 */
package com.huawei.provision.lib.model;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.huawei.provision.lib.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Store field constraints.
 *
 */
public class FieldConstraint {
    /**
     * Resolved through the class loader, so it names a classpath resource rather than a path on
     * disk.
     */
    private static final String CONFIG_FILE = "fieldConstraints.json";

    /**
     * Unlike the other lists, this one is created at its declaration; the constructor then adds to
     * it.
     */
    @SerializedName("build-type-constraints")
    private List<String> buildTypeConstraints = new ArrayList<>();

    @SerializedName("distribution-type-constraints")
    private List<String> distTypeConstraints;

    @SerializedName("app-feature-constraints")
    private List<String> appFeatureConstraints;

    @SerializedName("device-id-type-constraints")
    private List<String> deviceIdTypeConstraints;

    /**
     * Built-in defaults, used when the config cannot be loaded. Each list is a fresh ArrayList, so
     * separate instances never share them.
     */
    public FieldConstraint() {
        buildTypeConstraints.add(Provision.BUILD_TYPE_RELEASE);
        buildTypeConstraints.add(Provision.BUILD_TYPE_DEBUG);

        distTypeConstraints = new ArrayList<>();
        distTypeConstraints.add(Provision.DISTRIBUTION_TYPE_APP_GALLERY);
        distTypeConstraints.add(Provision.DISTRIBUTION_TYPE_ENTERPRISE);
        distTypeConstraints.add(Provision.DISTRIBUTION_TYPE_OS_INTEGRATION);

        appFeatureConstraints = new ArrayList<>();
        appFeatureConstraints.add(BundleInfo.APP_FEATURE_HOS_SYSTEM_APP);
        appFeatureConstraints.add(BundleInfo.APP_FEATURE_HOS_NORMAL_APP);
        appFeatureConstraints.add("ohos_platform_app");

        deviceIdTypeConstraints = new ArrayList<>();
        deviceIdTypeConstraints.add("sn");
        deviceIdTypeConstraints.add("udid");
    }

    /**
     * get buildType constraints list properties.
     *
     * @return list, buildType constraints
     */
    public List<String> getBuildTypeConstraints() {
        // Returns the live list, not a copy; changes made through it on the shared instance affect
        // every later validation.
        return buildTypeConstraints;
    }

    /**
     * set buildType constraints list properties.
     *
     * @param buildTypeConstraints List
     */
    public void setBuildTypeConstraints(List<String> buildTypeConstraints) {
        // Replaces the list outright. A null list makes isBuildTypeValid throw
        // NullPointerException at its contains call.
        this.buildTypeConstraints = buildTypeConstraints;
    }

    /**
     * get distTypeConstraints constraints list properties.
     *
     * @return List, distTypeConstraints constraints
     */
    public List<String> getDistTypeConstraints() {
        return distTypeConstraints;
    }

    /**
     * set distTypeConstraints  list properties.
     *
     * @param distTypeConstraints List
     */
    public void setDistTypeConstraints(List<String> distTypeConstraints) {
        this.distTypeConstraints = distTypeConstraints;
    }

    /**
     * get appFeatureConstraints constraints list properties.
     *
     * @return List, appFeatureConstraints constraints
     */
    public List<String> getAppFeatureConstraints() {
        return appFeatureConstraints;
    }

    /**
     * set appFeatureConstraints list properties.
     *
     * @param appFeatureConstraints List
     */
    public void setAppFeatureConstraints(List<String> appFeatureConstraints) {
        this.appFeatureConstraints = appFeatureConstraints;
    }

    /**
     * get deviceIdTypeConstraints list properties.
     *
     * @return List, deviceIdTypeConstraints constraints
     */
    public List<String> getDeviceIdTypeConstraints() {
        return deviceIdTypeConstraints;
    }

    /**
     * set deviceIdType constraints list properties.
     *
     * @param deviceIdTypeConstraints List
     */
    public void setDeviceIdTypeConstraints(List<String> deviceIdTypeConstraints) {
        this.deviceIdTypeConstraints = deviceIdTypeConstraints;
    }

    /**
     * Returns the parsed config or throws. A missing resource, a read error or bad JSON each
     * becomes a FieldConstraintException, which the holder turns into the defaults. The finally
     * block passes the stream to Utils.closeQuietly on every path, even when it is null.
     */
    private static FieldConstraint getConstraints() throws FieldConstraintException {
        InputStream is = null;
        try {
            is = FieldConstraint.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
            if (is == null) {
                throw new FieldConstraintException("DefaultConfig not found!");
            } else {
                return Utils.GSON.fromJson(new String(Utils.readFully(is), StandardCharsets.UTF_8),
                        FieldConstraint.class);
            }
        } catch (FileNotFoundException ignore) {
            throw new FieldConstraintException("Failed to find config file!");
        } catch (IOException e) {
            throw new FieldConstraintException("Failed to read config file: " + e.getMessage());
        } catch (JsonSyntaxException e) {
            throw new FieldConstraintException("Bad config format: " + e.getMessage());
        } finally {
            Utils.closeQuietly(is);
        }
    }

    /**
     * check constraints valid.
     *
     * @param feature feature
     *
     * @return boolean
     */
    public boolean isAppFeatureValid(String feature) {
        // Exact, case-sensitive match through String.equals; a null feature is false unless the
        // list itself holds null.
        return appFeatureConstraints.contains(feature);
    }

    /**
     * check buildType constraint valid.
     *
     * @param buildType buildType
     *
     * @return boolean
     */
    public boolean isBuildTypeValid(String buildType) {
        return buildTypeConstraints.contains(buildType);
    }

    /**
     * check disType constraint valid.
     *
     * @param appDistType disType
     *
     * @return boolean
     */
    public boolean isAppDistTypeValid(String appDistType) {
        return distTypeConstraints.contains(appDistType);
    }

    /**
     * check deviceIdType constraint valid.
     *
     * @param deviceIdType deviceIdType String
     * @return boolean
     */
    public boolean isDeviceIdTypeValid(String deviceIdType) {
        return deviceIdTypeConstraints.contains(deviceIdType);
    }


    /**
     * Holder idiom: class initialization runs once, on first access, with the JVM serializing
     * concurrent first calls. This loads the config lazily and only once.
     */
    private static class FieldConstraintHolder {
        static FieldConstraint instance;

        static {
            try {
                instance = getConstraints();
            } catch (FieldConstraintException e) {
                // Config failures are silent; callers get the built-in defaults and see no error.
                instance = new FieldConstraint();
            }
        }
    }

    /**
     * Every call returns the same instance once the holder has initialized.
     */
    public static FieldConstraint getInstance() {
        return FieldConstraintHolder.instance;
    }
}
