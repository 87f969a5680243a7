package com.huawei.provision.lib;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.operator.ContentSigner;

/**
 * interface for sign provision
 */
public interface IProvisionSigner extends ContentSigner {
    /**
     * Get certificate chain in this signer.
     *
     * @return cert chain.
     */
    List<X509Certificate> getCertificates();

    /**
     * Get crls contained in this signer.
     *
     * @return crls contained.
     */
    List<X509CRL> getCrls();
}
