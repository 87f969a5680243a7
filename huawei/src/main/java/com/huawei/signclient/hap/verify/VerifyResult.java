/*
 * Holds a final status triple plus four payload fields that VerifyHap fills through the setters
 * only after every check passes; on any failure the payload fields stay null. The RET_ codes run
 * from 0 to 5, one for each step at which verification can stop.
 */
package com.huawei.signclient.hap.verify;

import com.huawei.signclient.hap.entity.SigningBlock;

import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Store;

/**
 * Result of verifying a signed HAP; on success it holds what the signing block carries.
 */
public class VerifyResult {
    /**
     * The HAP passed.
     */
    public static final int RET_SUCCESS = 0;

    /**
     * The file can't be read or is no zip.
     */
    public static final int RET_FILE_ERROR = 1;

    /**
     * The HAP has no signing block or no signature block.
     */
    public static final int RET_UNSIGNED_ERROR = 2;

    /**
     * The HAP's digest does not match the signed one.
     */
    public static final int RET_DIGEST_ERROR = 3;

    /**
     * The CMS signature is broken or does not match.
     */
    public static final int RET_SIGNATURE_ERROR = 4;

    /**
     * The certificate chain is broken.
     */
    public static final int RET_CERTIFICATE_ERROR = 5;

    /**
     * Set by VerifyHap together with the code; it is true only alongside RET_SUCCESS.
     */
    private final boolean isVerifySuccess;

    private final int code;

    private final String message;

    /**
     * Blocks of the signing block other than the signature block, in file order.
     */
    private List<SigningBlock> optionalBlocks;

    /**
     * The chain ordered from the first signer's certificate upward, as VerifyHap built it.
     */
    private List<X509Certificate> certificates;

    /**
     * Every signer of the CMS data, each one already verified.
     */
    private List<SignerInformation> signerInfos;

    /**
     * The raw CMS certificate store, for lookups such as finding a signer's certificate by its id.
     */
    private Store<X509CertificateHolder> certificateHolderStore;

    /**
     * Constructor.
     *
     * @param isVerifySuccess whether the HAP passed
     * @param code one of the RET_ codes
     * @param message what was found
     */
    public VerifyResult(boolean isVerifySuccess, int code, String message) {
        this.isVerifySuccess = isVerifySuccess;
        this.code = code;
        this.message = message;
    }

    public boolean isVerifySuccess() {
        return isVerifySuccess;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<SigningBlock> getOptionalBlocks() {
        return optionalBlocks;
    }

    /**
     * Stores the given list itself, so later changes to that list show through the getter.
     */
    public void setOptionalBlocks(List<SigningBlock> optionalBlocks) {
        this.optionalBlocks = optionalBlocks;
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<X509Certificate> certificates) {
        this.certificates = certificates;
    }

    public List<SignerInformation> getSignerInfos() {
        return signerInfos;
    }

    public void setSignerInfos(List<SignerInformation> signerInfos) {
        this.signerInfos = signerInfos;
    }

    public Store<X509CertificateHolder> getCertificateHolderStore() {
        return certificateHolderStore;
    }

    public void setCertificateHolderStore(Store<X509CertificateHolder> certificateHolderStore) {
        this.certificateHolderStore = certificateHolderStore;
    }
}
