/*
 * Command-line tool that signs provision content into a p7b file or verifies an existing p7b. main
 * takes the first argument as a command and hands the remaining arguments to sign or verify. Each
 * of those parses options with OptionsParser, checks the required ones, and then does the work.
 * Signing reads an input file and turns it into provision JSON bytes according to inputType and
 * signType. It then picks a signer config for the sign type, builds the signed p7b and writes it
 * out. Verifying reads a p7b, checks it with a provider and root certificate, and writes or logs
 * the result, with help pages read from bundled resources.
 */
package com.huawei.provision.tool;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.provision.lib.ProvisionFactory;
import com.huawei.provision.lib.ProvisionFormatException;
import com.huawei.provision.lib.ProvisionGenerationException;
import com.huawei.provision.lib.ProvisionVerifyException;
import com.huawei.provision.lib.SignedProvisionGenerator;
import com.huawei.provision.lib.Utils;
import com.huawei.provision.lib.appgallery.AppGalleryDebugProvisionContentGenerator;
import com.huawei.provision.lib.appgallery.AppGalleryReleaseProvisionContentGenerator;
import com.huawei.provision.lib.internal.InternalDebugProvisionContentGenerator;
import com.huawei.provision.lib.internal.InternalDevelopmentProvisionContentGenerator;
import com.huawei.provision.lib.internal.InternalReleaseProvisionContentGenerator;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.VerificationResult;
import com.huawei.provision.lib.parametertools.OptionsParser;
import com.huawei.provision.signer.ProvisionSigner;
import com.huawei.provision.signer.SignerConfig;
import com.huawei.provision.signer.SignerConfigException;
import com.huawei.provision.signer.SignerParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provision signer tool.
 */
public class ProvisionSignerTool {
    /**
     * Logged by both the --version flag and the version command.
     */
    public static final String VERSION = "ProvisionSignerTool-V1.4.0";

    /**
     * Help page names are class-path resource names, loaded through the class loader in
     * printUsage, not file-system paths.
     */
    private static final String HELP_PAGE_GENERAL = "help.txt";

    private static final String HELP_PAGE_SIGN = "help_sign.txt";

    private static final String HELP_PAGE_VERIFY = "help_verify.txt";

    /**
     * Help text, verification results and the version string are all written through this logger,
     * so whether the user sees them depends on the log4j configuration.
     */
    private static final Logger LOG = LogManager.getLogger(ProvisionSignerTool.class);

    /**
     * Main method.
     *
     * @param params parameters
     */
    public static void main(String[] params) {
        // The length check comes first, so short-circuit evaluation keeps params[0] from being
        // read on an empty array.
        if (params.length == 0 || "--help".equals(params[0]) || "-h".equals(params[0])) {
            printUsage(HELP_PAGE_GENERAL);
            return;
        }
        // Flags are only recognised in the first position; later arguments go to the sign or
        // verify option parser instead.
        if ("--version".equals(params[0])) {
            LOG.info(VERSION);
            return;
        }
        String cmd = params[0];
        try {
            if ("sign".equals(cmd)) {
                // copyOfRange drops the command word, so ["sign", "-in", "a.json"] becomes ["-in",
                // "a.json"]; plain "sign" yields an empty array and fails the required-option
                // checks.
                sign(Arrays.copyOfRange(params, 1, params.length));
            } else if ("verify".equals(cmd)) {
                verify(Arrays.copyOfRange(params, 1, params.length));
            } else if ("help".equals(cmd)) {
                printUsage(HELP_PAGE_GENERAL);
            } else if ("version".equals(cmd)) {
                LOG.info(VERSION);
            } else {
                // Unknown commands are thrown here so they reach the same catch and reporting path
                // as option errors.
                throw new ParameterException("Unsupported command: " + cmd + ". See --help for supported commands");
            }
        } catch (ParameterException | OptionsParser.OptionsException | SignatureException | ProvisionVerifyException
            | SignerConfigException | ProvisionFormatException | ConfigException e) {
            // The stack trace goes to standard error and main then returns normally instead of
            // rethrowing. IllegalArgumentException and ReadResourceException are not in the catch
            // list, so they propagate out of main.
            e.printStackTrace();
            LOG.info("exit");
        }
    }

    /**
     * Verify provision
     *
     * @param params parameters
     * @throws OptionsParser.OptionsException exception
     * @throws ParameterException             exception
     * @throws ProvisionVerifyException       exception
     */
    static void verify(String[] params) throws OptionsParser.OptionsException, ParameterException,
        ProvisionVerifyException, ConfigException {
        OptionsParser optionsParser = new OptionsParser(params);
        File input = null;
        File output = null;
        File config = null;
        String optionRecord = null;
        String optionOriginalForm = null;
        // Each of these option names chooses what verifyConfig logs, and each also takes the
        // output file as its value; "out" writes the result and logs it whole.
        String[] verifyOption = {"out_permission", "out_udid", "out_bundleName", "out_certification", "out_all",
            "out", "out_baseAppInfo"};
        String optionName;
        // Parse input params
        while ((optionName = optionsParser.nextOption().orElse(null)) != null) {
            // Kept only so that the unsupported-option message can quote the option as the user
            // typed it.
            optionOriginalForm = optionsParser.getOptionOriginalForm();
            if ("help".equals(optionName) || "h".equals(optionName)) {
                printUsage(HELP_PAGE_VERIFY);
                // Help returns before the required-option checks, so "verify -h" succeeds with no
                // other options.
                return;
            } else if (Arrays.asList(verifyOption).contains(optionName)) {
                // When several output options are given, the last one wins: "-out_udid a -out_all
                // b" leaves optionRecord "out_all" and output b.
                optionRecord = optionName;
                output = new File(optionsParser.getRequiredValue("Output signed provision file name"));
            } else if ("in".equals(optionName)) {
                input = new File(optionsParser.getRequiredValue("Input content file name"));
            } else if ("config".equals(optionName)) {
                config = new File(optionsParser.getRequiredValue("Config file name"));
            } else {
                throw new ParameterException("Unsupported option: " + optionOriginalForm
                    + ". See --help for supported options.");
            }
        }

        // Check input params
        if (input == null) {
            throw new ParameterException("Input file required!");
        }
        // optionRecord and output are always assigned together, so passing this check also
        // guarantees an output file; config stays optional.
        if (optionRecord == null) {
            throw new ParameterException("optionRecord is null, optionRecord required!");
        }
        verifyConfig(input, output, config, optionRecord);
    }

    /**
     * Verifies the p7b and writes the full result as JSON to output, then logs the part of the
     * result selected by optionRecord.
     */
    private static void verifyConfig(File input, File output, File config, String optionRecord)
        throws ProvisionVerifyException, ConfigException {
        VerificationResult result;
        try {
            // The whole p7b file is read into memory before verification.
            byte[] p7b = Utils.readFile(input);
            if (config == null) {
                // No verify config given: verify with the SUN provider and no root certificate
                result = ProvisionFactory.getProvisionVerifier("SUN").verify(p7b, null);
            } else {
                // Because the null-config case is handled by the branch above,
                // getCustomConfigOrDefault always gets a file here and never falls back to its
                // bundled default.
                VerifyConfig verifyConfig = VerifyConfig.getCustomConfigOrDefault(config);
                // rootCert is Base64-decoded before certificate parsing. A malformed Base64 value
                // makes the decoder throw IllegalArgumentException, which neither catch block
                // below handles.
                result = ProvisionFactory.getProvisionVerifier(verifyConfig.p7Provider)
                    .verify(p7b, Utils.generateCertificate(Base64.getDecoder().decode(verifyConfig.rootCert)));
            }
            // verifyConfig is only called from verify, which guarantees both values are non-null,
            // so this branch is the one taken from there.
            if (output != null && optionRecord != null) {
                // The full result JSON is written before the content check, so the output file
                // exists even when verification produced no content.
                Utils.outputFile(Utils.GSON.toJson(result).getBytes(StandardCharsets.UTF_8), output);
                Provision provision = result.getContent();
                // A null content means verification failed; the details are already in the written
                // JSON, so nothing is logged from the content.
                if (provision == null) {
                    LOG.error("Failed to get provision content, error information in result json.");
                    return;
                }
                // The result is serialised with Gson and parsed back so that bundle fields can be
                // read by their JSON key names, "bundle-info" under "content".
                JsonObject bundleInfo = JsonParser.parseString(Utils.GSON.toJson(result)).getAsJsonObject()
                    .getAsJsonObject("content").getAsJsonObject("bundle-info");
                if (optionRecord.equals("out_permission")) {
                    LOG.info(Utils.GSON.toJson(provision.getPermissions()));
                } else if (optionRecord.equals("out_udid")) {
                    LOG.info(Utils.GSON.toJson(provision.getDebugInfo()));
                } else if (optionRecord.equals("out_bundleName")) {
                    LOG.info(bundleInfo.get("bundle-name"));
                } else if (optionRecord.equals("out_certification")) {
                    LOG.info(bundleInfo.get("distribution-certificate"));
                } else if (optionRecord.equals("out_all")) {
                    // out_all logs the debug info plus the bundle name and both certificates; it
                    // does not include permissions or base app info.
                    LOG.info(Utils.GSON.toJson(provision.getDebugInfo()));
                    LOG.info(bundleInfo.get("bundle-name"));
                    LOG.info(bundleInfo.get("development-certificate"));
                    LOG.info(bundleInfo.get("distribution-certificate"));
                } else if (optionRecord.equals("out_baseAppInfo")) {
                    LOG.info(Utils.GSON.toJson(provision.getBaseAppInfo()));
                } else {
                    // Reached for the plain "out" option, which logs the whole result.
                    LOG.info(Utils.GSON.toJson(result));
                }
            } else {
                LOG.info(Utils.GSON.toJson(result));
            }
        } catch (IOException e) {
            // IO failures are rethrown as ProvisionVerifyException, which main catches and
            // reports.
            throw new ProvisionVerifyException("Failed to handle input or output file: " + e.getMessage());
        } catch (CertificateException e) {
            throw new ProvisionVerifyException("Failed to generate root cert from verify config: " + e.getMessage());
        }
    }

    /**
     * Sign method.
     *
     * @param params parameters
     * @throws OptionsParser.OptionsException exception
     * @throws ParameterException             exception
     */
    static void sign(String[] params) throws OptionsParser.OptionsException, ParameterException, SignatureException,
        SignerConfigException, ProvisionFormatException {
        // Collects the username and password options; checkSignEmpty later rejects it when isEmpty
        // reports no credentials.
        SignerParams signerParams = new SignerParams();
        OptionsParser optionsParser = new OptionsParser(params);
        File input = null;
        File output = null;
        File config = null;
        String inputType = null;
        String signType = null;
        String optionOriginalForm = null;
        String optionName;
        // Parse input params
        while ((optionName = optionsParser.nextOption().orElse(null)) != null) {
            optionOriginalForm = optionsParser.getOptionOriginalForm();
            if ("help".equals(optionName) || "h".equals(optionName)) {
                printUsage(HELP_PAGE_SIGN);
                return;
            } else if ("out".equals(optionName)) {
                output = new File(optionsParser.getRequiredValue("Output signed provision file name"));
            } else if ("in".equals(optionName)) {
                input = new File(optionsParser.getRequiredValue("Input content file name"));
            } else if ("inputType".equals(optionName)) {
                inputType = optionsParser.getRequiredValue("Provision input type");
            } else if ("signType".equals(optionName)) {
                signType = optionsParser.getRequiredValue("Provision sign type");
            } else if ("config".equals(optionName)) {
                config = new File(optionsParser.getRequiredValue("Config file name"));
            } else if ("username".equals(optionName)) {
                // Credentials are taken as plain option values on the command line.
                signerParams.setUserName(optionsParser.getRequiredValue("W3 domain account"));
            } else if ("password".equals(optionName)) {
                signerParams.setPassword(optionsParser.getRequiredValue("W3 domain password"));
            } else {
                throw new ParameterException("Unsupported option: " + optionOriginalForm
                    + ". See --help for supported options.");
            }
        }
        // Runs after option parsing so that all options are seen before anything is checked; the
        // first missing value stops signing.
        checkSignEmpty(signerParams, input, inputType, signType, output);
        try {

            // Only evaluated when assertions are enabled; checkSignEmpty has already thrown if
            // inputType is null.
            assert inputType != null;
            // Content is built fully before any signer config is loaded, so bad input fails
            // without contacting the signer.
            byte[] provisionContent = getProvisionContent(input, inputType, signType);
            sign(config, output, signType, signerParams, provisionContent);
        } catch (CertificateException e) {
            // CertificateException and IOException are wrapped as SignatureException so that
            // main's catch list covers them.
            throw new SignatureException("Failed to generate provision content certificate: " + e.getMessage());
        } catch (IOException e) {
            throw new SignatureException("Failed to handle input or output file: " + e.getMessage());
        }
    }

    /**
     * The checks run in a fixed order and only the first missing value is reported, so missing
     * credentials hide a missing input file.
     */
    private static void checkSignEmpty(SignerParams signerParams, File input, String inputType, String signType,
        File output) throws ParameterException {
        if (signerParams.isEmpty()) {
            throw new ParameterException("Username & password is required!");
        }
        if (input == null) {
            throw new ParameterException("Input file is required!");
        }
        if (inputType == null) {
            throw new ParameterException("Input type is required!");
        }
        if (signType == null) {
            throw new ParameterException("Sign type is required!");
        }
        if (output == null) {
            throw new ParameterException("Output file is required!");
        }
    }

    /**
     * Builds a ProvisionSigner from the config entry for signType and produces the p7b. Every
     * failure is turned into SignatureException, except ProvisionFormatException and
     * SignerConfigException, which pass through.
     */
    private static void sign(File config, File output, String signType, SignerParams signerParams,
                             byte[] provisionContent) throws SignatureException, ProvisionFormatException,
        SignerConfigException {
        try {
            // The config file may hold several signer configs; the sign type selects which one is
            // used.
            SignerConfig signerConfig = MultipleSignerConfigs.getSpecificConfig(config, signType);

            ProvisionSigner signer = new ProvisionSigner.Builder().setConfig(signerConfig).setParams(signerParams)
                .build();

            // The signer config's Base64 root certificate and p7 provider are passed to
            // generateInner; a self-verification failure surfaces as ProvisionVerifyException
            // below.
            byte[] p7b = new SignedProvisionGenerator().setContent(provisionContent).setProvisionSigner(signer)
                .generateInner(true,
                    Utils.generateCertificate(Base64.getDecoder().decode(signerConfig.getRootCert())),
                    signerConfig.getP7Provider());
            // Written only after generation succeeds, so a failed signing leaves no output file
            // from this call.
            Utils.outputFile(p7b, output);
        } catch (IOException e) {
            throw new SignatureException("Failed to handle input or output file: " + e.getMessage());
        } catch (ProvisionVerifyException e) {
            throw new SignatureException("Failed to self verify provision: " + e.getMessage());
        } catch (CertificateException e) {
            throw new SignatureException("Failed to generate provision content certificate: " + e.getMessage());
        } catch (ProvisionGenerationException e) {
            throw new SignatureException("Failed to generate encode provision: " + e.getMessage());
        }
    }

    private static byte[] getProvisionContent(File input, String inputType, String signType)
        throws CertificateException, ProvisionFormatException, IOException {
        // The input file is read whole and decoded as UTF-8 JSON by each branch.
        byte[] bytes = Utils.readFile(input);
        // Different input logic for different input type(raw_provision, app_gallery_input, pki_internal_input)
        switch (inputType) {
            // raw_provision ignores signType when building content. The JSON is parsed into
            // Provision, checked with enforceValid, and serialised again, so Gson drops fields
            // that Provision does not declare.
            case "raw_provision":
                Provision provision = Utils.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8),
                    Provision.class);
                Provision.enforceValid(provision);
                return Utils.GSON.toJson(provision).getBytes(StandardCharsets.UTF_8);
            case "app_gallery_input":
                return getProvisionContentAppGallery(bytes, signType);
            case "pki_internal_input":
                return getProvisionContentPkiInternal(bytes, signType);
            default:
                // Thrown as an unchecked exception, which is not among those main catches.
                throw new IllegalArgumentException("Unknown input type: " + inputType);
        }
    }

    /**
     * Internal PKI input supports the sign types debug, release and development. Each one parses
     * its own input class and sets validity to start now and last 730 days, i.e. 730 × 86,400,000
     * = 63,072,000,000 ms.
     */
    private static byte[] getProvisionContentPkiInternal(byte[] bytes, String signType) throws CertificateException,
        ProvisionFormatException {
        switch (signType) {
            case "debug":
                // Certificates in the input are strings; their UTF-8 bytes are handed to
                // Utils.generateCertificate, which can throw CertificateException.
                ProvisionInput.PkiInternalDebugInput debugInput = Utils.GSON.fromJson(new String(bytes,
                    StandardCharsets.UTF_8), ProvisionInput.PkiInternalDebugInput.class);
                return new InternalDebugProvisionContentGenerator()
                    .setUdidOfDevices(debugInput.getUdidOfDevices())
                    .setDevelopmentCertificate(Utils.generateCertificate(debugInput.getDevCert()
                        .getBytes(StandardCharsets.UTF_8)))
                    .setBundleName(debugInput.getBundleName())
                    .setDeveloperId(debugInput.getDeveloperId())
                    .setDistributionCertificate(Utils.generateCertificate(debugInput.getDistCert()
                        .getBytes(StandardCharsets.UTF_8)))
                    .setPackageName(debugInput.getPackageName())
                    .setPackageCert(debugInput.getPackageCert())
                    .setRestrictedPermissions(debugInput.getRestrictedPermissions())
                    .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
                    .generate();
            case "release":
                ProvisionInput.PkiInternalReleaseInput releaseInput = Utils.GSON.fromJson(new String(bytes,
                    StandardCharsets.UTF_8), ProvisionInput.PkiInternalReleaseInput.class);
                return new InternalReleaseProvisionContentGenerator()
                    .setDistributionType(releaseInput.getAppDistType())
                    .setBundleName(releaseInput.getBundleName())
                    .setDeveloperId(releaseInput.getDeveloperId())
                    .setDistributionCertificate(Utils.generateCertificate(releaseInput.getDistCert()
                        .getBytes(StandardCharsets.UTF_8)))
                    .setPackageName(releaseInput.getPackageName())
                    .setPackageCert(releaseInput.getPackageCert())
                    .setRestrictedPermissions(releaseInput.getRestrictedPermissions())
                    .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
                    .generate();
            case "development":
                // Development reads the same input class as release, so it takes the same JSON
                // fields; only the generator differs.
                ProvisionInput.PkiInternalReleaseInput developmentInput = Utils.GSON.fromJson(new String(bytes,
                    StandardCharsets.UTF_8), ProvisionInput.PkiInternalReleaseInput.class);
                return new InternalDevelopmentProvisionContentGenerator()
                    .setDistributionType(developmentInput.getAppDistType())
                    .setBundleName(developmentInput.getBundleName())
                    .setDeveloperId(developmentInput.getDeveloperId())
                    .setPackageName(developmentInput.getPackageName())
                    .setPackageCert(developmentInput.getPackageCert())
                    .setRestrictedPermissions(developmentInput.getRestrictedPermissions())
                    .setDistributionCertificate(Utils.generateCertificate(developmentInput.getDistCert()
                        .getBytes(StandardCharsets.UTF_8)))
                    .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
                    .generate();
            default:
                // Unknown sign types are reported as ProvisionFormatException, which sign rethrows
                // and main catches.
                throw new ProvisionFormatException("Not support sign type: " + signType);
        }
    }

    /**
     * AppGallery input supports debug and release only; "development" reaches the default branch
     * and is rejected.
     */
    private static byte[] getProvisionContentAppGallery(byte[] bytes, String signType)
        throws CertificateException, ProvisionFormatException {
        switch (signType) {
            case "debug":
                ProvisionInput.AppGalleryDebugInput debugInput = Utils.GSON.fromJson(new String(bytes,
                    StandardCharsets.UTF_8), ProvisionInput.AppGalleryDebugInput.class);
                return new AppGalleryDebugProvisionContentGenerator()
                    .setUdidOfDevices(debugInput.getUdidOfDevices())
                    .setDevelopmentCertificate(Utils.generateCertificate(debugInput.getDevCert()
                        .getBytes(StandardCharsets.UTF_8)))
                    .setBundleName(debugInput.getBundleName())
                    .setDeveloperId(debugInput.getDeveloperId())
                    .setDistributionCertificate(Utils.generateCertificate(debugInput.getDistCert()
                        .getBytes(StandardCharsets.UTF_8)))
                    .setPackageName(debugInput.getPackageName())
                    .setPackageCert(debugInput.getPackageCert())
                    .setRestrictedPermissions(debugInput.getRestrictedPermissions())
                    .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
                    .generate();
            case "release":
                ProvisionInput.AppGalleryReleaseInput releaseInput = Utils.GSON.fromJson(new String(bytes,
                    StandardCharsets.UTF_8), ProvisionInput.AppGalleryReleaseInput.class);
                // Unlike the internal release branch, no distribution type is set here;
                // AppGalleryReleaseInput is read only for bundle, developer, certificate, package
                // and permission values.
                return new AppGalleryReleaseProvisionContentGenerator()
                    .setBundleName(releaseInput.getBundleName())
                    .setDeveloperId(releaseInput.getDeveloperId())
                    .setDistributionCertificate(Utils.generateCertificate(releaseInput.getDistCert()
                        .getBytes(StandardCharsets.UTF_8)))
                    .setPackageName(releaseInput.getPackageName())
                    .setPackageCert(releaseInput.getPackageCert())
                    .setRestrictedPermissions(releaseInput.getRestrictedPermissions())
                    .setValidity(System.currentTimeMillis(), 730L, TimeUnit.DAYS)
                    .generate();
            default:
                throw new ProvisionFormatException("Not support sign type: " + signType);
        }
    }

    /**
     * Copies a bundled help page line by line to the logger. A read failure becomes the unchecked
     * ReadResourceException, which main does not catch.
     */
    private static void printUsage(String page) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(ProvisionSignerTool.class.getClassLoader()
            .getResourceAsStream(page), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                LOG.info(line);
            }
        } catch (IOException e) {
            throw new ReadResourceException("Failed to read " + page + " resource.");
        }
    }

    /**
     * Checked exception used for command-line errors; being private, it is only thrown and caught
     * within this tool.
     */
    private static class ParameterException extends Exception {
        private static final long serialVersionUID = 1L;

        ParameterException(String message) {
            super(message);
        }
    }
}
