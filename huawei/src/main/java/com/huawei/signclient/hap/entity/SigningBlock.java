/*
 * Immutable pair of a block type and its content bytes. The length is taken from the content at
 * construction, and the content is copied on the way in and out, so no caller can change the
 * stored bytes.
 */
package com.huawei.signclient.hap.entity;

/**
 * One block of a HAP's signing block: its type and content.
 */
public class SigningBlock {
    private final int type;

    private final int length;

    private final byte[] value;

    /**
     * Constructor.
     *
     * @param type block type
     * @param value block content
     */
    public SigningBlock(int type, byte[] value) {
        this.type = type;
        // The length is fixed here from the given array. A null value throws NullPointerException.
        this.length = value.length;
        this.value = value.clone();
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return value.clone();
    }
}
