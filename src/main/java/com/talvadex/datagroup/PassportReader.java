/*
 * Reads elementary files from a contactless document chip through a smartcard terminal, using
 * JMRTD's PassportService over a SCUBA card service and returning raw bytes. The expected order is
 * construct with a terminal, open() to start the session and select the application, performBac
 * with a key seed to set up secure messaging and keep its wrapper, then the readDg methods, then
 * close(). readFile wraps and unwraps each APDU when a wrapper is held and otherwise sends it
 * plain. The static block registers the Bouncy Castle provider for the JVM when none named "BC" is
 * present.
 */
package com.talvadex.datagroup;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sf.scuba.smartcards.TerminalCardService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.PassportService;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.SecureMessagingWrapper;

public class PassportReader {

    private Card card;
    private CardTerminal terminal;
    private PassportService passportService;
    /**
     * Stays null until performBac stores one; readFile picks secure or plain exchanges from
     * whether it is set.
     */
    private SecureMessagingWrapper wrapper;

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public PassportReader(CardTerminal terminal) {
        this.terminal = terminal;
    }

    public void open() throws Exception {
        CardService cardService = new TerminalCardService(terminal);
        passportService = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
        passportService.open();

        // Select the application by its AID
        byte[] selectEdl = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00};
        passportService.getWrapper();
        // Sent on the card service directly and its response is not checked, so a rejected select
        // raises nothing here.
        cardService.transmit(new CommandAPDU(selectEdl));
    }

    /**
     * SHA-1 over the seed followed by a 32-bit big-endian counter, 1 for the encryption key and 2
     * for the MAC key in performBac. Only the low 8 bits of mode reach the counter, and only the
     * first 16 of the 20 digest bytes are used.
     */
    private SecretKey deriveKey(byte[] keySeed, int mode) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA1");
        hash.update(keySeed);
        hash.update(new byte[]{0, 0, 0, (byte) mode});
        byte[] digest = hash.digest();

        // Two-key triple DES: K1 | K2 | K1
        byte[] keyBytes = new byte[24];
        System.arraycopy(digest, 0, keyBytes, 0, 8);
        System.arraycopy(digest, 8, keyBytes, 8, 8);
        System.arraycopy(digest, 0, keyBytes, 16, 8);

        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        return factory.generateSecret(new DESedeKeySpec(keyBytes));
    }

    /**
     * Appends 0x80, then zeros up to a multiple of 8, always adding at least one byte: 5 bytes
     * become 8, and 8 bytes become 16.
     */
    public static byte[] pad(byte[] toPad) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(toPad, 0, toPad.length);
        baos.write(0x80);
        while (baos.size() % 8 != 0) baos.write(0);
        return baos.toByteArray();
    }

    /**
     * Seeds shorter than 16 bytes are refused; longer ones are hashed in full. doBAC failures
     * propagate to the caller.
     */
    public void performBac(byte[] keySeed) throws Exception {
        if (keySeed.length < 16) {
            throw new IllegalArgumentException("Key seed must be at least 16 bytes. Got: " + keySeed.length);
        }

        SecretKey ksenc = deriveKey(keySeed, 1);
        SecretKey ksmac = deriveKey(keySeed, 2);

        BACResult bacResult = passportService.doBAC(ksenc, ksmac);
        System.out.println("Mutual auth successful, secure messaging established.");
        System.out.println("Wrapper state after doBAC: " + (passportService.getWrapper() != null ? "Active" : "NULL!"));

        // Falls back to calling getWrapper on the result by reflection; if that also fails,
        // wrapper stays null and later reads go unsecured.
        SecureMessagingWrapper smWrapper = passportService.getWrapper();
        if (smWrapper == null) {
            System.out.println("Wrapper NULL from passportService.getWrapper(), extracting from BACResult...");
            try {
                Method getWrapperMethod = bacResult.getClass().getMethod("getWrapper");
                smWrapper = (SecureMessagingWrapper) getWrapperMethod.invoke(bacResult);
            } catch (Exception e) {
                System.out.println("getWrapper() failed: " + e.getMessage() + ". Trying field access...");
                for (Method m : bacResult.getClass().getMethods()) {
                    System.out.println("  BACResult method: " + m.getReturnType().getSimpleName() + " " + m.getName());
                }
            }
        }
        this.wrapper = smWrapper;
    }

    /**
     * Selects the file by its two-byte identifier, then issues Read Binary in chunks, appending
     * each chunk's data and advancing the offset by its length.
     */
    private byte[] readFile(byte[] fileId, String label) throws Exception {
        CommandAPDU selectCmd = new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, fileId, 0);
        ResponseAPDU selectResp;
        if (wrapper != null) {
            selectCmd = wrapper.wrap(selectCmd);
        }
        selectResp = passportService.transmit(selectCmd);
        if (wrapper != null) {
            selectResp = wrapper.unwrap(selectResp);
        }

        int selectSW = selectResp.getSW();
        // A status of 0x6985 is carried on from as if it were 0x9000.
        if (selectSW != 0x9000 && selectSW != 0x6985) {
            throw new Exception("Select " + label + " failed: 0x" + Integer.toHexString(selectSW));
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Chunk size is the library's default block size under secure messaging and 255 without
        // it.
        int maxRead = (wrapper != null) ? PassportService.DEFAULT_MAX_BLOCKSIZE : 255;
        int offset = 0;

        while (true) {
            // The offset is split across P1 and P2: offset 300 gives P1 0x01 and P2 0x2C.
            CommandAPDU readCmd = new CommandAPDU(0x00, 0xB0, (offset >> 8) & 0xFF, offset & 0xFF, maxRead);
            if (wrapper != null) {
                readCmd = wrapper.wrap(readCmd);
            }
            ResponseAPDU readResp = passportService.transmit(readCmd);
            // Only responses carrying more than a status word are unwrapped
            if (wrapper != null && readResp.getBytes().length > 2) {
                readResp = wrapper.unwrap(readResp);
            }

            int readSW = readResp.getSW();
            if (readSW != 0x9000 && readSW != 0x6282) {
                // 0x6B00: offset beyond the end of the file
                if (readSW == 0x6B00) break;
                throw new Exception("Read Binary " + label + " failed at offset " + offset + ": 0x" + Integer.toHexString(readSW));
            }

            byte[] data = readResp.getData();
            if (data != null && data.length > 0) {
                baos.write(data, 0, data.length);
                offset += data.length;
            }

            // Stops on a short or empty chunk or on 0x6282: with 255-byte chunks a 600-byte file
            // reads 255, 255, then 90 and ends.
            if (data == null || data.length < maxRead || readSW == 0x6282) break;
        }

        return baos.toByteArray();
    }

    /**
     * Each readDg method passes the file identifier 0x00 followed by the data group number, so
     * DG11 is 0x00 0x0B.
     */
    public byte[] readDg1() throws Exception {
        byte[] fid = {0x00, 0x01};
        return readFile(fid, "DG1");
    }

    public byte[] readDg2() throws Exception {
        byte[] fid = {0x00, 0x02};
        return readFile(fid, "DG2");
    }

    public byte[] readDg3() throws Exception {
        byte[] fid = {0x00, 0x03};
        return readFile(fid, "DG3");
    }

    public byte[] readDg4() throws Exception {
        byte[] fid = {0x00, 0x04};
        return readFile(fid, "DG4");
    }

    public byte[] readDg5() throws Exception {
        byte[] fid = {0x00, 0x05};
        return readFile(fid, "DG5");
    }

    public byte[] readDg6() throws Exception {
        byte[] fid = {0x00, 0x06};
        return readFile(fid, "DG6");
    }

    public byte[] readDg11() throws Exception {
        byte[] fid = {0x00, 0x0B};
        return readFile(fid, "DG11");
    }

    public byte[] readDg13() throws Exception {
        byte[] fid = {0x00, 0x0D};
        return readFile(fid, "DG13");
    }

    /**
     * DG14 uses identifier 0x00 0x0E, read the same way as the other groups.
     */
    public byte[] readDg14() throws Exception {
        byte[] fid = {0x00, 0x0E};
        return readFile(fid, "DG14");
    }

    /**
     * Each step swallows its own exception so the second still runs, and both null checks let this
     * be called even when open never ran.
     */
    public void close() {
        try { if (passportService != null) passportService.close(); } catch (Exception e) {}
        try { if (card != null) card.disconnect(true); } catch (Exception e) {}
    }
}
