/*
 * Rebuilds and signs a HAP in two passes. signHap walks the central directory, copies each entry's
 * local header and data into a new entries stream, padding stored entries to the alignment, and
 * collects the central directory with rewritten local-header offsets; this drops any signing block
 * the input had. The digest of that unsigned zip and the optional blocks is signed by signBin, and
 * the result goes into a new signing block placed between the entries and the central directory.
 * signBin gets its signature through ConfigContentSigner from the signer config.
 */
package com.huawei.signclient.hap.sign;

import com.huawei.provision.lib.IProvisionSigner;
import com.huawei.provision.lib.ProvisionFactory;
import com.huawei.provision.lib.ProvisionGenerationException;
import com.huawei.signclient.hap.config.SignerConfig;
import com.huawei.signclient.hap.entity.SigningBlock;
import com.huawei.signclient.hap.utils.HapUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Signs HAPs and other files with a signer config. The CMS SignedData is built by the provision
 * library's Bouncy Castle generator, with the signer config as its content signer.
 */
public final class SignHap {
    private static final int CD_ENTRY_SIGNATURE = 0x02014b50;

    private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;

    private static final int DATA_DESCRIPTOR_SIGNATURE = 0x08074b50;

    /**
     * Fixed sizes in bytes of a central directory entry and a local header, before their
     * variable-length name, extra and comment fields.
     */
    private static final int CD_ENTRY_SIZE = 46;

    private static final int LOCAL_HEADER_SIZE = 30;

    /**
     * Offset inside the end record of the 4-byte central directory offset.
     */
    private static final int EOCD_CD_OFFSET_OFFSET = 16;

    private SignHap() {
    }

    /**
     * Sign a HAP: its entries, stored ones aligned, then a signing block with the optional blocks
     * and the signature, then the central directory and the end record. A signing block the HAP
     * already has is replaced.
     *
     * @param hap the HAP's bytes
     * @param signerConfig signer config
     * @param optionalBlocks optional blocks
     * @param alignment alignment of the data of stored entries, 1 for none
     * @return the signed HAP
     * @throws IOException if the HAP is no zip that can be signed
     * @throws ProvisionGenerationException if the signature can't be built
     */
    public static byte[] signHap(byte[] hap, SignerConfig signerConfig, List<SigningBlock> optionalBlocks,
            int alignment) throws IOException, ProvisionGenerationException {
        HapUtils.HapSections input = HapUtils.parse(hap);
        ByteBuffer buffer = ByteBuffer.wrap(hap).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        ByteArrayOutputStream centralDirectory = new ByteArrayOutputStream();
        int position = input.getCdOffset();
        // The loop ends at the end of the central directory as given by the end record; position
        // moves by each entry's full size.
        while (position < input.getCdOffset() + input.getCdSize()) {
            if (buffer.getInt(position) != CD_ENTRY_SIGNATURE) {
                throw new IOException("Broken central directory at " + position);
            }
            // Fixed 46 bytes plus the name, extra field and comment lengths at offsets 28, 30 and
            // 32. Example: name 10, extra 0, comment 0 gives 56.
            int entrySize = CD_ENTRY_SIZE + unsignedShort(buffer, position + 28) + unsignedShort(buffer, position + 30)
                    + unsignedShort(buffer, position + 32);
            byte[] cdEntry = Arrays.copyOfRange(hap, position, position + entrySize);
            // Offset of the entry's local header in the input; it must lie before the entries end,
            // so it can't point into an old signing block or the central directory.
            int local = buffer.getInt(position + 42);
            if (local < 0 || local >= input.getEntriesEnd() || buffer.getInt(local) != LOCAL_HEADER_SIGNATURE) {
                throw new IOException("Broken local header of the entry at " + position);
            }
            // Local header size: fixed 30 plus its own name and extra lengths, which may differ
            // from those in the central directory entry.
            int headerSize = LOCAL_HEADER_SIZE + unsignedShort(buffer, local + 26) + unsignedShort(buffer, local + 28);
            // The compressed size is taken from the central directory entry (offset 20), since a
            // local header followed by a data descriptor may carry zero there.
            int dataEnd = local + headerSize + buffer.getInt(position + 20);
            // Bit 3 of the flags means a data descriptor follows the data: 16 bytes when it starts
            // with its optional signature, 12 without. It is looked for only when 4 bytes fit
            // before the entries end.
            if ((unsignedShort(buffer, local + 6) & 8) != 0 && dataEnd + 4 <= input.getEntriesEnd()) {
                dataEnd += buffer.getInt(dataEnd) == DATA_DESCRIPTOR_SIGNATURE ? 16 : 12;
            }
            // Checked after adding the descriptor, so no entry can reach into the signing block or
            // the central directory.
            if (dataEnd > input.getEntriesEnd()) {
                throw new IOException("Broken data of the entry at " + position);
            }
            // Entries are packed back to back from offset 0, so any gap or old signing block in
            // the input is left out.
            int newLocal = entries.size();
            int padding = 0;
            // Padding only for stored entries (method 0 at offset 10); compressed data is copied
            // unpadded.
            if (unsignedShort(buffer, position + 10) == 0 && alignment > 1) {
                // Pads so the data starts on a multiple of alignment. Example: alignment 4,
                // newLocal 100, headerSize 41 gives (4 - 141 % 4) % 4 = 3, data at 144. The outer
                // % turns an already aligned result of 4 into 0.
                padding = (alignment - (newLocal + headerSize) % alignment) % alignment;
            }
            // Copies the header plus as many following input bytes as the padding; the padding
            // part is then zeroed, so those input bytes are not kept.
            byte[] header = Arrays.copyOfRange(hap, local, local + headerSize + padding);
            Arrays.fill(header, headerSize, header.length, (byte) 0);
            // The padding becomes part of the extra field: its length at offset 28 grows by
            // padding, so readers skip it on the way to the data.
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putShort(28,
                    (short) (unsignedShort(buffer, local + 28) + padding));
            entries.writeBytes(header);
            entries.write(hap, local + headerSize, dataEnd - local - headerSize);
            // Offset 42 of the central directory entry points at the local header and must follow
            // the entry to its new place.
            ByteBuffer.wrap(cdEntry).order(ByteOrder.LITTLE_ENDIAN).putInt(42, newLocal);
            centralDirectory.writeBytes(cdEntry);
            position += entrySize;
        }
        // The end record is copied with its comment; only its central directory offset is
        // rewritten, first for the unsigned zip and again once the signing block size is known.
        byte[] eocd = Arrays.copyOfRange(hap, input.getEocdOffset(), hap.length);
        ByteBuffer.wrap(eocd).order(ByteOrder.LITTLE_ENDIAN).putInt(EOCD_CD_OFFSET_OFFSET, entries.size());
        ByteArrayOutputStream unsigned = new ByteArrayOutputStream();
        unsigned.writeBytes(entries.toByteArray());
        unsigned.writeBytes(centralDirectory.toByteArray());
        unsigned.writeBytes(eocd);
        // Parsing the unsigned zip finds no signing block, so its entries end at the central
        // directory. computeDigest rewrites the end record the same way for a signed HAP, so the
        // signed output yields this same digest.
        byte[] digest = HapUtils.computeDigest(HapUtils.parse(unsigned.toByteArray()), optionalBlocks);

        List<SigningBlock> blocks = new ArrayList<>(optionalBlocks);
        // The signature block goes last, after the optional blocks, and holds the CMS SignedData
        // over the digest, not over the whole file.
        blocks.add(new SigningBlock(HapUtils.SIGNATURE_BLOCK_ID, signBin(digest, signerConfig)));
        byte[] signingBlock = HapUtils.encodeSigningBlock(blocks);
        // The central directory now starts after the signing block. Example: 5000 bytes of entries
        // and a 900-byte signing block put it at 5900.
        ByteBuffer.wrap(eocd).order(ByteOrder.LITTLE_ENDIAN).putInt(EOCD_CD_OFFSET_OFFSET,
                entries.size() + signingBlock.length);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.writeBytes(entries.toByteArray());
        signed.writeBytes(signingBlock);
        signed.writeBytes(centralDirectory.toByteArray());
        signed.writeBytes(eocd);
        return signed.toByteArray();
    }

    /**
     * Sign data: a CMS SignedData (DER) holding the data, the signature and the signer's chain.
     *
     * @param data data to sign
     * @param signerConfig signer config
     * @return CMS SignedData
     * @throws ProvisionGenerationException if the signature can't be built
     */
    public static byte[] signBin(byte[] data, SignerConfig signerConfig) throws ProvisionGenerationException {
        // A new ConfigContentSigner per call, since it collects the bytes to be signed in its own
        // stream.
        return ProvisionFactory.getProvisionGenerator(ProvisionFactory.PROVIDER_BC)
                .generateP7b(data, new ConfigContentSigner(signerConfig));
    }

    private static int unsignedShort(ByteBuffer buffer, int index) {
        // Masks to 0..65535 so lengths above 32767 do not turn negative.
        return buffer.getShort(index) & 0xffff;
    }

    /**
     * Content signer that gets its signature, certificates and CRLs from a signer config.
     */
    private static final class ConfigContentSigner implements IProvisionSigner {
        private final SignerConfig signerConfig;

        /**
         * Fixed at construction to the first algorithm of the config; later changes to the
         * config's list are not seen.
         */
        private final SignatureAlgorithm algorithm;

        /**
         * Collects the bytes the generator writes to be signed; getSignature signs all of them at
         * once.
         */
        private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        private ConfigContentSigner(SignerConfig signerConfig) {
            this.signerConfig = signerConfig;
            this.algorithm = signerConfig.getSignatureAlgorithms().get(0);
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            // The Bouncy Castle finder maps the Java signature name, such as SHA256withECDSA, to
            // the algorithm identifier written into the SignedData.
            return new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm.getSignatureName());
        }

        @Override
        public OutputStream getOutputStream() {
            return outputStream;
        }

        @Override
        public byte[] getSignature() {
            // The config produces the signature over everything written so far, with the
            // algorithm's name and its PSS parameters or null.
            byte[] signature = signerConfig.getSignature(outputStream.toByteArray(), algorithm.getSignatureName(),
                    algorithm.getParameterSpec());
            // A null or empty result becomes IllegalStateException, which SignProvider catches and
            // reports as a failed sign.
            if (signature == null || signature.length == 0) {
                throw new IllegalStateException("Failed to get signature!");
            }
            return signature;
        }

        @Override
        public List<X509Certificate> getCertificates() {
            return signerConfig.getCertificates();
        }

        @Override
        public List<X509CRL> getCrls() {
            return signerConfig.getX509CRLs();
        }
    }
}
