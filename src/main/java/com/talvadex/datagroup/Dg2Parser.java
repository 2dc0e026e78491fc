package com.talvadex.datagroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Parses the personal data fields of DG2 (outer tag 0x6B) into a JSON string.
 */
public class Dg2Parser {

    // Outer tag for DG2
    private static final int TAG_OUTER = 0x6B;

    // TagList
    private static final int TAG_LIST = 0x5C;

    // Personal data tags
    private static final int TAG_GENDER             = 0x5F35; // Gender byte
    private static final int TAG_HEIGHT             = 0x5F64; // Height in cm (BCD)
    private static final int TAG_WEIGHT             = 0x5F65; // Weight in kg (BCD)
    private static final int TAG_EYE_COLOR          = 0x5F66; // Eye color (UTF-8 string)
    private static final int TAG_HAIR_COLOR         = 0x5F67; // Hair color (UTF-8 string)
    private static final int TAG_PLACE_OF_BIRTH     = 0x5F11; // Place of birth (UTF-8)
    private static final int TAG_PLACE_OF_RESIDENCE = 0x5F42; // Place of residence

    public static String parseToJson(byte[] dg2Data) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(dg2Data);

            int tag    = readTag(in);

            if (tag != TAG_OUTER) {
                return "{\"error\": \"Unexpected outer tag: 0x" + Integer.toHexString(tag) + "\"}";
            }

            int length = readLength(in);

            // The buffer is capped at the bytes left, so a declared length longer than the input
            // never allocates more than is present; the check below then reports the shortfall.
            byte[] valueBytes = new byte[Math.min(length, in.available())];
            int bytesRead = in.readNBytes(valueBytes, 0, valueBytes.length);
            // readNBytes gives 0, not -1, at the end of the data, so a declared length of 0 with
            // no bytes left is an empty value.
            if (bytesRead != length) {
                return "{\"error\": \"Truncated DG2 data. Expected " + length
                        + " bytes, got " + bytesRead + "\"}";
            }

            ByteArrayInputStream valueStream = new ByteArrayInputStream(valueBytes);

            // ── Variables for the fields we are looking for ──
            String gender = null;
            String heightCm = null;
            String weightKg = null;
            String eyeColor = null;
            String hairColor = null;
            String placeOfBirth = null;
            String placeOfResidence = null;

            while (valueStream.available() > 0) {
                int fieldTag = readTag(valueStream);
                int fieldLen = readLength(valueStream);
                // Same cap as the outer value: a field longer than what remains is cut to what is
                // left, and the loop then stops.
                byte[] fieldValue = new byte[Math.min(fieldLen, valueStream.available())];
                int read = valueStream.read(fieldValue);
                // Leaving the loop on a short field keeps the fields already found and still
                // produces the JSON.
                if (read < fieldLen) break;

                switch (fieldTag) {
                    case TAG_GENDER:
                        // Gender byte mapping
                        if (fieldValue.length >= 1) {
                            // Masking with 0xFF turns the signed byte into 0..255, so a byte such
                            // as 0x80 prints as "0x80" and not a negative number.
                            int genderByte = fieldValue[0] & 0xFF;
                            switch (genderByte) {
                                case 0x01:
                                    gender = "MALE";
                                    break;
                                case 0x02:
                                    gender = "FEMALE";
                                    break;
                                case 0x09:
                                    gender = "NOT_SPECIFIED";
                                    break;
                                default:
                                    // An unlisted code is kept as lowercase hex, so the output
                                    // never drops a gender byte it could not name.
                                    gender = "0x" + Integer.toHexString(genderByte);
                                    break;
                            }
                        }
                        break;

                    case TAG_HEIGHT:
                        // Height is stored as BCD bytes; their hex digits are read as a decimal number.
                        heightCm = String.valueOf(parseDecimalBcd(fieldValue));
                        break;

                    case TAG_WEIGHT:
                        // Same BCD conversion as for height
                        weightKg = String.valueOf(parseDecimalBcd(fieldValue));
                        break;

                    case TAG_EYE_COLOR:
                        // trim removes spaces and control characters such as padding at both ends,
                        // so a value made only of them becomes "".
                        eyeColor = new String(fieldValue, StandardCharsets.UTF_8).trim();
                        break;

                    case TAG_HAIR_COLOR:
                        hairColor = new String(fieldValue, StandardCharsets.UTF_8).trim();
                        break;

                    case TAG_PLACE_OF_BIRTH:
                        placeOfBirth = new String(fieldValue, StandardCharsets.UTF_8).trim();
                        break;

                    case TAG_PLACE_OF_RESIDENCE:
                        placeOfResidence = new String(fieldValue, StandardCharsets.UTF_8).trim();
                        break;

                    case TAG_LIST:
                        // TagList is skipped silently
                        break;

                    default:
                        // Unknown tags are logged with their raw value
                        System.out.println("[Dg2Parser] Unknown tag: 0x" + Integer.toHexString(fieldTag) + " len=" + fieldLen + " value=" + toHex(fieldValue));
                        break;
                }
            }

            // --- Output Formatting ---
            StringBuilder json = new StringBuilder();
            json.append("{\n");

            json.append("  \"gender\": ").append(jsonQuote(gender)).append(",\n");
            json.append("  \"heightCm\": ").append(jsonQuote(heightCm)).append(",\n");
            json.append("  \"weightKg\": ").append(jsonQuote(weightKg)).append(",\n");
            json.append("  \"eyeColor\": ").append(jsonQuote(eyeColor)).append(",\n");
            json.append("  \"hairColor\": ").append(jsonQuote(hairColor)).append(",\n");
            json.append("  \"placeOfBirth\": ").append(jsonQuote(placeOfBirth)).append(",\n");
            json.append("  \"placeOfResidence\": ").append(jsonQuote(placeOfResidence)).append("\n");

            json.append("}");
            return json.toString();

        } catch (Exception e) {
            // getMessage can be null, which yields the text "Parse failed: null"; the message is
            // not escaped, so a quote in it breaks the JSON.
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /**
     * Parses raw BCD-encoded bytes into a decimal number.
     * Example: 0x01 0x43 becomes the integer 143.
     * If the hex digits are not numeric (like 0xFF padding), -1 is returned.
     */
    private static int parseDecimalBcd(byte[] bcdBytes) {
        // Each byte becomes two uppercase hex digits, e.g. {0x01, 0x43} gives "0143", which reads
        // as decimal 143.
        String hexString = toHex(bcdBytes);
        try {
            // Java automatically ignores the leading zeros and converts "0143" to 143
            return Integer.parseInt(hexString);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ─── BER-TLV helpers ──────────────────────────────────────────────────────

    /**
     * Reads a BER-TLV tag. Handles multi-byte tags (when first byte & 0x1F == 0x1F).
     */
    private static int readTag(InputStream in) throws Exception {
        // A tag whose low five bits are all ones continues in the following bytes; e.g. 5F 35 is
        // returned as 0x5F35.
        int first = in.read();
        if (first < 0) throw new Exception("EOF while reading tag");
        if ((first & 0x1F) == 0x1F) {
            // Multi-byte tag: keep reading until MSB of next byte is 0
            int tag = first;
            int b;
            do {
                b = in.read();
                if (b < 0) throw new Exception("EOF while reading tag");
                // Each extra byte shifts the tag up by 8 bits, so a tag of more than four bytes in
                // total overflows the int.
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
            return tag;
        }
        return first;
    }

    /**
     * Reads a BER-TLV length. Handles short form (1 byte) and long form (multi-byte).
     */
    private static int readLength(InputStream in) throws Exception {
        int first = in.read();
        if (first < 0) throw new Exception("EOF while reading length");

        if (first < 0x80) {
            // Short form: length is just this byte
            return first;
        } else {
            // Long form: the low 7 bits of first = number of subsequent length bytes
            int numBytes = first & 0x7F;
            // Up to four length bytes are accepted; four bytes at or above 0x80000000 give a
            // negative int, which the check below rejects.
            if (numBytes > 4) throw new Exception("Unsupported length encoding");
            int length   = 0;
            for (int i = 0; i < numBytes; i++) {
                int b = in.read();
                if (b < 0) throw new Exception("EOF while reading length");
                length = (length << 8) | b;
            }
            if (length < 0) throw new Exception("Invalid length: " + length);
            return length;
        }
    }

    // ─── JSON helpers ─────────────────────────────────────────────────────────

    private static String jsonQuote(String value) {
        // A null value becomes the JSON literal null, not a quoted string.
        if (value == null) return "null";
        // Escape backslashes and quotes
        return "\""
                + value.replace("\\", "\\\\")
                .replace("\"",  "\\\"")
                + "\"";
    }

    public static String toHex(byte[] bytes) {
        // Null and empty input both give "", never null.
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
