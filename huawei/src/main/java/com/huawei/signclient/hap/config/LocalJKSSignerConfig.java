/*
 * Signs data with a private key read from a local JKS keystore file. The constructor copies the
 * certificates, signature algorithms, sign parameter map and CRLs from another signer config.
 * getSignature then reads the keystore path, keystore password, key alias and alias password from
 * that map, loads the key, and passes it to the inherited four-argument getSignature overload.
 */
package com.huawei.signclient.hap.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalJKSSignerConfig extends SignerConfig {
    private static final Logger LOG = LogManager.getLogger(LocalJKSSignerConfig.class);

    /**
     * Only these four properties are taken from the source config; nothing else it holds is copied
     * here.
     */
    public LocalJKSSignerConfig(SignerConfig signerConfig) {
        setCertificates(signerConfig.getCertificates());
        setSignatureAlgorithms(signerConfig.getSignatureAlgorithms());
        setSignParamMap(signerConfig.getSignParamMap());
        setX509CRLs(signerConfig.getX509CRLs());
    }

    @Override
    public byte[] getSignature(byte[] data, String signatureAlg, AlgorithmParameterSpec paramSpec) {
        LOG.info("Compute signature by local jks mode!");
        byte[] signatureBytes = null;
        String keystore = getSignParamMap().get("keystore");
        String keystorePassword = getSignParamMap().get("keystorepasswd");
        String keyAlias = getSignParamMap().get("privatekey");
        String keyAliasPassword = getSignParamMap().get("keyaliaspasswd");
        // The keystore is reopened and reloaded on every call, and try-with-resources closes the
        // stream whether signing succeeds or fails.
        try (FileInputStream keyStoreStream = new FileInputStream(keystore)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(keyStoreStream, keystorePassword.toCharArray());
            Key key = keyStore.getKey(keyAlias, keyAliasPassword.toCharArray());
            // This also catches a null key, which getKey returns when the alias is absent; the
            // method then returns null without signing.
            if (!(key instanceof PrivateKey)) {
                LOG.error("hapsigntoolv2: error: Key Alias is not right");
                return signatureBytes;
            }
            PrivateKey privateKey = (PrivateKey) key;
            signatureBytes = getSignature(data, signatureAlg, privateKey, paramSpec);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException
                | InvalidKeyException | SignatureException | InvalidAlgorithmParameterException
                | NoSuchProviderException | IOException e) {
            // Every listed checked failure is logged and absorbed, so the caller gets a null
            // result instead of an exception.
            LOG.error("hapsigntoolv2: error: Store File error, possible reason:" + System.lineSeparator()
                    + "1. please check whther Store Password or key Password is right," + System.lineSeparator()
                    + "2. Sign Alg does not match with Alg of private key, etc.");
            LOG.error("getSignature local JKS mod failed.", e);
        }
        return signatureBytes;
    }
}
