/*
 * Builds CMS SignedData (PKCS#7) blocks with BouncyCastle ASN.1 classes, embedding the content,
 * one SignerInfo, the certificate chain and any CRLs, then DER-encoding the result. Two flows are
 * supported. In the first, getAuthenticatedUnsignedData returns the DER signed-attribute set for a
 * digest so signing can happen elsewhere, and the first generateP7b reassembles those attributes
 * with the returned signature. In the second, generateP7b computes the digest, the attributes and
 * the signature itself through an IProvisionSigner. In both flows the first certificate in the
 * chain identifies the signer, and empty certificate or CRL lists are left out.
 */
package com.huawei.provision.lib;

import com.huawei.provision.lib.model.GenerateP7bRequireBytesInfo;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * ProvisionGeneratorBcImpl implementation of bouncy castle
 */
class ProvisionGeneratorBcImpl implements IProvisionGenerator {
    /**
     * Returns the DER form of the signed-attribute set (signing time, content type data, message
     * digest) built around the given digest, which is the exact byte sequence a signature must
     * cover. The signing time is taken at call time, so each call yields different bytes, and the
     * caller must keep and reuse the returned array instead of calling again.
     */
    @Override
    public byte[] getAuthenticatedUnsignedData(byte[] contentDigest) throws ProvisionGenerationException {
        try {
            return generatePKCS9Attributes(contentDigest).getEncoded("DER");
        } catch (IOException ioException) {
            throw new ProvisionGenerationException("Failed to encode unsigned data: " + ioException.getMessage(),
                    ioException);
        }
    }

    /**
     * Completes the two-step flow: the attribute bytes from getAuthenticatedUnsignedData, the
     * signature over them and the original content come back in one info object. The attribute
     * bytes are parsed back rather than rebuilt, so the signature still matches them.
     */
    @Override
    public byte[] generateP7b(GenerateP7bRequireBytesInfo generateP7bRequireBytesInfo, String digestAlgorithm,
                                     String signAlgorithm, List<X509Certificate> certificateChain, List<X509CRL> crls)
            throws ProvisionGenerationException {
        try {
            // BouncyCastle's default finders turn the algorithm names into identifiers. The digest
            // identifier goes into both the SignerInfo and the SignedData digest algorithm set.
            AlgorithmIdentifier sigAlgId =
                    new DefaultSignatureAlgorithmIdentifierFinder().find(signAlgorithm);
            AlgorithmIdentifier digestAlgId =
                    new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm);

            ASN1EncodableVector digestAlgIds = new ASN1EncodableVector();
            digestAlgIds.add(digestAlgId);

            ASN1Set signedAttr =
                    ASN1Set.getInstance(generateP7bRequireBytesInfo.getAuthenticatedUnsignedData());
            // The chain must be non-empty with the signer's certificate first, because its issuer
            // and serial number identify the signer.
            SignerIdentifier signerIdentifier = generateSignerIdentifier(certificateChain.get(0));

            SignerInfo signerInfo = new SignerInfo(signerIdentifier, digestAlgId, signedAttr, sigAlgId,
                    new DEROctetString(generateP7bRequireBytesInfo.getSignedData()), null);
            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            signerInfos.add(signerInfo);

            // A null or empty list maps to null, which leaves the optional CRL or certificate
            // field out of SignedData.
            ASN1Set crlList = createBerSetFromCrls(crls).orElse(null);
            ASN1Set certList = createBerSetFromCerts(certificateChain).orElse(null);

            SignedData sd = generateSignedData(generateP7bRequireBytesInfo.getContent(),
                    digestAlgIds, signerInfos, crlList, certList);
            ContentInfo p7bContentInfo = new ContentInfo(
                    CMSObjectIdentifiers.signedData, sd);

            return p7bContentInfo.getEncoded("DER");
        } catch (CertificateEncodingException | IOException ex) {
            throw new ProvisionGenerationException("Failed to generate PKCS7 block: " + ex.getMessage(), ex);
        }
    }


    /**
     * Runs the one-step flow: it digests the content with the digest algorithm implied by the
     * signer's signature algorithm, builds the signed attributes and has the signer sign their DER
     * encoding. It then assembles the block as the two-step path does, taking certificates and
     * CRLs from the signer.
     */
    @Override
    public byte[] generateP7b(byte[] content, IProvisionSigner signer) throws ProvisionGenerationException {
        try {
            AlgorithmIdentifier sigAlgId = signer.getAlgorithmIdentifier();
            ASN1EncodableVector digestAlgIds = new ASN1EncodableVector();
            AlgorithmIdentifier digestAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
            digestAlgIds.add(digestAlgId);

            byte[] digest = getContentDigest(content, digestAlgId);
            ASN1Set signedAttr = generatePKCS9Attributes(digest);
            // The bytes written to the signer must equal the DER encoding stored in the
            // SignerInfo, since the signature is checked against that encoding. getSignature is
            // read only after the write.
            signer.getOutputStream().write(signedAttr.getEncoded("DER"));
            byte[] signature = signer.getSignature();
            List<X509Certificate> certificateChain = signer.getCertificates();
            SignerIdentifier signerIdentifier = generateSignerIdentifier(certificateChain.get(0));

            SignerInfo signerInfo = new SignerInfo(
                    signerIdentifier, digestAlgId, signedAttr, sigAlgId, new DEROctetString(signature), null);

            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            signerInfos.add(signerInfo);

            ASN1Set certList = createBerSetFromCerts(certificateChain).orElse(null);

            List<X509CRL> crls = signer.getCrls();
            ASN1Set crlList = createBerSetFromCrls(crls).orElse(null);

            SignedData sd = generateSignedData(content, digestAlgIds, signerInfos, crlList, certList);
            ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, sd);

            return contentInfo.getEncoded("DER");
        } catch (CertificateEncodingException | IOException | OperatorCreationException ex) {
            throw new ProvisionGenerationException("Failed to generate PKCS7 block: " + ex.getMessage(), ex);
        }
    }

    /**
     * The content is embedded as an id-data octet string, so the block carries its payload instead
     * of signing it detached.
     */
    private SignedData generateSignedData(byte[] content, ASN1EncodableVector digestAlgIds,
                                          ASN1EncodableVector signerInfos, ASN1Set crlList, ASN1Set certList) {
        ContentInfo encapContentInfo = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content));
        return new SignedData(new DERSet(digestAlgIds), encapContentInfo, certList, crlList, new DERSet(signerInfos));
    }

    /**
     * Builds the CMS signer identifier from the certificate's issuer and serial number.
     */
    private SignerIdentifier generateSignerIdentifier(X509Certificate certificate) throws CertificateEncodingException {
        return new SignerIdentifier(new IssuerAndSerialNumber(
                new JcaX509CertificateHolder(certificate).toASN1Structure()));
    }

    /**
     * Hashes the whole content in one write, using a JCA-backed digest calculator for the given
     * algorithm identifier.
     */
    private byte[] getContentDigest(byte[] content, AlgorithmIdentifier digestAlgorithmIdentifier)
            throws OperatorCreationException, IOException {
        DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
        DigestCalculator digestCalculator = digestCalculatorProvider.get(digestAlgorithmIdentifier);
        digestCalculator.getOutputStream().write(content);
        return digestCalculator.getDigest();
    }

    /**
     * Builds the three signed attributes. The message digest attribute holds the given digest, and
     * the signing time comes from the current clock.
     */
    private ASN1Set generatePKCS9Attributes(byte[] digest) {
        Hashtable tab = new Hashtable();

        Attribute signTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));
        Attribute contentType = new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data));
        Attribute digestAtt = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest)));

        // The table is keyed by attribute type, so each type appears once. DER set encoding orders
        // the elements, so the Hashtable's iteration order does not change the bytes.
        tab.put(signTime.getAttrType(), signTime);
        tab.put(contentType.getAttrType(), contentType);
        tab.put(digestAtt.getAttrType(), digestAtt);

        return new DERSet(new AttributeTable(tab).toASN1EncodableVector());
    }

    private Optional<ASN1Set> getAttributeSet(AttributeTable attr) {
        if (attr != null) {
            return Optional.of(new DERSet(attr.toASN1EncodableVector()));
        }
        return Optional.empty();
    }

    /**
     * Converts each certificate to its ASN.1 structure in list order and wraps them in a BER set.
     * Encoding failures are rethrown as ProvisionGenerationException with the cause kept.
     */
    private Optional<ASN1Set> createBerSetFromCerts(List<X509Certificate> certs) throws ProvisionGenerationException {
        if (certs == null || certs.size() == 0) {
            return Optional.empty();
        }

        ASN1EncodableVector vector = new ASN1EncodableVector();
        try {
            for (X509Certificate cert : certs) {
                vector.add(new JcaX509CertificateHolder(cert).toASN1Structure());
            }
        } catch (CertificateEncodingException e) {
            throw new ProvisionGenerationException("exception obtaining while handle certificates: " + e.getMessage(),
                    e);
        }

        return Optional.of(new BERSet(vector));
    }

    /**
     * Works like the certificate path but for CRLs, translating CRLException instead.
     */
    private Optional<ASN1Set> createBerSetFromCrls(List<X509CRL> crls) throws ProvisionGenerationException {
        if (crls == null || crls.size() == 0) {
            return Optional.empty();
        }

        ASN1EncodableVector vector = new ASN1EncodableVector();
        try {
            for (X509CRL crl : crls) {
                vector.add(new JcaX509CRLHolder(crl).toASN1Structure());
            }
        } catch (CRLException e) {
            throw new ProvisionGenerationException("exception obtaining while handle crls: " + e.getMessage(), e);
        }

        return Optional.of(new BERSet(vector));
    }
}
