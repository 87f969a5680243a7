/*
 * STAND-IN: a small working replacement for the remote sign server that ProvisionSignerTool
 * (ProvisionSigner through NetSigner) and HapSignTool (RemoteSignerConfig through HttpUtils) call.
 * The real service can't be had here. This one listens on loopback only, holds its own test CA
 * (src/main/resources/ca: root certificate, the keys it signs with, their certificates and a CRL)
 * and really signs every request with the key that the request's subjectName names.
 */
package signserver.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Sign server stand-in. Two endpoints take the same JSON request (domainUser, passwordDigest,
 * subjectName, signAlg, unsignedData in URL-safe Base64):
 * <ul>
 *     <li>{@code /provision/sign} answers every request with HTTP 200 and a JSON body whose
 *     {@code message} says why when it refuses, as ProvisionSigner reads it;</li>
 *     <li>{@code /hap/sign} answers a refusal with HTTP 403 (bad account) or 400 (bad request) and
 *     the JSON body, as HttpUtils reads it.</li>
 * </ul>
 * A signed answer holds {@code data.signedData}, {@code data.certchain} (the signer's certificate,
 * then the root) and {@code data.crl}, each in URL-safe Base64.
 */
public class SignServerStub {
    /**
     * Port used when none is given; the bundled settings of both programs name it.
     */
    public static final int DEFAULT_PORT = 18080;

    /**
     * Names of the keys this server holds; a request's subjectName picks one.
     */
    public static final List<String> KEY_NAMES = Arrays.asList("ec-signer", "rsa-signer");

    private static final Gson GSON = new Gson();

    private final String user;

    private final String passwordDigest;

    private final Map<String, PrivateKey> keys = new HashMap<>();

    private final Map<String, byte[]> certificates = new HashMap<>();

    private final byte[] rootCertificate;

    private final byte[] crl;

    private SignServerStub(String user, String password) throws IOException, GeneralSecurityException {
        this.user = user;
        this.passwordDigest = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (String name : KEY_NAMES) {
            try (PEMParser parser = new PEMParser(new InputStreamReader(resource(name + ".key"),
                    StandardCharsets.UTF_8))) {
                keys.put(name, new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject()));
            }
            certificates.put(name, factory.generateCertificate(resource(name + ".pem")).getEncoded());
        }
        rootCertificate = factory.generateCertificate(resource("root.pem")).getEncoded();
        crl = ((X509CRL) factory.generateCRL(resource("ca-crl.pem"))).getEncoded();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = SignServerStub.class.getClassLoader().getResourceAsStream("ca/" + name);
        if (in == null) {
            throw new IOException("Missing resource ca/" + name);
        }
        return in;
    }

    /**
     * Starts the server on loopback.
     *
     * @param port port, 0 for any free one
     * @param user the account's user name
     * @param password the account's password
     * @return the running server; its address gives the port
     * @throws IOException if the port can't be bound or the CA files can't be read
     * @throws GeneralSecurityException if the CA files are broken
     */
    public static HttpServer start(int port, String user, String password)
            throws IOException, GeneralSecurityException {
        Security.addProvider(new BouncyCastleProvider());
        SignServerStub stub = new SignServerStub(user, password);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/provision/sign", exchange -> stub.handle(exchange, false));
        server.createContext("/hap/sign", exchange -> stub.handle(exchange, true));
        server.start();
        return server;
    }

    /**
     * Starts the server: {@code USER PASSWORD [PORT]}.
     *
     * @param args user, password and optional port
     * @throws Exception if the server can't start
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -jar sign-server-stub.jar USER PASSWORD [PORT]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_PORT;
        HttpServer server = start(port, args[0], args[1]);
        System.out.println("Sign server stub listening on http://localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange, boolean isStatusOnRefusal) throws IOException {
        int status = 200;
        Map<String, Object> answer = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (!user.equals(text(request, "domainUser")) || !passwordDigest.equals(text(request, "passwordDigest"))) {
                status = 403;
                answer.put("message", "Refused: wrong user name or password");
            } else if (!keys.containsKey(text(request, "subjectName"))) {
                status = 400;
                answer.put("message", "Refused: no key named " + text(request, "subjectName"));
            } else {
                answer.put("data", sign(request));
                answer.put("message", "success");
            }
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException
                | GeneralSecurityException e) {
            status = 400;
            answer.put("message", "Refused: bad request: " + e.getMessage());
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(isStatusOnRefusal ? status : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> sign(JsonObject request) throws GeneralSecurityException {
        String name = text(request, "subjectName");
        String signAlg = text(request, "signAlg");
        String unsignedData = text(request, "unsignedData");
        if (signAlg == null || unsignedData == null) {
            throw new IllegalArgumentException("signAlg and unsignedData are required");
        }
        Signature signature = Signature.getInstance(signAlg, BouncyCastleProvider.PROVIDER_NAME);
        signature.initSign(keys.get(name));
        signature.update(Base64.getUrlDecoder().decode(unsignedData));
        Base64.Encoder encoder = Base64.getUrlEncoder();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("signedData", encoder.encodeToString(signature.sign()));
        data.put("certchain", Arrays.asList(encoder.encodeToString(certificates.get(name)),
                encoder.encodeToString(rootCertificate)));
        data.put("crl", encoder.encodeToString(crl));
        return data;
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && request.get(name).isJsonPrimitive() ? request.get(name).getAsString() : null;
    }
}
