/*
 * Creates a new RemoteSignProvider on every call; each provider keeps the parameters of its own
 * run in its own fields.
 */
package com.huawei.signclient.hap.factory;

import com.huawei.signclient.hap.provider.RemoteSignProvider;
import com.huawei.signclient.hap.provider.SignProvider;

/**
 * Hands out providers that sign through the sign server.
 */
public class RemoteSignProviderFactory implements IProviderFactory {
    @Override
    public SignProvider getSignProvider() {
        return new RemoteSignProvider();
    }
}
