/*
 * Verifies a DER-encoded PKCS#7 signed provision with the JDK's internal sun.security.pkcs parser
 * and turns its signed content into a Provision. verifyPKCS7 parses the data and checks every
 * signature first. Only after that, and only if a root certificate is given, verifySignerInfos
 * checks each signer's certificate chain against that root. The content bytes are then read as
 * UTF-8 JSON with the shared Gson instance. Verification failures come back in the returned
 * VerificationResult instead of being thrown.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.VerificationResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;

class ProvisionVerifierSunImpl implements IProvisionVerifier {
    @Override
    public VerificationResult verify(byte[] p7b, X509Certificate rootCaCertificate) {
        VerificationResult result = new VerificationResult();
        try {
            final PKCS7 pkcs7 = verifyPKCS7(p7b);
            if (rootCaCertificate != null) {
                // With a null root, only signature integrity is checked, not who issued the signer
                // certificates.
                verifySignerInfos(pkcs7, rootCaCertificate);
            }

            result.setContent(Utils.GSON.fromJson(new String(pkcs7.getContentInfo().getContentBytes(), StandardCharsets.UTF_8),
                    Provision.class));
            result.setMessage("OK");
            result.setVerifiedPassed(true);
        } catch (ProvisionVerifyException | IOException e) {
            result.setMessage("Failed to verify provision" + e.getMessage());
            result.setVerifiedPassed(false);
        }
        return result;
    }

    private void verifySignerInfos(PKCS7 pkcs7, X509Certificate root) throws ProvisionVerifyException {
        final List<X509Certificate> certificates = Arrays.asList(pkcs7.getCertificates());
        for (SignerInfo signerInfo : pkcs7.getSignerInfos()) {
            // Each signer is matched by issuer name plus serial number among the certificates
            // embedded in the PKCS#7.
            VerifierUtils.verifyCertChain(certificates, new X500Principal(signerInfo.getIssuerName().getName()),
                    signerInfo.getCertificateSerialNumber(), root);
        }
    }

    private PKCS7 verifyPKCS7(byte[] p7b) throws ProvisionVerifyException {
        try {
            final PKCS7 pkcs7 = new PKCS7(p7b);
            final SignerInfo[] signerInfos = pkcs7.verify();
            if (signerInfos == null || signerInfos.length == 0) {
                throw new ProvisionVerifyException("Expect at least one signer info, but was zero!");
            }
            // verify returns only the signers whose signatures checked out, so a count mismatch
            // means at least one failed; for example, two signers with one verified is rejected.
            if (signerInfos.length != pkcs7.getSignerInfos().length) {
                throw new ProvisionVerifyException("Verified signerInfo length is not matched!");
            }
            return pkcs7;
        } catch (ParsingException | NoSuchAlgorithmException | SignatureException e) {
            throw new ProvisionVerifyException("Failed to verify signed provision: " + e.getMessage());
        }
    }
}
