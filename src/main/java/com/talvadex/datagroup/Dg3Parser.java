package com.talvadex.datagroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * Parses the administrative fields of DG3 (outer tag 0x6C) into a JSON string.
 *
 *   Tag 0x5F68 → Admin Number
 *   Tag 0x5F69 → Document Discriminator
 *   Tag 0x5F6D → Data Discriminator
 *   Tag 0x5F6A → ISO Issuer Identification Number (hex)
 */
public class Dg3Parser {

    // ─── ISO Tag Constants ───────────────────────────────────────────────────

    private static final int TAG_OUTER = 0x6C;

    // TagList
    private static final int TAG_LIST = 0x5C;

    // DG3 administrative tags
    private static final int TAG_ADMIN_NUMBER          = 0x5F68;
    private static final int TAG_DOCUMENT_DISCRIMINATOR = 0x5F69;
    private static final int TAG_DATA_DISCRIMINATOR    = 0x5F6D;
    private static final int TAG_ISO_ISSUER_ID         = 0x5F6A;

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Parses the known administrative metadata tags.
     * @param rawDg3 Raw bytes of DG3 from the passport chip
     * @return JSON string with administrative metadata
     */
    public static String parseToJson(byte[] rawDg3) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(rawDg3);

            int outerTag    = readTag(in);

            if (outerTag != TAG_OUTER) {
                return "{\"error\": \"Unexpected outer tag: 0x" + Integer.toHexString(outerTag) + "\"}";
            }

            int outerLength = readLength(in);

            // The buffer is capped at the bytes left, so a declared length beyond the input only
            // allocates what is present.
            byte[] totalValue = new byte[Math.min(outerLength, in.available())];
            int bytesRead = in.readNBytes(totalValue, 0, totalValue.length);
            // readNBytes gives 0, not -1, at the end of the data, so an outer length of 0 with
            // nothing after it is an empty DG3.
            if (bytesRead != outerLength) {
                return "{\"error\": \"Truncated DG3 data. Expected " + outerLength
                        + " bytes, got " + bytesRead + "\"}";
            }

            ByteArrayInputStream valueStream = new ByteArrayInputStream(totalValue);

            // Read only known administrative tags
            String adminNumber        = null;
            String documentDiscrim    = null;
            String dataDiscrim        = null;
            String isoIssuerId        = null;

            while (valueStream.available() > 0) {
                int fieldTag = readTag(valueStream);
                int fieldLen = readLength(valueStream);
                // A field that claims more bytes than remain is cut short; the check below ends
                // the loop and keeps fields already read.
                byte[] fieldValue = new byte[Math.min(fieldLen, valueStream.available())];
                int read = valueStream.read(fieldValue);
                if (read < fieldLen) break;

                switch (fieldTag) {
                    case TAG_ADMIN_NUMBER:
                        // trim also removes control characters and padding at both ends of the
                        // admin number.
                        adminNumber = new String(fieldValue, StandardCharsets.UTF_8).trim();
                        break;
                    case TAG_DOCUMENT_DISCRIMINATOR:
                        // An empty value leaves the field unset.
                        if (fieldValue.length > 0) documentDiscrim = String.valueOf(fieldValue[0] & 0xFF);
                        break;
                    case TAG_DATA_DISCRIMINATOR:
                        if (fieldValue.length > 0) dataDiscrim = String.valueOf(fieldValue[0] & 0xFF);
                        break;
                    case TAG_ISO_ISSUER_ID:
                        // Kept as uppercase hex, two digits per byte, so the issuer number keeps
                        // its leading zero bytes.
                        isoIssuerId = toHex(fieldValue);
                        break;
                    case TAG_LIST:
                        // Skip — indicates which tags are present
                        break;
                    default:
                        // Log unknown tags with their raw value
                        System.out.println("[Dg3Parser] Unknown tag: 0x"
                                + Integer.toHexString(fieldTag)
                                + " len=" + fieldLen
                                + " value=" + toHex(fieldValue));
                        break;
                }
            }

            // Build JSON response
            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"adminNumber\": ").append(jsonQuote(adminNumber)).append(",\n");
            json.append("  \"documentDiscriminator\": ").append(jsonQuote(documentDiscrim)).append(",\n");
            json.append("  \"dataDiscriminator\": ").append(jsonQuote(dataDiscrim)).append(",\n");
            json.append("  \"isoIssuerIdNumber\": ").append(jsonQuote(isoIssuerId)).append("\n");
            json.append("}");

            return json.toString();

        } catch (Exception e) {
            // The exception message is inserted unescaped and may be null.
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    // ─── BER-TLV Helpers ─────────────────────────────────────────────────────

    private static int readTag(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading tag");
        // Low five bits all set means the tag number continues in later bytes until one has its
        // top bit clear.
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
        // At most four length bytes fit an int; a negative result from the fourth byte is rejected
        // below.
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

    private static String jsonQuote(String s) {
        if (s == null) return "null";
        // Quotes, backslashes and control characters are escaped.
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(s)) + "\"";
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
