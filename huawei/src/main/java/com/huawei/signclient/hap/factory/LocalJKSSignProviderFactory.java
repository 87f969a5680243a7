/*
 * Creates a new LocalJKSSignProvider on every call, so each signing run starts with empty
 * parameter maps and no optional blocks.
 */
package com.huawei.signclient.hap.factory;

import com.huawei.signclient.hap.provider.LocalJKSSignProvider;
import com.huawei.signclient.hap.provider.SignProvider;

/**
 * Hands out providers that sign with a local JKS keystore.
 */
public class LocalJKSSignProviderFactory implements IProviderFactory {
    @Override
    public SignProvider getSignProvider() {
        return new LocalJKSSignProvider();
    }
}
