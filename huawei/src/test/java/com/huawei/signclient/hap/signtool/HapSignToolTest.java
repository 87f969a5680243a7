/*
 * Tests HapSignTool's local keystore signing, verification, getSignConfig and binary CMS mode.
 * prepare builds one unsigned HAP, a 700-byte profile, a JKS holding the ec-signer and rsa-signer
 * keys with chains up to root, and a PEM chain file per key. local assembles the sign arguments
 * from those shared files, choosing the PEM file by key name. Signed outputs are checked with
 * verify, unzip, openssl, raw byte offsets found by dataOffset, and deliberate tampering. One test
 * temporarily rewrites ec-signer.pem and restores it in a finally block, because other tests read
 * the same file.
 */
package com.huawei.signclient.hap.signtool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.TestSupport;
import com.huawei.provision.lib.Utils;
import com.huawei.signclient.hap.verify.VerifyHap;
import com.huawei.signclient.hap.verify.VerifyResult;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipFile;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HapSignTool's help, version, local JKS signing, verify and getSignConfig.
 */
class HapSignToolTest {
    @TempDir
    static Path dir;

    static Map<String, byte[]> entries;

    static String hap;

    static String keystore;

    /**
     * A fixed seed gives the same profile bytes on every run. The tamper test finds this exact
     * byte sequence inside the signed file.
     */
    static byte[] profile = new byte[700];

    static String profileFile;

    static X509Certificate root;

    @BeforeAll
    static void prepare() throws Exception {
        hap = dir.resolve("app.hap").toString();
        entries = TestSupport.makeHap(Path.of(hap));
        new Random(2).nextBytes(profile);
        profileFile = Files.write(dir.resolve("profile.p7b"), profile).toString();
        root = TestSupport.stubCert("root");
        KeyStore store = KeyStore.getInstance("JKS");
        // A KeyStore must be loaded before entries can be set; loading from null creates an empty
        // store.
        store.load(null, null);
        for (String name : new String[] {"ec-signer", "rsa-signer"}) {
            // Each alias holds its key with the chain [own certificate, root] under the key
            // password keypass. The store itself is saved under storepw; local passes both
            // passwords.
            store.setKeyEntry(name, TestSupport.stubKey(name), "keypass".toCharArray(),
                new Certificate[] {TestSupport.stubCert(name), root});
            writeChain(name, TestSupport.stubCert(name), root);
        }
        keystore = dir.resolve("keys.jks").toString();
        try (OutputStream out = Files.newOutputStream(Path.of(keystore))) {
            store.store(out, "storepw".toCharArray());
        }
    }

    /**
     * Concatenates the PEM text in the given order, leaf first, and overwrites any earlier file
     * with the same name.
     */
    static String writeChain(String name, X509Certificate... chain) throws Exception {
        StringBuilder pem = new StringBuilder();
        for (X509Certificate certificate : chain) {
            pem.append(Utils.generateCertificateInCer(certificate));
        }
        return Files.writeString(dir.resolve(name + ".pem"), pem).toString();
    }

    /**
     * -certpath is derived from the key name, so key "ec-signer" uses ec-signer.pem written in
     * prepare. Extra arguments such as "-a 4" are appended after the fixed layout.
     */
    static String[] local(String mode, String in, String out, String alg, String key, String... more) {
        String[] args = {"-mode", mode, "-inputFile", in, "-outputFile", out, "-signAlg", alg, "-profile",
            profileFile, "-certpath", dir.resolve(key + ".pem").toString(), "-keystore", keystore,
            "-keystorepasswd", "storepw", "-privatekey", key, "-keyaliaspasswd", "keypass"};
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    static String out(String name) {
        return dir.resolve(name).toString();
    }

    static boolean verify(String file) {
        return HapSignTool.verify(new String[] {"-inputFile", file});
    }

    /**
     * Scans for a ZIP local file header signature whose file name matches. In that 30-byte header,
     * the name length is at offset 26 and the extra-field length at 28; the data starts after the
     * header, name and extra field. For example, a header at 100 with name "b.txt" (5) and extra
     * length 3 gives 100+30+5+3=138. The loop has no bound, so a missing name ends in an
     * IndexOutOfBoundsException.
     */
    static int dataOffset(byte[] signed, String name) {
        ByteBuffer buffer = ByteBuffer.wrap(signed).order(ByteOrder.LITTLE_ENDIAN);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; ; i++) {
            if (buffer.getInt(i) == 0x04034b50 && Arrays.equals(nameBytes, Arrays.copyOfRange(signed, i + 30,
                i + 30 + nameBytes.length))) {
                return i + 30 + (buffer.getShort(i + 26) & 0xffff) + (buffer.getShort(i + 28) & 0xffff);
            }
        }
    }

    @Test
    void helpAndVersion() throws Exception {
        for (String[] args : new String[][] {{}, {"--help"}, {"-h"}, {"help"}}) {
            TestSupport.Result result = TestSupport.run("hap", HapSignTool.class, args);
            assertTrue(result.out.startsWith("Usage: HapSignTool <command>"), Arrays.toString(args));
            // Only the help command exits 0; no arguments, --help and -h print the same usage but
            // exit 1.
            assertEquals(args.length == 1 && args[0].equals("help") ? 0 : 1, result.exit);
        }
        TestSupport.Result version = TestSupport.run("hap", HapSignTool.class, "--version");
        assertEquals("version: V2.0-2021.08.19", version.out.trim());
        // The --version flag exits 1, while the version command exits 0.
        assertEquals(1, version.exit);
        assertEquals(0, TestSupport.run("hap", HapSignTool.class, "version").exit);
    }

    @Test
    void localJksSignsAnAlignedHapThatVerifies() throws Exception {
        for (String[] signer : new String[][] {{"SHA256withECDSA", "ec-signer"}, {"SHA256withRSA/PSS", "rsa-signer"}}) {
            String signed = out(signer[1] + ".hap");
            // "-a 4" requests 4-byte alignment, checked below through the entries' data offsets.
            // unzip -tq then checks the archive's integrity, and each entry's bytes are compared
            // with the originals.
            assertTrue(HapSignTool.sign(local("localjks", hap, signed, signer[0], signer[1], "-a", "4")));
            assertTrue(verify(signed));
            assertEquals(0, TestSupport.exec("unzip", "-tq", signed));
            try (ZipFile zip = new ZipFile(signed)) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    assertArrayEquals(entry.getValue(), zip.getInputStream(zip.getEntry(entry.getKey())).readAllBytes());
                }
            }
            byte[] bytes = Files.readAllBytes(Path.of(signed));
            assertEquals(0, dataOffset(bytes, "res/img.bin") % 4);
            assertEquals(0, dataOffset(bytes, "b.txt") % 4);
            assertEquals(signer[1], new VerifyHap(false).verifyHap(signed).getCertificates().get(0)
                .getSubjectX500Principal().getName().replaceAll(".*CN=([^,]*).*", "$1"));
        }
    }

    @Test
    void aChangedEntryOrProfileFailsVerify() throws Exception {
        String signed = out("tamper-src.hap");
        assertTrue(HapSignTool.sign(local("localjks", hap, signed, "SHA256withECDSA", "ec-signer")));
        byte[] bytes = Files.readAllBytes(Path.of(signed));
        // The profile is found by searching for its exact bytes. One flipped bit is then placed 10
        // bytes into the img data and another 100 bytes into the profile.
        int profileAt = new String(bytes, StandardCharsets.ISO_8859_1).indexOf(new String(profile,
            StandardCharsets.ISO_8859_1));
        int[] changes = {dataOffset(bytes, "res/img.bin") + 10, profileAt + 100};
        for (int change : changes) {
            byte[] changed = bytes.clone();
            // XOR with 1 flips the lowest bit of one byte. Each change must give a digest error
            // both from VerifyHap and from the verify command's exit code and output.
            changed[change] ^= 1;
            String file = Files.write(dir.resolve("tampered.hap"), changed).toString();
            VerifyResult result = new VerifyHap(false).verifyHap(file);
            assertEquals(VerifyResult.RET_DIGEST_ERROR, result.getCode());
            TestSupport.Result run = TestSupport.run("hap", HapSignTool.class, "verify", "-inputFile", file);
            assertEquals(1, run.exit);
            assertTrue(run.out.contains("does not match the signed digest"), run.out);
        }
    }

    @Test
    void signingASignedHapReplacesItsSigningBlock() throws Exception {
        String first = out("first.hap");
        String second = out("second.hap");
        assertTrue(HapSignTool.sign(local("localjks", hap, first, "SHA256withECDSA", "ec-signer", "-a", "8")));
        assertTrue(HapSignTool.sign(local("localjks", first, second, "SHA256withRSA/PSS", "rsa-signer", "-a", "8")));
        assertTrue(verify(second));
        String text = new String(Files.readAllBytes(Path.of(second)), StandardCharsets.ISO_8859_1);
        // The first and last index of the block marker are equal only if it occurs once, so
        // re-signing replaced the old signing block instead of adding a second one.
        assertEquals(text.indexOf("HAP SIGNING BLK1"), text.lastIndexOf("HAP SIGNING BLK1"));
        // Alignment of 8 must still hold after the second signing.
        assertEquals(0, dataOffset(text.getBytes(StandardCharsets.ISO_8859_1), "res/img.bin") % 8);
    }

    @Test
    void getSignConfigWritesTheBlocksChainAndSigner() throws Exception {
        String signed = out("config-src.hap");
        assertTrue(HapSignTool.sign(local("localjks", hap, signed, "SHA256withECDSA", "ec-signer")));
        String config = out("config.json");
        assertTrue(HapSignTool.getHapSignConfig(new String[] {"-inputFile", signed, "-outputFile", config}));
        JsonObject json = JsonParser.parseString(Files.readString(Path.of(config))).getAsJsonObject();
        JsonObject block = json.getAsJsonArray("optionalBlocks").get(0).getAsJsonObject();
        assertEquals(0x20000002, block.get("type").getAsInt());
        // Gson serialises the block content as a byte array, so it is read back the same way and
        // compared with the original profile.
        assertArrayEquals(profile, Utils.GSON.fromJson(block.get("content"), byte[].class));
        assertEquals(Base64.getEncoder().encodeToString(TestSupport.stubCert("ec-signer").getEncoded()),
            json.getAsJsonArray("certChain").get(0).getAsString());
        JsonObject signerInfo = json.getAsJsonArray("signerInfo").get(0).getAsJsonObject();
        assertEquals("ec-signer", signerInfo.get("keyId").getAsString());
        assertEquals("SHA256WITHECDSA", signerInfo.get("sigAlg").getAsString());
        // Without -outputFile, the config is printed instead, in the "key": value spacing checked
        // below.
        String logged = TestSupport.run("hap", HapSignTool.class, "getSignConfig", "-inputFile", signed).out;
        assertTrue(logged.contains("\"keyId\": \"ec-signer\""), logged);
    }

    @Test
    void binLocalJksWritesCmsThatOpensslVerifies() throws Exception {
        // binlocaljks accepts input that is not a ZIP. openssl writes the embedded content to
        // data.out, which must equal the input, so the content is carried inside the CMS.
        String in = Files.writeString(dir.resolve("data.bin"), "not a zip").toString();
        String signed = out("data.p7");
        assertTrue(HapSignTool.sign(local("binlocaljks", in, signed, "SHA256withECDSA", "ec-signer")));
        String rootPem = writeChain("root", root);
        String content = out("data.out");
        assertEquals(0, TestSupport.exec("openssl", "cms", "-verify", "-binary", "-inform", "DER", "-in", signed,
            "-CAfile", rootPem, "-out", content));
        assertEquals("not a zip", Files.readString(Path.of(content)));
    }

    @Test
    void localSignReportsWhyItFails() throws Exception {
        // Each case names an option whose value is replaced, plus the message the output must
        // contain. A null value means the option is removed entirely.
        String[][] cases = {
            {"Keystore was tampered with, or password was incorrect", "-keystorepasswd", "wrong"},
            {"Key Alias is not right", "-privatekey", "nokey"},
            {"Missing parameter: inputFile", "-inputFile", null},
            {"Unsupported sign mode!", "-mode", "foo"}};
        for (String[] failure : cases) {
            String[] args = local("localjks", hap, out("fail.hap"), "SHA256withECDSA", "ec-signer");
            int at = Arrays.asList(args).indexOf(failure[1]);
            args[at + 1] = failure[2];
            // For -inputFile at index 2, copying from index 4 drops "-mode", "localjks",
            // "-inputFile" and the null. Putting back "-mode localjks" leaves no input option at
            // all.
            if (failure[2] == null) {
                args = Arrays.copyOfRange(args, at + 2, args.length);
                args = concat(new String[] {"-mode", "localjks"}, args);
            }
            TestSupport.Result result = TestSupport.run("hap", HapSignTool.class, concat(new String[] {"sign"}, args));
            assertEquals(1, result.exit, failure[0]);
            assertTrue(result.out.contains(failure[0]), result.out);
        }
        // None of the failing runs may leave fail.hap behind.
        assertFalse(Files.exists(Path.of(out("fail.hap"))));
    }

    static String[] concat(String[] first, String[] second) {
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    @Test
    void verifyChecksTheZipTheSigningBlockAndTheChain() throws Exception {
        // A non-ZIP file gives a file error, and a valid but unsigned HAP gives an unsigned error.
        assertEquals(VerifyResult.RET_FILE_ERROR, new VerifyHap(false).verifyHap(profileFile).getCode());
        assertEquals(VerifyResult.RET_UNSIGNED_ERROR, new VerifyHap(false).verifyHap(hap).getCode());
        KeyPair fakeKey = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // Builds a self-signed certificate with the root's subject but a new key, so the chain's
        // names still link while the issuer signature cannot be checked against the real root.
        X509Certificate fakeRoot = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            root.getSubjectX500Principal(), BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L),
            root.getSubjectX500Principal(), fakeKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA")
            .build(fakeKey.getPrivate())));
        writeChain("ec-signer", TestSupport.stubCert("ec-signer"), fakeRoot);
        String signed = out("fake-chain.hap");
        // Signing still succeeds with the wrong chain. The finally block restores ec-signer.pem
        // even if the assertion fails, because other tests use the same file.
        try {
            assertTrue(HapSignTool.sign(local("localjks", hap, signed, "SHA256withECDSA", "ec-signer")));
        } finally {
            writeChain("ec-signer", TestSupport.stubCert("ec-signer"), root);
        }
        assertEquals(VerifyResult.RET_CERTIFICATE_ERROR, new VerifyHap(false).verifyHap(signed).getCode());
        // An alignment of 0 is rejected, and so is a non-ZIP input in localjks mode; both return
        // false.
        assertFalse(HapSignTool.sign(local("localjks", hap, out("a.hap"), "SHA256withECDSA", "ec-signer", "-a", "0")));
        assertFalse(HapSignTool.sign(local("localjks", profileFile, out("a.hap"), "SHA256withECDSA", "ec-signer")));
    }
}
