/*
 * Tests the provisioning command-line tool and library on a p7b whose signature is produced
 * outside the generator. makeP7b runs once: it builds provisioning content, derives authenticated
 * attribute bytes from the content's SHA-256, signs those bytes with the ec-signer key, and writes
 * the assembled p7b to the shared temporary directory. The tests then run help and version, run
 * verify with several output options, and tamper with the file or swap the root certificate. Each
 * check is repeated for the SUN and BC providers, through both the tool and the factory
 * interfaces.
 */
package com.huawei.provision.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.TestSupport;
import com.huawei.provision.lib.IProvisionGenerator;
import com.huawei.provision.lib.ProvisionFactory;
import com.huawei.provision.lib.SignedProvisionGenerator;
import com.huawei.provision.lib.Utils;
import com.huawei.provision.lib.appgallery.AppGalleryDebugProvisionContentGenerator;
import com.huawei.provision.lib.model.GenerateP7bRequireBytesInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ProvisionSignerTool's help, version and verify, on a p7b made with a signature made elsewhere.
 */
class ProvisionVerifyTest {
    /**
     * Static, so JUnit creates one directory for the whole class and makeP7b can write into it
     * before any test runs; every file written here outlives the individual tests.
     */
    @TempDir
    static Path dir;

    static X509Certificate root;

    static X509Certificate signer;

    static byte[] content;

    static String p7b;

    /**
     * Builds the p7b once for every test. The content, attributes and certificates set here are
     * the values the verify tests later look for in the output: UDID-1, com.example.demo, perm.A,
     * com.example.pkg and the two certificates.
     */
    @BeforeAll
    static void makeP7b() throws Exception {
        root = TestSupport.stubCert("root");
        signer = TestSupport.stubCert("ec-signer");
        content = new AppGalleryDebugProvisionContentGenerator().setUdidOfDevices(Arrays.asList("UDID-1"))
            .setDevelopmentCertificate(signer).setDistributionCertificate(root).setBundleName("com.example.demo")
            .setDeveloperId("dev-1").setPackageName("com.example.pkg").setPackageCert("pkg-cert")
            .setRestrictedPermissions(Arrays.asList("perm.A")).setValidity(System.currentTimeMillis(), 1,
                TimeUnit.DAYS).generate();
        // The signature covers these attribute bytes, which are derived from the content digest,
        // and not the content itself. That is why sign is called on attributes rather than on
        // content.
        byte[] attributes = SignedProvisionGenerator.getAuthenticatedUnsignedData(Utils.sha256(content));
        byte[] bytes = new SignedProvisionGenerator().setContent(content).setAuthenticatedUnsignedData(attributes)
            .setDigestAlgorithmName("SHA-256").setSignAlgorithmName("SHA256withECDSA")
            .setSignedData(sign(attributes)).setCertificates(Arrays.asList(signer, root)).generate(true, root);
        p7b = write("in.p7b", bytes);
    }

    /**
     * Signs with the ec-signer key using SHA256withECDSA, the same algorithm name passed to the
     * generator as the sign algorithm.
     */
    static byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(TestSupport.stubKey("ec-signer"));
        signature.update(data);
        return signature.sign();
    }

    static String write(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data).toString();
    }

    /**
     * Writes a JSON config holding the root certificate as Base64 DER and the provider name. The
     * file is named after the provider, so a second call with the same provider overwrites it;
     * each config is read straight away by the verify call it is passed to.
     */
    static String verifyConfig(X509Certificate rootCert, String provider) throws Exception {
        return write("verify-" + provider + ".json", ("{\"rootCert\":\"" + Base64.getEncoder().encodeToString(
            rootCert.getEncoded()) + "\",\"p7Provider\":\"" + provider + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject readResult(String file) throws Exception {
        return JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject();
    }

    @Test
    void helpAndVersion() throws Exception {
        // An empty argument list and the three help spellings must all print the same top-level
        // usage. The args are passed as the failure message so a failing case can be identified.
        for (String[] args : new String[][] {{}, {"--help"}, {"-h"}, {"help"}}) {
            assertTrue(run(args).startsWith("Usage: ProvisionSignerTool <command>"), Arrays.toString(args));
        }
        assertTrue(run("sign", "--help").startsWith("Usage: ProvisionSignerTool sign"));
        assertTrue(run("verify", "--help").startsWith("Usage: ProvisionSignerTool verify"));
        // trim ignores surrounding whitespace, such as a trailing line break after the printed
        // version.
        assertEquals(ProvisionSignerTool.VERSION, run("--version").trim());
        assertEquals(ProvisionSignerTool.VERSION, run("version").trim());
        assertTrue(run("foo").contains("Unsupported command: foo"));
    }

    static String run(String... args) throws Exception {
        return TestSupport.run("provision", ProvisionSignerTool.class, args).out;
    }

    @Test
    void verifyWritesTheResultAndPrintsTheNamedPart() throws Exception {
        String config = verifyConfig(root, "SUN");
        String result = dir.resolve("all.json").toString();
        // With --out_all, the full result goes to the file while the printed text includes the
        // UDID, the quoted bundle name and the development (signer) certificate as PEM.
        String out = run("verify", "--in", p7b, "--out_all", result, "--config", config);
        assertTrue(out.contains("UDID-1") && out.contains("\"com.example.demo\"")
            && out.contains(Utils.GSON.toJson(Utils.generateCertificateInCer(signer))), out);
        assertTrue(readResult(result).get("verified-passed").getAsBoolean());
        // Each single-part option still takes the result path, and the check is on what is
        // printed. Note that --out_certification is expected to show the root (distribution)
        // certificate, not the signer.
        String[][] parts = {{"--out_permission", "perm.A"}, {"--out_udid", "UDID-1"},
            {"--out_bundleName", "\"com.example.demo\""},
            {"--out_certification", Utils.GSON.toJson(Utils.generateCertificateInCer(root))},
            {"--out_baseAppInfo", "com.example.pkg"}};
        for (String[] part : parts) {
            String printed = run("verify", "--in", p7b, part[0], result, "--config", config);
            assertTrue(printed.contains(part[1]), part[0] + ": " + printed);
        }
    }

    @Test
    void verifyChecksRootAndSignatureWithBothProviders() throws Exception {
        byte[] tampered = Files.readAllBytes(Path.of(p7b));
        // ISO_8859_1 maps each byte to exactly one char, so the string index is the byte offset.
        // Changing the first 'c' of the bundle name to 'C' alters one byte of the signed content.
        int at = new String(tampered, StandardCharsets.ISO_8859_1).indexOf("com.example.demo");
        tampered[at] = 'C';
        String tamperedFile = write("tampered.p7b", tampered);
        String result = dir.resolve("result.json").toString();
        // For each provider, the same result file is overwritten three times: the correct root
        // must pass; the rsa-signer certificate used as root must fail with the chain message; the
        // tampered file must fail with the correct root.
        for (String provider : new String[] {"SUN", "BC"}) {
            ProvisionSignerTool.verify(new String[] {"--in", p7b, "--out_all", result, "--config",
                verifyConfig(root, provider)});
            assertTrue(readResult(result).get("verified-passed").getAsBoolean(), provider);

            ProvisionSignerTool.verify(new String[] {"--in", p7b, "--out", result, "--config",
                verifyConfig(TestSupport.stubCert("rsa-signer"), provider)});
            JsonObject failed = readResult(result);
            assertFalse(failed.get("verified-passed").getAsBoolean(), provider);
            assertTrue(failed.get("message").getAsString().contains("verify certificate chain failed"), provider);

            ProvisionSignerTool.verify(new String[] {"--in", tamperedFile, "--out", result, "--config",
                verifyConfig(root, provider)});
            assertFalse(readResult(result).get("verified-passed").getAsBoolean(), provider);
        }
    }

    @Test
    void verifyRejectsBadOptions() {
        // The input check fires even when an output option is present, and the exact message is
        // asserted.
        Exception noInput = assertThrows(Exception.class,
            () -> ProvisionSignerTool.verify(new String[] {"--out_all", "r.json"}));
        assertEquals("Input file required!", noInput.getMessage());
        Exception unknown = assertThrows(Exception.class,
            () -> ProvisionSignerTool.verify(new String[] {"--in", p7b, "--bogus", "x"}));
        assertTrue(unknown.getMessage().startsWith("Unsupported option: --bogus"));
        // A trailing option with no value is rejected; only the word "required" is checked, not
        // the full message.
        Exception noValue = assertThrows(Exception.class,
            () -> ProvisionSignerTool.verify(new String[] {"--in"}));
        assertTrue(noValue.getMessage().contains("required"));
    }

    @Test
    void factoryGeneratorsAndVerifiersTakeASignatureMadeElsewhere() throws Exception {
        // Repeats the external-signature flow through the factory interfaces rather than the
        // command line. The bytes are built per provider and checked by the same provider's
        // verifier.
        for (String provider : new String[] {ProvisionFactory.PROVIDER_SUN, ProvisionFactory.PROVIDER_BC}) {
            IProvisionGenerator generator = ProvisionFactory.getProvisionGenerator(provider);
            byte[] attributes = generator.getAuthenticatedUnsignedData(Utils.sha256(content));
            byte[] bytes = generator.generateP7b(new GenerateP7bRequireBytesInfo(content, sign(attributes),
                attributes), "SHA-256", "SHA256withECDSA", List.of(signer, root), null);
            assertTrue(ProvisionFactory.getProvisionVerifier(provider).verify(bytes, root).isVerifiedPassed(),
                provider);
            // Even with no root certificate supplied, the verifier returns the parsed content, so
            // the bundle name can still be read.
            assertEquals("com.example.demo", ProvisionFactory.getProvisionVerifier(provider).verify(bytes, null)
                .getContent().getBundleInfo().getBundleName());
        }
    }
}
