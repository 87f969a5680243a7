/*
 * Holds a resign configuration that the reader writes as JSON and the provider parses back with
 * Gson, with field names as the JSON keys. All four lists start null. Setters store the list
 * reference they are given, while addOptionalBlock creates its list on first use.
 */
package com.huawei.signclient.hap.resign;

import java.util.ArrayList;
import java.util.List;

/**
 * 重签名配置文件的实体类
 */
public class ReSignConfig {

    /**
     * 可选的数据块
     */
    private List<OptionalBlock> optionalBlocks;

    /**
     * 证书链
     */
    private List<String> certChain;

    /**
     * 证书撤销列表
     */
    private List<String> crls;

    /**
     * 签名信息
     */
    private List<ReSignerInfo> signerInfo;

    public List<OptionalBlock> getOptionalBlocks() {
        return optionalBlocks;
    }

    public void setOptionalBlocks(List<OptionalBlock> optionalBlocks) {
        this.optionalBlocks = optionalBlocks;
    }

    /**
     * 添加可选的数据块
     *
     * @param optionalBlock 可选的数据块
     */
    public void addOptionalBlock(OptionalBlock optionalBlock) {
        // Created lazily so a block can be added before any list was set; a list given to
        // setOptionalBlocks is appended to directly.
        if (optionalBlocks == null) {
            optionalBlocks = new ArrayList<>();
        }
        optionalBlocks.add(optionalBlock);
    }

    public List<ReSignerInfo> getSignerInfo() {
        return signerInfo;
    }

    public void setSignerInfo(List<ReSignerInfo> signerInfo) {
        this.signerInfo = signerInfo;
    }


    public List<String> getCertChain() {
        return certChain;
    }

    public void setCertChain(List<String> certChain) {
        this.certChain = certChain;
    }

    public List<String> getCrls() {
        return crls;
    }

    public void setCrls(List<String> crls) {
        this.crls = crls;
    }

}
