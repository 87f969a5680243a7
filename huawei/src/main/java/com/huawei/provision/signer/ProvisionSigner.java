package com.huawei.provision.signer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.json.JsonSanitizer;
import com.huawei.provision.lib.IProvisionSigner;
import com.huawei.provision.lib.ProvisionFormatException;
import com.huawei.provision.lib.ProvisionVerifyException;
import com.huawei.provision.lib.Utils;
import com.huawei.provision.lib.VerifierUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Request sign service. Not threadsafe.
 */
public class ProvisionSigner implements IProvisionSigner {

    private static final Logger LOG = LogManager.getLogger(ProvisionSigner.class);
    private static final int MAX_RETRY_TIME = 3;

    private SignerConfig config;
    private SignerParams params;
    private Response response;
    /**
     * Holds the unsigned data written by callers. Its bytes are sent for signing and also checked
     * against the returned signature.
     */
    private ByteArrayOutputStream outputStream;
    private AlgorithmIdentifier sigAlgId;


    /**
     * Instantiates a new Provision signer.
     *
     * @param signConfig the sign config
     * @param params     the params
     */
    private ProvisionSigner(SignerConfig signConfig, SignerParams params) {
        this.outputStream = new ByteArrayOutputStream();
        // An unknown signAlg name makes find throw, so a bad algorithm fails at build time rather
        // than at signing time.
        sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signConfig.getSignAlg());
        // assume non null, non empty
        this.config = signConfig;
        this.params = params;
    }

    /**
     * Get signer config used to generate this provision.
     *
     * @return the signer config
     */
    public SignerConfig getSignerConfig() {
        return config;
    }

    @Override
    public List<X509Certificate> getCertificates() {
        // Valid only after getSignature has returned. Before that, response is null.
        return response.data.certsRaw;
    }

    @Override
    public List<X509CRL> getCrls() {
        // Same precondition as getCertificates: getSignature must run first. The crl is optional.
        return response.data.crlRaw == null ? Collections.emptyList() : Arrays.asList(response.data.crlRaw);
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return sigAlgId;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public byte[] getSignature() {
        try {
            // The request takes a snapshot of outputStream now. Bytes written after this call are
            // not signed.
            Map<String, Object> requestParams = generateRequestParams(this.params);
            response = getVerifiedSign(requestParams);

            return response.data.signedDataBytes;
        } catch (SignatureException e) {
            throw new IllegalStateException("Failed to get signature bytes: " + e.getMessage(), e);
        }
    }

    /**
     * Check and throw exception if given response invalid.
     *
     * @param response the response
     * @throws SignatureException the signature exception
     */
    private void enforceValid(Response response) throws SignatureException {
        if (response == null) {
            throw new SignatureException("Response null!");
        }
        try {
            enforceValid(response.data);
        } catch (SignatureException e) {
            throw new SignatureException("Response data invalid: " + e.getMessage()
                    + ", server message: " + response.message);
        }
    }

    /**
     * Enforce valid data. Throws exception if any required element null.
     *
     * @param data verified data
     * @throws SignatureException if invalid
     */
    private void enforceValid(Response.Data data) throws SignatureException {
        if (data == null) {
            throw new SignatureException("Data null!");
        }
        if (data.signedDataStr == null) {
            throw new SignatureException("Data signedData null!");
        }
        if (data.certsStr == null) {
            throw new SignatureException("Data distributionCertificate null!");
        }
    }

    /**
     * Try to get valid verified response respond from sign service.
     *
     * @param requestParams the request params
     * @return non-null response
     * @throws SignatureException if unable to get response via #MAX_RETRY_TIME times
     */
    private Response getVerifiedSign(Map<String, Object> requestParams) throws SignatureException {
        // Three attempts in total (retryCount 0, 1, 2). Only attempts 1 and 2 are logged as
        // retries.
        for (int retryCount = 0; retryCount < MAX_RETRY_TIME; retryCount++) {
            if (retryCount > 0) {
                LOG.info("Failed! Retry times: {}", retryCount);
            }

            Optional<Response> verifiedSignResponse = getVerifiedSignInner(requestParams);
            if (verifiedSignResponse.isPresent()) {
                return verifiedSignResponse.get();
            }
        }

        // Reached only when all three network requests failed. A bad or unverifiable response
        // throws earlier and is never retried.
        throw new SignatureException("Failed to request!");
    }

    /**
     * Try once to get a valid verified response respond from sign service.
     *
     * @param requestParams the request params
     * @return optional, present only response success and verify pass
     * @throws SignatureException bad response or verify failed
     */
    private Optional<Response> getVerifiedSignInner(Map<String, Object> requestParams) throws SignatureException {
        try {
            NetSigner netSigner = new NetSigner(config.getUrl(), requestParams);
            // Only a failed network exchange yields empty, and only that case is retried.
            if (!netSigner.request()) {
                return Optional.empty();
            }

            String responseStr = netSigner.getResponse();
            // The raw text is logged before sanitizing, so the log shows what the server actually
            // sent.
            LOG.info("response: {}", responseStr);
            // Sanitizing makes the input well-formed JSON before Gson parses it.
            responseStr = JsonSanitizer.sanitize(responseStr);

            Response signerResponse = Utils.GSON.fromJson(responseStr, Response.class);
            // will throw exception if invalid
            enforceValid(signerResponse);
            // enforceValid has ensured that signedDataStr and certsStr are non-null, which unwrap
            // relies on. Unwrap must run before verify, because verify reads the fields it fills.
            signerResponse.data.unwrap();
            // The configured root cert uses the standard Base64 alphabet. The response fields use
            // the URL-safe one.
            signerResponse.data.verify(
                    outputStream.toByteArray(),
                    Utils.generateCertificate(Base64.getDecoder().decode(config.getRootCert())),
                    config.getSignAlg());

            return Optional.of(signerResponse);
        } catch (CertificateException | CRLException e) {
            throw new SignatureException("Bad cert or crl when signing: " + e.getMessage(), e);
        } catch (ProvisionVerifyException e) {
            throw new SignatureException("Failed to verify when signing: " + e.getMessage(), e);
        }
    }

    /**
     * Generate request params to sign service.
     *
     * @param signerParams the signer params
     * @return the map
     * @throws SignatureException the signature exception
     */
    private Map<String, Object> generateRequestParams(SignerParams signerParams) throws SignatureException {
        Map<String, Object> map = new HashMap<>();
        map.put("domainUser", signerParams.getUserName());
        // SHA-256 gives 32 bytes, which encode to 44 Base64 characters.
        map.put("passwordDigest", Base64.getEncoder().encodeToString(Utils.sha256(
                signerParams.getPassword().getBytes(StandardCharsets.UTF_8))));
        // The same UTF-8 password bytes are used for both the digest and the encryption.
        map.put("encryptedPassword",
                Base64.getEncoder().encodeToString(encryptPassword(
                        signerParams.getPassword().getBytes(StandardCharsets.UTF_8))));
        map.put("subjectName", config.getSubjectName());
        map.put("signAlg", config.getSignAlg());
        // URL-safe Base64 is used, matching the decoder that unwrap applies to the returned data.
        map.put("unsignedData", Base64.getUrlEncoder().encodeToString(outputStream.toByteArray()));

        return map;
    }

    /**
     * Encrypt password using the configured public key.
     *
     * @param password bytes to be encrypted
     * @return encrypted bytes
     * @throws SignatureException if encrypt failed
     */
    private byte[] encryptPassword(byte[] password) throws SignatureException {
        try {
            // addProvider leaves an already installed provider in place, so repeated calls add
            // nothing.
            Security.addProvider(new BouncyCastleProvider());

            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
                    Base64.getDecoder().decode(config.getEncryptPk()));
            KeyFactory keyFactory = KeyFactory.getInstance(config.getEncryptAlg());
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            // Key algorithm and cipher transformation come from config separately, so they must be
            // compatible with each other.
            Cipher cipherEngine = Cipher.getInstance(config.getEncryptTransformation());
            cipherEngine.init(Cipher.ENCRYPT_MODE, publicKey);

            return cipherEngine.doFinal(password);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | InvalidKeySpecException | BadPaddingException | InvalidKeyException e) {
            throw new SignatureException("Failed to encrypt: " + e.getMessage());
        }
    }

    /**
     * Builder of {@link ProvisionSigner}.
     */
    public static class Builder {
        private SignerConfig config;
        private SignerParams params;

        /**
         * Sets config.
         *
         * @param config signer config
         * @return the builder
         */
        public Builder setConfig(SignerConfig config) {
            this.config = config;
            return this;
        }

        /**
         * Sets params.
         *
         * @param params signer params
         * @return the builder
         */
        public Builder setParams(SignerParams params) {
            this.params = params;
            return this;
        }

        /**
         * Build signer from config and params.
         *
         * @return signer
         * @throws ProvisionFormatException if params missing
         * @throws SignerConfigException bad signer config exception
         */
        public ProvisionSigner build() throws ProvisionFormatException, SignerConfigException {
            // Params are checked here. Config is checked by SignerConfig.enforceValid on the next
            // line.
            if (params == null || params.isEmpty()) {
                throw new ProvisionFormatException("Provision signer params is required!");
            }

            SignerConfig.enforceValid(config);
            return new ProvisionSigner(config, params);
        }
    }

    /**
     * Sign service response in Json format.
     */
    private static class Response {
        /**
         * JSON payload of the sign service. The string fields are URL-safe Base64.
         */
        private static class Data {
            @SerializedName("signedData")
            private String signedDataStr;
            @SerializedName("certchain")
            private List<String> certsStr;
            @SerializedName("crl")
            private String crlStr;

            /**
             * These fields are not filled from JSON. They stay null until unwrap runs.
             */
            @Expose(serialize = false, deserialize = false)
            private byte[] signedDataBytes;
            @Expose(serialize = false, deserialize = false)
            private List<X509Certificate> certsRaw;
            @Expose(serialize = false, deserialize = false)
            private X509CRL crlRaw;

            /**
             * Base64 unwrap the string to raw bytes, and then make certs and crl with factory.
             * Note that this must be called to initialize all cert and crl before verify.
             *
             * @throws CertificateException throws if bad cert exists
             * @throws CRLException throws if bad crl exsists
             */
            private void unwrap() throws CertificateException, CRLException {
                signedDataBytes = Base64.getUrlDecoder().decode(signedDataStr.getBytes(StandardCharsets.UTF_8));

                certsRaw = new ArrayList<>();
                // The chain order from the response is kept. The first entry is later treated as
                // the signing certificate.
                for (String certStr : certsStr) {
                    certsRaw.add(Utils.generateCertificate(Base64.getUrlDecoder().decode(
                            certStr.getBytes(StandardCharsets.UTF_8))));
                }

                // The crl is optional. crlRaw stays null when the response has none.
                if (crlStr != null) {
                    crlRaw = Utils.generateCrl(Base64.getUrlDecoder().decode(
                            crlStr.getBytes(StandardCharsets.UTF_8)));
                }
            }

            /**
             * Verify result via rootCa, unsignedData.
             *
             * @param unsignedData original data
             * @param rootCa       root certification
             * @param signAlg      sign algorithm
             * @throws ProvisionVerifyException if verify non-pass
             */
            private void verify(byte[] unsignedData, X509Certificate rootCa, String signAlg)
                    throws ProvisionVerifyException {
                // Order matters: first the chain to the configured root, then revocation, then the
                // signature over the bytes that were sent.
                VerifierUtils.verifyCertChain(
                        certsRaw, rootCa);
                if (crlRaw != null) {
                    VerifierUtils.verifyCrl(
                            certsRaw, crlRaw);
                }
                // The signature must match the exact unsignedData bytes that were sent, using the
                // first certificate's key.
                VerifierUtils.verifySignature(
                        certsRaw.get(0), signedDataBytes, unsignedData, signAlg);
            }
        }

        /**
         * Used only to enrich error messages when the data is invalid.
         */
        private String message;
        private Data data;
    }
}
