package com.talvadex.datagroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Parses the displayed portrait of DG5 (outer tag 0x67).
 *
 * Structure:
 *
 *   67 ...              ← DG5 outer tag
 *     89 01 xx          ← Image type (3 = JPEG, 4 = JPEG2000)
 *     5F43 ...          ← Raw image bytes
 */
public class Dg5Parser {

    // ─── Tag Constants ────────────────────────────────────────────────────────

    private static final int TAG_OUTER          = 0x67;  // DG5 outer tag
    private static final int TAG_IMAGE_TYPE     = 0x89;  // Image format type
    private static final int TAG_IMAGE_DATA     = 0x5F43; // Raw image bytes

    // Image format constants — same values as DG4
    public static final int FORMAT_JPEG     = 3;
    public static final int FORMAT_JPEG2000 = 4;

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Parses raw DG5 bytes and returns a JSON string with image metadata + Base64 data.
     *
     * JSON output fields:
     *   - "mimeType":        "image/jpeg", "image/jpeg2000", "application/octet-stream" or null
     *   - "imageSizeBytes":  size of the image data
     *   - "imageMagicHex":    up to the first 8 bytes of image data (hex) — for format identification
     *   - "imageBase64":      Base64 of the raw image bytes
     *
     * @param rawDg5 Raw bytes of DG5 from the passport chip
     * @return JSON string
     */
    public static String parseToJson(byte[] rawDg5) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(rawDg5);

            // ── Outer tag: 0x67 ───────────────────────────────────────────────
            int outerTag = readTag(in);
            if (outerTag != TAG_OUTER) {
                return "{\"error\": \"Unexpected outer tag: 0x" + Integer.toHexString(outerTag) + "\"}";
            }
            int outerLen = readLength(in);
            // The value is cut to the bytes left, and a short read is not reported, so truncated
            // DG5 data is parsed as far as it goes.
            byte[] outerValue = new byte[Math.min(outerLen, in.available())];
            in.read(outerValue);

            // ── Inside 0x67: Image Type (0x89) + Image Data (0x5F43) ──────────
            ByteArrayInputStream dataStream = new ByteArrayInputStream(outerValue);

            String mimeType = null;
            byte[] imageData = null;

            while (dataStream.available() > 0) {
                int tag = readTag(dataStream);
                int len = readLength(dataStream);
                // A field longer than the remaining data is shortened to what is left instead of
                // failing.
                byte[] value = new byte[Math.min(len, dataStream.available())];
                dataStream.read(value);

                switch (tag) {
                    case TAG_IMAGE_TYPE: {
                        // An empty image-type value throws here and the whole result becomes a
                        // parse-failed error.
                        int imageType = value[0] & 0xFF;
                        mimeType = (imageType == FORMAT_JPEG)     ? "image/jpeg"     :
                                (imageType == FORMAT_JPEG2000) ? "image/jpeg2000" :
                                        "application/octet-stream";
                        break;
                    }

                    case TAG_IMAGE_DATA:
                        // A later 5F43 field replaces an earlier one; only the last image is
                        // reported.
                        imageData = value;
                        break;

                    default:
                        // Unknown tag — log and skip
                        System.out.println("[Dg5Parser] Unknown tag: 0x"
                                + Integer.toHexString(tag) + " len=" + len);
                        break;
                }
            }

            int imgSize = (imageData != null) ? imageData.length : 0;

            String magicHex = "N/A";
            // Magic hex needs at least 4 image bytes and shows up to 8, e.g. 6 bytes show all 6.
            if (imageData != null && imageData.length >= 4) {
                magicHex = toHex(Arrays.copyOf(imageData, Math.min(8, imageData.length)));
            }

            String b64 = null;
            if (imageData != null && imageData.length > 0) {
                b64 = Base64.getEncoder().encodeToString(imageData);
            }

            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"mimeType\": ").append(jsonQuote(mimeType)).append(",\n");
            json.append("  \"imageSizeBytes\": ").append(imgSize).append(",\n");
            json.append("  \"imageMagicHex\": ").append(jsonQuote(magicHex)).append(",\n");
            json.append("  \"imageBase64\": ").append(jsonQuote(b64)).append("\n");
            json.append("}");

            return json.toString();

        } catch (Exception e) {
            // The message is inserted without escaping and may be null.
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /**
     * Extracts the raw image bytes from DG5 for direct bitmap rendering on Android.
     *
     * @param rawDg5 Raw bytes of DG5 from the passport chip
     * @return Raw image bytes (JPEG or JPEG2000 data), or null if not found
     */
    public static byte[] extractImage(byte[] rawDg5) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(rawDg5);
            int outerTag = readTag(in);
            if (outerTag != TAG_OUTER) return null;
            int outerLen = readLength(in);
            byte[] outerValue = new byte[Math.min(outerLen, in.available())];
            in.read(outerValue);

            // Look inside 0x67 for 0x5F43
            ByteArrayInputStream dataStream = new ByteArrayInputStream(outerValue);
            byte[] imageData = null;
            int imageType = 0;

            while (dataStream.available() > 0) {
                int tag = readTag(dataStream);
                int len = readLength(dataStream);
                byte[] value = new byte[Math.min(len, dataStream.available())];
                dataStream.read(value);

                // imageType is read but not used in the result; an empty type value throws and
                // makes this method return null.
                if (tag == TAG_IMAGE_TYPE) imageType = value[0] & 0xFF;
                if (tag == TAG_IMAGE_DATA) imageData = value;
            }

            // Note: You may want to check imageType before returning,
            // but for most usage, just return the raw bytes
            return imageData;

        } catch (Exception e) {
            // Every failure, including a wrong outer tag, returns null, the same as when no image
            // field is present.
            return null;
        }
    }

    /**
     * Determines image format from DG5 structure only.
     *
     * @param rawDg5 Raw bytes of DG5
     * @return the image type byte, or FORMAT_JPEG (3) if none is found
     */
    public static int detectFormat(byte[] rawDg5) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(rawDg5);
            // This first pass only checks that a tag and length can be read; a failure here
            // returns FORMAT_JPEG.
            readTag(in);
            readLength(in);

            // Search inside the outer value for tag 0x89
            ByteArrayInputStream outer = new ByteArrayInputStream(rawDg5);
            readTag(outer); // skip outer tag
            int outerLen = readLength(outer);
            byte[] outerValue = new byte[Math.min(outerLen, outer.available())];
            outer.read(outerValue);
            ByteArrayInputStream inner = new ByteArrayInputStream(outerValue);

            while (inner.available() > 0) {
                int t = readTag(inner);
                int l = readLength(inner);
                byte[] v = new byte[Math.min(l, inner.available())];
                inner.read(v);
                // The first 0x89 found wins and any byte value is returned as is; an empty value
                // throws, which gives FORMAT_JPEG.
                if (t == TAG_IMAGE_TYPE) return v[0] & 0xFF;
            }
            return FORMAT_JPEG; // default

        } catch (Exception e) {
            // Errors and a missing type both give FORMAT_JPEG, so callers cannot tell them apart
            // from a real JPEG type byte.
            return FORMAT_JPEG;
        }
    }

    // ─── BER-TLV helpers ──────────────────────────────────────────────────────

    private static int readTag(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading tag");
        // Low five bits all set means the tag continues in later bytes while each one's top bit is
        // set.
        if ((b & 0x1F) == 0x1F) {
            int tag = b;
            do {
                b = in.read();
                if (b < 0) throw new Exception("EOF while reading tag");
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
            return tag;
        }
        return b;
    }

    private static int readLength(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading length");
        if (b < 0x80) return b;
        int n = b & 0x7F, length = 0;
        // Lengths of more than four bytes are rejected; four bytes with the top bit set give a
        // negative value, rejected below.
        if (n > 4) throw new Exception("Unsupported length encoding");
        for (int i = 0; i < n; i++) {
            b = in.read();
            if (b < 0) throw new Exception("EOF while reading length");
            length = (length << 8) | b;
        }
        if (length < 0) throw new Exception("Invalid length: " + length);
        return length;
    }

    private static String jsonQuote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static String toHex(byte[] data) {
        // Null or empty gives "".
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
