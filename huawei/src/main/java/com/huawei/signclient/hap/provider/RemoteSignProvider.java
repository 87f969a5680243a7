/*
 * Adds the sign-server mode to SignProvider: checkParams requires username, password and
 * privatekey on top of the shared checks, while certpath and crl stay optional.
 * createV2SignerConfigs builds the shared config, then copies its certificates, algorithms, CRLs
 * and sign parameters into a RemoteSignerConfig.
 */
package com.huawei.signclient.hap.provider;

import com.huawei.signclient.hap.config.RemoteSignerConfig;
import com.huawei.signclient.hap.config.SignerConfig;
import com.huawei.signclient.hap.exception.InvalidParamsException;
import com.huawei.signclient.hap.exception.MissingParamsException;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Signs through the sign server; the certificate chain and the CRL come from its answer unless the
 * user names them.
 */
public class RemoteSignProvider extends SignProvider {
    @Override
    public void checkParams(String[] params) throws MissingParamsException, InvalidParamsException,
            NumberFormatException {
        // Fills signParams first; the three checks below read it.
        super.checkParams(params);
        checkUsername();
        checkPassword();
        checkRequired("privatekey");
    }

    @Override
    public SignerConfig createV2SignerConfigs(List<X509Certificate> certificates, X509CRL crl) {
        SignerConfig plainConfig = super.createV2SignerConfigs(certificates, crl);
        RemoteSignerConfig signerConfig = new RemoteSignerConfig();
        signerConfig.setCertificates(plainConfig.getCertificates());
        // getCertificates returns an empty list only when -certpath is absent, so this is true
        // exactly when the user named a chain file.
        signerConfig.setCertificateProvidedByUser(!certificates.isEmpty());
        signerConfig.setSignatureAlgorithms(plainConfig.getSignatureAlgorithms());
        signerConfig.setX509CRLs(plainConfig.getX509CRLs());
        signerConfig.fillParameters(plainConfig.getSignParamMap());
        return signerConfig;
    }
}
