/*
 * Holds one signer config entry's eight string settings, read through getters and checked by
 * enforceValid; this class has no setters.
 */
package com.huawei.provision.signer;

/**
 * One entry of the signer configs: where the sign service is and how its answer is checked.
 */
public class SignerConfig {
    private String url;

    private String rootCert;

    private String signAlg;

    private String subjectName;

    private String encryptPk;

    private String encryptAlg;

    private String encryptTransformation;

    private String p7Provider;

    public String getUrl() {
        return url;
    }

    public String getRootCert() {
        return rootCert;
    }

    public String getSignAlg() {
        return signAlg;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getEncryptPk() {
        return encryptPk;
    }

    public String getEncryptAlg() {
        return encryptAlg;
    }

    public String getEncryptTransformation() {
        return encryptTransformation;
    }

    public String getP7Provider() {
        return p7Provider;
    }

    /**
     * Check that the config is present and that each of its fields is set.
     *
     * @param config signer config, may be null
     * @throws SignerConfigException naming the first missing field
     */
    public static void enforceValid(SignerConfig config) throws SignerConfigException {
        if (config == null) {
            throw new SignerConfigException("Signer config not found for the sign type!");
        }
        // Name and value pairs are checked in this order, so the first missing field is the one
        // named. For example, with url set and rootCert empty, the message is "Require rootCert in
        // signer config!".
        String[][] fields = {{"url", config.url}, {"rootCert", config.rootCert}, {"signAlg", config.signAlg},
            {"subjectName", config.subjectName}, {"encryptPk", config.encryptPk}, {"encryptAlg", config.encryptAlg},
            {"encryptTransformation", config.encryptTransformation}, {"p7Provider", config.p7Provider}};
        for (String[] field : fields) {
            // An empty string counts as missing, just like null.
            if (field[1] == null || field[1].isEmpty()) {
                throw new SignerConfigException("Require " + field[0] + " in signer config!");
            }
        }
    }
}
