/*
 * Builds the JSON content of an internal provision on top of the release generator, adding a
 * distribution type that the parent does not take. The overridden setters forward to the parent
 * and return this type so calls chain. setDistributionType keeps its value in this object, and
 * generate copies it into the base provision, defaults the issuer and forces the system-app
 * feature. It then validates the result and returns it as UTF-8 JSON bytes.
 */
package com.huawei.provision.lib.internal;

import com.huawei.provision.lib.ProvisionFormatException;
import com.huawei.provision.lib.ReleaseProvisionContentGenerator;
import com.huawei.provision.lib.Utils;
import com.huawei.provision.lib.model.BundleInfo;
import com.huawei.provision.lib.model.Provision;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Generate internal release face certificate.
 *
 */
public class InternalDevelopmentProvisionContentGenerator extends ReleaseProvisionContentGenerator {

    /**
     * Copied into the provision unchanged at generate time. If it stays null, enforceValid throws
     * whenever the build type is release.
     */
    private String distributionType;

    /**
     * Returns this so it can sit anywhere in a chain with the overridden setters.
     */
    public InternalDevelopmentProvisionContentGenerator setDistributionType(String distributionType) {
        this.distributionType = distributionType;
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setDeveloperId(String developerId) {
        super.setDeveloperId(developerId);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setBundleName(String bundleName) {
        super.setBundleName(bundleName);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setDistributionCertificate(X509Certificate distributionCertificate) {
        super.setDistributionCertificate(distributionCertificate);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        super.setRestrictedPermissions(restrictedPermissions);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        super.setRestrictedCapabilities(restrictedCapabilities);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setValidity(long from, long duration, TimeUnit timeUnit) {
        super.setValidity(from, duration, timeUnit);
        return this;
    }

    @Override
    public InternalDevelopmentProvisionContentGenerator setIssuer(String issuer) {
        super.setIssuer(issuer);
        return this;
    }

    @Override
    public byte[] generate() throws ProvisionFormatException {
        try {
            Provision provision = generateBaseProvision();
            // Set before validation so the release check in Provision.enforceValid sees it; a
            // value missing from the distribution-type constraints makes that check throw.
            provision.setAppDistType(distributionType);
            // The issuer default applies only when setIssuer left it null, and it must precede
            // enforceValid, which requires an issuer.
            if (provision.getIssuer() == null) {
                provision.setIssuer(Provision.ISSUER_PKI_INTERNAL);
            }
            // The system-app feature replaces any earlier value and satisfies the app-feature
            // check in BundleInfo.enforceValid.
            provision.getBundleInfo()
                    .setAppFeature(BundleInfo.APP_FEATURE_HOS_SYSTEM_APP);

            Provision.enforceValid(provision);
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}
