/*
 * Base of the HAP signer configs: it holds the certificate chain, signature algorithms, sign
 * parameters and CRLs, and offers a Bouncy Castle signing helper. Loading the class registers
 * Bouncy Castle, which the four-argument getSignature needs because it asks for the provider by
 * name. Subclasses override the three-argument getSignature to sign from their own key source; on
 * a plain config that method throws.
 */
package com.huawei.signclient.hap.config;

import com.huawei.signclient.hap.sign.SignatureAlgorithm;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * What a HAP is signed with: the signer's certificate chain, the signature algorithms, the sign
 * parameters and the CRLs. The subclasses say where the signature comes from.
 */
public class SignerConfig {
    static {
        // Runs once when the class loads, so it precedes any getSignature call.
        // Security.addProvider leaves an already installed provider in place and returns -1, so
        // the provider is never added twice.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The lists are held as given, not copied, so changes the caller makes to them show through.
     */
    private List<X509Certificate> certificates;

    private List<SignatureAlgorithm> signatureAlgorithms;

    /**
     * Starts as an empty map so fillParameters works without a prior setter call. setSignParamMap
     * replaces it, and later fills write into the new map.
     */
    private Map<String, String> signParamMap = new HashMap<>();

    private List<X509CRL> x509CRLs;

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<X509Certificate> certificates) {
        this.certificates = certificates;
    }

    public List<SignatureAlgorithm> getSignatureAlgorithms() {
        return signatureAlgorithms;
    }

    public void setSignatureAlgorithms(List<SignatureAlgorithm> signatureAlgorithms) {
        this.signatureAlgorithms = signatureAlgorithms;
    }

    public Map<String, String> getSignParamMap() {
        return signParamMap;
    }

    public void setSignParamMap(Map<String, String> signParamMap) {
        this.signParamMap = signParamMap;
    }

    public List<X509CRL> getX509CRLs() {
        return x509CRLs;
    }

    public void setX509CRLs(List<X509CRL> x509CRLs) {
        this.x509CRLs = x509CRLs;
    }

    /**
     * Add the sign parameters to the parameter map.
     *
     * @param params sign parameters
     */
    public void fillParameters(Map<String, String> params) {
        // putAll overwrites existing keys, so the later call wins on duplicates: filling {a=1}
        // then {a=2} leaves a=2.
        signParamMap.putAll(params);
    }

    /**
     * Sign the data. A plain config holds no key: LocalJKSSignerConfig and RemoteSignerConfig sign.
     *
     * @param data data to sign
     * @param signatureAlg signature algorithm name
     * @param paramSpec signature parameters, may be null
     * @return signature
     */
    public byte[] getSignature(byte[] data, String signatureAlg, AlgorithmParameterSpec paramSpec) {
        throw new UnsupportedOperationException("No key to sign with in a plain signer config!");
    }

    /**
     * Sign the data with the private key, through Bouncy Castle.
     *
     * @param data data to sign
     * @param signatureAlg signature algorithm name
     * @param privateKey private key
     * @param paramSpec signature parameters, may be null
     * @return signature
     * @throws NoSuchAlgorithmException if the algorithm is unknown
     * @throws NoSuchProviderException if Bouncy Castle is not installed
     * @throws InvalidKeyException if the key does not fit the algorithm
     * @throws InvalidAlgorithmParameterException if the parameters do not fit the algorithm
     * @throws SignatureException if signing fails
     */
    public byte[] getSignature(byte[] data, String signatureAlg, PrivateKey privateKey,
            AlgorithmParameterSpec paramSpec) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, InvalidAlgorithmParameterException, SignatureException {
        // Looking up the provider by name depends on the static block's registration; without it
        // this throws NoSuchProviderException. A new instance per call means no Signature state is
        // shared between calls.
        Signature signature = Signature.getInstance(signatureAlg, BouncyCastleProvider.PROVIDER_NAME);
        signature.initSign(privateKey);
        // Parameters are applied only when given; null leaves the provider's defaults for the
        // algorithm.
        if (paramSpec != null) {
            signature.setParameter(paramSpec);
        }
        signature.update(data);
        return signature.sign();
    }
}
