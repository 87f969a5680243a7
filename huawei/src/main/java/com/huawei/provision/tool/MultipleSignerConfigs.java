/*
 * Loads a JSON document holding three signer configurations (release, debug and development) and
 * returns the one that matches a sign-type string. The JSON comes from a caller-supplied file, or
 * from a bundled classpath resource when no file is given. getSpecificConfig parses the whole
 * document on every call and then selects a field. Read and format failures surface as
 * SignerConfigException, while an unknown sign type throws IllegalArgumentException, so callers
 * can check isSignTypeValid first.
 */
package com.huawei.provision.tool;

import com.google.gson.JsonSyntaxException;
import com.huawei.provision.lib.Utils;
import com.huawei.provision.signer.SignerConfig;
import com.huawei.provision.signer.SignerConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MultipleSignerConfigs {

    public static final String SIGN_TYPE_RELEASE = "release";
    public static final String SIGN_TYPE_DEBUG = "debug";
    public static final String SIGN_TYPE_DEVELOPMENT = "development";

    private SignerConfig signConfigRelease;
    private SignerConfig signConfigDebug;
    private SignerConfig signConfigDevelopment;

    public SignerConfig getSignConfigRelease() {
        return signConfigRelease;
    }

    public void setSignConfigRelease(SignerConfig signConfigRelease) {
        this.signConfigRelease = signConfigRelease;
    }

    public SignerConfig getSignConfigDebug() {
        return signConfigDebug;
    }

    public void setSignConfigDebug(SignerConfig signConfigDebug) {
        this.signConfigDebug = signConfigDebug;
    }

    public SignerConfig getSignConfigDevelopment() {
        return signConfigDevelopment;
    }

    public void setSignConfigDevelopment(SignerConfig signConfigDevelopment) {
        this.signConfigDevelopment = signConfigDevelopment;
    }

    /**
     * A null file selects the bundled "defaultSignConfigs.json". Each read or parse failure is
     * rethrown as SignerConfigException, and the stream is closed in finally whether parsing
     * succeeds or fails.
     */
    private static MultipleSignerConfigs getCustomConfigOrDefault(File config) throws SignerConfigException {
        InputStream is = null;
        try {
            if (config == null) {
                is = MultipleSignerConfigs.class.getClassLoader()
                        .getResourceAsStream("defaultSignConfigs.json");
            } else {
                is = new FileInputStream(config);
            }
            // getResourceAsStream returns null when the resource is absent, whereas
            // FileInputStream throws instead, so only the default path reaches this check.
            if (is == null) {
                throw new SignerConfigException("DefaultConfig not found!");
            }
            // Bytes are decoded as UTF-8 whatever the platform charset is. Any of the three keys
            // missing from the JSON leaves that field null.
            return Utils.GSON.fromJson(new String(Utils.readFully(is), StandardCharsets.UTF_8), MultipleSignerConfigs.class);
        } catch (FileNotFoundException ignore) {
            throw new SignerConfigException("Failed to find config file!");
        } catch (IOException e) {
            throw new SignerConfigException("Failed to read config file: " + e.getMessage());
        } catch (JsonSyntaxException e) {
            throw new SignerConfigException("Bad config format: " + e.getMessage());
        } finally {
            Utils.closeQuietly(is);
        }
    }

    public static SignerConfig getSpecificConfig(File configsFile, String signType) throws SignerConfigException {
        MultipleSignerConfigs configs = getCustomConfigOrDefault(configsFile);
        // A null signType throws NullPointerException from the string switch. The returned config
        // can be null if the matching key was absent from the JSON.
        switch (signType) {
            case SIGN_TYPE_DEVELOPMENT:
                return configs.signConfigDevelopment;
            case SIGN_TYPE_DEBUG:
                return configs.signConfigDebug;
            case SIGN_TYPE_RELEASE:
                return configs.signConfigRelease;
            default:
                throw new IllegalArgumentException("Unknown sign type: " + signType);
        }
    }

    /**
     * Calling equals on the constants makes a null type return false instead of throwing.
     */
    public static boolean isSignTypeValid(String type) {
        return SIGN_TYPE_RELEASE.equals(type)
                || SIGN_TYPE_DEBUG.equals(type)
                || SIGN_TYPE_DEVELOPMENT.equals(type);
    }

}
