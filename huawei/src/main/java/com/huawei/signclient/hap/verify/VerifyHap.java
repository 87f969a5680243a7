/*
 * Checks a signed HAP end to end and reports the outcome as a VerifyResult. verify is the
 * command-line entry: it reads the inputFile parameter, calls verifyHap, logs the outcome and can
 * list the certificate chain. verifyHap parses the file into sections and splits the signing
 * blocks into the signature block and the optional blocks. It then checks, in this order, that the
 * digest recomputed over the sections and optional blocks equals the CMS encapsulated content,
 * that every signer verifies against its certificate, and that the certificate chain holds. The
 * first step that fails decides the error code.
 */
package com.huawei.signclient.hap.verify;

import com.huawei.provision.lib.Utils;
import com.huawei.provision.lib.VerifierUtils;
import com.huawei.signclient.hap.entity.SigningBlock;
import com.huawei.signclient.hap.exception.VerifyCertificateChainException;
import com.huawei.signclient.hap.sign.HapSignerId;
import com.huawei.signclient.hap.utils.CertificateUtils;
import com.huawei.signclient.hap.utils.HapUtils;
import com.huawei.signclient.hap.utils.ParamProcessUtil;
import com.huawei.signclient.hap.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

/**
 * Verifies a signed HAP: the digest of its content, the CMS signature and the certificate chain.
 */
public class VerifyHap {
    private static final Logger LOGGER = LogManager.getLogger(VerifyHap.class);

    /**
     * One provider instance is passed directly to every signer-info verifier builder, so
     * verification does not depend on globally registered providers.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /**
     * Read only by verify; verifyHap returns the same result either way.
     */
    private final boolean isPrintCert;

    /**
     * A verifier that logs the certificates of a HAP that passes.
     */
    public VerifyHap() {
        this(true);
    }

    /**
     * Constructor.
     *
     * @param isPrintCert whether to log the certificates of a HAP that passes
     */
    public VerifyHap(boolean isPrintCert) {
        this.isPrintCert = isPrintCert;
    }

    /**
     * Verify the HAP of -inputFile and log the outcome.
     *
     * @param params "-name value" pairs
     * @return whether it passed
     */
    public boolean verify(String[] params) {
        String inputFile = ParamProcessUtil.getParamFromArgs(params, "inputFile");
        // A missing or empty inputFile fails before any file is read.
        if (StringUtils.isEmpty(inputFile)) {
            LOGGER.error("Missing parameter: inputFile");
            return false;
        }
        VerifyResult result = verifyHap(inputFile);
        if (!result.isVerifySuccess()) {
            LOGGER.error("Verify hap failed, error code: {}, message: {}", result.getCode(), result.getMessage());
            return false;
        }
        if (isPrintCert) {
            // Certificates are logged in the order verifyHap built them, starting at the first
            // signer's certificate.
            for (X509Certificate certificate : result.getCertificates()) {
                LOGGER.info("certificate: subject: {}, issuer: {}", certificate.getSubjectX500Principal(),
                        certificate.getIssuerX500Principal());
            }
        }
        LOGGER.info("Verify hap success!");
        return true;
    }

    /**
     * Verify a signed HAP.
     *
     * @param inputFile path of the HAP
     * @return the result; on success it holds the optional blocks, certificates and signers
     */
    public VerifyResult verifyHap(String inputFile) {
        HapUtils.HapSections sections;
        try {
            // An IOException from reading or parsing becomes RET_FILE_ERROR, with the path and the
            // cause in the message.
            sections = HapUtils.parse(Utils.readFile(new File(inputFile)));
        } catch (IOException e) {
            return new VerifyResult(false, VerifyResult.RET_FILE_ERROR, "Failed to read hap " + inputFile + ": "
                    + e.getMessage());
        }
        // A null block list means parsing found no signing block at all.
        if (sections.getSigningBlocks() == null) {
            return new VerifyResult(false, VerifyResult.RET_UNSIGNED_ERROR, "No signing block found");
        }
        List<SigningBlock> optionalBlocks = new ArrayList<>();
        SigningBlock signatureBlock = null;
        // Every block other than the signature block is kept in file order, both for the digest
        // and for the result. If several signature blocks appear, the last one is used.
        for (SigningBlock block : sections.getSigningBlocks()) {
            if (block.getType() == HapUtils.SIGNATURE_BLOCK_ID) {
                signatureBlock = block;
            } else {
                optionalBlocks.add(block);
            }
        }
        if (signatureBlock == null) {
            return new VerifyResult(false, VerifyResult.RET_UNSIGNED_ERROR, "No signature block found");
        }
        try {
            // Malformed bytes in the signature block throw CMSException, which is reported as
            // RET_SIGNATURE_ERROR.
            CMSSignedData signedData = new CMSSignedData(signatureBlock.getValue());
            // The encapsulated content must be the digest itself. A detached signature, which has
            // no content, and any change to the sections or optional blocks both end as
            // RET_DIGEST_ERROR, before any signature is checked.
            if (signedData.getSignedContent() == null || !Arrays.equals(HapUtils.computeDigest(sections,
                    optionalBlocks), (byte[]) signedData.getSignedContent().getContent())) {
                return new VerifyResult(false, VerifyResult.RET_DIGEST_ERROR,
                        "The digest of the hap does not match the signed digest");
            }
            Store<X509CertificateHolder> store = signedData.getCertificates();
            // Copied into a list so that the first signer can be fetched by index later.
            List<SignerInformation> signers = new ArrayList<>(signedData.getSignerInfos().getSigners());
            if (signers.isEmpty()) {
                return new VerifyResult(false, VerifyResult.RET_SIGNATURE_ERROR, "No signer found");
            }
            // Every signer must pass. Each one is matched to a certificate in the CMS store by
            // HapSignerId and checked with the first match; a signer with no matching certificate
            // fails like a bad signature.
            for (SignerInformation signer : signers) {
                Collection<X509CertificateHolder> matches = store.getMatches(new HapSignerId(signer.getSID()));
                if (matches.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER)
                        .build(matches.iterator().next()))) {
                    return new VerifyResult(false, VerifyResult.RET_SIGNATURE_ERROR,
                            "Signature of signer " + signer.getSID().getIssuer() + " does not match");
                }
            }
            List<X509Certificate> certificates = new ArrayList<>();
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            // A null selector returns every certificate in the store, so the chain is built from
            // all embedded certificates, not only the signers'.
            for (X509CertificateHolder holder : store.getMatches(null)) {
                certificates.add(converter.getCertificate(holder));
            }
            // The DER encoding sorts the certificates, so the chain is ordered from the first signer up.
            certificates = VerifierUtils.orderCertChain(converter.getCertificate(store.getMatches(
                    new HapSignerId(signers.get(0).getSID())).iterator().next()), certificates);
            // A broken chain throws VerifyCertificateChainException, which maps to
            // RET_CERTIFICATE_ERROR; the result fields are filled only after this check passes.
            CertificateUtils.verifyCertChain(certificates);
            VerifyResult result = new VerifyResult(true, VerifyResult.RET_SUCCESS, "OK");
            result.setOptionalBlocks(optionalBlocks);
            result.setCertificates(certificates);
            result.setSignerInfos(signers);
            result.setCertificateHolderStore(store);
            return result;
        } catch (CMSException | OperatorCreationException | CertificateException e) {
            return new VerifyResult(false, VerifyResult.RET_SIGNATURE_ERROR, e.getMessage());
        } catch (VerifyCertificateChainException e) {
            return new VerifyResult(false, VerifyResult.RET_CERTIFICATE_ERROR, e.getMessage());
        }
    }
}
