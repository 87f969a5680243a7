/*
 * Collects provision settings through chained setters and turns them into a UTF-8 JSON byte array.
 * generate() calls the overridable generateBaseProvision(), which builds the bundle, base app,
 * permission and validity sections and adds a random UUID, the version constants and the issuer.
 * The result goes through Provision.enforceValid before it is serialized with Utils.GSON.
 * Subclasses add fields by overriding generateBaseProvision and calling super first. Unset fields
 * stay null or zero and are copied through unchanged.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.model.BaseAppInfo;
import com.huawei.provision.lib.model.BundleInfo;
import com.huawei.provision.lib.model.Permissions;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.Validity;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Provision basic content generator.
 * Upper layer could extend this to generate specified progression
 */
public class ProvisionContentGenerator {
    protected String developerId;
    protected String bundleName;
    protected String packageName;
    protected String packageCert;
    /**
     * Validity bounds are stored in seconds and stay zero until setValidity is called.
     */
    protected long notBefore;
    protected long notAfter;
    protected String issuerName;
    protected X509Certificate distributionCertificate;
    protected List<String> restrictedPermissions;
    protected List<String> restrictedCapabilities;
    private String appFeature;
    private String appDistType;

    public ProvisionContentGenerator setDeveloperId(String developerId) {
        this.developerId = developerId;
        return this;
    }

    public ProvisionContentGenerator setBundleName(String bundleName) {
        this.bundleName = bundleName;
        return this;
    }

    public ProvisionContentGenerator setDistributionCertificate(X509Certificate distributionCertificate) {
        this.distributionCertificate = distributionCertificate;
        return this;
    }

    public ProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        this.restrictedPermissions = restrictedPermissions;
        return this;
    }

    public ProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        this.restrictedCapabilities = restrictedCapabilities;
        return this;
    }

    public ProvisionContentGenerator setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public ProvisionContentGenerator setPackageCert(String packageCert) {
        this.packageCert = packageCert;
        return this;
    }

    /**
     * Converts to seconds: notBefore is the millisecond start divided by 1000 with the remainder
     * dropped, and notAfter adds the duration converted to seconds. Example: 1700000000500 ms with
     * 30 DAYS gives notBefore 1700000000 and notAfter 1702592000.
     */
    public ProvisionContentGenerator setValidity(long notBeforeInMillis, long duration, TimeUnit timeUnit) {
        this.notBefore = notBeforeInMillis / TimeUnit.SECONDS.toMillis(1);
        this.notAfter = this.notBefore + timeUnit.toSeconds(duration);
        return this;
    }

    public ProvisionContentGenerator setIssuer(String issuer) {
        this.issuerName = issuer;
        return this;
    }

    public ProvisionContentGenerator setAppFeature(String appFeature) {
        this.appFeature = appFeature;
        return this;
    }

    public ProvisionContentGenerator setAppDistType(String appDistType) {
        this.appDistType = appDistType;
        return this;
    }

    /**
     * Builds a new Provision on each call. A certificate that cannot be encoded throws
     * CertificateEncodingException, which generate() turns into ProvisionFormatException.
     */
    protected Provision generateBaseProvision() throws CertificateEncodingException {
        Provision provision = new Provision();

        BundleInfo bundleInfo = new BundleInfo();
        bundleInfo.setBundleName(this.bundleName);
        bundleInfo.setDeveloperId(this.developerId);
        bundleInfo.setAppFeature(this.appFeature);
        // Without a distribution certificate, the bundle's distCert is left unset.
        if (this.distributionCertificate != null) {
            bundleInfo.setDistCert(Utils.generateCertificateInCer(this.distributionCertificate));
        }
        provision.setBundleInfo(bundleInfo);

        BaseAppInfo baseAppInfo = new BaseAppInfo();
        baseAppInfo.setPackageName(this.packageName);
        baseAppInfo.setPackageCert(this.packageCert);
        provision.setBaseAppInfo(baseAppInfo);

        Permissions permissions = new Permissions();
        permissions.setRestrictedPermissions(this.restrictedPermissions);
        permissions.setRestrictedCapabilities(this.restrictedCapabilities);
        provision.setPermissions(permissions);

        Validity validity = new Validity();
        validity.setNotBefore(this.notBefore);
        validity.setNotAfter(this.notAfter);
        provision.setValidity(validity);

        // A new random UUID is drawn on every call, so two generate() runs with the same settings
        // give different output.
        provision.setUuid(UUID.randomUUID().toString());
        provision.setVersionCode(Provision.PROVISION_VERSION_CODE);
        provision.setVersionName(Provision.PROVISION_VERSION_NAME);
        provision.setAppDistType(this.appDistType);

        provision.setIssuer(this.issuerName);

        return provision;
    }

    public byte[] generate() throws ProvisionFormatException {
        try {
            Provision provision = generateBaseProvision();
            // Validation runs on the fully built object, including any fields a subclass added,
            // and bytes are produced only if it returns normally.
            Provision.enforceValid(provision);
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}
