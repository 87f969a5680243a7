/*
 * Verifies a provision packed as CMS (PKCS#7) signed data and returns its JSON content as a
 * Provision. verify first collects every embedded certificate. It then checks each signer's
 * signature through verifySigner and, when a root is given, each signer's chain through
 * VerifierUtils.verifyCertChain. Only after all signers pass is the signed content decoded with
 * Utils.GSON. Parse, signature and chain failures become a result whose flag is false and whose
 * message carries the cause, so callers read the outcome instead of catching exceptions.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.VerificationResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Verifier built on Bouncy Castle's CMS classes, with the contract of ProvisionVerifierSunImpl:
 * signature and chain failures come back through the result flag and message.
 */
class ProvisionVerifierBcImpl implements IProvisionVerifier {
    /**
     * One provider instance is shared by all verifications and handed to the signer-info verifier
     * builder, so Bouncy Castle need not be registered globally for this class.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    @Override
    public VerificationResult verify(byte[] p7b, X509Certificate rootCaCertificate) {
        VerificationResult result = new VerificationResult();
        try {
            CMSSignedData signedData = new CMSSignedData(p7b);
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            List<X509Certificate> certificates = new ArrayList<>();
            // getMatches(null) selects every certificate in the signed data. They are converted to
            // JCA form up front so the chain check can search them by issuer, serial and subject.
            for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
                certificates.add(converter.getCertificate(holder));
            }
            Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            // Without this check, a package with no signer infos would skip the loop and its
            // content would be accepted unchecked.
            if (signers.isEmpty()) {
                throw new ProvisionVerifyException("Expect at least one signer info, but was zero!");
            }
            for (SignerInformation signer : signers) {
                verifySigner(signedData, signer);
                // A null root skips the chain check, so only the signatures are verified.
                if (rootCaCertificate != null) {
                    VerifierUtils.verifyCertChain(certificates,
                            new X500Principal(signer.getSID().getIssuer().getEncoded()),
                            signer.getSID().getSerialNumber(), rootCaCertificate);
                }
            }
            // The content is decoded as UTF-8 JSON only after every signer passed. The content is
            // set before the flag, so a passed result has gone through decoding.
            result.setContent(Utils.GSON.fromJson(new String((byte[]) signedData.getSignedContent().getContent(),
                    StandardCharsets.UTF_8), Provision.class));
            result.setMessage("OK");
            result.setVerifiedPassed(true);
        } catch (ProvisionVerifyException | CMSException | CertificateException | IOException e) {
            result.setMessage("Failed to verify provision" + e.getMessage());
            result.setVerifiedPassed(false);
        }
        return result;
    }

    private void verifySigner(CMSSignedData signedData, SignerInformation signer) throws ProvisionVerifyException {
        // The signer is matched to a certificate by its SignerIdentifier; if several certificates
        // match, the first one is used.
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches(signer.getSID());
        if (matches.isEmpty()) {
            throw new ProvisionVerifyException("Signer certificate not found!");
        }
        try {
            // verify checks the signer info against the matched certificate's key. A false return
            // and a failure to build the verifier both become ProvisionVerifyException, which
            // verify turns into a failed result.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER)
                    .build(matches.iterator().next()))) {
                throw new ProvisionVerifyException("Signature not matched!");
            }
        } catch (OperatorCreationException | CertificateException | CMSException e) {
            throw new ProvisionVerifyException("Failed to verify signed provision: " + e.getMessage());
        }
    }
}
