package com.huawei.signclient.hap.factory;

import com.huawei.signclient.hap.provider.SignProvider;

/**
 * Hands out the sign provider of a sign mode.
 */
public interface IProviderFactory {
    /**
     * A new sign provider.
     *
     * @return sign provider
     */
    SignProvider getSignProvider();
}
