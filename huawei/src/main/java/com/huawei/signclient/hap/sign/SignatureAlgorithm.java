/*
 * Pairs each supported algorithm with the name used for java.security.Signature and for the Bouncy
 * Castle identifier lookup, and with its parameters; ConfigContentSigner passes both to the signer
 * config.
 */
package com.huawei.signclient.hap.sign;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * The signature algorithms a HAP can be signed with.
 */
public enum SignatureAlgorithm {
    /**
     * ECDSA takes no extra parameters, so the spec is null.
     */
    ECDSA_WITH_SHA256("SHA256withECDSA", null),
    ECDSA_WITH_SHA384("SHA384withECDSA", null),
    ECDSA_WITH_SHA512("SHA512withECDSA", null),
    /**
     * PSS: message digest and MGF1 digest are the same hash, the salt length equals the digest
     * length in bytes (32, 48, 64), and the trailer field is 1.
     */
    RSA_PSS_WITH_SHA256("SHA256withRSAandMGF1", new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
            32, 1)),
    RSA_PSS_WITH_SHA384("SHA384withRSAandMGF1", new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384,
            48, 1)),
    RSA_PSS_WITH_SHA512("SHA512withRSAandMGF1", new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512,
            64, 1));

    private final String signatureName;

    private final AlgorithmParameterSpec parameterSpec;

    SignatureAlgorithm(String signatureName, AlgorithmParameterSpec parameterSpec) {
        this.signatureName = signatureName;
        this.parameterSpec = parameterSpec;
    }

    /**
     * Name of the algorithm for {@link java.security.Signature} and for the sign server.
     *
     * @return algorithm name
     */
    public String getSignatureName() {
        return signatureName;
    }

    /**
     * Parameters of the signature, null when it takes none.
     *
     * @return parameters or null
     */
    public AlgorithmParameterSpec getParameterSpec() {
        return parameterSpec;
    }
}
