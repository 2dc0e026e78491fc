/*
 * Parses a BER-TLV data group holding face images and renders the result as JSON. toJson calls
 * parseFaces, which checks the outer 0x75 tag, then the 0x7F61 group and its 0x02 count, then
 * reads that many 0x7F60 templates. Each template goes to parseBiometricBlock, which unwraps an
 * optional 0x7D layer and skips an 0xA_ header to reach a 0x5F2E or 0x7F2E block. parseFaceRecords
 * walks that block as fixed-layout records, and every found image is appended to one list shared
 * down the calls. Errors above the records throw and become a JSON error object; errors inside the
 * records are logged and end only that block.
 */
package com.talvadex.datagroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class Dg6Parser {

    private static final int OUTER_TAG = 0x75;
    private static final int BGT_TAG = 0x7F61;
    private static final int COUNT_TAG = 0x02;
    private static final int FACE_TEMPLATE_TAG = 0x7F60;
    private static final int BIT_TAG = 0x5F2E;
    private static final int BIT_ALT_TAG = 0x7F2E;
    private static final int BIT_WRAPPER_TAG = 0x7D;
    private static final int HEADER_TAG_81 = 0x81;
    private static final int HEADER_TAG_85 = 0x85;

    /**
     * Filled only by parseFaceRecords, whose two branches each store a non-empty image array;
     * toJson still guards against null.
     */
    public static class FaceImage {
        public int width;
        public int height;
        public String mimeType;
        public byte[] imageData;
    }

    /**
     * Builds the JSON text by hand rather than with a library. Any exception from parsing,
     * including a null input array, is caught and returned as an object with a single "error"
     * field, so callers never see a throw.
     */
    public static String toJson(byte[] dg6Data) {
        try {
            List<FaceImage> faces = parseFaces(dg6Data);
            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"faceCount\": ").append(faces.size()).append(",\n");
            json.append("  \"faces\": [\n");

            for (int i = 0; i < faces.size(); i++) {
                FaceImage face = faces.get(i);
                if (i > 0) json.append(",\n");
                json.append("    {\n");
                json.append("      \"width\": ").append(face.width).append(",\n");
                json.append("      \"height\": ").append(face.height).append(",\n");
                json.append("      \"mimeType\": ").append(jsonQuote(face.mimeType)).append(",\n");
                int imageSize = face.imageData != null ? face.imageData.length : 0;
                json.append("      \"imageSizeBytes\": ").append(imageSize).append(",\n");

                // Hex of the first bytes of the image, for identifying its format
                String magicHex = "N/A";
                // Needs at least 4 bytes and takes up to 8: a 5-byte image gives 10 hex digits and
                // a 100-byte image gives 16.
                if (face.imageData != null && face.imageData.length >= 4) {
                    byte[] head = new byte[Math.min(8, face.imageData.length)];
                    System.arraycopy(face.imageData, 0, head, 0, head.length);
                    magicHex = toHex(head);
                }
                json.append("      \"imageMagicHex\": ").append(jsonQuote(magicHex)).append(",\n");

                String data64 = null;
                // Left null when there is no data, which jsonQuote writes as a bare JSON null.
                if (face.imageData != null && face.imageData.length > 0) {
                    data64 = Base64.getEncoder().encodeToString(face.imageData);
                }
                json.append("      \"imageBase64\": ").append(jsonQuote(data64)).append("\n");
                json.append("    }");
            }

            json.append("\n  ]\n}");
            return json.toString();
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /**
     * Throws when the outer or group tags differ from the expected ones or when a length runs past
     * the data. The list can come back empty if the count is zero.
     */
    public static List<FaceImage> parseFaces(byte[] dg6Data) throws Exception {
        List<FaceImage> faces = new ArrayList<>();
        ByteArrayInputStream in = new ByteArrayInputStream(dg6Data);

        int tag = readTag(in);
        if (tag != OUTER_TAG) {
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(tag));
        }
        int length = readLength(in);
        byte[] dg6Inner = new byte[length];
        // readLength has already checked that length bytes remain, so this read fills the buffer.
        in.read(dg6Inner);

        ByteArrayInputStream inner = new ByteArrayInputStream(dg6Inner);
        tag = readTag(inner);
        if (tag != BGT_TAG) {
            throw new Exception("Expected 0x7F61 (BGT), found 0x" + Integer.toHexString(tag));
        }
        // The group's own length is discarded; its contents are read straight on from the same
        // stream.
        readLength(inner);

        tag = readTag(inner);
        if (tag != COUNT_TAG) {
            throw new Exception("Expected 0x02 (Count), found 0x" + Integer.toHexString(tag));
        }
        // The count is big-endian unsigned: a length of 1 with value 0x02 yields two templates.
        int countLen = readLength(inner);
        int faceCount = 0;
        for (int i = 0; i < countLen; i++) {
            faceCount = (faceCount << 8) | inner.read();
        }

        for (int i = 0; i < faceCount; i++) {
            // A mismatched tag is logged and still uses up one slot of faceCount.
            tag = readTag(inner);
            if (tag != FACE_TEMPLATE_TAG) {
                System.out.println("[Dg6Parser] Expected 7F60, got 0x" + Integer.toHexString(tag));
                continue;
            }
            length = readLength(inner);
            byte[] faceTemplate = new byte[length];
            inner.read(faceTemplate);

            parseBiometricBlock(faceTemplate, faces);
        }

        return faces;
    }

    /**
     * Recurses once per 0x7D layer, passing the inner element's value as a fresh block and
     * ignoring that inner element's tag.
     */
    private static void parseBiometricBlock(byte[] blockData, List<FaceImage> faces) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(blockData);
        int tag = readTag(in);
        int length = readLength(in);

        if (tag == BIT_WRAPPER_TAG) {
            byte[] wrapperData = new byte[length];
            in.read(wrapperData);

            ByteArrayInputStream wrapper = new ByteArrayInputStream(wrapperData);
            readTag(wrapper);
            byte[] bdbData = new byte[readLength(wrapper)];
            wrapper.read(bdbData);

            parseBiometricBlock(bdbData, faces);
            return;
        }

        // Skip a context-specific header template and read the element after it
        if ((tag & 0xF0) == 0xA0) {
            in.skip(length);
            if (in.available() > 0) {
                tag = readTag(in);
                length = readLength(in);
            }
        }

        if (tag != BIT_TAG && tag != BIT_ALT_TAG) {
            System.out.println("[Dg6Parser] Unrecognized BIT structure tag: 0x" + Integer.toHexString(tag));
            return;
        }

        byte[] bdbData = new byte[length];
        in.read(bdbData);
        parseFaceRecords(bdbData, faces);
    }

    /**
     * Header size is 8 + 4 + 2 = 14 bytes; only the record count is kept.
     */
    private static void parseFaceRecords(byte[] bdbData, List<FaceImage> faces) {
        try {
            ByteArrayInputStream bdb = new ByteArrayInputStream(bdbData);

            // Header: format identifier and version, total length, number of records
            bdb.skip(8);
            readUint32(bdb);
            int recordBlocks = readUint16(bdb);

            for (int i = 0; i < recordBlocks; i++) {
                // Masked to unsigned; it bounds the image, which follows the 20-byte record header,
                // the feature points and the 12-byte image information.
                long recordLength = readUint32(bdb) & 0xFFFFFFFFL;
                // The 20-byte record header is the 4-byte length, this 2-byte count and the 14
                // bytes skipped next; each feature point takes 8 bytes.
                int numOfFeaturePoints = readUint16(bdb);
                bdb.skip(14);
                bdb.skip(numOfFeaturePoints * 8);

                // Image information is type, format, width, height and 6 skipped bytes, 12 bytes
                // in all, which with the 20-byte header gives the 32 subtracted below.
                int imageType = bdb.read();
                int imageFormat = bdb.read();
                int imageWidth = readUint16(bdb);
                int imageHeight = readUint16(bdb);
                bdb.skip(6);

                // The image is what the record length leaves; a length that does not fit the
                // stream takes the rest of the stream instead.
                int remaining = (int) (recordLength - 32 - numOfFeaturePoints * 8L);
                if (remaining > 0 && remaining <= bdb.available()) {
                    byte[] imgData = new byte[remaining];
                    bdb.read(imgData);

                    FaceImage face = new FaceImage();
                    face.width = imageWidth;
                    face.height = imageHeight;
                    // Format 0 maps to JPEG; every other value maps to JPEG 2000.
                    face.mimeType = (imageFormat == 0) ? "image/jpeg" : "image/jpeg2000";
                    face.imageData = imgData;
                    faces.add(face);
                } else if (bdb.available() > 0) {
                    byte[] imgData = new byte[bdb.available()];
                    bdb.read(imgData);

                    FaceImage face = new FaceImage();
                    face.width = imageWidth;
                    face.height = imageHeight;
                    face.mimeType = (imageFormat == 0) ? "image/jpeg" : "image/jpeg2000";
                    face.imageData = imgData;
                    faces.add(face);
                }
            }
        } catch (Exception e) {
            System.out.println("[Dg6Parser] Failed to parse ISO19794-5: " + e.getMessage());
        }
    }

    /**
     * Combines four bytes big-endian into a signed int, so values from 0x80000000 up come out
     * negative unless masked as the record length is.
     */
    private static int readUint32(InputStream in) throws Exception {
        return (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
    }

    /**
     * Big-endian: bytes 0x01 0x40 give 320.
     */
    private static int readUint16(InputStream in) throws Exception {
        return (in.read() << 8) | in.read();
    }

    /**
     * Returns all tag bytes packed into one int. A first byte whose low five bits are all set
     * starts a multi-byte tag: 0x5F then 0x2E (high bit clear, so the loop stops) gives 0x5F2E.
     */
    private static int readTag(InputStream in) throws Exception {
        int first = in.read();
        if (first < 0) throw new Exception("EOF while reading tag");

        // Multi-byte tag: continue while the high bit of each following byte is set
        if ((first & 0x1F) == 0x1F) {
            int tag = first;
            int next;
            do {
                next = in.read();
                if (next < 0) throw new Exception("EOF while reading tag");
                tag = (tag << 8) | next;
            } while ((next & 0x80) != 0);
            return tag;
        }

        return first;
    }

    /**
     * Short form is the byte itself below 0x80; long form gives the count of following big-endian
     * length bytes, so 0x82 0x01 0x2C means 300. Checking against available() lets callers size a
     * buffer and fill it with one read.
     */
    private static int readLength(InputStream in) throws Exception {
        int first = in.read();
        if (first < 0) throw new Exception("EOF while reading length");

        if (first < 0x80) {
            if (first > in.available()) {
                throw new Exception("Length " + first + " exceeds available data");
            }
            return first;
        }

        int numOctets = first & 0x7F;
        if (numOctets > 4) {
            throw new Exception("Unsupported length encoding: " + numOctets + " octets");
        }
        int length = 0;
        for (int i = 0; i < numOctets; i++) {
            int b = in.read();
            if (b < 0) throw new Exception("EOF while reading length");
            length = (length << 8) | b;
        }
        // A four-byte length with its top bit set turns negative and is rejected here.
        if (length < 0 || length > in.available()) {
            throw new Exception("Length " + length + " exceeds available data");
        }
        return length;
    }

    /**
     * Escapes backslashes before quotes, so the backslashes added for quotes are not doubled
     * again.
     */
    private static String jsonQuote(String value) {
        if (value == null) return "null";
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Two uppercase hex digits per byte, with negative bytes shown unsigned: byte −1 becomes "FF".
     * Null or empty input gives "".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
