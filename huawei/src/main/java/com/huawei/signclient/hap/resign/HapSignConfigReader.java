/*
 * Reads the signing data back out of an already signed HAP and writes it as a resign configuration
 * in JSON. readSignConfigFromHapToFile first parses "-name value" pairs into the instance fields
 * (input path, output path, console flag). It then verifies the HAP and converts the verification
 * result's optional blocks, certificate chain and signer infos into a ReSignConfig. That object is
 * serialized with one shared pretty-printing Gson and sent to the log when no output file was
 * given, otherwise to that file. Failures at any stage are logged and end in a false result.
 */
package com.huawei.signclient.hap.resign;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.huawei.signclient.hap.entity.SigningBlock;
import com.huawei.signclient.hap.exception.GetHapSignatureInfoException;
import com.huawei.signclient.hap.utils.FileUtils;
import com.huawei.signclient.hap.verify.VerifyHap;
import com.huawei.signclient.hap.verify.VerifyResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Store;

/**
 * 从签名HAP中读取重签名配置
 */
public class HapSignConfigReader {
    private static final Logger LOGGER = LogManager.getLogger(HapSignConfigReader.class);

    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .setPrettyPrinting()
            .create();

    /**
     * Filled by checkParams with names stripped of their leading dash; a name given twice keeps
     * its last value.
     */
    private Map<String, String> inputParams = new HashMap<>();

    private String inputFile;

    private String outputFile;

    private boolean isOutToConsole;

    /**
     * 读取重签名配置，并写入文件或日志输出
     *
     * @param params 输入参数
     * @return boolean 执行结果
     */
    public boolean readSignConfigFromHapToFile(String[] params) {
        // Must run before loadSignConfig, which reads the inputFile field that checkParams sets.
        if (!checkParams(params)) {
            LOGGER.error("Check parameters failed!");
            return false;
        }
        try {
            ReSignConfig reSignConfig = loadSignConfig();
            // A null config means verification failed, and loadSignConfig has already logged the
            // code and message.
            if (reSignConfig == null) {
                return false;
            }
            String json = GSON.toJson(reSignConfig);
            // The flag is set only when outputFile was missing or empty, so an empty "-outputFile"
            // value also logs the JSON.
            if (isOutToConsole) {
                LOGGER.info(json);
            } else {
                FileUtils.writeStringToFile(json, outputFile, StandardCharsets.UTF_8);
            }
            LOGGER.info("Read sign config from Hap success!");
            return true;
        } catch (CRLException | CertificateEncodingException | IOException | GetHapSignatureInfoException e) {
            LOGGER.error("Read sign config from Hap error!", e);
            return false;
        }
    }

    /**
     * 加载配置
     *
     * @return ReSignConfig
     */
    private ReSignConfig loadSignConfig() throws CRLException, CertificateEncodingException,
            GetHapSignatureInfoException {
        VerifyHap verifyHap = new VerifyHap(false);
        VerifyResult result = verifyHap.verifyHap(inputFile);
        // Only a HAP that verifies successfully yields a config.
        if (!result.isVerifySuccess()) {
            LOGGER.error("Hap verify failed, error code: {}, message: {}", result.getCode(), result.getMessage());
            return null;
        }
        return transferVerifyResultToSignConfig(result);
    }

    /**
     * Each section is set only when the result holds a non-empty list; other sections stay null,
     * and this Gson omits null fields, so they are absent from the JSON.
     */
    private ReSignConfig transferVerifyResultToSignConfig(VerifyResult result) throws CertificateEncodingException,
            CRLException, GetHapSignatureInfoException {
        ReSignConfig reSignConfig = new ReSignConfig();
        List<SigningBlock> signingBlocks = result.getOptionalBlocks();
        if (signingBlocks != null && signingBlocks.size() > 0) {
            List<OptionalBlock> blocks = new ArrayList<>(signingBlocks.size());
            for (SigningBlock signingBlock : signingBlocks) {
                blocks.add(new OptionalBlock(signingBlock));
            }
            reSignConfig.setOptionalBlocks(blocks);
        }
        List<X509Certificate> certificates = result.getCertificates();
        if (certificates != null && certificates.size() > 0) {
            List<String> certChain = new ArrayList<>(certificates.size());
            for (X509Certificate certificate : certificates) {
                // Each certificate becomes the Base64 text of its DER encoding, kept in the order
                // the result lists them; an encoding failure propagates to the caller.
                certChain.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            }
            reSignConfig.setCertChain(certChain);
        }
        List<SignerInformation> signerInfos = result.getSignerInfos();
        if (signerInfos != null && signerInfos.size() > 0) {
            List<ReSignerInfo> reSignerInfos = new ArrayList<>(signerInfos.size());
            // One store serves every signer, so each signer info can find its own certificate
            // there by signer id.
            Store<X509CertificateHolder> certificateHolderStore = result.getCertificateHolderStore();
            for (SignerInformation signerInfo : signerInfos) {
                reSignerInfos.add(ReSignerInfo.fromSignerInformation(signerInfo, certificateHolderStore));
            }
            reSignConfig.setSignerInfo(reSignerInfos);
        }
        return reSignConfig;
    }

    /**
     * 检查参数合法性
     *
     * @param params 输入参数
     * @return boolean 检查结果
     */
    private boolean checkParams(String[] params) {
        // Arguments are read two at a time, e.g. {"-inputFile","a.hap","-outputFile","c.json"}
        // gives inputFile=a.hap and outputFile=c.json. A name without a dash fails the check, and
        // so does a name with no value after it, e.g. {"-inputFile"} where i+1=1 is not below
        // length 1.
        for (int i = 0; i < params.length; i += 2) {
            if (!params[i].startsWith("-") || i + 1 >= params.length) {
                LOGGER.error("Invalid parameter format: " + params[i]);
                return false;
            }
            String paramName = params[i].substring(1);
            String paramValue = params[i + 1];
            inputParams.put(paramName, paramValue);
        }
        inputFile = inputParams.get("inputFile");
        outputFile = inputParams.get("outputFile");
        if (inputFile == null || inputFile.isEmpty()) {
            LOGGER.error("Input file path is null or empty!");
            return false;
        }
        File file = new File(inputFile);
        // The path must be an existing, readable regular file, so a directory is rejected here.
        if (!file.isFile() || !file.canRead()) {
            LOGGER.error("Input file {} is not a normal file or can not read!", inputFile);
            return false;
        }
        // A missing output path is not an error; it switches output to the log.
        if (outputFile == null || outputFile.isEmpty()) {
            isOutToConsole = true;
        }
        return true;
    }
}
