package com.huawei.provision.lib.appgallery;

import com.huawei.provision.lib.ProvisionFormatException;
import com.huawei.provision.lib.ReleaseProvisionContentGenerator;
import com.huawei.provision.lib.Utils;
import com.huawei.provision.lib.model.Provision;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * this class builds provision file which is used to provision application. <br/><br/>
 * the appDistType is {@code app_gallery}, the appFeature is {@code hos_normal_app} and the issuer defaults to
 * {@code app_gallery}.
 */
public class AppGalleryReleaseProvisionContentGenerator extends ReleaseProvisionContentGenerator {
    /**
     * Set the developerId of current provision.
     * @param developerId developerId.
     * @return this AppGalleryReleaseProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryReleaseProvisionContentGenerator setDeveloperId(String developerId) {
        // Overrides only narrow the return type for chaining. The values are kept by the parent
        // setters.
        super.setDeveloperId(developerId);
        return this;
    }

    /**
     * Set the bundleName of current provision.
     * @param bundleName bundleName.
     * @return this AppGalleryReleaseProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryReleaseProvisionContentGenerator setBundleName(String bundleName) {
        super.setBundleName(bundleName);
        return this;
    }

    /**
     * Set the distributionCertificate of current provision.
     * @param distributionCertificate distributionCertificate.
     * @return this AppGalleryReleaseProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryReleaseProvisionContentGenerator setDistributionCertificate(
            X509Certificate distributionCertificate) {
        super.setDistributionCertificate(distributionCertificate);
        return this;
    }

    /**
     * Set permission restrictions.
     * @param restrictedPermissions restrictedPermissions.
     * @return this AppGalleryReleaseProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryReleaseProvisionContentGenerator setRestrictedPermissions(List<String> restrictedPermissions) {
        super.setRestrictedPermissions(restrictedPermissions);
        return this;
    }

    /**
     * Set the capabilities Restrictions.
     * @param restrictedCapabilities restrictedCapabilities.
     * @return this AppGalleryReleaseProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryReleaseProvisionContentGenerator setRestrictedCapabilities(List<String> restrictedCapabilities) {
        super.setRestrictedCapabilities(restrictedCapabilities);
        return this;
    }

    /**
     * Set valid time of current provision.
     * @param from the timestamp from when current provision takes effect.
     * @param duration the duration of current provision.
     * @param timeUnit the unit of the {@code duration}.
     * @return this AppGalleryReleaseProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryReleaseProvisionContentGenerator setValidity(long from, long duration, TimeUnit timeUnit) {
        super.setValidity(from, duration, timeUnit);
        return this;
    }

    /**
     * Set issuer of current provision.
     * @param issuer issuer.
     * @return this AppGalleryReleaseProvisionContentGenerator instance.
     */
    @Override
    public AppGalleryReleaseProvisionContentGenerator setIssuer(String issuer) {
        super.setIssuer(issuer);
        return this;
    }

    /**
     * The base provision already carries build type release from the parent, and the AppGallery
     * fields are then forced on top.
     */
    @Override
    public byte[] generate() throws ProvisionFormatException {
        try {
            final Provision provision = generateBaseProvision();
            // Distribution type is fixed to app_gallery regardless of anything set earlier.
            provision.setAppDistType("app_gallery");
            // Relies on the base provision having a bundle info, since a null one would throw
            // NullPointerException.
            provision.getBundleInfo().setAppFeature("hos_normal_app");
            // A null issuer gets the default. An explicit issuer, even an empty one, is kept.
            if (provision.getIssuer() == null) {
                provision.setIssuer("app_gallery");
            }
            // Validate after the forced fields and default issuer, so they are included in the
            // check.
            Provision.enforceValid(provision);
            // UTF-8 JSON, matching how the verifier decodes provision content.
            return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
        } catch (CertificateEncodingException e) {
            // Wrapping keeps ProvisionFormatException as the only checked exception callers
            // handle.
            throw new ProvisionFormatException("Failed to get distributionCertificate encoded: " + e.getMessage());
        }
    }
}
