/*
 * Reads and writes the signed-zip layout. parse finds the end record, checks that the central
 * directory ends right at it, and, when the magic sits just before the central directory, reads
 * the signing block and moves entriesEnd to its start. encodeSigningBlock writes blocks in that
 * same format, and computeDigest hashes a zip as if it had no signing block, so signing and later
 * reading agree on the digest. HapSections carries the offsets between these steps.
 */
package com.huawei.signclient.hap.utils;

import com.huawei.signclient.hap.entity.SigningBlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The layout of a signed HAP: a zip whose entries are followed by a signing block, then the
 * central directory and the end record. The signing block holds the optional blocks and the
 * signature block, each as type, length and content, then the count of blocks, the size of the
 * signing block and a magic.
 */
public final class HapUtils {
    /**
     * Id of the profile block.
     */
    public static final int PROFILE_BLOCK_ID = 0x20000002;

    /**
     * Ids of the optional blocks a signing block may hold.
     */
    public static final Set<Integer> HAP_SIGNATURE_OPTIONAL_BLOCK_IDS = Collections.singleton(PROFILE_BLOCK_ID);

    /**
     * Id of the block holding the CMS SignedData.
     */
    public static final int SIGNATURE_BLOCK_ID = 0x20000000;

    /**
     * The last 16 bytes of a signing block; parse looks for them right before the central
     * directory.
     */
    private static final byte[] SIGNING_BLOCK_MAGIC = "HAP SIGNING BLK1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Footer: 4-byte block count, 8-byte total signing block size, 16-byte magic, 28 bytes in all.
     */
    private static final int SIGNING_BLOCK_FOOTER_SIZE = 4 + 8 + 16;

    private static final int EOCD_SIGNATURE = 0x06054b50;

    private static final int EOCD_SIZE = 22;

    private static final int EOCD_CD_SIZE_OFFSET = 12;

    private static final int EOCD_CD_OFFSET_OFFSET = 16;

    /**
     * Largest comment the 2-byte length field allows, which bounds the backward search.
     */
    private static final int MAX_COMMENT_SIZE = 0xffff;

    private HapUtils() {
    }

    /**
     * Find the sections of a zip.
     *
     * @param hap the zip's bytes
     * @return its sections
     * @throws IOException if it is no zip or its signing block is broken
     */
    public static HapSections parse(byte[] hap) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(hap).order(ByteOrder.LITTLE_ENDIAN);
        int eocdOffset = -1;
        // Scans backwards from the last place an end record fits, over at most 65535 comment
        // bytes, stopping at offset 0 for small files.
        for (int i = hap.length - EOCD_SIZE; i >= 0 && i >= hap.length - EOCD_SIZE - MAX_COMMENT_SIZE; i--) {
            // A hit needs the record's comment length to match the bytes left after it, so a
            // matching pattern inside a comment is skipped. Example: a 1000-byte zip with a 5-byte
            // comment has its end record at 973, since 1000 - 973 - 22 = 5.
            if (buffer.getInt(i) == EOCD_SIGNATURE && (buffer.getShort(i + EOCD_SIZE - 2) & 0xffff)
                    == hap.length - i - EOCD_SIZE) {
                eocdOffset = i;
                break;
            }
        }
        if (eocdOffset < 0) {
            throw new IOException("Not a zip file: end of central directory not found");
        }
        long cdSize = buffer.getInt(eocdOffset + EOCD_CD_SIZE_OFFSET) & 0xffffffffL;
        long cdOffset = buffer.getInt(eocdOffset + EOCD_CD_OFFSET_OFFSET) & 0xffffffffL;
        // The central directory must end exactly where the end record starts; anything between
        // them is rejected.
        if (cdOffset + cdSize != eocdOffset) {
            throw new IOException("Not a supported zip file: central directory does not end at its end record");
        }
        HapSections sections = new HapSections(hap, (int) cdOffset, (int) cdSize, eocdOffset);
        // A zip counts as signed only when there is room for a footer before the central directory
        // and the magic fills the 16 bytes just before it.
        if (cdOffset >= SIGNING_BLOCK_FOOTER_SIZE && Arrays.equals(SIGNING_BLOCK_MAGIC, Arrays.copyOfRange(hap,
                (int) cdOffset - SIGNING_BLOCK_MAGIC.length, (int) cdOffset))) {
            readSigningBlock(buffer, sections);
        }
        return sections;
    }

    private static void readSigningBlock(ByteBuffer buffer, HapSections sections) throws IOException {
        int footer = sections.cdOffset - SIGNING_BLOCK_FOOTER_SIZE;
        int count = buffer.getInt(footer);
        long size = buffer.getLong(footer + 4);
        // The size counts the footer and all blocks, so it can't be below 28 or reach back before
        // offset 0.
        if (size < SIGNING_BLOCK_FOOTER_SIZE || size > sections.cdOffset || count < 0) {
            throw new IOException("Broken signing block: bad size " + size);
        }
        // Example: one block with 10 content bytes gives size 8 + 10 + 28 = 46, so the blocks, and
        // the end of the entries, start at cdOffset - 46.
        int position = sections.cdOffset - (int) size;
        sections.entriesEnd = position;
        sections.signingBlocks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (position + 8 > footer) {
                throw new IOException("Broken signing block: block " + i + " out of range");
            }
            int type = buffer.getInt(position);
            int length = buffer.getInt(position + 4);
            // Written as length > footer - position - 8 rather than position + 8 + length >
            // footer, so a huge length can't overflow int.
            if (length < 0 || length > footer - position - 8) {
                throw new IOException("Broken signing block: block " + i + " out of range");
            }
            sections.signingBlocks.add(new SigningBlock(type, Arrays.copyOfRange(sections.hap, position + 8,
                    position + 8 + length)));
            position += 8 + length;
        }
        // The blocks must fill the space exactly, so leftover bytes or a count that is too low are
        // rejected.
        if (position != footer) {
            throw new IOException("Broken signing block: its size does not match its blocks");
        }
    }

    /**
     * Encode the blocks as a signing block.
     *
     * @param blocks blocks in order
     * @return signing block bytes
     */
    public static byte[] encodeSigningBlock(List<SigningBlock> blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (SigningBlock block : blocks) {
            out.writeBytes(blockHeader(block));
            out.writeBytes(block.getValue());
        }
        ByteBuffer footer = ByteBuffer.allocate(SIGNING_BLOCK_FOOTER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The size written counts the blocks plus the footer itself, matching what
        // readSigningBlock subtracts from cdOffset.
        footer.putInt(blocks.size()).putLong(out.size() + SIGNING_BLOCK_FOOTER_SIZE).put(SIGNING_BLOCK_MAGIC);
        out.writeBytes(footer.array());
        return out.toByteArray();
    }

    private static byte[] blockHeader(SigningBlock block) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(block.getType())
                .putInt(block.getLength()).array();
    }

    /**
     * SHA-256 digest of what the signature covers: the entries, the central directory, the end
     * record as it is without a signing block, and the optional blocks.
     *
     * @param sections the zip's sections
     * @param optionalBlocks optional blocks
     * @return digest
     */
    public static byte[] computeDigest(HapSections sections, List<SigningBlock> optionalBlocks) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
        // Covers the entries up to entriesEnd, so a signing block between them and the central
        // directory is left out.
        digest.update(sections.hap, 0, sections.entriesEnd);
        digest.update(sections.hap, sections.cdOffset, sections.cdSize);
        byte[] eocd = Arrays.copyOfRange(sections.hap, sections.eocdOffset, sections.hap.length);
        // The end record is hashed with its central directory offset set to entriesEnd, as it
        // reads in the zip before a signing block is added, so the hashed copy doesn't depend on
        // the signing block's size.
        ByteBuffer.wrap(eocd).order(ByteOrder.LITTLE_ENDIAN).putInt(EOCD_CD_OFFSET_OFFSET, sections.entriesEnd);
        digest.update(eocd);
        // Optional blocks are hashed with their headers in list order, so reordering them changes
        // the digest; SignHap passes them before the signature block is added.
        for (SigningBlock block : optionalBlocks) {
            digest.update(blockHeader(block));
            digest.update(block.getValue());
        }
        return digest.digest();
    }

    /**
     * The sections of a zip. Without a signing block, the entries end where the central directory
     * starts.
     */
    public static final class HapSections {
        private final byte[] hap;

        private final int cdOffset;

        private final int cdSize;

        private final int eocdOffset;

        private int entriesEnd;

        private List<SigningBlock> signingBlocks;

        private HapSections(byte[] hap, int cdOffset, int cdSize, int eocdOffset) {
            this.hap = hap;
            this.cdOffset = cdOffset;
            this.cdSize = cdSize;
            this.eocdOffset = eocdOffset;
            // Starts at the central directory; readSigningBlock moves it back to the start of the
            // signing block.
            this.entriesEnd = cdOffset;
        }

        public int getCdOffset() {
            return cdOffset;
        }

        public int getCdSize() {
            return cdSize;
        }

        public int getEocdOffset() {
            return eocdOffset;
        }

        public int getEntriesEnd() {
            return entriesEnd;
        }

        /**
         * The blocks of the signing block, null when the zip has none.
         *
         * @return blocks or null
         */
        public List<SigningBlock> getSigningBlocks() {
            return signingBlocks;
        }
    }
}
