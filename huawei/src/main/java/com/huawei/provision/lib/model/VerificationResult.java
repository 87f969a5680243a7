/*
 * Outcome holder filled by the provision verifiers: the pass flag, a message and the decoded
 * Provision, serializable by Gson with the flag under a hyphenated key.
 */
package com.huawei.provision.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * Result of verifying a signed provision. The content is set only when verification passed.
 */
public class VerificationResult {
    /**
     * Defaults to false, so a result whose flag was never set counts as failed.
     */
    @SerializedName("verified-passed")
    private boolean verifiedPassed;

    /**
     * "OK" on success, or the cause on failure, as ProvisionVerifierBcImpl sets it.
     */
    private String message;

    private Provision content;

    public boolean isVerifiedPassed() {
        return verifiedPassed;
    }

    public void setVerifiedPassed(boolean verifiedPassed) {
        this.verifiedPassed = verifiedPassed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Provision getContent() {
        return content;
    }

    public void setContent(Provision content) {
        this.content = content;
    }
}
