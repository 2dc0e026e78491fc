package com.talvadex.datagroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Parses the portrait instances of DG4 (outer tag 0x65).
 *
 * Structure read by this parser:
 *
 *   65 ...               ← outer tag
 *     tag, length, count ← number of portrait instances
 *     A2 ...             ← one portrait instance, repeated count times
 *       88 ...           ← timestamp
 *       89 01 xx         ← image type (3 = JPEG, 4 = JPEG2000)
 *       5F40 ...         ← image data
 */
public class Dg4Parser {

    // ─── Tag Constants ─────────────────────────────────────────────────────────

    private static final int TAG_OUTER                      = 0x65;
    private static final int TAG_PORTRAIT_TEMPLATE          = 0xA2;
    private static final int TAG_TIMESTAMP                  = 0x88;
    private static final int TAG_IMAGE_TYPE                 = 0x89;
    private static final int TAG_IMAGE_DATA                 = 0x5F40;

    // Image format type constants
    public static final int FORMAT_JPEG      = 3;
    public static final int FORMAT_JPEG2000  = 4;

    // ─── Data classes ─────────────────────────────────────────────────────────

   /**
     * Represents one portrait instance extracted from DG4.
     */
    public static class Portrait {
        /**
         * Image format byte from tag 0x89:
         *   3 = image/jpeg
         *   4 = image/jpeg2000
         */
        public int imageType;

        /**
         * Human-readable MIME type derived from imageType.
         */
        public String mimeType;

        /**
         * Timestamp from tag 0x88, as hex. Optional.
         */
        public String timestamp;

        /**
         * Raw image bytes from tag 0x5F40.
         *
         * To display as bitmap (Android):
         *   Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length)
         */
        public byte[] imageData;
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Parses raw DG4 bytes and returns a list of Portrait objects.
     *
     * Each Portrait contains the image bytes plus metadata.
     *
     * @param rawDg4 Raw bytes of DG4 from the passport chip
     * @return List of Portrait (may be empty)
     */
    public static List<Portrait> parsePortraits(byte[] rawDg4) throws Exception {
        List<Portrait> portraits = new ArrayList<>();

        ByteArrayInputStream in = new ByteArrayInputStream(rawDg4);

        // ── Outer tag: 0x65 ───────────────────────────────────────────────────
        int outerTag = readTag(in);
        if (outerTag != TAG_OUTER) {
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(outerTag));
        }
        int outerLen = readLength(in);
        // The value is cut to the bytes actually left; a short read is not reported, so truncated
        // DG4 data is parsed as far as it goes.
        byte[] outerValue = new byte[Math.min(outerLen, in.available())];
        in.read(outerValue);

        ByteArrayInputStream outerStream = new ByteArrayInputStream(outerValue);

        // ── Instance count: one tag byte (skipped), one length byte, then the count ──
        outerStream.read();
        // If the stream is empty, read returns -1 and the loop below does not run, so the count
        // stays 0.
        int  countLen    = outerStream.read();
        int  instanceCount = 0;
        for (int i = 0; i < countLen; i++) {
            // Count bytes are big-endian, e.g. length 1 with value 02 gives 2 portraits; bytes
            // past the end read as -1 masked to 0xFF.
            instanceCount = (instanceCount << 8) | (outerStream.read() & 0xFF);
        }
        System.out.println("[Dg4Parser] Portrait count: " + instanceCount);

        // ── Read A2 blocks x instanceCount ────────────────────────────────────
        for (int i = 0; i < instanceCount; i++) {
            // Stops early when fewer instances are present than the count claims, returning those
            // already parsed.
            if (outerStream.available() <= 0) break;

            int instanceTag = readTag(outerStream);
            if (instanceTag != TAG_PORTRAIT_TEMPLATE) {
                // Unexpected tag — stop here rather than garbage-parse
                System.out.println("[Dg4Parser] Expected A2 instance tag, got 0x"
                        + Integer.toHexString(instanceTag));
                break;
            }
            int  instanceLen   = readLength(outerStream);
            // An instance whose length exceeds what remains is cut to the remaining bytes rather
            // than rejected.
            byte[] instanceVal = new byte[Math.min(instanceLen, outerStream.available())];
            outerStream.read(instanceVal);

            // ── Inside A2: timestamp, image type and image data ───────────────
            ByteArrayInputStream instanceStream = new ByteArrayInputStream(instanceVal);
            // A new Portrait is added for each A2 block even if it has no image, so imageData and
            // mimeType can stay null and imageType 0.
            Portrait portrait = new Portrait();

            while (instanceStream.available() > 0) {
                int fieldTag = readTag(instanceStream);
                int fieldLen = readLength(instanceStream);
                byte[] fieldVal = new byte[Math.min(fieldLen, instanceStream.available())];
                // Values are cut to the bytes remaining, so truncated image data is kept at its
                // shorter length without a warning.
                instanceStream.read(fieldVal);

                switch (fieldTag) {

                    case TAG_TIMESTAMP:     // 136 decimal
                        portrait.timestamp = toHex(fieldVal);
                        break;

                    case TAG_IMAGE_TYPE:    // 137 decimal
                        // An empty image-type value throws here; the exception leaves
                        // parsePortraits, and parseToJson reports a parse failure.
                        portrait.imageType = fieldVal[0] & 0xFF;
                        portrait.mimeType =
                                (portrait.imageType == FORMAT_JPEG)     ? "image/jpeg"     :
                                        (portrait.imageType == FORMAT_JPEG2000) ? "image/jpeg2000" :
                                                "application/octet-stream";
                        break;

                    case TAG_IMAGE_DATA:
                        // The sliced array is stored directly; a second 5F40 field in the same
                        // instance replaces the first.
                        portrait.imageData = fieldVal;
                        break;

                    default:
                        System.out.println("[Dg4Parser] Unknown portrait tag: 0x"
                                + Integer.toHexString(fieldTag));
                        break;
                }
            }

            portraits.add(portrait);
        }

        return portraits;
    }


    /**
     * Returns a JSON string summarizing all portraits found in DG4.
     *
     * It includes image format, timestamp, byte size, the leading bytes as hex
     * and the image itself as Base64.
     *
     * @param rawDg4 Raw bytes of DG4 from the passport chip
     * @return JSON string with portrait metadata
     */
    public static String parseToJson(byte[] rawDg4) {
        try {
            // Any exception from parsing, including a wrong outer tag, turns into a single error
            // object, so partial portraits are not returned.
            List<Portrait> portraits = parsePortraits(rawDg4);

            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"portraitCount\": ").append(portraits.size()).append(",\n");
            json.append("  \"portraits\": [\n");

            for (int i = 0; i < portraits.size(); i++) {
                Portrait p = portraits.get(i);
                if (i > 0) json.append(",\n");
                json.append("    {\n");
                json.append("      \"timestamp\": ").append(jsonQuote(p.timestamp)).append(",\n");
                json.append("      \"mimeType\": ").append(jsonQuote(p.mimeType)).append(",\n");
                int imgSize = (p.imageData != null) ? p.imageData.length : 0;
                json.append("      \"imageSizeBytes\": ").append(imgSize).append(",\n");
                // Include first 8 bytes as hex = format magic number for identification
                String magic = (p.imageData != null && p.imageData.length >= 4)
                        ? toHex(Arrays.copyOf(p.imageData, Math.min(8, p.imageData.length)))
                        : "N/A";
                json.append("      \"imageMagicHex\": ").append(jsonQuote(magic)).append(",\n");
                // Base64 encode the image for JSON-compatible transport
                String b64 = (p.imageData != null && p.imageData.length > 0)
                        ? Base64.getEncoder().encodeToString(p.imageData)
                        : null;
                json.append("      \"imageBase64\": ").append(jsonQuote(b64)).append("\n");
                json.append("    }");
            }

            json.append("\n  ]\n");
            json.append("}");

            return json.toString();

        } catch (Exception e) {
            // The exception message is not escaped and may be null.
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    // ─── BER-TLV Helpers ─────────────────────────────────────────────────────

    private static int readTag(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading tag");
        // Low five bits all set marks a multi-byte tag; reading continues while the top bit of
        // each next byte is set.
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
        int numBytes = b & 0x7F;
        // More than four length bytes cannot fit an int and are rejected; a negative four-byte
        // result is rejected below.
        if (numBytes > 4) throw new Exception("Unsupported length encoding");
        int length = 0;
        for (int i = 0; i < numBytes; i++) {
            b = in.read();
            if (b < 0) throw new Exception("EOF while reading length");
            length = (length << 8) | b;
        }
        if (length < 0) throw new Exception("Invalid length: " + length);
        return length;
    }

    // ─── JSON / Hex helpers ───────────────────────────────────────────────────

    private static String jsonQuote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
