/*
 * Builds DER-encoded PKCS#7 SignedData blocks with the JDK's sun.security.pkcs classes, taking
 * algorithm identifiers from Bouncy Castle. One generateP7b signs in-process: it digests the
 * content, builds the signed attributes through getAuthenticatedUnsignedData, writes them to the
 * signer and wraps the returned signature. The other assembles a block around a signature made
 * elsewhere. For that path, a caller first gets the attribute bytes from
 * getAuthenticatedUnsignedData, has exactly those bytes signed, and then passes the content,
 * attributes and signature back in. Both paths embed the content as a data OCTET STRING, list one
 * digest algorithm and one SignerInfo, and identify the signer by the first certificate's issuer
 * and serial number.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.model.GenerateP7bRequireBytesInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * ProvisionGeneratorSunImpl implementation of sun provider.
 */
class ProvisionGeneratorSunImpl implements IProvisionGenerator {
    /**
     * Same flow as the Bouncy Castle signer variant, built with sun.security.pkcs classes. The
     * identifiers are moved between the two libraries through their DER encoding, so both see the
     * same OID.
     */
    @Override
    public byte[] generateP7b(byte[] content, IProvisionSigner provisionSigner) throws ProvisionGenerationException {

        // Starts as null so the finally block can run even when an exception is thrown before the
        // stream is created.
        ByteArrayOutputStream bos = null;
        try {
            AlgorithmIdentifier sigAlgId = provisionSigner.getAlgorithmIdentifier();
            // The digest is derived from the signature algorithm, so a SHA-256 with RSA identifier
            // gives a SHA-256 digest.
            AlgorithmIdentifier digestAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

            // The Bouncy Castle identifiers are reparsed from their DER bytes into sun AlgorithmId
            // objects, which the SignerInfo and PKCS7 constructors take.
            AlgorithmId signAlgorithmId = AlgorithmId.parse(new DerValue(sigAlgId.getEncoded()));
            AlgorithmId digestAlgorithmId = AlgorithmId.parse(new DerValue(digestAlgId.getEncoded()));
            String digestAlgorithmIdName = digestAlgorithmId.getName();
            // Looked up by the digest name. If the JCA lacks it, NoSuchAlgorithmException is
            // wrapped below.
            byte[] digest = MessageDigest.getInstance(digestAlgorithmIdName).digest(content);

            // Reusing the public method keeps in-process and external signing on the same
            // attribute layout. These bytes include a fresh signing time.
            byte[] authenticatedUnsignedData = getAuthenticatedUnsignedData(digest);
            // Parsed from the very bytes written to the signer, so SignerInfo carries the
            // attributes exactly as signed.
            PKCS9Attributes authenticatedAttrs = new PKCS9Attributes(new DerInputStream(authenticatedUnsignedData));
            // The signature covers this attribute encoding, not the content itself. The content is
            // bound only through the message digest attribute.
            provisionSigner.getOutputStream().write(authenticatedUnsignedData);
            byte[] signData = provisionSigner.getSignature();

            List<X509Certificate> certs = provisionSigner.getCertificates();
            // The first certificate is the signer. An empty list throws IndexOutOfBoundsException.
            X500Name issuerName = X500Name.asX500Name(certs.get(0).getIssuerX500Principal());
            // Issuer and serial both come from the first certificate, and the full list is also
            // embedded in the block below.
            BigInteger serial = certs.get(0).getSerialNumber();
            SignerInfo signerInfo = new SignerInfo(
                    issuerName,
                    serial,
                    digestAlgorithmId,
                    authenticatedAttrs,
                    signAlgorithmId,
                    signData,
                    null);

            // A null CRL list is passed on as null, while a non-null list, even an empty one, is
            // converted to an array.
            List<X509CRL> crls = provisionSigner.getCrls();
            ContentInfo contentInfo = new ContentInfo(
                    ContentInfo.DATA_OID,
                    new DerValue(DerValue.tag_OctetString, content));
            // Exactly one digest algorithm is listed, and it is the same one named in the
            // SignerInfo.
            PKCS7 p7 = new PKCS7(
                    new AlgorithmId[]{digestAlgorithmId},
                    contentInfo,
                    certs.toArray(new X509Certificate[0]),
                    crls == null ? null : crls.toArray(new X509CRL[0]),
                    new SignerInfo[]{signerInfo}
            );
            bos = new ByteArrayOutputStream();
            // The encoding is collected in memory and returned as a byte array.
            p7.encodeSignedData(bos);
            return bos.toByteArray();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new ProvisionGenerationException("Failed to generate PKCS7 block: " + e.getMessage(), e);
        } finally {
            Utils.closeQuietly(bos);
        }
    }

    /**
     * Variant for external signatures. Algorithm names are resolved by AlgorithmId.get, and an
     * unknown name becomes a ProvisionGenerationException without a cause.
     */
    @Override
    public byte[] generateP7b(GenerateP7bRequireBytesInfo generateP7bRequireBytesInfo, String digestAlgorithm,
                                     String signAlgorithm, List<X509Certificate> certificateChain, List<X509CRL> crls)
            throws ProvisionGenerationException {
        ByteArrayOutputStream bos = null;
        try {
            // An empty chain makes certs[0] below throw ArrayIndexOutOfBoundsException, which this
            // method does not catch.
            X509Certificate[] certs = certificateChain.toArray(new X509Certificate[0]);
            ContentInfo contentInfo = new ContentInfo(
                    ContentInfo.DATA_OID,
                    new DerValue(DerValue.tag_OctetString, generateP7bRequireBytesInfo.getContent()));

            X500Name issuerName = X500Name.asX500Name(certs[0].getIssuerX500Principal());
            BigInteger serial = certs[0].getSerialNumber();

            // These must be the exact bytes from getAuthenticatedUnsignedData that were signed
            // externally. Reparsing keeps the signing time and digest they already hold.
            PKCS9Attributes authenticatedAttrs
                    = new PKCS9Attributes(new DerInputStream(generateP7bRequireBytesInfo.getAuthenticatedUnsignedData()));

            // AlgorithmId.get maps a name such as SHA-256 to its identifier. An unknown name
            // throws NoSuchAlgorithmException, which is handled below.
            AlgorithmId digestAlgorithmId = AlgorithmId.get(digestAlgorithm);
            SignerInfo signerInfo = new SignerInfo(
                    issuerName,
                    serial,
                    digestAlgorithmId,
                    authenticatedAttrs,
                    AlgorithmId.get(signAlgorithm),
                    generateP7bRequireBytesInfo.getSignedData(),
                    null);

            PKCS7 p7 = new PKCS7(
                    new AlgorithmId[]{digestAlgorithmId},
                    contentInfo,
                    certs,
                    crls == null ? null : crls.toArray(new X509CRL[0]),
                    new SignerInfo[]{signerInfo}
            );
            bos = new ByteArrayOutputStream();
            p7.encodeSignedData(bos);
            return bos.toByteArray();
        } catch (NoSuchAlgorithmException e) {
            throw new ProvisionGenerationException("Failed to find algorithm when generating signed provision : "
                    + e.getMessage());
        } catch (IOException e) {
            // As in the branch above, only the message of the original exception is kept, not the
            // exception as cause.
            throw new ProvisionGenerationException("Failed to generate signed provision io: " + e.getMessage());
        } finally {
            Utils.closeQuietly(bos);
        }
    }

    /**
     * The signing time is taken per call, so repeated calls with one digest give different bytes.
     */
    @Override
    public byte[] getAuthenticatedUnsignedData(byte[] contentDigest) throws ProvisionGenerationException {
        try {
            // The signing time comes from the local clock, the content type is data to match the
            // embedded ContentInfo, and the message digest is the caller's digest.
            PKCS9Attributes authenticatedAttrs = new PKCS9Attributes(
                    new PKCS9Attribute[]{
                            new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()),
                            new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
                            new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, contentDigest)
                    }
            );
            // These DER bytes are exactly what a signer must sign and what generateP7b later
            // parses back.
            return authenticatedAttrs.getDerEncoding();
        } catch (IOException ioException) {
            throw new ProvisionGenerationException("Failed to encode unsigned data: " + ioException.getMessage());
        }
    }
}
