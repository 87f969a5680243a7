/*
 * Drives a signing run from command-line pairs: checkParams parses them into inputParams, copies
 * the known names into signParams and validates them. The chain and CRL are then read from the
 * named files and passed to createV2SignerConfigs, SignHap signs, and the result goes to
 * -outputFile. sign also requires -profile and puts it in optionalBlocks, while signBin signs the
 * raw file without them. Subclasses tighten checkParams and swap the signer config for their mode;
 * every later step reads signParams, so checkParams must run first.
 */
package com.huawei.signclient.hap.provider;

import com.huawei.provision.lib.ProvisionGenerationException;
import com.huawei.provision.lib.Utils;
import com.huawei.signclient.hap.config.SignerConfig;
import com.huawei.signclient.hap.entity.SigningBlock;
import com.huawei.signclient.hap.exception.InvalidParamsException;
import com.huawei.signclient.hap.exception.MissingParamsException;
import com.huawei.signclient.hap.sign.SignHap;
import com.huawei.signclient.hap.utils.HapUtils;
import com.huawei.signclient.hap.utils.ParamProcessUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signs HAPs and other files. The subclasses say where the signature comes from.
 */
public class SignProvider {
    private static final Logger LOGGER = LogManager.getLogger(SignProvider.class);

    /**
     * The parameters that the sign modes read.
     */
    private static final String[] PARAM_FIELDS = {"mode", "a", "inputFile", "outputFile", "signAlg", "profile",
        "certpath", "crl", "keystore", "keystorepasswd", "privatekey", "keyaliaspasswd", "username", "password",
        "signServer"};

    /**
     * All parameters as given, by name without the leading '-'.
     */
    protected Map<String, String> inputParams = new HashMap<>();

    /**
     * The parameters that signing reads.
     */
    protected Map<String, String> signParams = new HashMap<>();

    /**
     * The optional blocks that go into the signing block.
     */
    protected List<SigningBlock> optionalBlocks = new ArrayList<>();

    /**
     * Alignment in bytes of the data of stored zip entries; it stays 1, meaning no padding, unless
     * -a is given and checkSignAlignment parses it.
     */
    private int alignment = 1;

    /**
     * Sign a HAP from the parameters.
     *
     * @param params "-name value" pairs
     * @return whether the signed HAP was written
     */
    public boolean sign(String[] params) {
        try {
            checkParams(params);
            // Needs signParams from checkParams: getCertificates and getCrl read certpath and crl,
            // and the config reads signAlg.
            SignerConfig signerConfig = createV2SignerConfigs(getCertificates(), getCrl());
            // Only the HAP path needs the profile, so a missing -profile fails here rather than in
            // checkParams, after the signer config has been built.
            loadOptionalBlocks();
            byte[] hap = Utils.readFile(new File(signParams.get("inputFile")));
            // The whole HAP is held in memory; signHap returns new bytes, which go to
            // Utils.outputFile with the -outputFile path.
            Utils.outputFile(SignHap.signHap(hap, signerConfig, optionalBlocks, alignment),
                    new File(signParams.get("outputFile")));
        } catch (MissingParamsException | InvalidParamsException | NumberFormatException e) {
            LOGGER.error("Check params failed: {}", e.getMessage());
            return false;
        } catch (IOException | ProvisionGenerationException | IllegalStateException e) {
            LOGGER.error("Sign hap failed: {}", e.getMessage());
            return false;
        }
        LOGGER.info("Sign hap success!");
        return true;
    }

    /**
     * Sign a file that is not a zip: the output is a CMS SignedData holding the file's bytes.
     *
     * @param params "-name value" pairs
     * @return whether the signed file was written
     */
    public boolean signBin(String[] params) {
        try {
            checkParams(params);
            // Unlike sign, no optional blocks are loaded and the input need not be a zip:
            // SignHap.signBin wraps the bytes as they are.
            SignerConfig signerConfig = createV2SignerConfigs(getCertificates(), getCrl());
            byte[] data = Utils.readFile(new File(signParams.get("inputFile")));
            Utils.outputFile(SignHap.signBin(data, signerConfig), new File(signParams.get("outputFile")));
        } catch (MissingParamsException | InvalidParamsException | NumberFormatException e) {
            LOGGER.error("Check params failed: {}", e.getMessage());
            return false;
        } catch (IOException | ProvisionGenerationException | IllegalStateException e) {
            LOGGER.error("Sign bin failed: {}", e.getMessage());
            return false;
        }
        LOGGER.info("Sign bin success!");
        return true;
    }

    /**
     * Read the "-name value" pairs and check the ones every sign mode needs.
     *
     * @param params "-name value" pairs
     * @throws MissingParamsException if a required parameter is missing
     * @throws InvalidParamsException if a parameter is invalid
     * @throws NumberFormatException if the alignment is no number
     */
    public void checkParams(String[] params) throws MissingParamsException, InvalidParamsException,
            NumberFormatException {
        // Reads pairs: even indexes must be names starting with '-', odd ones their values. A
        // trailing name without a value gets null, which getParamValue rejects, and a repeated
        // name keeps its last value. Example: {"-a", "4", "-x", "y"} puts a=4 and x=y into
        // inputParams.
        for (int i = 0; i < params.length; i += 2) {
            if (!params[i].startsWith("-")) {
                throw new InvalidParamsException("Invalid parameter: " + params[i]);
            }
            String paramName = params[i].substring(1);
            inputParams.put(paramName, getParamValue(paramName, i + 1 < params.length ? params[i + 1] : null));
        }
        // Only names in the set built from PARAM_FIELDS reach signParams; in the example above, x
        // stays in inputParams only.
        Set<String> paramSet = ParamProcessUtil.initParamField(PARAM_FIELDS);
        for (Map.Entry<String, String> entry : inputParams.entrySet()) {
            if (paramSet.contains(entry.getKey())) {
                signParams.put(entry.getKey(), entry.getValue());
            }
        }
        // inputFile must be an existing readable file; outputFile is only required to be present,
        // not checked for writability.
        checkInputFile();
        checkOutputFile();
        checkRequired("signAlg");
        // Parsed here only to reject a bad -signAlg early as a parameter error;
        // createV2SignerConfigs parses it again and relies on this having passed.
        try {
            ParamProcessUtil.getSignatureAlgorithm(signParams.get("signAlg"));
        } catch (IllegalArgumentException e) {
            throw new InvalidParamsException("Invalid parameter: " + e.getMessage());
        }
        // Runs last, so -a is parsed only after the other checks passed; its NumberFormatException
        // goes through to the caller.
        checkSignAlignment();
    }

    /**
     * The value of a parameter.
     *
     * @param paramName parameter name
     * @param paramValue the value as given, null when none follows the name
     * @return the value
     * @throws MissingParamsException if no value is given
     */
    protected String getParamValue(String paramName, String paramValue) throws MissingParamsException {
        // An empty string counts as missing, just like a name at the end of the array.
        if (paramValue == null || paramValue.isEmpty()) {
            throw new MissingParamsException("Missing value of parameter: -" + paramName);
        }
        return paramValue;
    }

    /**
     * Check that a parameter was given.
     *
     * @param paramName parameter name
     * @throws MissingParamsException if it is missing
     */
    protected void checkRequired(String paramName) throws MissingParamsException {
        // Looks in signParams, not inputParams, so it gives correct answers only after checkParams
        // has copied the known names.
        if (!signParams.containsKey(paramName)) {
            throw new MissingParamsException("Missing parameter: " + paramName);
        }
    }

    /**
     * Check that the input file is given and is a readable file.
     *
     * @throws MissingParamsException if it is missing
     * @throws InvalidParamsException if it can't be read
     */
    protected void checkInputFile() throws MissingParamsException, InvalidParamsException {
        checkRequired("inputFile");
        File file = new File(signParams.get("inputFile"));
        // Rejects directories and unreadable paths before any signing starts, so a bad path is
        // reported as a parameter error rather than an IO error.
        if (!file.isFile() || !file.canRead()) {
            throw new InvalidParamsException("Invalid parameter: inputFile " + file + " is not a readable file");
        }
    }

    /**
     * Check that the output file is given.
     *
     * @throws MissingParamsException if it is missing
     */
    protected void checkOutputFile() throws MissingParamsException {
        checkRequired("outputFile");
    }

    /**
     * Check that the user name is given.
     *
     * @throws MissingParamsException if it is missing
     */
    protected void checkUsername() throws MissingParamsException {
        checkRequired("username");
    }

    /**
     * Check that the password is given.
     *
     * @throws MissingParamsException if it is missing
     */
    protected void checkPassword() throws MissingParamsException {
        checkRequired("password");
    }

    /**
     * Read the alignment "-a" of stored entries, 1 when not given.
     *
     * @throws InvalidParamsException if it is not positive
     * @throws NumberFormatException if it is no number
     */
    protected void checkSignAlignment() throws InvalidParamsException, NumberFormatException {
        if (signParams.containsKey("a")) {
            // Example: -a 4 sets alignment 4; -a 0 or -a -8 is rejected below; -a four throws
            // NumberFormatException from parseInt.
            alignment = Integer.parseInt(signParams.get("a"));
            if (alignment <= 0) {
                throw new InvalidParamsException("Invalid parameter: alignment must be positive: " + alignment);
            }
        }
    }

    /**
     * Put the profile file into the profile block.
     *
     * @throws MissingParamsException if no profile is given
     * @throws InvalidParamsException if the profile can't be read
     */
    protected void loadOptionalBlocks() throws MissingParamsException, InvalidParamsException {
        checkRequired("profile");
        try {
            // The profile bytes go in unchanged under PROFILE_BLOCK_ID; each call appends one more
            // block to optionalBlocks.
            optionalBlocks.add(new SigningBlock(HapUtils.PROFILE_BLOCK_ID,
                    Utils.readFile(new File(signParams.get("profile")))));
        } catch (IOException e) {
            // A read failure becomes a parameter error, so sign reports it together with the other
            // parameter problems.
            throw new InvalidParamsException("Invalid parameter: profile can't be read: " + e.getMessage(), e);
        }
    }

    /**
     * The certificate chain that the user names with -certpath, the signer first; empty when none.
     *
     * @return certificates
     * @throws InvalidParamsException if the file can't be read
     */
    private List<X509Certificate> getCertificates() throws InvalidParamsException {
        List<X509Certificate> certificates = new ArrayList<>();
        // No -certpath gives an empty list, which RemoteSignProvider reads as a chain not given by
        // the user.
        if (!signParams.containsKey("certpath")) {
            return certificates;
        }
        try (InputStream in = new FileInputStream(signParams.get("certpath"))) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Every certificate in the file is kept; the cast holds because an X.509 factory
            // yields X509Certificate objects.
            factory.generateCertificates(in).forEach(certificate -> certificates.add((X509Certificate) certificate));
        } catch (IOException | GeneralSecurityException e) {
            throw new InvalidParamsException("Invalid parameter: certpath can't be read: " + e.getMessage(), e);
        }
        // A file that parses but holds no certificate is rejected, so the list is empty only when
        // -certpath is absent.
        if (certificates.isEmpty()) {
            throw new InvalidParamsException("Invalid parameter: no certificate in certpath");
        }
        return certificates;
    }

    /**
     * The CRL that the user names with -crl, null when none.
     *
     * @return CRL or null
     * @throws InvalidParamsException if the file can't be read
     */
    public X509CRL getCrl() throws InvalidParamsException {
        if (!signParams.containsKey("crl")) {
            return null;
        }
        try {
            // Utils.generateCrl turns the file bytes into the CRL; both read and parse failures
            // become a parameter error.
            return Utils.generateCrl(Utils.readFile(new File(signParams.get("crl"))));
        } catch (IOException | GeneralSecurityException e) {
            throw new InvalidParamsException("Invalid parameter: crl can't be read: " + e.getMessage(), e);
        }
    }

    /**
     * The signer config: the certificates, the CRL, the algorithm of -signAlg and the sign
     * parameters.
     *
     * @param certificates certificate chain, the signer first
     * @param crl CRL, may be null
     * @return signer config
     */
    public SignerConfig createV2SignerConfigs(List<X509Certificate> certificates, X509CRL crl) {
        SignerConfig signerConfig = new SignerConfig();
        signerConfig.setCertificates(certificates);
        List<X509CRL> crls = new ArrayList<>();
        // A null CRL becomes an empty list, so the CRL list set here is never null.
        if (crl != null) {
            crls.add(crl);
        }
        signerConfig.setX509CRLs(crls);
        // Exactly one algorithm; ConfigContentSigner signs with the first entry of this list.
        signerConfig.setSignatureAlgorithms(new ArrayList<>(1));
        signerConfig.getSignatureAlgorithms().add(ParamProcessUtil.getSignatureAlgorithm(signParams.get("signAlg")));
        // The config receives the whole signParams map, every known parameter included, not only
        // the ones this method used.
        signerConfig.fillParameters(signParams);
        return signerConfig;
    }
}
