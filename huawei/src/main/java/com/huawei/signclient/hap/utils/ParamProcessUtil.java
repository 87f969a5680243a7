/*
 * Static helpers for the command line: looking up the value after a -name flag in the argument
 * array, turning a field list into a set, deleting a file tree, and mapping algorithm names to
 * SignatureAlgorithm constants.
 */
package com.huawei.signclient.hap.utils;

import com.huawei.signclient.hap.sign.SignatureAlgorithm;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParamProcessUtil {
    private static final Logger LOGGER = LogManager.getLogger(ParamProcessUtil.class);

    /**
     * Checks only even positions, so args must alternate -name and value. For example,
     * {"-mode","remote","-inFile","a.hap"} with "mode" returns "remote". A flag at an odd index, a
     * flag with no following value, or no match gives "", and the first match wins when a name
     * repeats.
     */
    public static String getParamFromArgs(String[] args, String paramField) {
        for (int i = 0; i < args.length; i = i + 2) {
            if (args[i].startsWith("-") && args[i].substring(1).equals(paramField) && i + 1 < args.length) {
                return args[i + 1];
            }
        }

        return "";
    }

    /**
     * Duplicates collapse, so {"a","a","b"} gives a two-element set.
     */
    public static Set<String> initParamField(String[] paramFields) {
        return new HashSet<>(Arrays.asList(paramFields));
    }

    /**
     * Deletes depth-first, so a directory is already emptied when its own delete runs. A null
     * listFiles result skips the children, and a failed delete is only logged.
     */
    public static void delDir(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delDir(child);
                }
            }
        }
        boolean isDeleteSuccess = file.delete();
        if (!isDeleteSuccess) {
            LOGGER.error("file can not delete success");
        }
    }

    /**
     * Matching ignores case. Each /PSS name and its RSAANDMGF1 spelling map to the same constant,
     * so SHA384withRSAANDMGF1 and sha384withrsa/pss both give RSA_PSS_WITH_SHA384. Any other
     * value, including null, falls through to IllegalArgumentException.
     */
    public static SignatureAlgorithm getSignatureAlgorithm(String signatureAlgorithm) {
        if ("SHA256withECDSA".equalsIgnoreCase(signatureAlgorithm)) {
            return SignatureAlgorithm.ECDSA_WITH_SHA256;
        } else if ("SHA384withECDSA".equalsIgnoreCase(signatureAlgorithm)) {
            return SignatureAlgorithm.ECDSA_WITH_SHA384;
        } else if ("SHA512withECDSA".equalsIgnoreCase(signatureAlgorithm)) {
            return SignatureAlgorithm.ECDSA_WITH_SHA512;
        } else if ("SHA256withRSA/PSS".equalsIgnoreCase(signatureAlgorithm)) {
            return SignatureAlgorithm.RSA_PSS_WITH_SHA256;
        } else if ("SHA384withRSA/PSS".equalsIgnoreCase(signatureAlgorithm)) {
            return SignatureAlgorithm.RSA_PSS_WITH_SHA384;
        } else if ("SHA512withRSA/PSS".equalsIgnoreCase(signatureAlgorithm)) {
            return SignatureAlgorithm.RSA_PSS_WITH_SHA512;
        } else if ("SHA256withRSAANDMGF1".equalsIgnoreCase(signatureAlgorithm)) {
            return SignatureAlgorithm.RSA_PSS_WITH_SHA256;
        } else if ("SHA384withRSAANDMGF1".equalsIgnoreCase(signatureAlgorithm)) {
            return SignatureAlgorithm.RSA_PSS_WITH_SHA384;
        } else if ("SHA512withRSAANDMGF1".equalsIgnoreCase(signatureAlgorithm)) {
            return SignatureAlgorithm.RSA_PSS_WITH_SHA512;
        } else {
            throw new IllegalArgumentException("Unsupported signature algorithm: " + signatureAlgorithm);
        }
    }
}
