package com.huawei.provision.lib;

import com.huawei.provision.lib.model.GenerateP7bRequireBytesInfo;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * interface of generating provision.
 */
public interface IProvisionGenerator {
    /**
     * Generate authenticated unsigned data.
     *
     * @param contentDigest content to be calculated.
     * @return authenticated unsigned data.
     * @throws ProvisionGenerationException generation exception.
     */
    byte[] getAuthenticatedUnsignedData(byte[] contentDigest) throws ProvisionGenerationException;

    /**
     * Generate p7b block from byte[] by provided algorithm.
     *
     * @param generateP7bRequireBytesInfo information of generating p7b.
     * @param digestAlgorithm algorithm to calculate digest.
     * @param signAlgorithm algorithm to sign.
     * @param certificateChain certificate chain.
     * @param crls crl.
     * @return p7b as byte array.
     * @throws ProvisionGenerationException generation exception.
     */
    byte[] generateP7b(GenerateP7bRequireBytesInfo generateP7bRequireBytesInfo, String digestAlgorithm,
                              String signAlgorithm, List<X509Certificate> certificateChain, List<X509CRL> crls)
            throws ProvisionGenerationException;

    /**
     * Generate p7b block from byte[] by given signer.
     *
     * @param content incoming content to be signed.
     * @param signer signer class.
     * @return p7b as byte array.
     * @throws ProvisionGenerationException generation exception.
     */
    byte[] generateP7b(byte[] content, IProvisionSigner signer) throws ProvisionGenerationException;
}
