/*
 * Certificate, CRL and raw-signature checks used when verifying provisions, each reporting failure
 * as ProvisionVerifyException. The issuer-and-serial form of verifyCertChain finds the signer's
 * certificate in an unordered set, and orderCertChain builds the path upward by matching each
 * issuer to a subject. The list form then appends the root when needed and delegates the
 * link-by-link check to CertificateUtils.verifyCertChain, rewrapping its exception. verifyCrl and
 * verifySignature stand alone.
 */
package com.huawei.provision.lib;

import com.huawei.signclient.hap.exception.VerifyCertificateChainException;
import com.huawei.signclient.hap.utils.CertificateUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Checks of certificate chains, CRLs and signatures. Each check throws
 * {@link ProvisionVerifyException} when it fails.
 */
public final class VerifierUtils {
    private VerifierUtils() {
    }

    /**
     * Check that the chain, signer first, is signed link by link up to the given root.
     *
     * @param certificates chain, the signer's certificate first; the root may end it
     * @param root trusted root certificate
     * @throws ProvisionVerifyException if the chain does not lead to the root
     */
    public static void verifyCertChain(List<X509Certificate> certificates, X509Certificate root)
            throws ProvisionVerifyException {
        // An empty chain is rejected here, before get(size - 1) below could fail on it.
        if (certificates == null || certificates.isEmpty()) {
            throw new ProvisionVerifyException("Certificate chain is empty!");
        }
        // The list is copied so appending the root leaves the caller's list unchanged.
        List<X509Certificate> chain = new ArrayList<>(certificates);
        // X509Certificate equality compares encodings, so a chain already ending in the root is
        // not given the root twice.
        if (!chain.get(chain.size() - 1).equals(root)) {
            chain.add(root);
        }
        try {
            CertificateUtils.verifyCertChain(chain);
        } catch (VerifyCertificateChainException e) {
            // Only the message of the delegated check's exception is carried over.
            throw new ProvisionVerifyException(e.getMessage());
        }
    }

    /**
     * Find the signer's certificate by issuer and serial number, order the chain above it from the
     * given certificates, and check it up to the root.
     *
     * @param certificates certificates in any order
     * @param issuer issuer of the signer's certificate
     * @param serial serial number of the signer's certificate
     * @param root trusted root certificate
     * @throws ProvisionVerifyException if no certificate matches or the chain does not lead to the root
     */
    public static void verifyCertChain(List<X509Certificate> certificates, X500Principal issuer, BigInteger serial,
            X509Certificate root) throws ProvisionVerifyException {
        X509Certificate current = null;
        // The loop keeps the last match, so if several certificates share issuer and serial, the
        // last one in the list wins.
        for (X509Certificate certificate : certificates) {
            if (certificate.getIssuerX500Principal().equals(issuer) && certificate.getSerialNumber().equals(serial)) {
                current = certificate;
            }
        }
        if (current == null) {
            throw new ProvisionVerifyException("Signer certificate not found: " + issuer + ", serial " + serial);
        }
        // The ordered chain starts at the signer, and the list form appends the root if it is not
        // already last.
        verifyCertChain(orderCertChain(current, certificates), root);
    }

    /**
     * The chain from the signer's certificate up through its issuers among the certificates.
     *
     * @param signer the signer's certificate
     * @param certificates certificates in any order
     * @return the chain, the signer first
     */
    public static List<X509Certificate> orderCertChain(X509Certificate signer, List<X509Certificate> certificates) {
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate current = signer;
        // Worked example: for certificates [root, inter, leaf] starting at leaf, the chain becomes
        // [leaf, inter, root]. The root is self-issued and the equals test skips it as its own
        // parent, so no parent is found and the loop ends. The contains test ends the walk if two
        // certificates name each other as issuer. If the signer's issuer is absent, the chain is
        // just the signer.
        while (current != null && !chain.contains(current)) {
            chain.add(current);
            X509Certificate child = current;
            current = null;
            // The inner loop keeps the last certificate whose subject equals the child's issuer.
            // Certificates off the path are never added.
            for (X509Certificate certificate : certificates) {
                if (certificate.getSubjectX500Principal().equals(child.getIssuerX500Principal())
                        && !certificate.equals(child)) {
                    current = certificate;
                }
            }
        }
        return chain;
    }

    /**
     * Check that the CRL is signed by its issuer among the certificates and revokes none of them.
     *
     * @param certificates certificate chain holding the CRL's issuer
     * @param crl CRL
     * @throws ProvisionVerifyException if the issuer is missing, the CRL's signature is bad or a
     *     certificate is revoked
     */
    public static void verifyCrl(List<X509Certificate> certificates, X509CRL crl) throws ProvisionVerifyException {
        X509Certificate issuer = null;
        for (X509Certificate certificate : certificates) {
            // The issuer is chosen by subject name only; the last matching certificate wins.
            if (certificate.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
                issuer = certificate;
            }
        }
        if (issuer == null) {
            throw new ProvisionVerifyException("CRL issuer not in certificate chain: " + crl.getIssuerX500Principal());
        }
        try {
            // The CRL's signature is checked with the issuer's key before any of its entries are
            // relied on.
            crl.verify(issuer.getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new ProvisionVerifyException("Failed to verify crl: " + e.getMessage());
        }
        // Every certificate in the list, including the issuer and the root, is tested. The first
        // revoked one ends the check.
        for (X509Certificate certificate : certificates) {
            if (crl.isRevoked(certificate)) {
                throw new ProvisionVerifyException("Certificate revoked: " + certificate.getSubjectX500Principal());
            }
        }
    }

    /**
     * Check the signature over the data with the certificate's key.
     *
     * @param certificate signer's certificate
     * @param signature signature bytes
     * @param data signed data
     * @param signAlg signature algorithm name
     * @throws ProvisionVerifyException if the signature does not match
     */
    public static void verifySignature(X509Certificate certificate, byte[] signature, byte[] data, String signAlg)
            throws ProvisionVerifyException {
        try {
            // The algorithm name goes straight to the JCA. Unknown names, unusable keys and
            // malformed signatures raise GeneralSecurityException, which becomes
            // ProvisionVerifyException just as a plain mismatch does.
            Signature verifier = Signature.getInstance(signAlg);
            verifier.initVerify(certificate);
            verifier.update(data);
            if (!verifier.verify(signature)) {
                throw new ProvisionVerifyException("Signature not matched!");
            }
        } catch (GeneralSecurityException e) {
            throw new ProvisionVerifyException("Failed to verify signature: " + e.getMessage());
        }
    }
}
