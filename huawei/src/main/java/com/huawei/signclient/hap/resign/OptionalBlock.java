/*
 * Holds one optional block taken from a signing block, keeping its type, length and content, and
 * turns it back into a SigningBlock when a new signing block is written.
 */
package com.huawei.signclient.hap.resign;

import com.huawei.signclient.hap.entity.SigningBlock;

/**
 * 重签名配置文件中的可选数据块
 */
public class OptionalBlock {
    private int type;

    private int length;

    private byte[] content;

    /**
     * Constructor.
     *
     * @param signingBlock block read from a signed HAP
     */
    public OptionalBlock(SigningBlock signingBlock) {
        this.type = signingBlock.getType();
        this.length = signingBlock.getLength();
        this.content = signingBlock.getValue();
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * The block as it goes into a signing block.
     *
     * @return signing block
     */
    public SigningBlock toSigningBlock() {
        // Only type and content are passed on; the stored length is not used here.
        return new SigningBlock(type, content);
    }
}
