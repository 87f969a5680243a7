package com.huawei.provision.lib;

import com.huawei.provision.lib.model.VerificationResult;

import java.security.cert.X509Certificate;

/**
 * IProvisionVerifier interface for verify multiple lib.
 */
public interface IProvisionVerifier {
    /**
     * Verify provision body and p7b.
     *
     * @param provisionBody information need to be verified.
     * @param rootCert certificate for verify.
     * @return result of verification, when verification succeeded, data of returned object is valid, otherwise invalid.
     */
    VerificationResult verify(byte[] provisionBody, X509Certificate rootCert);
}
