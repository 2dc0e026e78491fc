/*
 * Skips one outer tag and length, then walks the TLV elements that follow until the stream is
 * empty. Tag 0x5F1F fills fixed personal fields from length-prefixed strings and 4-byte dates. Tag
 * 0x7F63 yields one JSON object per 0x87 sub-element, and other tags are read past and ignored.
 * The fields are joined with '<' into an mrz string and emitted with the categories as hand-built
 * JSON. Any exception returns an error object with an escaped message.
 */
package com.talvadex.datagroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class MainFileDecoder {
    
    public static String toJson(byte[] dg1) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(dg1);
            // Only the outer header is consumed, so the loop below walks the elements inside the
            // outer value. The loop also walks any bytes after that value, since it runs to the
            // end of the stream.
            skipHeaders(bis);
            
            // Fields stay empty when no 0x5F1F element appears, so the output still carries every
            // key.
            String familyName = "", givenNames = "", dob = "", doi = "", doe = "", country = "", authority = "", docNum = "";
            StringBuilder categoriesJson = new StringBuilder();

            // A truncated element makes readTag or readLength throw, and the whole call then
            // returns the error object.
            while (bis.available() > 0) {
                int tag = readTag(bis);
                int len = readLength(bis);
                byte[] value = new byte[len];
                bis.read(value);

                // The order inside this element is fixed: family name, given names, three 4-byte
                // dates, a 3-byte country, authority and document number. Each string is a
                // one-byte length followed by that many bytes.
                if (tag == 0x5F1F) { // Personal Info
                    ByteArrayInputStream s = new ByteArrayInputStream(value);
                    familyName = readString(s);
                    givenNames = readString(s);
                    dob = formatDate(readBytes(s, 4));
                    doi = formatDate(readBytes(s, 4));
                    doe = formatDate(readBytes(s, 4));
                    country = new String(readBytes(s, 3)).trim();
                    authority = readString(s);
                    docNum = readString(s);
                } else if (tag == 0x7F63) { // Categories
                    ByteArrayInputStream s = new ByteArrayInputStream(value);
                    // The skipped count is never used. The loop runs until the element is
                    // exhausted, so the number of 0x87 sub-elements found sets catCount.
                    s.skip(3); // count tag, length, count value
                    int catCount = 0;
                    while (s.available() > 0) {
                        int subTag = readTag(s);
                        int subLen = readLength(s);
                        byte[] subVal = new byte[subLen];
                        s.read(subVal);
                        // Sub-elements with any other tag are read in full and dropped.
                        if (subTag == 0x87) {
                            if (catCount > 0) categoriesJson.append(",");
                            categoriesJson.append(categoryJson(subVal, catCount++));
                        }
                    }
                }
            }

            // Dates lose their hyphens here, so bytes 12 34 56 78 appear as 1234-56-78 in their
            // own field and as 12345678 in this string. Empty fields still add their separator, so
            // missing data shows as consecutive '<'.
            String mrzFormat = familyName + "<" + givenNames + "<" + dob.replace("-","") + "<" + doi.replace("-","") + "<" + doe.replace("-","") + "<" + country + "<" + authority + "<" + docNum;

            return "{\n" +
                    "  \"mrz\": " + jsonQuote(mrzFormat) + ",\n" +
                    "  \"familyName\": " + jsonQuote(familyName) + ",\n" +
                    "  \"givenNames\": " + jsonQuote(givenNames) + ",\n" +
                    "  \"dateOfBirth\": " + jsonQuote(dob) + ",\n" +
                    "  \"dateOfIssue\": " + jsonQuote(doi) + ",\n" +
                    "  \"dateOfExpiry\": " + jsonQuote(doe) + ",\n" +
                    "  \"country\": " + jsonQuote(country) + ",\n" +
                    "  \"issuingAuthority\": " + jsonQuote(authority) + ",\n" +
                    "  \"licenseNumber\": " + jsonQuote(docNum) + ",\n" +
                    "  \"categories\": [" + categoriesJson + "]\n" +
                    "}";
        } catch (Exception e) {
            // The message goes through jsonQuote, so quotes and backslashes in it stay escaped. A
            // null message appears as the text null.
            return "{\"error\": " + jsonQuote("Parse failed: " + e.getMessage()) + "}";
        }
    }

    /**
     * A value is read as one code byte, two 4-byte dates and then all remaining bytes as
     * restriction hex. A value shorter than nine bytes does not throw: unread date bytes stay zero
     * and print as 0000-00-00. Any exception falls back to the raw hex of the whole value.
     */
    private static String categoryJson(byte[] data, int idx) {
        try {
            ByteArrayInputStream s = new ByteArrayInputStream(data);
            String cat = new String(new byte[]{(byte) s.read()});
            String from = formatDate(readBytes(s, 4));
            String to = formatDate(readBytes(s, 4));
            String restr = toHex(readRemaining(s));
            
            return "\n    {\"code\": " + jsonQuote(cat) + 
                   ", \"validFrom\": " + jsonQuote(from) + 
                   ", \"validTo\": " + jsonQuote(to) + 
                   ", \"restrictions\": " + jsonQuote(restr) + "}";
        } catch (Exception e) {
            return "\n    {\"rawHex\": \"" + toHex(data) + "\"}";
        }
    }

    /**
     * The bytes are printed as hex digits rather than converted as numbers, so 12 34 05 06 gives
     * 1234-05-06.
     */
    private static String formatDate(byte[] b) {
        if (b == null || b.length < 4) return "";
        String hex = toHex(b).replace(" ", "");
        if (hex.length() >= 8) return hex.substring(0,4) + "-" + hex.substring(4,6) + "-" + hex.substring(6,8);
        return hex;
    }

    private static String readString(InputStream in) throws Exception {
        // A length byte of 0, or end of data (-1), gives an empty string without consuming any
        // more bytes.
        int len = in.read();
        if (len <= 0) return "";
        byte[] b = new byte[len];
        in.read(b);
        return new String(b).trim();
    }

    private static byte[] readBytes(InputStream in, int n) throws Exception {
        // A short read leaves the tail of the array zero rather than failing.
        byte[] b = new byte[n];
        in.read(b);
        return b;
    }

    private static byte[] readRemaining(InputStream in) throws Exception {
        byte[] b = new byte[in.available()];
        in.read(b);
        return b;
    }

    /**
     * Consumes only the outer tag and length. The declared length is not used to bound the
     * caller's loop.
     */
    private static void skipHeaders(ByteArrayInputStream bis) throws Exception {
        readTag(bis); readLength(bis);
    }

    /**
     * End of data, before or inside a tag, throws like the other parsers.
     */
    private static int readTag(InputStream in) throws Exception {
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading tag");
        if ((b & 0x1F) == 0x1F) {
            // The whole first byte is kept, and each later byte is shifted in, so 7F 63 gives
            // 0x7F63, the value the categories test compares against.
            int tag = b;
            do { b = in.read(); if (b < 0) throw new Exception("EOF while reading tag"); tag = (tag << 8) | b; } while ((b & 0x80) != 0);
            return tag;
        }
        return b;
    }

    private static int readLength(InputStream in) throws Exception {
        int b = in.read();
        // End of data returns -1, which fails the allocation of the value and so the parse.
        if (b < 0x80) {
            if (b > in.available()) throw new Exception("Invalid length: " + b);
            return b;
        }
        int num = b & 0x7F;
        int len = 0;
        // The length bytes are taken as big-endian, so 82 01 2C gives 300.
        for (int i = 0; i < num; i++) len = (len << 8) | in.read();
        if (len < 0 || len > in.available()) throw new Exception("Invalid length: " + len);
        return len;
    }

    private static String jsonQuote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Each byte becomes two uppercase hex digits with no separator. %02X prints a negative byte as
     * its unsigned value, so (byte) 0xAB gives AB.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
