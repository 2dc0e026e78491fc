/*
 * Parses three nested BER-TLV levels. The outer template is tagged 0x6D or 0x62 and holds an
 * element tagged 0x7F63. That element holds a 0x02 count followed by 0x87 entries. Each entry's
 * value is decoded as text and split on semicolons into up to six CategoryEntry fields.
 * parseCategories throws on an unexpected outer, inner or count tag, and toJson turns such
 * exceptions into an error object.
 */
package com.talvadex.datagroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PersonalFileDecoder {

    private static final int TAG_TEMPLATE = 0x6D;
    private static final int TAG_TEMPLATE_ALT = 0x62;
    private static final int TAG_CATEGORIES_INFO = 0x7F63;
    private static final int TAG_COUNT = 0x02;
    private static final int TAG_CATEGORY_ENTRY = 0x87;

    /**
     * A field stays null when the entry text has fewer semicolon-separated parts than its
     * position.
     */
    public static class CategoryEntry {
        public String category;
        public String dateOfIssue;
        public String dateOfExpiry;
        public String code;
        public String sign;
        public String value;
    }

    /* ---------- PUBLIC API ---------- */

    public static String toJson(byte[] dg11) {
        // Every entry prints all six keys in a fixed order. categoriesCount is the size of the
        // parsed list, not the count read from the data.
        try {
            List<CategoryEntry> entries = parseCategories(dg11);
            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"categoriesCount\": ").append(entries.size()).append(",\n");
            json.append("  \"categories\": [\n");
            for (int i = 0; i < entries.size(); i++) {
                CategoryEntry e = entries.get(i);
                if (i > 0) json.append(",\n");
                json.append("    {\n");
                json.append("      \"category\": ").append(jsonQuote(e.category)).append(",\n");
                json.append("      \"dateOfIssue\": ").append(jsonQuote(e.dateOfIssue)).append(",\n");
                json.append("      \"dateOfExpiry\": ").append(jsonQuote(e.dateOfExpiry)).append(",\n");
                json.append("      \"code\": ").append(jsonQuote(e.code)).append(",\n");
                json.append("      \"sign\": ").append(jsonQuote(e.sign)).append(",\n");
                json.append("      \"value\": ").append(jsonQuote(e.value)).append("\n");
                json.append("    }");
            }
            json.append("\n  ]\n}");
            return json.toString();
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    public static List<CategoryEntry> parseCategories(byte[] dg11File) throws Exception {
        List<CategoryEntry> entries = new ArrayList<>();
        // The tag, the length and the value share one stream position, so they must be read in
        // this order.
        ByteArrayInputStream bis = new ByteArrayInputStream(dg11File);

        // Εξωτερικός tag (0x6D ή 0x62)
        int outerTag = readTag(bis);
        if (outerTag != TAG_TEMPLATE && outerTag != TAG_TEMPLATE_ALT) {
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(outerTag));
        }
        int outerLen = readLength(bis);
        byte[] outerValue = new byte[outerLen];
        bis.read(outerValue);

        // Each level gets its own stream over its own value bytes. Reading therefore stops at the
        // element boundary, and bytes after the 0x7F63 element are never looked at.
        ByteArrayInputStream template = new ByteArrayInputStream(outerValue);

        // Εσωτερικός tag 0x7F63 (CategoriesInfo)
        int innerTag = readTag(template);
        if (innerTag != TAG_CATEGORIES_INFO)
            throw new Exception("Expected 0x7F63 (Categories Info), got 0x" + Integer.toHexString(innerTag));
        int infoLen = readLength(template);
        byte[] infoValue = new byte[infoLen];
        template.read(infoValue);

        ByteArrayInputStream infoStream = new ByteArrayInputStream(infoValue);

        // Count (0x02)
        int countTag = readTag(infoStream);
        if (countTag != TAG_COUNT)
            throw new Exception("Expected 0x02, got 0x" + Integer.toHexString(countTag));
        // readLength has already ensured that countLen bytes remain, so each read below returns a
        // real byte.
        int countLen = readLength(infoStream);
        // The count is big-endian across countLen bytes, for example bytes 01 02 give 258.
        int count = 0;
        for (int i = 0; i < countLen; i++) {
            int b = infoStream.read();
            count = (count << 8) | b;
        }

        // Στη συνέχεια ακολουθούν 0x87 entries
        for (int i = 0; i < count && infoStream.available() > 0; i++) {
            int tag = readTag(infoStream);
            if (tag != TAG_CATEGORY_ENTRY) {
                System.out.println("[Dg11Parser] Expected 0x87, got 0x" + Integer.toHexString(tag));
                // The element is skipped whole, its length and value too.
                infoStream.skip(readLength(infoStream));
                continue;
            }
            int len = readLength(infoStream);
            byte[] value = new byte[len];
            infoStream.read(value);

            // The text is decoded with the platform default charset.
            String text = new String(value);
            // The -1 limit keeps trailing empty parts. For example, "B;x;;" gives four parts, so
            // code becomes an empty string rather than staying null. Parts beyond the sixth are
            // ignored.
            String[] parts = text.split(";", -1);
            CategoryEntry entry = new CategoryEntry();
            if (parts.length > 0) entry.category = parts[0];
            if (parts.length > 1) entry.dateOfIssue = parts[1];
            if (parts.length > 2) entry.dateOfExpiry = parts[2];
            if (parts.length > 3) entry.code = parts[3];
            if (parts.length > 4) entry.sign = parts[4];
            if (parts.length > 5) entry.value = parts[5];

            entries.add(entry);
        }

        return entries;
    }

    /* ---------- Helpers ---------- */

    private static int readTag(InputStream in) throws Exception {
        // A first byte with all five low bits set starts a multi-byte tag. Following bytes are
        // shifted in whole while their top bit is set, so 7F 63 gives 0x7F63.
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading tag");
        if ((b & 0x1F) == 0x1F) {
            int tag = (b & 0xFF);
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
        // In short form the byte is the length itself. In long form the low seven bits count the
        // big-endian bytes that follow, so 81 90 gives 144. A result beyond the bytes left throws.
        int b = in.read();
        if (b < 0) throw new Exception("EOF while reading length");
        if (b < 0x80) {
            if (b > in.available()) throw new Exception("Invalid length: " + b);
            return b;
        }
        int num = b & 0x7F;
        int len = 0;
        for (int i = 0; i < num; i++) {
            len = (len << 8) | in.read();
        }
        if (len < 0 || len > in.available()) throw new Exception("Invalid length: " + len);
        return len;
    }

    private static String jsonQuote(String s) {
        // Empty strings also print as null, so an empty part and a missing part look the same in
        // the output.
        if (s == null || s.isEmpty()) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
