package com.huawei.provision.lib.appgallery;

import com.huawei.provision.lib.DebugProvisionContentGenerator;
import com.huawei.provision.lib.ProvisionFormatException;
import com.huawei.provision.lib.Utils;
import com.huawei.provision.lib.model.Provision;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * this class builds provision file which is used to provision application. <br/><br/>
 * the appFeature is {@code hos_normal_app} and the issuer defaults to {@code app_gallery}.
 */
public class AppGalleryDebugProvisionContentGenerator extends DebugProvisionContentGenerator {
    /**
     * Set the UDIDs of the devices which are allowed to run the application.
     * @param udidOfDevices list of device UDID(hash hex string).
     * @return this AppGalleryDebugProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setUdidOfDevices(List<String> udidOfDevices) {
        // These overrides only narrow the return type so chained calls stay on this class. The
        // values are kept by the parent setters.
        super.setUdidOfDevices(udidOfDevices);
        return this;
    }

    /**
     * Set the development certificate of current provision.
     * @param developmentCertificate developmentCertificate.
     * @return this AppGalleryDebugProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setDevelopmentCertificate(X509Certificate developmentCertificate) {
        super.setDevelopmentCertificate(developmentCertificate);
        return this;
    }

    /**
     * Set the developerId of current provision.
     * @param developerId developerId.
     * @return this AppGalleryDebugProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setDeveloperId(String developerId) {
        super.setDeveloperId(developerId);
        return this;
    }

    /**
     * Set the bundleName of current provision.
     * @param bundleName bundleName.
     * @return this AppGalleryDebugProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setBundleName(String bundleName) {
        super.setBundleName(bundleName);
        return this;
    }

    /**
     * Set the distributionCertificate of current provision.
     * @param distributionCertificate distributionCertificate.
     * @return this AppGalleryDebugProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setDistributionCertificate(X509Certificate distributionCertificate) {
        super.setDistributionCertificate(distributionCertificate);
        return this;
    }

    /**
     * Set permission restrictions.
     * @param restrictedPermissions restrictedPermissions.
     * @return this AppGalleryDebugProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        super.setRestrictedPermissions(restrictedPermissions);
        return this;
    }

    /**
     * Set the capabilities Restrictions.
     * @param restrictedCapabilities restrictedCapabilities.
     * @return this AppGalleryDebugProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        super.setRestrictedCapabilities(restrictedCapabilities);
        return this;
    }

    /**
     * Set valid time of current provision.
     * @param from the timestamp from when current provision takes effect.
     * @param duration the expired duration of current provision.
     * @param timeUnit the unit of the {@code duration}.
     * @return this AppGalleryDebugProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setValidity(long from, long duration, TimeUnit timeUnit) {
        super.setValidity(from, duration, timeUnit);
        return this;
    }

    /**
     * Set issuer of current provision.
     * @param issuer issuer.
     * @return this AppGalleryDebugProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryDebugProvisionContentGenerator setIssuer(String issuer) {
        super.setIssuer(issuer);
        return this;
    }

    /**
     * Builds the parent's base provision, then forces the AppGallery fields. Unlike the release
     * generator, appDistType is left as the base provision has it.
     */
    @Override
    public byte[] generate() throws ProvisionFormatException {
        try {
            final Provision provision = generateBaseProvision();
            // Always overwrites any app feature from the base provision. This relies on the base
            // provision having a bundle info, since a null one would throw NullPointerException.
            provision.getBundleInfo().setAppFeature("hos_normal_app");
            // Only a null issuer gets the default. Any value passed to setIssuer, even an empty
            // string, is kept.
            if (provision.getIssuer() == null) {
                provision.setIssuer("app_gallery");
            }
            // Validation runs after the forced field and default issuer are applied, so they are
            // part of what it checks.
            Provision.enforceValid(provision);
            // Encoded as UTF-8, the charset the verifier decodes provision content with.
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            // Certificate encoding failures surface as format errors, so callers handle a single
            // checked exception.
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}
