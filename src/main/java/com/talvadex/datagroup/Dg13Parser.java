/*
 * Reads one BER-TLV element whose tag must be 0x6F and treats its value bytes as an X.509-encoded
 * public key. It tries to load those bytes through the JCA, RSA first and EC second. The raw value
 * is always returned in Base64. Algorithm, format and bit length come from the loaded key, or take
 * fixed fallback values when neither factory accepts the bytes. toJson wraps parsePublicKey and
 * turns any exception into a one-field error object.
 */
package com.talvadex.datagroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class Dg13Parser {

    private static final int TAG_OUTER = 0x6F;

    /**
     * Plain result holder filled by parsePublicKey. bitLength is nonzero only when an RSA key was
     * loaded.
     */
    public static class PublicKeyInfo {
        public String algorithm;
        public String format;
        public int bitLength;
        public String publicKeyBase64;
    }

    /* ---------- PUBLIC API ---------- */

    public static String toJson(byte[] dg13File) {
        // Fields are appended in a fixed order by hand. Any exception from parsing, such as a
        // wrong outer tag or a bad length, becomes an error object instead of propagating.
        try {
            PublicKeyInfo info = parsePublicKey(dg13File);
            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"algorithm\": ").append(jsonQuote(info.algorithm)).append(",\n");
            json.append("  \"format\": ").append(jsonQuote(info.format)).append(",\n");
            json.append("  \"bitLength\": ").append(info.bitLength).append(",\n");
            json.append("  \"publicKeyBase64\": ").append(jsonQuote(info.publicKeyBase64)).append("\n");
            json.append("}");
            return json.toString();
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /* ---------- PARSE LOGIC ---------- */

    public static PublicKeyInfo parsePublicKey(byte[] dg13File) throws Exception {
        // The tag, the length and the value are read from one shared stream position, so these
        // three reads must stay in this order. Only the first element is examined; any bytes after
        // it are ignored.
        ByteArrayInputStream bis = new ByteArrayInputStream(dg13File);

        // Outer tag 0x6F (Public Key Info)
        int outerTag = readTag(bis);
        if (outerTag != TAG_OUTER) {
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(outerTag));
        }
        // readLength rejects a length larger than the bytes left, so this array never exceeds the
        // remaining input. For example, a header of 6F 82 01 0A gives a length of 266.
        int outerLen = readLength(bis);
        byte[] outerValue = new byte[outerLen];
        bis.read(outerValue);

        // Χρησιμοποιούμε JCA για να αναγνωρίσουμε το key format
        PublicKey publicKey = null;
        try {
            // Πρώτα δοκίμασε RSA
            X509EncodedKeySpec ks = new X509EncodedKeySpec(outerValue);
            // Both attempts parse the same bytes. An RSA failure of any kind, including an
            // unsupported algorithm, moves on to EC.
            publicKey = KeyFactory.getInstance("RSA").generatePublic(ks);
        } catch (Exception ignore) {
            // Αν αποτύχει, δοκίμασε EC
            try {
                X509EncodedKeySpec ks = new X509EncodedKeySpec(outerValue);
                publicKey = KeyFactory.getInstance("EC").generatePublic(ks);
            } catch (Exception ignore2) {
                // Άγνωστος τύπος κλειδιού
                publicKey = null;
            }
        }

        // Αν το publicKey είναι έγκυρο ανακτά πληροφορίες
        PublicKeyInfo info = new PublicKeyInfo();
        // Encoded before the key check, so the output carries the bytes even when neither factory
        // accepts them.
        info.publicKeyBase64 = Base64.getEncoder().encodeToString(outerValue);

        if (publicKey != null) {
            info.algorithm = publicKey.getAlgorithm();
            info.format = publicKey.getFormat();
            if (publicKey instanceof RSAPublicKey) {
                info.bitLength = ((RSAPublicKey) publicKey).getModulus().bitLength();
            } else {
                // Μη RSA: το bitLength δεν υπολογίζεται
                info.bitLength = 0;
            }
        } else {
            // Fallback: άγνωστος τύπος, μόνο το raw DER σε Base64
            info.algorithm = "Unknown";
            info.format = "X.509";
            info.bitLength = 0;
        }

        return info;
    }

    /* ---------- Helpers ---------- */

    private static int readTag(InputStream in) throws Exception {
        // A first byte whose five low bits are all set starts a multi-byte tag. Each following
        // byte is shifted in whole while its top bit is set, and the first byte without that bit
        // is the last. For example, 5F 1F gives 0x5F1F.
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
        // In short form the byte itself is the length; 81 C8 gives 200. In long form the low seven
        // bits count the big-endian length bytes that follow. A read past the end inside the loop
        // ORs in -1 and makes len negative, which the check below rejects. available() is the
        // exact number of bytes left in a byte-array stream.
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
        // A null value becomes the JSON literal null rather than a quoted string.
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
