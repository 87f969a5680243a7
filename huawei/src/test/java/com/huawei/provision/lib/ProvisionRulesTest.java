/*
 * Unit checks of the chain, CRL, signature and provision-content rules. They use the stub CA's
 * certificates and CRL from test resources and call the library directly, with no process or
 * server.
 */
package com.huawei.provision.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.TestSupport;
import com.huawei.provision.lib.model.Provision;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The checks that signing and verifying rest on.
 */
class ProvisionRulesTest {
    @Test
    void chainCrlAndSignatureChecks() throws Exception {
        X509Certificate root = TestSupport.stubCert("root");
        X509Certificate signer = TestSupport.stubCert("ec-signer");
        X509CRL crl = Utils.generateCrl(Utils.readFully(getClass().getClassLoader()
            .getResourceAsStream("ca/ca-crl.pem")));
        // The chain list holds only certificates below the given root; a list that starts with the
        // root itself is rejected.
        VerifierUtils.verifyCertChain(List.of(signer), root);
        // The CRL passes only when its issuer is among the listed certificates: with the signer
        // and root it passes, and with the signer alone it fails.
        VerifierUtils.verifyCrl(List.of(signer, root), crl);
        assertThrows(ProvisionVerifyException.class,
            () -> VerifierUtils.verifyCertChain(List.of(root, signer), root));
        assertTrue(assertThrows(ProvisionVerifyException.class, () -> VerifierUtils.verifyCrl(List.of(signer), crl))
            .getMessage().startsWith("CRL issuer not in certificate chain"));
        // A fixed short signature over a one-byte message can't match the signer's key, so the
        // exact mismatch message is expected.
        assertEquals("Signature not matched!", assertThrows(ProvisionVerifyException.class,
            () -> VerifierUtils.verifySignature(signer, new byte[] {48, 6, 2, 1, 1, 2, 1, 1}, new byte[] {1},
                "SHA256withECDSA")).getMessage());
    }

    @Test
    void provisionContentRules() throws Exception {
        String valid = "{\"version-name\":\"1.0.0\",\"version-code\":1,\"uuid\":\"u\",\"type\":\"debug\","
            + "\"bundle-info\":{\"developer-id\":\"d\",\"development-certificate\":\"c\",\"bundle-name\":\"b\","
            + "\"app-feature\":\"hos_normal_app\"},\"validity\":{\"not-before\":1,\"not-after\":2},"
            + "\"debug-info\":{\"device-id-type\":\"udid\",\"device-ids\":[\"x\"]},\"issuer\":\"i\"}";
        // Each row holds the text to find, its replacement and the expected start of the message.
        // Equal not-before and not-after values, both 1, fail, so notBefore must be strictly
        // earlier.
        String[][] faults = {{"\"not-after\":2", "\"not-after\":1", "Require notBefore earlier than notAfter"},
            {"\"device-id-type\":\"udid\"", "\"device-id-type\":\"imei\"", "Require device id type be [sn, udid]"}};
        Provision.enforceValid(Utils.GSON.fromJson(valid, Provision.class));
        for (String[] fault : faults) {
            Provision provision = Utils.GSON.fromJson(valid.replace(fault[0], fault[1]), Provision.class);
            // The expected message also serves as the assertion message, which names the row that
            // failed.
            assertTrue(assertThrows(ProvisionFormatException.class, () -> Provision.enforceValid(provision))
                .getMessage().startsWith(fault[2]), fault[2]);
        }
    }
}
