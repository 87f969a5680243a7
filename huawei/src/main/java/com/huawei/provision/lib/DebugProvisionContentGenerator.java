/*
 * Adds debug-only data on top of the base provision: the build type is always set to debug, an
 * optional development certificate is encoded into the bundle info, and an optional device list is
 * attached. Setters return this for chaining, and the parent's generate() calls this override.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.model.DebugInfo;
import com.huawei.provision.lib.model.Provision;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Generator for debug provision.
 */
public class DebugProvisionContentGenerator extends ProvisionContentGenerator {
    protected X509Certificate developmentCertificate;
    protected List<String> udidOfDevices;

    public DebugProvisionContentGenerator setDevelopmentCertificate(X509Certificate developmentCertificate) {
        this.developmentCertificate = developmentCertificate;
        return this;
    }

    public DebugProvisionContentGenerator setUdidOfDevices(List<String> udidOfDevices) {
        this.udidOfDevices = udidOfDevices;
        return this;
    }

    @Override
    protected Provision generateBaseProvision() throws CertificateEncodingException {
        // The parent fills every common field first, so the debug fields below only add to or
        // overwrite that result.
        Provision provision = super.generateBaseProvision();

        provision.setBuildType("debug");
        if (this.developmentCertificate != null) {
            provision.getBundleInfo().setDevCert(Utils.generateCertificateInCer(this.developmentCertificate));
        }

        // A null list leaves debug info unset, while an empty list still attaches debug info with
        // no device ids.
        if (this.udidOfDevices != null) {
            DebugInfo debugInfo = new DebugInfo();
            debugInfo.setDeviceIdType("udid");
            debugInfo.setDeviceIds(this.udidOfDevices);
            provision.setDebugInfo(debugInfo);
        }

        return provision;
    }
}
