/*
 * Static helpers shared by the provision tools: a Gson codec that honours per-direction @Expose
 * flags, whole-file and whole-stream reads, certificate and CRL parsing, PEM output and SHA-256.
 * The class holds no mutable state. GSON is built once and used both to read and to write the
 * provision models, and ExposeExclusion exists only to configure it.
 */
package com.huawei.provision.lib;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Shared helpers: the JSON codec, file and stream io, certificates and digests.
 */
public final class Utils {
    /**
     * JSON codec of the provision models. Fields marked {@code @Expose(serialize = false)} are not
     * written, and fields marked {@code @Expose(deserialize = false)} are not read.
     */
    public static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .addSerializationExclusionStrategy(new ExposeExclusion(true))
            .addDeserializationExclusionStrategy(new ExposeExclusion(false))
            .create();

    /**
     * The header ends in a newline so the base64 body starts on its own line.
     */
    private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----\n";

    /**
     * The MIME encoder puts no separator after its last line, so the footer supplies the newline
     * before END as well as the trailing one.
     */
    private static final String PEM_END = "\n-----END CERTIFICATE-----\n";

    /**
     * A multiple of 4, so the MIME encoder uses it as given rather than rounding it down.
     */
    private static final int PEM_LINE_LENGTH = 64;

    private Utils() {
    }

    /**
     * Read the whole file.
     *
     * @param file file
     * @return its bytes
     * @throws IOException if reading fails
     */
    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Read the stream to its end. The stream is left open.
     *
     * @param input stream
     * @return the bytes read
     * @throws IOException if reading fails
     */
    public static byte[] readFully(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // The loop runs until read returns -1. Only the first read bytes of each chunk are copied,
        // so stale bytes left from a longer earlier read are never written.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Write the bytes to the file, replacing its content.
     *
     * @param data bytes
     * @param file file
     * @throws IOException if writing fails
     */
    public static void outputFile(byte[] data, File file) throws IOException {
        Files.write(file.toPath(), data);
    }

    /**
     * Close, ignoring null and any failure.
     *
     * @param closeable closeable, may be null
     */
    public static void closeQuietly(Closeable closeable) {
        // Returning on null lets callers close in a finally block whether or not the resource was
        // ever opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
            // nothing to do
        }
    }

    /**
     * Parse an X.509 certificate from DER or PEM bytes.
     *
     * @param encoded DER or PEM bytes
     * @return certificate
     * @throws CertificateException if the bytes are no certificate
     */
    public static X509Certificate generateCertificate(byte[] encoded) throws CertificateException {
        // The X.509 factory accepts DER or base64 PEM and yields X509Certificate, which makes the
        // cast hold. Only the first certificate in the bytes is read.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * The certificate as the PEM text stored in bundle-info.
     *
     * @param certificate certificate
     * @return PEM text
     * @throws CertificateEncodingException if the certificate can't be encoded
     */
    public static String generateCertificateInCer(X509Certificate certificate) throws CertificateEncodingException {
        // Worked example: a 1000-byte DER encodes to 1336 base64 characters. These become 20 lines
        // of 64 and one of 56, joined by '\n' with no newline after the last, then wrapped in the
        // header and footer.
        return PEM_BEGIN + Base64.getMimeEncoder(PEM_LINE_LENGTH, new byte[] {'\n'})
                .encodeToString(certificate.getEncoded()) + PEM_END;
    }

    /**
     * Parse an X.509 CRL from DER or PEM bytes.
     *
     * @param encoded DER or PEM bytes
     * @return CRL
     * @throws CertificateException if no X.509 factory exists
     * @throws CRLException if the bytes are no CRL
     */
    public static X509CRL generateCrl(byte[] encoded) throws CertificateException, CRLException {
        // Like generateCertificate, this reads only the first CRL in the bytes.
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(encoded));
    }

    /**
     * SHA-256 digest.
     *
     * @param data data
     * @return digest
     */
    public static byte[] sha256(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is rewrapped as
            // unchecked and callers need no handler.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Leaves out the fields whose {@link Expose} turns off the given direction.
     */
    private static final class ExposeExclusion implements ExclusionStrategy {
        /**
         * True for the serialization strategy and false for the deserialization one; it picks
         * which Expose flag is consulted.
         */
        private final boolean isSerialize;

        private ExposeExclusion(boolean isSerialize) {
            this.isSerialize = isSerialize;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            Expose expose = field.getAnnotation(Expose.class);
            // Fields without @Expose are never skipped, so only fields whose flag for this
            // direction is false are left out. For example, @Expose(serialize = false) is skipped
            // by the true instance but still read by the false one.
            return expose != null && !(isSerialize ? expose.serialize() : expose.deserialize());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // Filtering is per field only, so no whole class is ever excluded.
            return false;
        }
    }
}
