/*
 * Checks whether encrypting the dumped DG1 file with a BAC-derived 3DES key reproduces the leading
 * bytes of a stored token. It derives an encryption key and a MAC key from a fixed sample BACKey
 * and pads or cuts DG1 to 256 bytes. It then encrypts that block with each key in CBC and ECB mode
 * and stops at the first result whose first 16 bytes match.
 */
package com.talvadex.utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jmrtd.BACKey;

public class CryptoTester {
    public static void tryKeyCombinations(String[] args) throws Exception {
        BACKey bacKey = new BACKey("123456789", "900101", "300101");
        byte[] keySeed = bacKey.getKey();
        
        SecretKey kEnc = deriveKey(keySeed, 1);
        SecretKey kMac = deriveKey(keySeed, 2);
        
        // Read DG1.bin
        byte[] dg1bin = Files.readAllBytes(Paths.get("dump/DG1.bin"));
        // 256 is a multiple of the 8-byte DES block, as NoPadding requires; shorter DG1 data is
        // zero-filled and longer data is cut off.
        byte[] first256 = new byte[256];
        System.arraycopy(dg1bin, 0, first256, 0, Math.min(dg1bin.length, 256));
        
        // Takes the second |-separated field of the token file; a file without a | throws here and
        // ends the method.
        String targetHex = new String(Files.readAllBytes(Paths.get("logs/original-working-token.txt"))).trim().split("\\|")[1].toLowerCase();
        System.out.println("Trying combinations to match first 16 bytes: " + targetHex.substring(0, 32));
        
        // Key combinations
        SecretKey[] keys = { kEnc, kMac };
        String[] keyNames = { "K_enc", "K_mac" };
        
        String[] modes = { "DESede/CBC/NoPadding", "DESede/ECB/NoPadding" };
        
        for (int k = 0; k < keys.length; k++) {
            for (String modeStr : modes) {
                try {
                    Cipher c = Cipher.getInstance(modeStr);
                    if (modeStr.contains("CBC")) {
                        // CBC uses an all-zero 8-byte IV, so its first output block equals the ECB
                        // result and only the second compared block can differ.
                        c.init(Cipher.ENCRYPT_MODE, keys[k], new IvParameterSpec(new byte[8]));
                    } else {
                        c.init(Cipher.ENCRYPT_MODE, keys[k]);
                    }
                    byte[] out = c.doFinal(first256);
                    String outHex = toHex(out).toLowerCase();
                    if (outHex.substring(0, 32).equals(targetHex.substring(0, 32))) {
                        System.out.println("MATCH FOUND! Key: " + keyNames[k] + ", Mode: " + modeStr);
                        System.out.println("Full hex: " + outHex);
                        return;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        
        System.out.println("No match found.");
    }
    
    /**
     * Hashes with SHA-1 the first 16 seed bytes followed by a 4-byte counter whose last byte holds
     * the value (1 for K_enc, 2 for K_mac). It keeps 16 digest bytes, fixes their parity, and
     * appends the first 8 again to form a 24-byte K1-K2-K1 DESede key.
     */
    private static SecretKey deriveKey(byte[] keySeed, int counter) throws Exception {
        byte[] message = new byte[20];
        System.arraycopy(keySeed, 0, message, 0, 16);
        message[19] = (byte)counter;
        
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(message);
        byte[] keyBytes = new byte[16];
        System.arraycopy(digest, 0, keyBytes, 0, 16);
        
        adjustParity(keyBytes);
        
        byte[] fullKeyBytes = new byte[24];
        System.arraycopy(keyBytes, 0, fullKeyBytes, 0, 16);
        System.arraycopy(keyBytes, 0, fullKeyBytes, 16, 8);
        return new SecretKeySpec(fullKeyBytes, "DESede");
    }
    
    /**
     * Sets bit 0 of each byte so the byte has an odd number of 1 bits: 0x00 becomes 0x01, and
     * 0x03, with one 1 among bits 1 to 7, becomes 0x02.
     */
    private static void adjustParity(byte[] keyBytes) {
        for (int i = 0; i < keyBytes.length; i++) {
            int b = keyBytes[i] & 0xFF;
            int parity = 0;
            for (int j = 1; j < 8; j++) {
                if ((b & (1 << j)) != 0) parity++;
            }
            if (parity % 2 == 0) {
                keyBytes[i] = (byte)(b | 1);
            } else {
                keyBytes[i] = (byte)(b & 0xFE);
            }
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte val : b) sb.append(String.format("%02x", val));
        return sb.toString();
    }
}
