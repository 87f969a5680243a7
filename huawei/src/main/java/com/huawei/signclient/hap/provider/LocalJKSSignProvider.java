/*
 * Adds the keystore sign mode to SignProvider: checkParams runs the shared checks and then also
 * requires keystore, keystorepasswd, privatekey, keyaliaspasswd and certpath, while
 * createV2SignerConfigs builds the shared config and hands it to a LocalJKSSignerConfig.
 */
package com.huawei.signclient.hap.provider;

import com.huawei.signclient.hap.config.LocalJKSSignerConfig;
import com.huawei.signclient.hap.config.SignerConfig;
import com.huawei.signclient.hap.exception.InvalidParamsException;
import com.huawei.signclient.hap.exception.MissingParamsException;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Signs with a key of a local JKS keystore.
 */
public class LocalJKSSignProvider extends SignProvider {
    @Override
    public void checkParams(String[] params) throws MissingParamsException, InvalidParamsException,
            NumberFormatException {
        // Must come first: it fills signParams, which checkRequired below reads, so called later
        // every name would count as missing.
        super.checkParams(params);
        for (String paramName : new String[] {"keystore", "keystorepasswd", "privatekey", "keyaliaspasswd",
            "certpath"}) {
            checkRequired(paramName);
        }
    }

    @Override
    public SignerConfig createV2SignerConfigs(List<X509Certificate> certificates, X509CRL crl) {
        return new LocalJKSSignerConfig(super.createV2SignerConfigs(certificates, crl));
    }
}
