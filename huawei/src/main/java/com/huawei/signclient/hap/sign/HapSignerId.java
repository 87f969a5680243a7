/*
 * Wraps a Bouncy Castle SignerId as a Selector over certificate holders, so a signer's certificate
 * can be picked from a store; match delegates to the SignerId, and clone returns a new selector
 * sharing it.
 */
package com.huawei.signclient.hap.sign;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.util.Selector;

/**
 * Selects the certificate of a CMS signer, by issuer and serial number or by subject key id.
 */
public class HapSignerId implements Selector<X509CertificateHolder> {
    private final SignerId signerId;

    /**
     * Constructor.
     *
     * @param signerId the signer's id
     */
    public HapSignerId(SignerId signerId) {
        this.signerId = signerId;
    }

    @Override
    public boolean match(X509CertificateHolder certificate) {
        return signerId.match(certificate);
    }

    @Override
    public Object clone() {
        return new HapSignerId(signerId);
    }
}
