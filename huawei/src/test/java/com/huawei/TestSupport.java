/*
 * Helpers that the tests share. run starts a program's main class in a separate JVM and returns
 * its merged output and exit status. startStub starts the stub sign server with the fixed account,
 * and stubCert and stubKey load the matching CA material from test resources. makeHap writes a
 * small zip with mixed entry methods, and exec runs a local command for its exit status only. The
 * account constants must match the ones the stub is started with, because the signing tests send
 * them as credentials.
 */
package com.huawei;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import signserver.stub.SignServerStub;

/**
 * Test helpers: the programs started as processes, and the sign server stand-in with its test CA.
 */
public final class TestSupport {
    /**
     * The account the stub is started with; tests pass it as --username and --password, and the
     * server refuses any other password.
     */
    public static final String USER = "tester";

    public static final String PASSWORD = "secret";

    private TestSupport() {
    }

    /**
     * Output and exit status of a program run.
     */
    public static final class Result {
        public final int exit;

        public final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }

    /**
     * Run a program's main class as its start command does: its own help.txt on the class path.
     *
     * @param program "provision" or "hap", the folder of its help.txt
     * @param mainClass main class
     * @param args arguments
     * @return output and exit status
     * @throws Exception if the process fails to run
     */
    public static Result run(String program, Class<?> mainClass, String... args) throws Exception {
        // The --add-exports flags make the JDK-internal sun.security packages reachable from
        // class-path code. The program's help folder comes first on the class path, so its
        // help.txt is found before any other one on the test class path.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "--add-exports", "java.base/sun.security.pkcs=ALL-UNNAMED",
            "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
            "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED", "-cp",
            System.getProperty("help.dir") + "/" + program + File.pathSeparator + System.getProperty("java.class.path"),
            mainClass.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, because waiting first could block if the child fills
        // the pipe buffer.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), out);
    }

    /**
     * Start the sign server stand-in with the test account.
     *
     * @param port port, 0 for any free one
     * @return the server
     * @throws Exception if it can't start
     */
    public static HttpServer startStub(int port) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back with
        // getAddress().getPort().
        return SignServerStub.start(port, USER, PASSWORD);
    }

    /**
     * A certificate of the stand-in's CA: "root", "ec-signer" or "rsa-signer".
     *
     * @param name name
     * @return certificate
     * @throws Exception if it can't be read
     */
    public static X509Certificate stubCert(String name) throws Exception {
        try (InputStream in = resource("ca/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * A private key of the stand-in: "ec-signer" or "rsa-signer".
     *
     * @param name name
     * @return key
     * @throws Exception if it can't be read
     */
    public static PrivateKey stubKey(String name) throws Exception {
        try (PEMParser parser = new PEMParser(new InputStreamReader(resource("ca/" + name + ".key"),
            StandardCharsets.UTF_8))) {
            // The key file must hold an unencrypted PKCS#8 key, because the parsed object is cast
            // to PrivateKeyInfo; any other PEM type throws ClassCastException.
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
        }
    }

    /**
     * A HAP: a zip with a deflated entry and two stored ones.
     *
     * @param file where to write it
     * @return its entries by name
     * @throws IOException if it can't be written
     */
    public static Map<String, byte[]> makeHap(Path file) throws IOException {
        // LinkedHashMap keeps insertion order, which is also the order of the entries in the zip.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // 23 characters repeated 50 times give 1150 bytes of highly compressible text for the
        // deflated entry.
        entries.put("a.txt", "hello hello hello hello".repeat(50).getBytes(StandardCharsets.UTF_8));
        entries.put("res/img.bin", new byte[3001]);
        // Seed 1 fills the 3001 bytes with the same content on every run.
        new Random(1).nextBytes(entries.get("res/img.bin"));
        entries.put("b.txt", "stored".getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                // Only a.txt keeps ZipOutputStream's default DEFLATED method.
                if (!entry.getKey().equals("a.txt")) {
                    CRC32 crc = new CRC32();
                    crc.update(entry.getValue());
                    // A STORED entry needs its size and CRC set before putNextEntry, or
                    // ZipOutputStream throws ZipException.
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(entry.getValue().length);
                    zipEntry.setCrc(crc.getValue());
                }
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
            }
        }
        return entries;
    }

    /**
     * Exit status of a command of this machine, such as unzip or openssl.
     *
     * @param command command and arguments
     * @return exit status
     * @throws Exception if it can't run
     */
    public static int exec(String... command) throws Exception {
        // Output is discarded, so only the exit status reaches the caller.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start().waitFor();
    }

    private static InputStream resource(String name) throws IOException {
        return TestSupport.class.getClassLoader().getResource(name).openStream();
    }
}
