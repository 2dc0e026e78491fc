/*
 * Reads one BER-TLV element tagged 0x6E and decodes its value with Bouncy Castle as an ASN.1
 * object. When that object is a SET, each SEQUENCE member whose first item equals
 * KEY_AGREEMENT_OID yields one KeyInfo. The key bytes of each match are loaded through the JCA as
 * DH and then EC, and their Base64 is kept whatever the outcome. toJson renders the list with its
 * count, and any exception becomes an error object.
 */
package com.talvadex.datagroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

public class Dg14Parser {

    private static final int TAG_OUTER = 0x6E;
    private static final String KEY_AGREEMENT_OID = "1.0.18013.3.3.1";

    /**
     * One entry per accepted SET member. keyId stays -1 when the member carries no identifier.
     */
    public static class KeyInfo {
        public int keyId;
        public String algorithm;
        public String format;
        public String publicKeyBase64;
    }

    /* ---------- PUBLIC API ---------- */

    public static String toJson(byte[] dg14File) {
        // A separator is written before every entry after the first. An empty list therefore
        // prints an empty keys array with keysCount 0.
        try {
            List<KeyInfo> keys = parseKeys(dg14File);
            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"keysCount\": ").append(keys.size()).append(",\n");
            json.append("  \"keys\": [\n");
            for (int i = 0; i < keys.size(); i++) {
                KeyInfo k = keys.get(i);
                if (i > 0) json.append(",\n");
                json.append("    {\n");
                json.append("      \"keyId\": ").append(k.keyId).append(",\n");
                json.append("      \"algorithm\": ").append(jsonQuote(k.algorithm)).append(",\n");
                json.append("      \"format\": ").append(jsonQuote(k.format)).append(",\n");
                json.append("      \"publicKeyBase64\": ").append(jsonQuote(k.publicKeyBase64)).append("\n");
                json.append("    }");
            }
            json.append("\n  ]\n}");
            return json.toString();
        } catch (Exception e) {
            return "{\"error\": \"Parse failed: " + e.getMessage() + "\"}";
        }
    }

    /* ---------- PARSE LOGIC ---------- */

    public static List<KeyInfo> parseKeys(byte[] dg14File) throws Exception {
        // The tag, the length and the value share one stream position, so the read order must stay
        // as written. Bytes after the outer element are never read.
        ByteArrayInputStream bis = new ByteArrayInputStream(dg14File);

        // Εξωτερικός tag (0x6E)
        int outerTag = readTag(bis);
        if (outerTag != TAG_OUTER)
            throw new Exception("Unexpected outer tag: 0x" + Integer.toHexString(outerTag));
        // A declared length beyond the remaining bytes throws here. For example, 6E 82 01 00 asks
        // for 256 bytes.
        int outerLen = readLength(bis);
        byte[] outerValue = new byte[outerLen];
        bis.read(outerValue);

        // Διαβάζουμε το περιεχόμενο ως ASN.1 SET (αλλιώς κενή λίστα)
        List<KeyInfo> keys = new ArrayList<>();
        // Only the first ASN.1 object in the value is read; anything after it is ignored.
        ASN1InputStream asn1 = new ASN1InputStream(outerValue);
        ASN1Primitive primitive = asn1.readObject();

        if (primitive instanceof ASN1Set setObj) {
            for (int i = 0; i < setObj.size(); i++) {
                // Members that are not sequences, or that have fewer than two items, are skipped
                // without a message.
                if (!(setObj.getObjectAt(i) instanceof ASN1Sequence seq)) continue;

                if (seq.size() < 2) continue;
                // The cast assumes the first item is an OID. Any other type throws
                // ClassCastException, which aborts the whole parse rather than skipping this
                // member.
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq.getObjectAt(0);
                if (!KEY_AGREEMENT_OID.equals(oid.getId())) continue;

                if (!(seq.getObjectAt(1) instanceof ASN1Sequence valueSeq)) continue;
                int keyId = -1;
                ASN1Primitive publicKeyObj = null;

                // A two-item value is read as an identifier followed by the key, and a one-item
                // value as the key alone. Any other size leaves publicKeyObj null, and the member
                // is dropped by the check below.
                if (valueSeq.size() == 2) {
                    // The first item must be an ASN1Integer, or the cast throws and aborts the
                    // parse. intValue keeps only the low 32 bits of the value.
                    keyId = ((ASN1Integer) valueSeq.getObjectAt(0)).getValue().intValue();
                    publicKeyObj = valueSeq.getObjectAt(1).toASN1Primitive();
                } else if (valueSeq.size() == 1) {
                    publicKeyObj = valueSeq.getObjectAt(0).toASN1Primitive();
                }

                if (publicKeyObj == null) continue;

                // getEncoded re-encodes the ASN.1 object with its tag and length. These bytes are
                // what both key factories and the Base64 output see.
                byte[] keyBytes = publicKeyObj.getEncoded();
                PublicKey publicKey = null;
                try {
                    // Any failure from the DH attempt, including an unsupported algorithm, falls
                    // through to the EC attempt with the same bytes.
                    publicKey = KeyFactory.getInstance("DH")
                            .generatePublic(new X509EncodedKeySpec(keyBytes));
                } catch (Exception ignore) {
                    try {
                        publicKey = KeyFactory.getInstance("EC")
                                .generatePublic(new X509EncodedKeySpec(keyBytes));
                    } catch (Exception ignore2) {
                        publicKey = null;
                    }
                }

                KeyInfo info = new KeyInfo();
                info.keyId = keyId;
                info.publicKeyBase64 = Base64.getEncoder().encodeToString(keyBytes);
                if (publicKey != null) {
                    info.algorithm = publicKey.getAlgorithm();
                    info.format = publicKey.getFormat();
                } else {
                    // A member whose key neither factory accepts still gets an entry, so every
                    // matching member appears in the output.
                    info.algorithm = "Unknown";
                    info.format = "X.509";
                }

                keys.add(info);
            }
        }

        asn1.close();
        return keys;
    }

    /* ---------- Helpers ---------- */

    private static int readTag(InputStream in) throws Exception {
        // A first byte with all five low bits set starts a multi-byte tag, and following bytes are
        // shifted in while their top bit is set. For example, 1F 81 02 gives 0x1F8102.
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
        // The short form returns the byte itself. The long form reads big-endian bytes, so 82 01
        // 00 gives 256. A negative result or one beyond the bytes left is rejected.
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
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
