package com.huawei.provision.lib;

import com.huawei.provision.lib.model.Provision;

import java.security.cert.CertificateEncodingException;

/**
 * this class builds provision file which is used to provision application, with build type {@code release}.
 */
public class ReleaseProvisionContentGenerator extends ProvisionContentGenerator {

    /**
     * Same base provision as the parent, with build type forced to release. The AppGallery
     * subclasses build on top of this.
     */
    @Override
    protected Provision generateBaseProvision() throws CertificateEncodingException {
        Provision provision = super.generateBaseProvision();
        provision.setBuildType("release");
        return provision;
    }
}
