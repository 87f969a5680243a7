/*
 * Tests the remote, remoteresign and binremote modes of HapSignTool against an HTTP sign server
 * started once for the class. remote builds a fixed argument prefix of mode, files, credentials
 * and server URL, and tests append or overwrite entries by position. Signed HAPs are checked by
 * verify, by the signer certificate's common name, and through getHapSignConfig. That JSON then
 * feeds remoteresign, both unchanged and deliberately broken. The binremote output is checked by
 * the openssl cms command.
 */
package com.huawei.signclient.hap.signtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.TestSupport;
import com.huawei.provision.lib.Utils;
import com.huawei.signclient.hap.exception.InvalidParamsException;
import com.huawei.signclient.hap.resign.ReSignProvider;
import com.huawei.signclient.hap.verify.VerifyHap;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HapSignTool's remote, binremote and remoteresign modes, through the sign server stand-in.
 */
class HapRemoteSignTest {
    @TempDir
    static Path dir;

    static HttpServer server;

    static String signServer;

    static String hap;

    static String profile;

    /**
     * The URL is built from the port the server reports, so it works whatever port startStub
     * bound. One unsigned HAP and a small text profile are shared by every test.
     */
    @BeforeAll
    static void start() throws Exception {
        server = TestSupport.startStub(0);
        signServer = "http://localhost:" + server.getAddress().getPort() + "/hap/sign";
        hap = dir.resolve("app.hap").toString();
        TestSupport.makeHap(Path.of(hap));
        profile = Files.writeString(dir.resolve("profile.p7b"), "profile bytes").toString();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * The prefix has fixed positions: index 9 holds the password value and index 11 the server
     * URL. remoteSignReportsWhyItFails overwrites those indexes directly, so the order here must
     * not change.
     */
    static String[] remote(String mode, String in, String out, String... more) {
        String[] args = {"-mode", mode, "-inputFile", in, "-outputFile", out, "-username", TestSupport.USER,
            "-password", TestSupport.PASSWORD, "-signServer", signServer};
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    static String out(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * Always writes to config.json, so each call overwrites the previous config before parsing it.
     */
    static JsonObject signConfig(String signed) throws Exception {
        String config = out("config.json");
        assertTrue(HapSignTool.getHapSignConfig(new String[] {"-inputFile", signed, "-outputFile", config}));
        return JsonParser.parseString(Files.readString(Path.of(config))).getAsJsonObject();
    }

    /**
     * Takes the first certificate of the verify result and extracts its CN value with a regex; for
     * example, "CN=ec-signer,O=x" gives "ec-signer". The greedy leading .* means the last CN in
     * the name wins.
     */
    static String signerCommonName(String signed) {
        return new VerifyHap(false).verifyHap(signed).getCertificates().get(0).getSubjectX500Principal().getName()
            .replaceAll(".*CN=([^,]*).*", "$1");
    }

    @Test
    void remoteSignsWithTheServersKeyAndChain() throws Exception {
        // -privatekey names a key on the server side. Matching the certificate CN afterwards shows
        // that the server's key and chain, not a local one, signed the HAP.
        for (String[] signer : new String[][] {{"SHA256withECDSA", "ec-signer"}, {"SHA256withRSA/PSS", "rsa-signer"}}) {
            String signed = out(signer[1] + ".hap");
            assertTrue(HapSignTool.sign(remote("remote", hap, signed, "-signAlg", signer[0], "-profile", profile,
                "-privatekey", signer[1])));
            assertTrue(HapSignTool.verify(new String[] {"-inputFile", signed}));
            assertEquals(signer[1], signerCommonName(signed));
        }
    }

    @Test
    void remoteResignTakesBlocksKeyAndAlgorithmFromTheConfig() throws Exception {
        String signed = out("source.hap");
        assertTrue(HapSignTool.sign(remote("remote", hap, signed, "-signAlg", "SHA256withRSA/PSS", "-profile",
            profile, "-privatekey", "rsa-signer")));
        // The resign config is taken from a HAP that was remote-signed, then applied to both the
        // unsigned HAP and that signed HAP. Each result must reproduce the same blocks and signer
        // info.
        JsonObject source = signConfig(signed);
        String config = Files.writeString(dir.resolve("resign.json"), source.toString()).toString();
        for (String in : new String[] {hap, signed}) {
            String resigned = out("resigned.hap");
            assertTrue(HapSignTool.sign(remote("remoteresign", in, resigned, "-resignconfig", config)));
            assertTrue(HapSignTool.verify(new String[] {"-inputFile", resigned}));
            JsonObject again = signConfig(resigned);
            assertEquals(source.get("optionalBlocks"), again.get("optionalBlocks"));
            assertEquals(source.get("signerInfo"), again.get("signerInfo"));
        }
    }

    @Test
    void binRemoteWritesCmsThatOpensslVerifies() throws Exception {
        String signed = out("data.p7");
        // The profile file is signed here as arbitrary binary data, not as a HAP.
        assertTrue(HapSignTool.sign(remote("binremote", profile, signed, "-signAlg", "SHA256withECDSA",
            "-privatekey", "ec-signer")));
        String rootPem = Files.writeString(dir.resolve("root.pem"), Utils.generateCertificateInCer(
            TestSupport.stubCert("root"))).toString();
        // openssl exits 0 only if the CMS signature and the chain up to the root verify; -binary
        // stops openssl from altering line endings in the content.
        assertEquals(0, TestSupport.exec("openssl", "cms", "-verify", "-binary", "-inform", "DER", "-in", signed,
            "-CAfile", rootPem, "-out", out("data.out")));
    }

    @Test
    void remoteSignReportsWhyItFails() throws Exception {
        String[] wrongPassword = remote("remote", hap, out("x.hap"), "-signAlg", "SHA256withECDSA", "-profile",
            profile, "-privatekey", "ec-signer");
        // Index 9 is the password value in the layout built by remote.
        wrongPassword[9] = "wrong";
        TestSupport.Result refused = TestSupport.run("hap", HapSignTool.class, HapSignToolTest.concat(
            new String[] {"sign"}, wrongPassword));
        assertEquals(1, refused.exit);
        // The server's status code and JSON body must be passed through in the tool's output.
        assertTrue(refused.out.contains("code: 403, response: {\"message\":\"Refused: wrong user name or password\"}"),
            refused.out);
        int closedPort;
        // Binding port 0 obtains a free port. Closing the socket at once leaves nothing listening
        // there, so the sign request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] noServer = wrongPassword.clone();
        noServer[9] = TestSupport.PASSWORD;
        noServer[11] = "http://localhost:" + closedPort + "/hap/sign";
        assertFalse(HapSignTool.sign(noServer));
        // A failed sign must leave no output file behind.
        assertFalse(Files.exists(Path.of(out("x.hap"))));
    }

    @Test
    void resignRejectsBrokenConfigs() throws Exception {
        String signed = out("broken-source.hap");
        assertTrue(HapSignTool.sign(remote("remote", hap, signed, "-signAlg", "SHA256withECDSA", "-profile", profile,
            "-privatekey", "ec-signer")));
        JsonObject good = signConfig(signed);
        // deepCopy keeps each broken variant independent, so changing one never alters good or the
        // other cases.
        JsonObject noProfile = good.deepCopy();
        noProfile.remove("optionalBlocks");
        JsonObject duplicate = good.deepCopy();
        // Appends the first block a second time, so two blocks share one id.
        duplicate.getAsJsonArray("optionalBlocks").add(duplicate.getAsJsonArray("optionalBlocks").get(0));
        JsonObject badLength = good.deepCopy();
        // A length of 1 no longer matches the block's content.
        badLength.getAsJsonArray("optionalBlocks").get(0).getAsJsonObject().addProperty("length", 1);
        JsonObject noSigner = good.deepCopy();
        noSigner.add("signerInfo", new JsonArray());
        Object[][] cases = {{noProfile, "Invalid parameter: lost profile in resignconfig"},
            {duplicate, "Invalid parameter: duplicate block id"}, {badLength, "Invalid parameter: block length miss match"},
            {noSigner, "Invalid parameter: Invalid resgin config file, lost signer info in resignconfig"}};
        for (Object[] broken : cases) {
            // The same broken.json is overwritten for each case. Both paths are checked:
            // checkParams throws with the exact message, and sign returns false rather than
            // propagating the exception.
            String config = Files.writeString(dir.resolve("broken.json"), broken[0].toString()).toString();
            String[] args = remote("remoteresign", hap, out("y.hap"), "-resignconfig", config);
            assertEquals(broken[1], assertThrows(InvalidParamsException.class,
                () -> new ReSignProvider().checkParams(args)).getMessage());
            assertFalse(HapSignTool.sign(args));
        }
    }
}
