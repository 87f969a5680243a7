/*
 * Carries three byte arrays and copies them on the way in and on every read, so neither the
 * caller's arrays nor the returned ones can alter the stored data.
 */
package com.huawei.provision.lib.model;

/**
 * Generate P7B bytes.
 *
 */
public class GenerateP7bRequireBytesInfo {
    private byte[] content;
    private byte[] signedData;
    private byte[] authenticatedUnsignedData;

    /**
     * Generate P7b require bytes info.
     *
     * @param content content
     * @param signedData signedData
     * @param authenticatedUnsignedData authenticatedUnsignedData
     */
    public GenerateP7bRequireBytesInfo(byte[] content, byte[] signedData, byte[] authenticatedUnsignedData) {
        // A null argument fails here with a NullPointerException from clone.
        this.content = content.clone();
        this.signedData = signedData.clone();
        this.authenticatedUnsignedData = authenticatedUnsignedData.clone();
    }

    public byte[] getContent() {
        return content.clone();
    }

    public byte[] getSignedData() {
        return signedData.clone();
    }

    public byte[] getAuthenticatedUnsignedData() {
        return authenticatedUnsignedData.clone();
    }
}
