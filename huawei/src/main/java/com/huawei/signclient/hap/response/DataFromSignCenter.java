/*
 * Holds the sign server's answer through getters only; getData is null when no data was filled in,
 * and each Data field is a string left for the caller to decode.
 */
package com.huawei.signclient.hap.response;

import java.util.List;

/**
 * The sign server's answer; it holds the data when the server signed.
 */
public class DataFromSignCenter {
    private Data data;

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
