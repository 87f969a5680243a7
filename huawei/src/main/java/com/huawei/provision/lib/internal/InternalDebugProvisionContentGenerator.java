/*
 * Builds the JSON content of an internal debug provision. Each setter passes its value to the
 * parent generator and returns this object, so a chain of calls keeps this type. generate then
 * takes the base provision built from those values, fills in the issuer if none was set and forces
 * the system-app feature. It validates the whole provision and returns it as UTF-8 JSON bytes, so
 * values must be set before generate is called.
 */
package com.huawei.provision.lib.internal;

import com.huawei.provision.lib.DebugProvisionContentGenerator;
import com.huawei.provision.lib.ProvisionFormatException;
import com.huawei.provision.lib.Utils;
import com.huawei.provision.lib.model.BundleInfo;
import com.huawei.provision.lib.model.Provision;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Generate internal debug face certificate.
 *
 */
public class InternalDebugProvisionContentGenerator extends DebugProvisionContentGenerator {
    /**
     * The covariant return type lets a builder chain stay typed as the internal generator instead
     * of falling back to the parent type.
     */
    @Override
    public InternalDebugProvisionContentGenerator setUdidOfDevices(List<String> udidOfDevices) {
        super.setUdidOfDevices(udidOfDevices);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setDevelopmentCertificate(X509Certificate developmentCertificate) {
        super.setDevelopmentCertificate(developmentCertificate);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setDeveloperId(String developerId) {
        super.setDeveloperId(developerId);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setBundleName(String bundleName) {
        super.setBundleName(bundleName);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setDistributionCertificate(X509Certificate distributionCertificate) {
        super.setDistributionCertificate(distributionCertificate);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        super.setRestrictedPermissions(restrictedPermissions);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        super.setRestrictedCapabilities(restrictedCapabilities);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setValidity(long from, long duration, TimeUnit timeUnit) {
        super.setValidity(from, duration, timeUnit);
        return this;
    }

    @Override
    public InternalDebugProvisionContentGenerator setIssuer(String issuer) {
        super.setIssuer(issuer);
        return this;
    }

    @Override
    public byte[] generate() throws ProvisionFormatException {
        try {
            Provision provision = generateBaseProvision();
            // The issuer is defaulted only when none was given, so a value from setIssuer wins.
            // This must happen before enforceValid, which rejects a null issuer.
            if (provision.getIssuer() == null) {
                provision.setIssuer(Provision.ISSUER_PKI_INTERNAL);
            }

            // The app feature is always overwritten here. It must be set before validation because
            // BundleInfo.enforceValid rejects a null or unlisted feature.
            provision.getBundleInfo()
                    .setAppFeature(BundleInfo.APP_FEATURE_HOS_SYSTEM_APP);

            // This generator sets no distribution type; enforceValid demands one only when the
            // build type is release.
            Provision.enforceValid(provision);
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}
