/*
 * Holds the key id and signature algorithm name that the reader derives from a CMS signer and the
 * provider reads back to pick the signing key and algorithm. fromSignerInformation fills both
 * fields from a Bouncy Castle SignerInformation. The algorithm name comes from the encryption OID,
 * with RSASSA-PSS told apart by digest. The key id is the CN of the signer's certificate found in
 * the certificate store. isValid is the provider's check that both fields are non-empty.
 */
package com.huawei.signclient.hap.resign;

import com.huawei.signclient.hap.exception.GetHapSignatureInfoException;
import com.huawei.signclient.hap.sign.HapSignerId;

import java.util.Collection;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.AlgorithmNameFinder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.util.Store;

/**
 * 重签名配置文件中的签名算法以及签名索引
 */
public class ReSignerInfo {
    /**
     * Shared static lookup from signature algorithm OIDs to their Bouncy Castle names.
     */
    private static final AlgorithmNameFinder ALG_NAME_FINDER = new DefaultAlgorithmNameFinder();

    private String keyId;

    private String sigAlg;

    static ReSignerInfo fromSignerInformation(SignerInformation signerInfo,
                                              Store<X509CertificateHolder> certs)
            throws GetHapSignatureInfoException {
        ReSignerInfo reSignerInfo = new ReSignerInfo();
        reSignerInfo.setSigAlg(findSignAlg(signerInfo));
        reSignerInfo.setKeyId(findKeyIdFromSubject(signerInfo, certs));
        return reSignerInfo;
    }

    /**
     * 从SignerInformation获取签名算法的名称，RSASSA_PSS算法根据摘要算法区分
     * SHA256withRSA/PSS、SHA384withRSA/PSS、SHA512withRSA/PSS
     *
     * @param signerInformation 签名信息
     * @return String
     */
    private static String findSignAlg(SignerInformation signerInformation)
            throws GetHapSignatureInfoException {
        String algOID = signerInformation.getEncryptionAlgOID();
        ASN1ObjectIdentifier signAlgId = new ASN1ObjectIdentifier(algOID);
        // An OID the finder has no name for is rejected before any name is produced.
        if (!ALG_NAME_FINDER.hasAlgorithmName(signAlgId)) {
            throw new GetHapSignatureInfoException("Unsupported signature algorithm oid: " + algOID);
        }
        // The PSS OID does not name a digest, so the signer's digest algorithm picks the name; any
        // digest other than SHA-256, SHA-384 or SHA-512 is rejected.
        if (PKCSObjectIdentifiers.id_RSASSA_PSS.equals(signAlgId)) {

            ASN1ObjectIdentifier digestAlgorithmID =
                    signerInformation.getDigestAlgorithmID().getAlgorithm();
            if (NISTObjectIdentifiers.id_sha256.equals(digestAlgorithmID)) {
                return "SHA256withRSA/PSS";
            }
            if (NISTObjectIdentifiers.id_sha384.equals(digestAlgorithmID)) {
                return "SHA384withRSA/PSS";
            }
            if (NISTObjectIdentifiers.id_sha512.equals(digestAlgorithmID)) {
                return "SHA512withRSA/PSS";
            }
            throw new GetHapSignatureInfoException("Unsupported digest algorithm oid: " +
                    digestAlgorithmID.getId());
        }
        // Non-PSS algorithms take the finder's name unchanged.
        return ALG_NAME_FINDER.getAlgorithmName(signAlgId);
    }

    /**
     * 从Subject Name中的CN作为keyId
     *
     * @param signerInfo signerInfo
     * @param certChain  证书链
     * @return String
     */
    private static String findKeyIdFromSubject(SignerInformation signerInfo, Store<X509CertificateHolder> certChain)
            throws GetHapSignatureInfoException {
        SignerId sid = signerInfo.getSID();
        HapSignerId hapSignerId = new HapSignerId(sid);
        // HapSignerId acts as the selector matching certificates to the signer id; if several
        // match, the first one returned is used.
        Collection<X509CertificateHolder> matches = certChain.getMatches(hapSignerId);
        if (matches == null || matches.size() == 0) {
            throw new GetHapSignatureInfoException("Signer's certificate not found, SignerId: " + sid);
        }
        X509CertificateHolder signerCertificateHolder = matches.iterator().next();

        String subjectName = signerCertificateHolder.getSubject().toString();
        if (subjectName == null || subjectName.isEmpty()) {
            throw new GetHapSignatureInfoException("Subject Name is empty, can not find keyId");
        }
        // Quotes and backslashes are removed, then the text is split on commas, e.g.
        // "C=CN,O=Org,CN=my key" gives "C=CN", "O=Org", "CN=my key", and only the last starts with
        // "CN=" after trimming, yielding "my key".
        String[] rdns = subjectName.replaceAll("\"", "").replaceAll("\\\\", "").split(",");
        for (String rdn : rdns) {
            if (rdn.trim().startsWith("CN=")) {
                String commonName = rdn.substring(rdn.indexOf('=') + 1).trim();
                // An empty CN is skipped and the search goes on with the next part.
                if (!commonName.isEmpty()) {
                    return commonName;
                }
            }
        }
        throw new GetHapSignatureInfoException("Can not find keyId from Subject Name: " + subjectName);
    }

    boolean isValid() {
        // Used by ReSignProvider.checkSignerInfos; both fields must be non-null and non-empty.
        return keyId != null && !keyId.isEmpty() && sigAlg != null && !sigAlg.isEmpty();
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getSigAlg() {
        return sigAlg;
    }

    public void setSigAlg(String sigAlg) {
        this.sigAlg = sigAlg;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReSignerInfo{");
        sb.append("keyId='").append(keyId).append('\'');
        sb.append(", sigAlg='").append(sigAlg).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
