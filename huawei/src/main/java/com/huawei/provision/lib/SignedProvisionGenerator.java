package com.huawei.provision.lib;

import com.huawei.provision.lib.model.GenerateP7bRequireBytesInfo;
import com.huawei.provision.lib.model.VerificationResult;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * this class builds signed provision which contains a {@code Provision}. <br/><br/>
 * {@link #generate()} uses the {@code BC} provider.
 */
public class SignedProvisionGenerator {

    /**
     * Byte arrays are copied when set, so later edits to the caller's array do not change what is
     * generated. The lists are kept by reference.
     */
    private byte[] content;

    private byte[] authenticatedUnsignedData;

    private String digestAlgorithmName;

    private String signAlgorithmName;

    private byte[] signedData;

    private List<X509Certificate> certificates;

    private List<X509CRL> crls;

    private IProvisionSigner contentSigner;

    /**
     * Get authenticatedUnsignedData for SignedProvisionGenerator.
     *
     * @param contentDigest The hash value of content.
     * @return DER encoded authenticatedUnsignedData data.
     * @throws IllegalArgumentException IllegalArgumentException.
     * @throws ProvisionGenerationException ProvisionGenerationException.
     */
    public static byte[] getAuthenticatedUnsignedData(byte[] contentDigest)
        throws IllegalArgumentException, ProvisionGenerationException {
        // The digest is always wrapped through the BC generator, whatever provider a later
        // generate call uses.
        if (contentDigest == null) {
            throw new IllegalArgumentException("Invalid input, content or content digest is null!");
        }

        return ProvisionFactory.getProvisionGenerator("BC").getAuthenticatedUnsignedData(contentDigest);
    }

    /**
     * Set the related authenticated unsigned data for current signed provision.
     * @param authenticatedUnsignedData the DER encoded AuthenticatedUnsignedData.
     * @return this SignedProvisionGenerator instance.
     */
    public SignedProvisionGenerator setAuthenticatedUnsignedData(byte[] authenticatedUnsignedData) {
        // Cloning means a null argument throws NullPointerException rather than clearing the
        // field.
        this.authenticatedUnsignedData = authenticatedUnsignedData.clone();
        return this;
    }

    /**
     * Set digest algorithm name for current signed provision.
     * @param digestAlgorithmName digest name.
     * @return this SignedProvisionGenerator instance.
     */
    public SignedProvisionGenerator setDigestAlgorithmName(String digestAlgorithmName) {
        this.digestAlgorithmName = digestAlgorithmName;
        return this;
    }

    /**
     * Set signing algorithm name for current signed provision.
     * @param signAlgorithmName signing algorithm name.
     * @return this SignedProvisionGenerator instance.
     */
    public SignedProvisionGenerator setSignAlgorithmName(String signAlgorithmName) {
        this.signAlgorithmName = signAlgorithmName;
        return this;
    }

    /**
     * Set sign data for current signed provision. The signature algorithm must be the same as the {@link
     * SignedProvisionGenerator#setSignAlgorithmName(String)}.
     * @param signedData sign bytes.
     * @return this SignedProvisionGenerator instance.
     */
    public SignedProvisionGenerator setSignedData(byte[] signedData) {
        this.signedData = signedData.clone();
        return this;
    }

    /**
     * Set certificates for current signed provision, the digital certificate and the entire certificate chain.
     * @param certificates certificates.
     * @return this SignedProvisionGenerator instance.
     */
    public SignedProvisionGenerator setCertificates(List<X509Certificate> certificates) {
        // Stored by reference, so changes to the list after this call affect the next generate.
        this.certificates = certificates;
        return this;
    }

    /**
     * Set certificate revocation lists of the certificate chain.
     * @param crls certificate revocation list.
     * @return this SignedProvisionGenerator instance.
     */
    public SignedProvisionGenerator setCrls(List<X509CRL> crls) {
        // CRLs are optional. generate does not check them and passes null through.
        this.crls = crls;
        return this;
    }

    /**
     * Set the signer for current signed provision, used by
     * {@link SignedProvisionGenerator#generateInner(boolean, X509Certificate, String)}.
     * @param contentSigner signer instance.
     * @return this SignedProvisionGenerator instance.
     */
    public SignedProvisionGenerator setProvisionSigner(IProvisionSigner contentSigner) {
        this.contentSigner = contentSigner;
        return this;
    }

    /**
     * Set JSON bytes of the provision for generation.
     * @param content JSON bytes.
     * @return this SignedProvisionGenerator instance.
     */
    public SignedProvisionGenerator setContent(byte[] content) {
        this.content = content.clone();
        return this;
    }

    /**
     * Generate the signed provision bytes.
     * @return the signed provision(PKCS#7) bytes(DER encoded).
     * @throws ProvisionVerifyException the verification failure causes this exception.
     * @throws ProvisionGenerationException the PKCS#7 generation failure causes this exception.
     * @throws ProvisionFormatException the missing required field causes this exception.
     */
    public byte[] generate() throws ProvisionVerifyException, ProvisionGenerationException, ProvisionFormatException {
        // Verifies by default, checking signatures only because no root certificate is given.
        return generate(true, null);
    }

    /**
     * Generate the signed provision bytes.
     * @param shouldVerify Verify the signed provision or not.
     * @return the signed provision(PKCS#7) bytes(DER encoded).
     * @throws ProvisionVerifyException the verification failure causes this exception.
     * @throws ProvisionGenerationException the PKCS#7 generation failure causes this exception.
     * @throws ProvisionFormatException the missing required field causes this exception.
     */
    public byte[] generate(boolean shouldVerify)
        throws ProvisionVerifyException, ProvisionGenerationException, ProvisionFormatException {
        return generate(shouldVerify, null);
    }

    /**
     * Generate the signed provision bytes.
     * @param shouldVerify Verify the signed provision or not.
     * @param rootCaCertificate The root CA certificate used to check the certificate chain was the same as the given
     *     one.
     * @return the signed provision(PKCS#7) bytes(DER encoded).
     * @throws ProvisionVerifyException the verification failure causes this exception.
     * @throws ProvisionGenerationException the PKCS#7 generation failure causes this exception.
     * @throws ProvisionFormatException the missing required field causes this exception.
     */
    public byte[] generate(boolean shouldVerify, X509Certificate rootCaCertificate)
        throws ProvisionVerifyException, ProvisionGenerationException, ProvisionFormatException {
        // On the preset-signature path every piece of the prebuilt signature must be set, and the
        // first missing field is reported. contentSigner is not used here.
        if (content == null) {
            throw new ProvisionFormatException("content is required!");
        }

        if (authenticatedUnsignedData == null) {
            throw new ProvisionFormatException("authenticatedUnsignedData is required!");
        }

        if (digestAlgorithmName == null) {
            throw new ProvisionFormatException("digestAlgorithmName is required!");
        }

        if (signAlgorithmName == null) {
            throw new ProvisionFormatException("signAlgorithmName is required!");
        }

        if (signedData == null) {
            throw new ProvisionFormatException("signedData is required!");
        }

        // An empty chain is rejected the same as a missing one.
        if (certificates == null || certificates.isEmpty()) {
            throw new ProvisionFormatException("certificates is required!");
        }
        // This path always uses the BC provider and embeds the preset signature bytes.
        return generateInner(shouldVerify, rootCaCertificate, "BC", false);
    }

    /**
     * Generate the signed provision bytes using the given provisionSigner.
     * @param shouldVerify Should verify the signed provision
     * @param rootCaCertificate  The root CA certificate used to check the certificate chain is the same as the given
     *     one
     * @param providerName the name of the provider used to generate and verify the provision
     * @return the signed provision(PKCS#7) bytes(DER encoded)
     * @throws ProvisionVerifyException the verification failure causes this exception.
     * @throws ProvisionGenerationException the PKCS#7 generation failure causes this exception.
     */
    public byte[] generateInner(boolean shouldVerify, X509Certificate rootCaCertificate, String providerName)
        throws ProvisionGenerationException, ProvisionVerifyException {
        // On the signer path only content and the signer are required, and the preset signature
        // fields are ignored. Missing fields are reported as generation errors, not format errors.
        if (content == null) {
            throw new ProvisionGenerationException("content is required!");
        }
        if (contentSigner == null) {
            throw new ProvisionGenerationException("contentSigner is required!");
        }
        return generateInner(shouldVerify, rootCaCertificate, providerName, true);
    }

    /**
     * Shared by both paths. isUseContentSigner chooses signing with contentSigner over embedding
     * the preset signature.
     */
    private byte[] generateInner(boolean shouldVerify, X509Certificate rootCaCert, String providerName,
        boolean isUseContentSigner)
        throws ProvisionGenerationException, ProvisionVerifyException {
        final IProvisionGenerator generator = ProvisionFactory.getProvisionGenerator(providerName);
        byte[] p7b;
        if (isUseContentSigner) {
            p7b = generator.generateP7b(content, contentSigner);
        } else {
            final GenerateP7bRequireBytesInfo generateP7bRequireBytesInfo = new GenerateP7bRequireBytesInfo(
                    content,
                    signedData,
                    authenticatedUnsignedData);
            p7b = generator.generateP7b(generateP7bRequireBytesInfo, digestAlgorithmName, signAlgorithmName,
                    certificates,
                    crls);
        }

        // Verification uses the same provider that generated the bytes. On failure no bytes are
        // returned, and the verifier's message becomes the exception message.
        if (shouldVerify) {
            final IProvisionVerifier verifier = ProvisionFactory.getProvisionVerifier(providerName);
            // A null rootCaCert limits the check to the signatures.
            final VerificationResult verificationResult = verifier.verify(p7b, rootCaCert);
            if (!verificationResult.isVerifiedPassed()) {
                throw new ProvisionVerifyException(verificationResult.getMessage());
            }
        }

        return p7b;

    }
}
