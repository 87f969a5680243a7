/*
 * Checks that an ordered list of X.509 certificates forms a signing chain, running from each
 * signed certificate toward its issuer, and turns any verification failure into a
 * VerifyCertificateChainException.
 */
package com.huawei.signclient.hap.utils;

import com.huawei.signclient.hap.exception.VerifyCertificateChainException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public class CertificateUtils {
    public static void verifyCertChain(List<X509Certificate> certificateChain) throws VerifyCertificateChainException {
        // Empty and single-element lists return without any signature check.
        if (certificateChain.size() <= 1) {
            return;
        }
        // Each certificate must be signed by the key of the one that follows it in the list
        for (int i = 1; i < certificateChain.size(); i++) {
            try {
                X509Certificate previous = certificateChain.get(i - 1);
                X509Certificate subsequent = certificateChain.get(i);
                // The last certificate only supplies a key, so its own signature is never verified
                // here.
                previous.verify(subsequent.getPublicKey());
            } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
                // Only the cause's message is kept, not the original exception.
                throw new VerifyCertificateChainException("verify certificate chain failed! " + e.getMessage());
            }
        }
    }
}
