package com.huawei.signclient.hap.response;

import java.util.List;

/**
 * The sign server's answer: a message and, when it signed, the data.
 */
public class DataFromSignCenter {
    private String message;

    private Data data;

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    /**
     * Signature, certificate chain (signer first) and CRL, each in URL-safe Base64.
     */
    public static class Data {
        private String signedData;

        private List<String> certchain;

        private String crl;

        public String getSignedData() {
            return signedData;
        }

        public List<String> getCertchain() {
            return certchain;
        }

        public String getCrl() {
            return crl;
        }
    }
}
