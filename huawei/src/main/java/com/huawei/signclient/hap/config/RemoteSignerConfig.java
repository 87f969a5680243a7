/*
 * Gets signatures from a remote signing server over HTTP instead of using a local key.
 * getSignature builds a request map from the sign parameter map: the user name, a password digest,
 * the password encrypted with an embedded RSA public key and a cipher named in encrypt.properties,
 * the key subject, the algorithm, and the data in URL-safe Base64. It posts this map through
 * getResponseData, which retries, and then parses the JSON answer in getSignatureFromServer. As a
 * side effect of parsing, the returned certificate chain is stored unless the user supplied
 * certificates, and the returned CRL is stored unless one is already set. Failures are logged and
 * produce an empty signature, not an exception.
 */
package com.huawei.signclient.hap.config;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.json.JsonSanitizer;
import com.huawei.signclient.hap.exception.HttpException;
import com.huawei.signclient.hap.response.DataFromSignCenter;
import com.huawei.signclient.hap.utils.DigestUtils;
import com.huawei.signclient.hap.utils.HttpUtils;
import com.huawei.signclient.hap.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteSignerConfig extends SignerConfig {
    private static final Logger LOGGER = LogManager.getLogger(RemoteSignerConfig.class);

    /**
     * use to indicate whether the certificate is provide by the user
     */
    private boolean isCertificateProvidedByUser = false;

    /**
     * Attempt limit for getResponseData, with a 3 s pause between attempts; only HTTP 504 counts
     * as a retryable error code.
     */
    private static final int MAX_HTTP_RETRY_TIMES = 5;
    private static final int THREAD_SLEEP_TIME = 3 * 1000; // 3s
    private static final int HTTP_NGINX_NETWORK_EXCEPTION = 504;

    /**
     * Resolved once when the class loads; it stays empty when the class loader, the resource or
     * the expected key is missing.
     */
    private static final String ENCRYPTION_ALGORITHM = getEncryptionAlgorithmName();

    /**
     * Base64 of an X.509 SubjectPublicKeyInfo, which getPublicKeyFromEncodeString parses as an RSA
     * key for password encryption.
     */
    private static final String ENCRYPT_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAmAo258NNEEiSiEdlcCN/7DANClxtNYzhi"
            + "+EpW4qd90tD7IGCifdgxA48G0v1QUmbmCHqQWdq3q/2MRa1DzlgBIw9PQ8dWmcGx94Ba2nS+89XCVbWzdMT1OwZfGMVfBqC2lYDq6+EFuTydnT4v3e9"
            + "wAJvwpNfHoZNbmH35NY5iqcZAze+xn64ilDbeyXhINDID2xHHrIBQu3W+nTaUtamWLO5lUf84E/hK9+V1niI4JGIqw66expZNRLGszG0qx6YpxrW81zp"
            + "ZzqhnUeBFaoKEGYwMXFol+xfGriPNwnhUE9Fp2GOn3ZfC1R5liXDjyOwLMXM6tO3bJLIXLnmUkEHnagDk6Lmpl5XGbX04njuc9v33ODQkGFZvjIck3Z"
            + "UzHsMfMSvrmjhNP/NL/Qqn9uJtKlT1jbJuJkbnLZvSKZVdpG8fSyxTCDd60PVmi4gNsfZngB0cSQt8y77RgDdU2AnokYpDQMxH91K8F0TgbAQrL"
            + "+xDEFJHDvXz7LEJSODwRdVAgMBAAE=";

    /**
     * Reads encrypt.properties from the class path and returns the value of AlgName. The loop
     * stops at the first key that is not AlgName and returns whatever it has found so far. A file
     * whose only key is AlgName therefore always yields the name. With extra keys, the result may
     * be empty, depending on the order in which Properties enumerates its keys.
     */
    private static String getEncryptionAlgorithmName() {
        ClassLoader classLoader = RemoteSignerConfig.class.getClassLoader();
        String ret = "";
        if (classLoader == null) {
            LOGGER.error("get RemoteSignerConfig ClassLoader failed!");
            return ret;
        }
        try (InputStream inStream = classLoader.getResourceAsStream("encrypt.properties")) {
            if (inStream == null) {
                LOGGER.error("Could not read config file!");
                return ret;
            }
            Properties prop = new Properties();
            prop.load(inStream);
            Enumeration<?> names = prop.propertyNames();
            while (names.hasMoreElements()) {
                Object obj = names.nextElement();
                if (!(obj instanceof String)) {
                    LOGGER.error("keyName is not a string!");
                    return ret;
                }
                String key = (String) obj;
                if (Objects.equals(key, "AlgName")) {
                    ret = prop.getProperty(key);
                } else {
                    LOGGER.error("no target key in config file!");
                    return ret;
                }
            }
        } catch (IOException e) {
            LOGGER.error("Get encryption algorithm name error:", e);
        }
        return ret;
    }

    /**
     * Decodes the embedded key again on every call. Returns null when no key factory exists for
     * keyType or when the bytes do not form a valid key spec.
     */
    private static PublicKey getPublicKeyFromEncodeString(String keyType) {
        PublicKey publicKey = null;
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(ENCRYPT_PUBLIC_KEY));
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(keyType);
            publicKey = keyFactory.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Unsupport key algorithm : " + keyType);
        } catch (InvalidKeySpecException e) {
            LOGGER.error("Invalid key spec, transform failed!");
        }
        return publicKey;
    }

    /**
     * Encrypts the UTF-8 bytes of text with the embedded RSA key and returns null on any failure;
     * getSignature sends a null result as the Base64 of an empty array.
     */
    private static byte[] encrypt(String text) {
        byte[] result = null;
        PublicKey publicKey = getPublicKeyFromEncodeString("RSA");
        // If the key could not be built or is not RSA, no cipher is tried and the result stays
        // null.
        if (publicKey != null && "RSA".equals(publicKey.getAlgorithm())) {
            try {
                Cipher cipherEngine = Cipher.getInstance(RemoteSignerConfig.ENCRYPTION_ALGORITHM);

                cipherEngine.init(Cipher.ENCRYPT_MODE, publicKey);
                result = cipherEngine.doFinal(text.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                LOGGER.error("Unsupport cipher engine", e);
            } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                LOGGER.error("encrypt failed.", e);
            }
        }
        return result;
    }

    /**
     * Must be set before getSignature. When true, the server's certificate chain is ignored and
     * the existing certificates are kept.
     */
    public void setCertificateProvidedByUser(boolean certificateProvidedByUser) {
        isCertificateProvidedByUser = certificateProvidedByUser;
    }

    @Override
    public byte[] getSignature(byte[] data, String signatureAlg, AlgorithmParameterSpec paramSpec) {
        LOGGER.info("Compute signature by remote mode!");
        String username = getSignParamMap().get("username");
        String password = getSignParamMap().get("password");
        byte[] encryptPassword = encrypt(password);
        // prepare sign params
        Map<String, String> signParams = new HashMap<>();
        signParams.put("domainUser", username);
        signParams.put("toolVersion", "HapSignatureTool-V2.0");
        // The server receives both a SHA-256 digest and an encrypted copy of the password, each in
        // standard Base64, while the data to sign uses URL-safe Base64.
        signParams.put("passwordDigest", Base64.getEncoder().encodeToString(
                DigestUtils.sha256Digest(password.getBytes(StandardCharsets.UTF_8))));
        // A failed encryption does not stop the request; the field is still sent.
        signParams.put("encryptedPassword",
                Base64.getEncoder().encodeToString(encryptPassword == null ? new byte[0] : encryptPassword));
        // The privatekey entry is sent as subjectName, and getResponseData also writes it to its
        // failure log.
        signParams.put("subjectName", getSignParamMap().get("privatekey"));
        signParams.put("signAlg", signatureAlg);
        signParams.put("unsignedData", Base64.getUrlEncoder().encodeToString(data));
        // signServer is forwarded only when it is configured; otherwise the request has no such
        // key.
        if (getSignParamMap().containsKey("signServer")) {
            signParams.put("signServer", getSignParamMap().get("signServer"));
        }

        // send sign data to signature server
        String responseData = getResponseData(signParams);

        // get signature from signature server
        byte[] signatureBytes = getSignatureFromServer(responseData);
        // getSignatureFromServer reports failure with an empty array rather than null. Both count
        // as failure here, but the value is still returned to the caller.
        if (signatureBytes != null && signatureBytes.length > 0) {
            LOGGER.info("Get signature success!");
        } else {
            LOGGER.error("Get signature failed!");
        }
        return signatureBytes;
    }

    /**
     * An interrupt is only logged, so the retry loop in getResponseData goes on with its next
     * attempt.
     */
    private void sleep() {
        try {
            Thread.sleep(THREAD_SLEEP_TIME);
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted during sleep! message: {}", e.getMessage());
        }
    }

    /**
     * Posts up to five times and returns the first non-empty body. An empty body leads to a sleep
     * and another attempt. An HttpException is retried only for code 504 before the last attempt;
     * any other code logs the user and subject and returns an empty string. Example: a 504 on
     * attempts one to four each sleeps 3 s and retries, while a 504 on the fifth attempt (i = 4)
     * is logged as an error and returns "". Five empty bodies cost five sleeps, 15 s in all,
     * before "" is returned.
     */
    private String getResponseData(Map<String, String> signParams) {
        for (int i = 0; i < MAX_HTTP_RETRY_TIMES; i++) {
            try {
                String responseData = HttpUtils.postData(signParams);
                if (!StringUtils.isEmpty(responseData)) {
                    return responseData;
                }
            } catch (HttpException e) {
                if (e.getErrorCode() == HTTP_NGINX_NETWORK_EXCEPTION && i < MAX_HTTP_RETRY_TIMES - 1) {
                    LOGGER.warn(e.getMessage() + ", retry again!");
                } else {
                    LOGGER.error("code: {}, response: {}, subjectName: {}, username: {}", e.getErrorCode(),
                            e.getMessage(), signParams.get("subjectName"), signParams.get("domainUser"));
                    return "";
                }
            }
            // Reached after an empty body or a retryable 504, including after an empty body on the
            // final attempt.
            sleep();
        }
        return "";
    }

    /**
     * Returns the decoded signedData, or an empty array when the response is empty, is not valid
     * JSON, has no data, lacks a needed certificate chain, or carries bad signedData.
     */
    private byte[] getSignatureFromServer(String responseData) {
        if (StringUtils.isEmpty(responseData)) {
            LOGGER.error("Get empty response from signature server!");
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }

        // The sanitizer turns loosely formed JSON into well-formed JSON before Gson parses it;
        // input that still fails to parse becomes null below.
        responseData = JsonSanitizer.sanitize(responseData);

        // get signedData and certChains from response data
        DataFromSignCenter dataFromSignCenter;
        try {
            dataFromSignCenter = new Gson().fromJson(responseData, DataFromSignCenter.class);
        } catch (JsonSyntaxException e) {
            dataFromSignCenter = null;
        }
        if (dataFromSignCenter == null || dataFromSignCenter.getData() == null) {
            LOGGER.error("Get response data error!");
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }

        // Certificates, and then the CRL, are stored before signedData is checked. A response with
        // a good chain but bad signedData therefore still replaces the stored certificates.
        if (!isCertificateProvidedByUser && !getCertificatesFromResponseData(dataFromSignCenter.getData())) {
            LOGGER.error("Get certificate list data error!");
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }

        // get crls from the response data
        getCrlFromResponseData(dataFromSignCenter.getData());

        String encodeSignedData = dataFromSignCenter.getData().getSignedData();
        if (checkEncodeSignedDataIsInvalid(encodeSignedData)) {
            LOGGER.error("Get signedData data error!");
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }

        // This decode cannot fail, because checkEncodeSignedDataIsInvalid has already decoded the
        // same string.
        return Base64.getUrlDecoder().decode(encodeSignedData);
    }

    /**
     * Set the certificate chain from the server's answer, the signer first.
     *
     * @param data the answer's data
     * @return false if the answer holds no chain or a bad certificate
     */
    private boolean getCertificatesFromResponseData(DataFromSignCenter.Data data) {
        if (data.getCertchain() == null || data.getCertchain().isEmpty()) {
            return false;
        }
        // The list keeps the order of the server's certchain array. One bad entry discards the
        // whole chain and leaves the existing certificates untouched, because setCertificates runs
        // only after the loop.
        List<X509Certificate> certificates = new ArrayList<>(data.getCertchain().size());
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String certificate : data.getCertchain()) {
                certificates.add((X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(Base64.getUrlDecoder().decode(certificate))));
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LOGGER.error("Bad certificate in response: {}", e.getMessage());
            return false;
        }
        setCertificates(certificates);
        return true;
    }

    /**
     * Set the CRL from the server's answer, unless the user gave one or the answer has none.
     *
     * @param data the answer's data
     */
    private void getCrlFromResponseData(DataFromSignCenter.Data data) {
        // A non-empty existing CRL list wins; a null or empty list lets the server's CRL through.
        if (StringUtils.isEmpty(data.getCrl()) || (getX509CRLs() != null && !getX509CRLs().isEmpty())) {
            return;
        }
        try {
            List<X509CRL> crls = new ArrayList<>(1);
            // Only one CRL is taken. A decode or parse failure is logged and leaves the CRLs
            // unchanged without failing the signature.
            crls.add((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
                    new ByteArrayInputStream(Base64.getUrlDecoder().decode(data.getCrl()))));
            setX509CRLs(crls);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LOGGER.error("Bad crl in response: {}", e.getMessage());
        }
    }

    /**
     * True when the signed data is empty or no URL-safe Base64.
     *
     * @param encodeSignedData signed data from the answer
     * @return whether it is invalid
     */
    private boolean checkEncodeSignedDataIsInvalid(String encodeSignedData) {
        if (StringUtils.isEmpty(encodeSignedData)) {
            return true;
        }
        try {
            // Decodes only to validate; the result is discarded, and getSignatureFromServer
            // decodes the string again.
            Base64.getUrlDecoder().decode(encodeSignedData);
            return false;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
