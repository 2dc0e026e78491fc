/*
 * Stand-in for a document chip (passport or eDL), for tests and tries without a real reader.
 *
 * It connects to Debian's vsmartcard-vpcd driver in pcscd (port 35963 is the reader
 * "Virtual PCD 00 00", 35964 is "Virtual PCD 00 01") and answers as a chip would, per ICAO 9303
 * part 10 and 11: SELECT by AID and by file id, READ BINARY (also by short file id), GET CHALLENGE,
 * MUTUAL AUTHENTICATE for BAC, or MSE:Set AT and GENERAL AUTHENTICATE for PACE with the CAN
 * (id-PACE-DH-GM-3DES-CBC-CBC, standardized domain parameters id 0), then secure messaging (3DES,
 * retail MAC, send sequence counter) on every later command. EF.CardAccess (011C) sits in the master
 * file and reads in plain. The data is the card folder's; nothing is canned.
 *
 * Run: java stubs/card/VirtualCard.java <card-folder> [port]
 *
 * Card folder: card.properties (aid, documentNumber, dateOfBirth, dateOfExpiry: the BAC key
 * inputs; can: the card access number for PACE, if any) and one file per elementary file, named by
 * its file id in hex (0101 for DG1, 011E for EF.COM, 011C for EF.CardAccess, ...). JDK only.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VirtualCard {

    /** T=1 ATR: TS 3B, T0 80, TD1 80, TD2 01, TCK. */
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final int SW_OK = 0x9000;
    private static final int CARD_ACCESS = 0x011C;
    /** PACE: id-PACE-DH-GM-3DES-CBC-CBC, over the 1024-bit MODP group with 160-bit subgroup (RFC 5114, 2.1). */
    private static final byte[] PACE_OID = HexFormat.of().parseHex("04007F00070202040101");
    private static final BigInteger P = new BigInteger("B10B8F96A080E01DDE92DE5EAE5D54EC52C99FBCFB06A3C69A6A9DCA52D23B61"
            + "6073E28675A23D189838EF1E2EE652C013ECB4AEA906112324975C3CD49B83BFACCBDD7D90C4BD7098488E9C219A7372"
            + "4EFFD6FAE5644738FAA31A4FF55BCCC0A151AF5F0DC8B4BD45BF37DF365C1A65E68CFDA76D4DA708DF1FB2BC2E4A4371", 16);
    private static final BigInteger G = new BigInteger("A4D1CBD5C3FD34126765A442EFB99905F8104DD258AC507FD6406CFF14266D31"
            + "266FEA1E5C41564B777E690F5504F213160217B4B01B886A5E91547F9E2749F4D7FBD7D3B9A92EE1909D0D2263F80A76A6"
            + "A24C087A091F531DBF0A0169B6A28AD662A4D18E73AFA32D779D5918D08BC8858F4DCEF97C2A24855E6EEB22B3B2E5", 16);
    private static final BigInteger Q = new BigInteger("F518AA8781A8DF278ABA4E7D64B7CB9D49462353", 16);

    private final byte[] aid;
    private final byte[] bacKeySeed;
    /** K_pi = KDF(CAN, 3), null when the card has no CAN. */
    private final byte[] paceKey;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private boolean applicationSelected;
    private Integer currentFile;
    private byte[] challenge;
    /** Session keys (16 bytes each, K1 || K2) and counter; null keys mean no secure messaging. */
    private byte[] sessionEnc;
    private byte[] sessionMac;
    private long ssc;
    /** PACE: the next GENERAL AUTHENTICATE step (1 to 4), 0 when none is expected. */
    private int paceStep;
    private byte[] nonce;
    private BigInteger mappedGenerator;
    private byte[] chipPublicKey;
    private byte[] terminalPublicKey;
    private byte[] paceEnc;
    private byte[] paceMac;

    VirtualCard(Path folder) throws IOException, GeneralSecurityException {
        Properties card = new Properties();
        try (InputStream in = Files.newInputStream(folder.resolve("card.properties"))) {
            card.load(in);
        }
        aid = HexFormat.of().parseHex(card.getProperty("aid"));
        String documentNumber = padRight(card.getProperty("documentNumber"), 9);
        String dateOfBirth = card.getProperty("dateOfBirth");
        String dateOfExpiry = card.getProperty("dateOfExpiry");
        String mrzInformation = documentNumber + checkDigit(documentNumber) + dateOfBirth + checkDigit(dateOfBirth)
                + dateOfExpiry + checkDigit(dateOfExpiry);
        bacKeySeed = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(mrzInformation.getBytes(StandardCharsets.US_ASCII)), 16);
        String can = card.getProperty("can");
        paceKey = can == null ? null : deriveKey(can.getBytes(StandardCharsets.US_ASCII), 3);
        try (var list = Files.list(folder)) {
            for (Path file : (Iterable<Path>) list::iterator) {
                String name = file.getFileName().toString();
                if (name.matches("[0-9A-Fa-f]{4}")) {
                    files.put(Integer.parseInt(name, 16), Files.readAllBytes(file));
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java VirtualCard.java <card-folder> [port]");
            System.exit(2);
        }
        VirtualCard card = new VirtualCard(Path.of(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        String host = System.getProperty("vpcd.host", "localhost");
        while (true) {
            try (Socket socket = new Socket(host, port)) {
                System.out.println("Card " + args[0] + " inserted into vpcd port " + port);
                card.serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
    }

    /** vpcd framing: 2-byte length, then a 1-byte control message or a command APDU. */
    private void serve(DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            int length;
            try {
                length = in.readUnsignedShort();
            } catch (EOFException e) {
                return;
            }
            byte[] message = new byte[length];
            in.readFully(message);
            byte[] answer = null;
            if (length == 1) {
                switch (message[0]) {
                    case 0x00, 0x01, 0x02 -> reset();
                    case 0x04 -> answer = ATR;
                    default -> { }
                }
            } else {
                answer = process(message);
            }
            if (answer != null) {
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        }
    }

    private void reset() {
        applicationSelected = false;
        currentFile = null;
        challenge = null;
        paceStep = 0;
        endSession();
    }

    private void endSession() {
        sessionEnc = null;
        sessionMac = null;
    }

    byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        int le = 0;
        if (apdu.length == 5) {
            le = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc) {
                return sw(0x6700);
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (apdu.length > 5 + lc) {
                le = apdu[5 + lc] == 0 ? 256 : apdu[5 + lc] & 0xFF;
            }
        }
        boolean protectedCommand = (cla & 0x0C) == 0x0C;
        if (sessionEnc != null && !protectedCommand) {
            // A plain command ends the secure messaging session.
            endSession();
        }
        if (protectedCommand) {
            if (sessionEnc == null) {
                return sw(0x6987);
            }
            try {
                return processProtected(cla, ins, p1, p2, data);
            } catch (GeneralSecurityException | RuntimeException e) {
                endSession();
                return sw(0x6988);
            }
        }
        return execute(ins, p1, p2, data, le);
    }

    /** Checks and opens a protected command, runs it and protects the answer. */
    private byte[] processProtected(int cla, int ins, int p1, int p2, byte[] body) throws GeneralSecurityException {
        ssc++;
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] mac = null;
        byte[] plain = new byte[0];
        int le = 0;
        int pos = 0;
        while (pos < body.length) {
            int start = pos;
            int tag = body[pos++] & 0xFF;
            int length = body[pos++] & 0xFF;
            if (length == 0x81) {
                length = body[pos++] & 0xFF;
            } else if (length == 0x82) {
                length = ((body[pos] & 0xFF) << 8) | (body[pos + 1] & 0xFF);
                pos += 2;
            }
            byte[] value = Arrays.copyOfRange(body, pos, pos + length);
            pos += length;
            byte[] object = Arrays.copyOfRange(body, start, pos);
            switch (tag) {
                case 0x87 -> {
                    do87 = object;
                    plain = unpad(tripleDes(Cipher.DECRYPT_MODE, sessionEnc, Arrays.copyOfRange(value, 1, value.length)));
                }
                case 0x85 -> {
                    do87 = object;
                    plain = unpad(tripleDes(Cipher.DECRYPT_MODE, sessionEnc, value));
                }
                case 0x97 -> {
                    do97 = object;
                    int expected = 0;
                    for (byte b : value) {
                        expected = (expected << 8) | (b & 0xFF);
                    }
                    le = expected == 0 ? (value.length == 1 ? 256 : 65536) : expected;
                }
                case 0x8E -> mac = value;
                default -> throw new GeneralSecurityException("Unexpected data object " + Integer.toHexString(tag));
            }
        }
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.writeBytes(counter());
        macInput.writeBytes(pad(new byte[] {(byte) cla, (byte) ins, (byte) p1, (byte) p2}));
        macInput.writeBytes(do87);
        macInput.writeBytes(do97);
        if (mac == null || !Arrays.equals(mac, retailMac(sessionMac, pad(macInput.toByteArray())))) {
            throw new GeneralSecurityException("Wrong MAC");
        }

        byte[] response = execute(ins, p1, p2, plain, le);
        if (sessionEnc == null) {
            return response;
        }
        byte[] responseData = Arrays.copyOf(response, response.length - 2);
        ssc++;
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        if (responseData.length > 0) {
            byte[] encrypted = tripleDes(Cipher.ENCRYPT_MODE, sessionEnc, pad(responseData));
            objects.write(0x87);
            writeLength(objects, encrypted.length + 1);
            objects.write(0x01);
            objects.writeBytes(encrypted);
        }
        objects.writeBytes(new byte[] {(byte) 0x99, 0x02, response[response.length - 2], response[response.length - 1]});
        ByteArrayOutputStream responseMacInput = new ByteArrayOutputStream();
        responseMacInput.writeBytes(counter());
        responseMacInput.writeBytes(objects.toByteArray());
        objects.writeBytes(new byte[] {(byte) 0x8E, 0x08});
        objects.writeBytes(retailMac(sessionMac, pad(responseMacInput.toByteArray())));
        objects.write(response[response.length - 2]);
        objects.write(response[response.length - 1]);
        return objects.toByteArray();
    }

    private byte[] execute(int ins, int p1, int p2, byte[] data, int le) {
        switch (ins) {
            case 0xA4:
                return select(p1, data);
            case 0xB0:
                return readBinary(p1, p2, le);
            case 0x84:
                if (!applicationSelected) {
                    return sw(0x6985);
                }
                if (le != 8) {
                    return sw(0x6700);
                }
                challenge = new byte[8];
                random.nextBytes(challenge);
                return withSw(challenge, SW_OK);
            case 0x82:
                return mutualAuthenticate(data);
            case 0x22:
                return setAuthenticationTemplate(p1, p2, data);
            case 0x86:
                return generalAuthenticate(data);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 == 0x04) {
            if (!Arrays.equals(data, aid)) {
                return sw(0x6A82);
            }
            applicationSelected = true;
            currentFile = null;
            return sw(SW_OK);
        }
        if ((p1 == 0x00 || p1 == 0x02) && data.length == 2) {
            int fileId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            if (!(applicationSelected || fileId == CARD_ACCESS) || !files.containsKey(fileId)) {
                return sw(0x6A82);
            }
            currentFile = fileId;
            return sw(SW_OK);
        }
        return sw(0x6A86);
    }

    private byte[] readBinary(int p1, int p2, int le) {
        int offset;
        if ((p1 & 0x80) != 0) {
            // Short file id: DG n is 01 0n in the ICAO application, 00 0n in the eDL one.
            int sfi = p1 & 0x1F;
            Integer fileId = files.containsKey(0x0100 | sfi) ? Integer.valueOf(0x0100 | sfi) : files.containsKey(sfi) ? Integer.valueOf(sfi) : null;
            if (fileId == null) {
                return sw(0x6A82);
            }
            currentFile = fileId;
            offset = p2;
        } else {
            if (currentFile == null) {
                return sw(0x6986);
            }
            offset = ((p1 & 0x7F) << 8) | p2;
        }
        if (sessionEnc == null && currentFile != CARD_ACCESS) {
            return sw(0x6982);
        }
        byte[] file = files.get(currentFile);
        if (offset >= file.length) {
            return sw(0x6B00);
        }
        int count = Math.min(le == 0 ? 256 : le, file.length - offset);
        return withSw(Arrays.copyOfRange(file, offset, offset + count), SW_OK);
    }

    /** BAC, ICAO 9303 part 11: check the terminal's cryptogram, answer ours, derive session keys. */
    private byte[] mutualAuthenticate(byte[] data) {
        byte[] expectedChallenge = challenge;
        challenge = null;
        if (expectedChallenge == null) {
            return sw(0x6985);
        }
        if (data.length != 40) {
            return sw(0x6700);
        }
        try {
            byte[] kEnc = deriveKey(bacKeySeed, 1);
            byte[] kMac = deriveKey(bacKeySeed, 2);
            byte[] eIfd = Arrays.copyOf(data, 32);
            if (!Arrays.equals(Arrays.copyOfRange(data, 32, 40), retailMac(kMac, pad(eIfd)))) {
                return sw(0x6300);
            }
            byte[] s = tripleDes(Cipher.DECRYPT_MODE, kEnc, eIfd);
            byte[] rndIfd = Arrays.copyOfRange(s, 0, 8);
            byte[] kIfd = Arrays.copyOfRange(s, 16, 32);
            if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), expectedChallenge)) {
                return sw(0x6300);
            }
            byte[] kIcc = new byte[16];
            random.nextBytes(kIcc);
            byte[] r = new byte[32];
            System.arraycopy(expectedChallenge, 0, r, 0, 8);
            System.arraycopy(rndIfd, 0, r, 8, 8);
            System.arraycopy(kIcc, 0, r, 16, 16);
            byte[] eIcc = tripleDes(Cipher.ENCRYPT_MODE, kEnc, r);
            byte[] mIcc = retailMac(kMac, pad(eIcc));

            byte[] sessionSeed = new byte[16];
            for (int i = 0; i < 16; i++) {
                sessionSeed[i] = (byte) (kIfd[i] ^ kIcc[i]);
            }
            sessionEnc = deriveKey(sessionSeed, 1);
            sessionMac = deriveKey(sessionSeed, 2);
            ssc = 0;
            for (int i = 4; i < 8; i++) {
                ssc = (ssc << 8) | (expectedChallenge[i] & 0xFF);
            }
            for (int i = 4; i < 8; i++) {
                ssc = (ssc << 8) | (rndIfd[i] & 0xFF);
            }
            byte[] answer = Arrays.copyOf(eIcc, 40);
            System.arraycopy(mIcc, 0, answer, 32, 8);
            return withSw(answer, SW_OK);
        } catch (GeneralSecurityException e) {
            return sw(0x6300);
        }
    }

    /** MSE:Set AT for PACE with the CAN (key reference 02). */
    private byte[] setAuthenticationTemplate(int p1, int p2, byte[] data) {
        paceStep = 0;
        if (p1 != 0xC1 || p2 != 0xA4) {
            return sw(0x6A86);
        }
        byte[] parameterId = find(data, 0x84);
        if (paceKey == null || !Arrays.equals(find(data, 0x80), PACE_OID) || !Arrays.equals(find(data, 0x83), new byte[] {0x02})
                || parameterId != null && new BigInteger(1, parameterId).signum() != 0) {
            return sw(0x6A80);
        }
        paceStep = 1;
        return sw(SW_OK);
    }

    /**
     * PACE, ICAO 9303 part 11: 1. encrypted nonce, 2. generic mapping g~ = g^s * h, 3. key agreement,
     * 4. authentication tokens; then secure messaging with the new keys and the counter at zero.
     */
    private byte[] generalAuthenticate(byte[] data) {
        int step = paceStep;
        paceStep = 0;
        byte[] objects = find(data, 0x7C);
        if (step == 0 || objects == null) {
            return sw(0x6985);
        }
        try {
            byte[] answer;
            switch (step) {
                case 1 -> {
                    nonce = new byte[16];
                    random.nextBytes(nonce);
                    answer = tlv(0x80, tripleDes(Cipher.ENCRYPT_MODE, paceKey, nonce));
                }
                case 2 -> {
                    BigInteger terminalMappingKey = publicKey(find(objects, 0x81));
                    BigInteger privateKey = privateKey();
                    BigInteger shared = terminalMappingKey.modPow(privateKey, P);
                    mappedGenerator = G.modPow(new BigInteger(1, nonce), P).multiply(shared).mod(P);
                    answer = tlv(0x82, unsigned(G.modPow(privateKey, P)));
                }
                case 3 -> {
                    terminalPublicKey = find(objects, 0x83);
                    BigInteger privateKey = privateKey();
                    chipPublicKey = unsigned(mappedGenerator.modPow(privateKey, P));
                    byte[] unpadded = unsigned(publicKey(terminalPublicKey).modPow(privateKey, P));
                    byte[] shared = new byte[(P.bitLength() + 7) / 8];
                    System.arraycopy(unpadded, 0, shared, shared.length - unpadded.length, unpadded.length);
                    paceEnc = deriveKey(shared, 1);
                    paceMac = deriveKey(shared, 2);
                    answer = tlv(0x84, chipPublicKey);
                }
                default -> {
                    if (!Arrays.equals(find(objects, 0x85), authenticationToken(chipPublicKey))) {
                        return sw(0x6300);
                    }
                    answer = tlv(0x86, authenticationToken(terminalPublicKey));
                    sessionEnc = paceEnc;
                    sessionMac = paceMac;
                    ssc = 0;
                }
            }
            paceStep = step < 4 ? step + 1 : 0;
            return withSw(tlv(0x7C, answer), SW_OK);
        } catch (GeneralSecurityException | RuntimeException e) {
            return sw(0x6A80);
        }
    }

    /** A public key from the terminal, 1 < y < p - 1. */
    private static BigInteger publicKey(byte[] encoded) {
        BigInteger y = new BigInteger(1, encoded);
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
            throw new IllegalArgumentException("Bad public key");
        }
        return y;
    }

    /** A private key in [1, q - 1]. */
    private BigInteger privateKey() {
        return new BigInteger(Q.bitLength() + 64, random).mod(Q.subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    /** MAC over the public key data object 7F49 {06 OID, 84 y}, with the PACE MAC key. */
    private byte[] authenticationToken(byte[] publicKey) throws GeneralSecurityException {
        ByteArrayOutputStream keyObjects = new ByteArrayOutputStream();
        keyObjects.writeBytes(tlv(0x06, PACE_OID));
        keyObjects.writeBytes(tlv(0x84, publicKey));
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        object.writeBytes(new byte[] {0x7F, 0x49});
        writeLength(object, keyObjects.size());
        object.writeBytes(keyObjects.toByteArray());
        return retailMac(paceMac, pad(object.toByteArray()));
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        writeLength(out, value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    /** The value of the first data object with this one-byte tag, or null. */
    private static byte[] find(byte[] objects, int tag) {
        int pos = 0;
        while (pos + 1 < objects.length) {
            int found = objects[pos++] & 0xFF;
            int length = objects[pos++] & 0xFF;
            if (length == 0x81) {
                length = objects[pos++] & 0xFF;
            }
            if (found == tag) {
                return Arrays.copyOfRange(objects, pos, pos + length);
            }
            pos += length;
        }
        return null;
    }

    private byte[] counter() {
        byte[] counter = new byte[8];
        for (int i = 0; i < 8; i++) {
            counter[i] = (byte) (ssc >>> (56 - 8 * i));
        }
        return counter;
    }

    /** K1 || K2 from SHA-1(seed || counter), ICAO 9303 part 11. */
    private static byte[] deriveKey(byte[] seed, int counter) throws GeneralSecurityException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(seed);
        sha1.update(new byte[] {0, 0, 0, (byte) counter});
        return Arrays.copyOf(sha1.digest(), 16);
    }

    /** Two-key triple DES in CBC mode with a zero IV; key is K1 || K2. */
    private static byte[] tripleDes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] k1k2k1 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k1k2k1, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(k1k2k1, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC) over already padded data. */
    private static byte[] retailMac(byte[] key, byte[] paddedData) throws GeneralSecurityException {
        SecretKeySpec k1 = new SecretKeySpec(Arrays.copyOfRange(key, 0, 8), "DES");
        SecretKeySpec k2 = new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES");
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(new byte[8]));
        byte[] chained = cbc.doFinal(paddedData);
        byte[] block = Arrays.copyOfRange(chained, chained.length - 8, chained.length);
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, k2);
        block = ecb.doFinal(block);
        ecb.init(Cipher.ENCRYPT_MODE, k1);
        return ecb.doFinal(block);
    }

    /** ISO 9797-1 padding method 2: 80, then zeros to a multiple of 8. */
    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (end >= 0 && data[end] == 0) {
            end--;
        }
        if (end < 0 || data[end] != (byte) 0x80) {
            throw new IllegalArgumentException("Bad padding");
        }
        return Arrays.copyOf(data, end);
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length > 0x7F) {
            out.write(0x81);
        }
        out.write(length);
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] withSw(byte[] data, int sw) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (sw >> 8);
        response[data.length + 1] = (byte) sw;
        return response;
    }

    private static String padRight(String value, int length) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < length) {
            sb.append('<');
        }
        return sb.toString();
    }

    /** ICAO 9303 check digit: weights 7, 3, 1; A-Z count 10-35, '<' counts 0. */
    private static String checkDigit(String value) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int v = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'Z' ? c - 'A' + 10 : 0;
            sum += v * weights[i % 3];
        }
        return String.valueOf(sum % 10);
    }
}
