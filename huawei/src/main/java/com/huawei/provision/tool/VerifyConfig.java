package com.huawei.provision.tool;

import com.google.gson.JsonSyntaxException;
import com.huawei.provision.lib.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Verify config from a custom config file or defaultVerifyConfig.json
 */
public class VerifyConfig {
    /**
     * Root certificate (base64 encoded)
     */
    String rootCert;

    /**
     * Provider used for verification
     */
    String p7Provider;

    /**
     * Parse verify config from the given file, or from the bundled default when no file is given
     *
     * @param config config file, may be null
     * @return VerifyConfig instance
     * @throws ConfigException if reading or parsing the config failed
     */
    public static VerifyConfig getCustomConfigOrDefault(File config) throws ConfigException {
        // Starts as null so the finally block can close whatever was opened, including nothing.
        InputStream is = null;
        try {
            if (config == null) {
                is = VerifyConfig.class.getClassLoader().getResourceAsStream("defaultVerifyConfig.json");
            } else {
                is = new FileInputStream(config);
            }
            // FileInputStream never returns null, so this triggers only when the bundled default
            // resource is missing.
            if (is == null) {
                throw new ConfigException("DefaultVerifyConfig not found!");
            }
            // For an empty file, Gson returns null instead of throwing, and null is returned to
            // the caller.
            return Utils.GSON.fromJson(new String(Utils.readFully(is), StandardCharsets.UTF_8),
                VerifyConfig.class);
        } catch (FileNotFoundException ignore) {
            throw new ConfigException("Failed to find config file!");
        } catch (IOException e) {
            throw new ConfigException("Failed to read config file: " + e.getMessage());
        } catch (JsonSyntaxException e) {
            throw new ConfigException("Bad config format: " + e.getMessage());
        } finally {
            Utils.closeQuietly(is);
        }
    }
}
