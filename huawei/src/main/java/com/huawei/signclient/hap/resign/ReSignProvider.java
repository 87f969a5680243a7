/*
 * Re-signs a HAP from a JSON resign configuration by filling in the hooks of SignProvider.
 * checkParams collects "-name value" pairs, copies the allowed names into signParams, and checks
 * the input and output paths and credentials. It then loads the config file and validates its
 * signer infos and optional blocks. loadOptionalBlocks and createV2SignerConfigs read the loaded
 * reSignConfig, so checkParams must succeed first. Signing uses the first signer info's key id and
 * algorithm through a remote signer config, and getCrl supplies no CRL.
 */
package com.huawei.signclient.hap.resign;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.signclient.hap.config.RemoteSignerConfig;
import com.huawei.signclient.hap.config.SignerConfig;
import com.huawei.signclient.hap.exception.InvalidParamsException;
import com.huawei.signclient.hap.exception.MissingParamsException;
import com.huawei.signclient.hap.provider.SignProvider;
import com.huawei.signclient.hap.utils.HapUtils;
import com.huawei.signclient.hap.utils.ParamProcessUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 根据重签名配置文件对HAP重新签名
 */
public class ReSignProvider extends SignProvider {
    private static final Logger LOGGER = LogManager.getLogger(ReSignProvider.class);

    private ReSignConfig reSignConfig;

    @Override
    public void checkParams(String[] params) throws MissingParamsException, InvalidParamsException, NumberFormatException {
        // Arguments are read in pairs; an entry without a dash is skipped, and a trailing name
        // with nothing after it passes null to getParamValue.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i].startsWith("-")) {
                String paramName = params[i].substring(1);
                String paramValue = getParamValue(paramName, i + 1 < params.length ? params[i + 1] : null);
                inputParams.put(paramName, paramValue);
            }
        }
        // Only these names are copied into signParams; any other name stays in inputParams alone.
        String[] paramFields = {"a", "resignconfig", "inputFile", "outputFile",
                "signServer", "username", "password"};
        Set<String> paramSet = ParamProcessUtil.initParamField(paramFields);
        for (Map.Entry<String, String> entry : inputParams.entrySet()) {
            if (paramSet.contains(entry.getKey())) {
                signParams.put(entry.getKey(), inputParams.get(entry.getKey()));
            }
        }
        // Order matters: checkResignConfig guarantees the path loadReSignConfig opens, and
        // loadReSignConfig must set reSignConfig before the signer info and block checks read it.
        checkInputFile();
        checkOutputFile();
        checkResignConfig();
        checkUsername();
        checkPassword();
        loadReSignConfig();
        checkSignerInfos();
        checkOptionalBlocks();
        checkSignAlignment();
    }

    /**
     * 检查resignconfig
     */
    private void checkResignConfig() throws MissingParamsException {
        if (!signParams.containsKey("resignconfig")) {
            throw new MissingParamsException("Missing parameter: resignconfig");
        }
    }

    /**
     * 读取重签名配置文件
     */
    private void loadReSignConfig() throws InvalidParamsException {
        String configFile = signParams.get("resignconfig");
        Gson gson = new Gson();
        try (Reader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
            ReSignConfig config = gson.fromJson(reader, ReSignConfig.class);
            // Gson returns null when the file holds no JSON value, such as an empty file, so that
            // case gets its own message.
            if (config == null) {
                throw new InvalidParamsException("Invalid file: " + configFile + " content is null, please check input resgin config file");
            }
            reSignConfig = config;
        } catch (IOException e) {
            throw new InvalidParamsException("Invalid file: " + configFile + " is not readable.", e);
        } catch (JsonSyntaxException e) {
            throw new InvalidParamsException("Invalid json file: " + configFile + " is invalid JSON file.", e);
        }
    }

    /**
     * 检查signerInfo
     */
    private void checkSignerInfos() throws InvalidParamsException {
        List<ReSignerInfo> signerInfo = reSignConfig.getSignerInfo();
        // At least one signer info is required, and each one must have a non-empty keyId and
        // sigAlg.
        if (signerInfo == null || signerInfo.size() == 0) {
            throw new InvalidParamsException("Invalid parameter: Invalid resgin config file, lost signer info in resignconfig");
        }
        for (ReSignerInfo reSignerInfo : signerInfo) {
            if (!reSignerInfo.isValid()) {
                throw new InvalidParamsException("Invalid parameter: invalid signer info: " + reSignerInfo);
            }
        }
    }

    /**
     * 校验可选签名块是否合法
     */
    private void checkOptionalBlocks() throws InvalidParamsException {
        // Rules, checked per block in list order: the list is non-empty, each type is in the
        // allowed set, no type repeats, the declared length equals the content size, and one block
        // is the profile block. E.g. two blocks of the same type fail when blockIds.add returns
        // false on the second.
        List<OptionalBlock> optionalBlocks = reSignConfig.getOptionalBlocks();
        if (optionalBlocks == null || optionalBlocks.size() == 0) {
            LOGGER.error("Check ReSign Config failed, lost profile block, block id: {}",
                    HapUtils.PROFILE_BLOCK_ID);
            throw new InvalidParamsException("Invalid parameter: lost profile in resignconfig");
        }
        boolean isProfileBlockExists = false;
        Set<Integer> blockIds = new HashSet<>(optionalBlocks.size());
        for (OptionalBlock optionalBlock : optionalBlocks) {
            int blockId = optionalBlock.getType();
            if (!HapUtils.HAP_SIGNATURE_OPTIONAL_BLOCK_IDS.contains(blockId)) {
                LOGGER.error("Check ReSign Config failed, invalid block id: 0x{}",
                        Long.toHexString(blockId));
                throw new InvalidParamsException("Invalid parameter: invalid block id");
            }
            if (!blockIds.add(blockId)) {
                LOGGER.error("Check ReSign Config failed, duplicate block id: 0x{}",
                        Long.toHexString(blockId));
                throw new InvalidParamsException("Invalid parameter: duplicate block id");
            }
            // E.g. a block declaring length 10 with 8 content bytes is rejected.
            if (optionalBlock.getLength() != optionalBlock.getContent().length) {
                LOGGER.error("Check ReSign Config failed, block length miss match, block id: 0x{}, " +
                                "except length: {}, actual length: {}",
                        Long.toHexString(blockId), optionalBlock.getLength(), optionalBlock.getContent().length);
                throw new InvalidParamsException("Invalid parameter: block length miss match");
            }

            if (blockId == HapUtils.PROFILE_BLOCK_ID) {
                isProfileBlockExists = true;
            }
        }
        // Checked after the loop, so a list of valid blocks that lacks the profile type is still
        // rejected.
        if (!isProfileBlockExists) {
            LOGGER.error("Check ReSign Config failed, profile block not found, block id: {}",
                    HapUtils.PROFILE_BLOCK_ID);
            throw new InvalidParamsException("Invalid parameter:  profile block not found");
        }
    }

    @Override
    protected void loadOptionalBlocks() {
        // Runs after checkOptionalBlocks, so the list is non-null and every block has passed
        // validation; blocks are converted in config order.
        for (OptionalBlock optionalBlock : reSignConfig.getOptionalBlocks()) {
            optionalBlocks.add(optionalBlock.toSigningBlock());
        }
    }

    @Override
    public X509CRL getCrl() {
        return null;
    }

    @Override
    public SignerConfig createV2SignerConfigs(List<X509Certificate> certificates, X509CRL crl) {
        SignerConfig signerConfig = new RemoteSignerConfig();
        // Only the first signer info is used; checkSignerInfos ensures there is at least one.
        ReSignerInfo reSignerInfo = reSignConfig.getSignerInfo().get(0);
        // The key id is stored under "privatekey" so that fillParameters receives it together with
        // the other sign parameters.
        signParams.put("privatekey", reSignerInfo.getKeyId());
        // The algorithm list holds exactly one entry, mapped from the config's algorithm name.
        signerConfig.setSignatureAlgorithms(new ArrayList<>(1));
        signerConfig.getSignatureAlgorithms().add(ParamProcessUtil.getSignatureAlgorithm(reSignerInfo.getSigAlg()));
        signerConfig.fillParameters(signParams);
        return signerConfig;
    }
}
