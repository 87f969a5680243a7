/*
 * End-to-end tests of ProvisionSignerTool.sign against the stub sign server. Each test builds an
 * input JSON and signs it into a p7b, then verifies the p7b with ProvisionSignerTool.verify
 * against the stub root and checks the provision content. A shared stub on a free port serves the
 * tests that pass their own --config, which configs builds from the bundled defaults. All files go
 * into one static temp directory, so helpers reuse fixed names such as verify.json and
 * configs.json and overwrite them on each call.
 */
package com.huawei.provision.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.TestSupport;
import com.huawei.provision.lib.Utils;
import com.huawei.provision.lib.model.Provision;
import com.huawei.provision.lib.model.VerificationResult;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ProvisionSignerTool's sign, through the sign server stand-in.
 */
class ProvisionSignTest {
    @TempDir
    static Path dir;

    static HttpServer server;

    static String devCert;

    static String distCert;

    @BeforeAll
    static void start() throws Exception {
        // One stub serves the whole class and is stopped in stop; port 0 picks a free port.
        server = TestSupport.startStub(0);
        // Both certificates are kept in the same string form the signed provision carries, so
        // tests compare them to the content directly.
        devCert = Utils.generateCertificateInCer(TestSupport.stubCert("ec-signer"));
        distCert = Utils.generateCertificateInCer(TestSupport.stubCert("rsa-signer"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Writes an input JSON for the bundle com.example.<name>. Debug inputs also carry the
     * development certificate and two device ids, and distType is added only when it is given.
     */
    static String input(String name, boolean isDebug, String distType) throws Exception {
        Map<String, Object> input = new HashMap<>();
        input.put("bundle-name", "com.example." + name);
        input.put("developer-id", "dev-1");
        input.put("distribution-certificate", distCert);
        input.put("restricted-permissions", List.of("perm.A"));
        input.put("package-name", "com.example.pkg");
        input.put("package-cert", "pkg-cert");
        if (isDebug) {
            input.put("development-certificate", devCert);
            input.put("udid-of-devices", List.of("UDID-1", "UDID-2"));
        }
        if (distType != null) {
            input.put("app-distribution-type", distType);
        }
        return write(name + ".json", Utils.GSON.toJson(input));
    }

    static String write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /**
     * The flag order is fixed: the username value sits at index 9 and the password value at index
     * 11, which signReportsWhyItFails relies on. Extra flags are appended after the credentials.
     */
    static String[] signArgs(String in, String inputType, String signType, String out, String... more) {
        String[] args = {"--in", in, "--inputType", inputType, "--signType", signType, "--out", out,
            "--username", TestSupport.USER, "--password", TestSupport.PASSWORD};
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    static Provision verify(String p7b) throws Exception {
        // Verification always uses the stub root and the SUN provider, whichever provider signed
        // the file.
        String config = write("verify.json", "{\"rootCert\":\"" + Base64.getEncoder().encodeToString(
            TestSupport.stubCert("root").getEncoded()) + "\",\"p7Provider\":\"SUN\"}");
        String result = dir.resolve("result.json").toString();
        // The outcome is read back from the --out_all file.
        ProvisionSignerTool.verify(new String[] {"--in", p7b, "--out_all", result, "--config", config});
        VerificationResult verified = Utils.GSON.fromJson(Files.readString(Path.of(result)), VerificationResult.class);
        assertTrue(verified.isVerifiedPassed(), verified.getMessage());
        return verified.getContent();
    }

    /**
     * A signer configs file with one entry for release and one for debug.
     */
    static String configs(String url, String rootName, String releaseProvider, String debugProvider)
        throws Exception {
        // Starts from defaultSignConfigs.json on the test class path, so every field not set here
        // keeps its bundled value.
        JsonObject defaults = JsonParser.parseString(new String(Utils.readFully(ProvisionSignTest.class
            .getClassLoader().getResourceAsStream("defaultSignConfigs.json")), StandardCharsets.UTF_8))
            .getAsJsonObject();
        JsonObject release = defaults.getAsJsonObject("signConfigRelease");
        release.addProperty("url", url);
        release.addProperty("rootCert", Base64.getEncoder().encodeToString(TestSupport.stubCert(rootName)
            .getEncoded()));
        release.addProperty("p7Provider", releaseProvider);
        // deepCopy keeps the debug changes out of the release entry. Debug then signs with
        // SHA256withRSA as rsa-signer, while release keeps the bundled algorithm and subject.
        JsonObject debug = release.deepCopy();
        debug.addProperty("p7Provider", debugProvider);
        debug.addProperty("signAlg", "SHA256withRSA");
        debug.addProperty("subjectName", "rsa-signer");
        defaults.add("signConfigDebug", debug);
        return write("configs.json", defaults.toString());
    }

    static String url(int port) {
        return "http://localhost:" + port + "/provision/sign";
    }

    @Test
    void signsEveryInputAndSignTypeWithTheBundledConfig() throws Exception {
        // pkiRelease is used for both release and development; it has enterprise distribution and
        // no development certificate.
        String agDebug = input("debug", true, null);
        String pkiRelease = input("release", false, "enterprise");
        // Each row holds the input file, the input type and the sign type. The raw_provision rows
        // must come after the pki_internal_input rows with the same sign type, because their input
        // is the provision signed there.
        String[][] pairs = {{agDebug, "app_gallery_input", "debug"}, {input("ag", false, null), "app_gallery_input",
            "release"}, {agDebug, "pki_internal_input", "debug"}, {pkiRelease, "pki_internal_input", "release"},
            {pkiRelease, "pki_internal_input", "development"}, {null, "raw_provision", "debug"},
            {null, "raw_provision", "release"}};
        // These runs pass no --config, so a second stub is started on the fixed port 18080 for
        // this test only; startup throws if that port is busy.
        HttpServer defaultServer = TestSupport.startStub(18080);
        try {
            Map<String, Provision> signed = new HashMap<>();
            for (String[] pair : pairs) {
                // For raw_provision, the verified provision stored under
                // pki_internal_input-<signType> is written back out as raw.json; for debug that is
                // the entry stored under pki_internal_input-debug.
                String in = pair[0] != null ? pair[0] : write("raw.json",
                    Utils.GSON.toJson(signed.get("pki_internal_input-" + pair[2])));
                String out = dir.resolve(pair[1] + "-" + pair[2] + ".p7b").toString();
                ProvisionSignerTool.sign(signArgs(in, pair[1], pair[2], out));
                Provision provision = verify(out);
                signed.put(pair[1] + "-" + pair[2], provision);
                // Raw runs expect com.example.debug or com.example.release, the bundle names of
                // the pki inputs they reuse.
                String bundleName = pair[0] != null ? JsonParser.parseString(Files.readString(Path.of(in)))
                    .getAsJsonObject().get("bundle-name").getAsString() : "com.example." + pair[2];
                assertEquals(bundleName, provision.getBundleInfo().getBundleName());
                assertEquals(distCert, provision.getBundleInfo().getDistCert());
                assertEquals(List.of("perm.A"), provision.getPermissions().getRestrictedPermissions());
                assertEquals("com.example.pkg", provision.getBaseAppInfo().getPackageName());
                // Only debug provisions carry the development certificate and the device ids.
                if ("debug".equals(pair[2])) {
                    assertEquals(devCert, provision.getBundleInfo().getDevCert());
                    assertEquals(List.of("UDID-1", "UDID-2"), provision.getDebugInfo().getDeviceIds());
                }
            }
        } finally {
            defaultServer.stop(0);
        }
    }

    @Test
    void signsWithTheProviderOfTheGivenConfig() throws Exception {
        // Release signs with SUN and debug signs with BC, while verify always uses SUN, so a p7b
        // made by either provider must verify.
        String config = configs(url(server.getAddress().getPort()), "root", "SUN", "BC");
        for (String signType : new String[] {"release", "debug"}) {
            String out = dir.resolve("config-" + signType + ".p7b").toString();
            ProvisionSignerTool.sign(signArgs(input(signType, "debug".equals(signType), null), "app_gallery_input",
                signType, out, "--config", config));
            assertEquals("com.example." + signType, verify(out).getBundleInfo().getBundleName());
        }
    }

    @Test
    void signsWhenTheServiceSendsNoCrl() throws Exception {
        // A proxy on a free loopback port forwards each request body to the shared stub and
        // removes the crl field from the reply's data object before answering.
        HttpServer noCrl = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noCrl.createContext("/", exchange -> {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url(server.getAddress().getPort())))
                .POST(HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes())).build();
            JsonObject response;
            // The handler may throw only IOException, so an interrupted forward is wrapped in one.
            try {
                response = JsonParser.parseString(HttpClient.newHttpClient().send(request,
                    HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            response.getAsJsonObject("data").remove("crl");
            byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
            // The length is taken from the rewritten body, because removing crl changes it.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noCrl.start();
        try {
            String config = configs(url(noCrl.getAddress().getPort()), "root", "SUN", "BC");
            for (String signType : new String[] {"release", "debug"}) {
                String out = dir.resolve("no-crl-" + signType + ".p7b").toString();
                ProvisionSignerTool.sign(signArgs(input(signType, "debug".equals(signType), null),
                    "app_gallery_input", signType, out, "--config", config));
                assertEquals("com.example." + signType, verify(out).getBundleInfo().getBundleName());
            }
        } finally {
            noCrl.stop(0);
        }
    }

    @Test
    void signReportsWhyItFails() throws Exception {
        String in = input("fail", true, null);
        String out = dir.resolve("fail.p7b").toString();
        String config = configs(url(server.getAddress().getPort()), "root", "BC", "BC");
        String[] wrongPassword = signArgs(in, "app_gallery_input", "debug", out, "--config", config);
        // Index 11 is the --password value, so only the password is wrong and the server refuses
        // the account.
        wrongPassword[11] = "wrong";
        assertTrue(assertThrows(IllegalStateException.class, () -> ProvisionSignerTool.sign(wrongPassword))
            .getMessage().contains("server message: Refused: wrong user name or password"));
        // Copying only the first 8 arguments drops --username and --password along with their
        // values.
        assertEquals("Username & password is required!", assertThrows(Exception.class,
            () -> ProvisionSignerTool.sign(Arrays.copyOf(signArgs(in, "app_gallery_input", "debug", out), 8)))
            .getMessage());
        assertEquals("Not support sign type: development", assertThrows(Exception.class,
            () -> ProvisionSignerTool.sign(signArgs(in, "app_gallery_input", "development", out))).getMessage());
        // Renaming the developer-id key leaves the input without a developer id.
        String noDeveloper = write("no-developer.json", Files.readString(Path.of(in)).replace("developer-id", "x"));
        assertEquals("Require developerId in bundleInfo!", assertThrows(Exception.class,
            () -> ProvisionSignerTool.sign(signArgs(noDeveloper, "app_gallery_input", "debug", out))).getMessage());
        // A config whose rootCert is rsa-signer instead of root makes the check of the freshly
        // signed p7b fail.
        assertTrue(assertThrows(IllegalStateException.class, () -> ProvisionSignerTool.sign(signArgs(in,
            "app_gallery_input", "debug", out, "--config", configs(url(server.getAddress().getPort()), "rsa-signer",
            "BC", "BC")))).getMessage().contains("Failed to verify when signing"));
        // The socket closes on leaving the block, so nothing listens on that port afterwards.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = configs(url(closedPort), "root", "BC", "BC");
        assertTrue(assertThrows(IllegalStateException.class, () -> ProvisionSignerTool.sign(signArgs(in,
            "app_gallery_input", "debug", out, "--config", unreachable))).getMessage().endsWith("Failed to request!"));
        // A config with only a url under signConfigDebug is rejected for lacking rootCert.
        String incomplete = write("incomplete.json", "{\"signConfigDebug\":{\"url\":\"x\"}}");
        assertEquals("Require rootCert in signer config!", assertThrows(Exception.class, () -> ProvisionSignerTool
            .sign(signArgs(in, "app_gallery_input", "debug", out, "--config", incomplete))).getMessage());
        // None of the failing runs may leave an output file behind.
        assertTrue(Files.notExists(Path.of(out)));
    }
}
