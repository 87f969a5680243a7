package com.huawei.signclient.hap.api;

/**
 * this is interface for resign server
 */
public interface ResignServer {

    /**
     * get the signature from resign server
     *
     * @param data the data that need to be sign
     * @param signatureAlg sign algorithm
     * @return signature of data
     */
    String getSignature(byte[] data, String signatureAlg);
}
