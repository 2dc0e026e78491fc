/*
 * Reads each listed elementary file from a passport chip on the first card reader and saves it
 * under the dump directory. dumpPassport opens the reader, selects the passport applet and runs
 * BAC with the document number and dates from the arguments, then loops over the paired fileIds
 * and fileNames arrays. readFileBytes reads each file, which is then written as raw .bin and
 * uppercase .hex and summarised by printHashes. A file that fails is reported and skipped, while a
 * setup failure ends the run.
 */
package com.talvadex.utils;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;

/**
 * CLI tool to dump all raw bytes from the passport chip.
 */
public class CardDumper {

    /**
     * Relative to the working directory; the trailing slash matters because output paths are built
     * by plain string concatenation.
     */
    private static final String outputDir = "dump/";

    // Elementary File IDs to read
    private static final short[] fileIds = {
            PassportService.EF_DG1, PassportService.EF_DG2, PassportService.EF_DG3, PassportService.EF_DG4,
            PassportService.EF_DG5, PassportService.EF_DG6, PassportService.EF_DG7, PassportService.EF_DG8,
            PassportService.EF_DG9, PassportService.EF_DG10, PassportService.EF_DG11, PassportService.EF_DG12,
            PassportService.EF_DG13, PassportService.EF_DG14, PassportService.EF_DG15, PassportService.EF_DG16,
            PassportService.EF_CARD_ACCESS, PassportService.EF_SOD, PassportService.EF_COM
    };

    /**
     * Matched to fileIds by index, so both arrays must keep the same length and order; each name
     * becomes the base name of its output files.
     */
    private static final String[] fileNames = {
            "DG1", "DG2", "DG3", "DG4", "DG5", "DG6", "DG7", "DG8",
            "DG9", "DG10", "DG11", "DG12", "DG13", "DG14", "DG15", "DG16",
            "EF_CardAccess", "EF_SOD", "EF_COM"
    };

    public static void dumpPassport(String[] args) {
        // All three BAC inputs are required; with fewer arguments only the usage line is printed.
        if (args.length < 3) {
            System.out.println("Usage: CardDumper <docNumber> <dob(yyMMdd)> <doe(yyMMdd)>");
            return;
        }

        String docNumber = args[0];
        String dob = args[1];
        String doe = args[2];

        CardService cardService = null;
        try {
            // Setup output directory
            Files.createDirectories(Paths.get(outputDir));

            // Connect to reader
            TerminalFactory tf = TerminalFactory.getDefault();
            List<CardTerminal> terminals = tf.terminals().list();
            if (terminals.isEmpty()) {
                System.out.println("No card reader found!");
                return;
            }

            // Only the first listed reader is used, even when several are attached.
            CardTerminal terminal = terminals.get(0);
            System.out.println("Using reader: " + terminal.getName());

            cardService = CardService.getInstance(terminal);
            cardService.open();

            PassportService passportService = new PassportService(
                    cardService,
                    PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                    224,
                    false,
                    false
            );
            passportService.open();

            // Select passport app
            passportService.sendSelectApplet(false);

            // BAC
            BACKey bacKey = new BACKey(docNumber, dob, doe);
            // BAC has to succeed before any file is read; an exception here jumps to the fatal
            // handler and nothing is written.
            passportService.doBAC(bacKey);
            System.out.println("BAC successful!\n");

            // Read each file
            int successCount = 0;
            for (int i = 0; i < fileIds.length; i++) {
                short fid = fileIds[i];
                String name = fileNames[i];

                // The file ID is shown as four uppercase hex digits, for example a short of 257
                // prints as 0x0101.
                System.out.print("Reading " + name + " (0x" + String.format("%04X", fid) + ")... ");

                // Each file has its own try block, so a file that throws is reported as FAILED and
                // the loop continues with the next one.
                try {
                    byte[] data = readFileBytes(passportService, fid);
                    if (data != null && data.length > 0) {
                        // Save raw binary
                        Files.write(Paths.get(outputDir + name + ".bin"), data);

                        // Save hex (human readable)
                        String hex = bytesToHex(data);
                        Files.write(Paths.get(outputDir + name + ".hex"), hex.getBytes());

                        // The hex length is twice the byte count, for example 93 bytes give 186
                        // hex characters.
                        System.out.println("OK (" + data.length + " bytes, " + (data.length * 2) + " hex chars)");
                        printHashes(name, data);
                        successCount++;
                    } else {
                        System.out.println("EMPTY");
                    }
                } catch (Exception e) {
                    System.out.println("FAILED (" + e.getMessage() + ")");
                }
            }

            System.out.println("\n========================================");
            System.out.println("Dump complete! " + successCount + "/" + fileIds.length + " files saved to " + outputDir);
            System.out.println("========================================");

        } catch (Exception e) {
            System.out.println("Fatal error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The card service, and with it the passport service's connection, is released.
            if (cardService != null) {
                cardService.close();
            }
        }
    }

    /**
     * Reads the file to end of stream in chunks of up to 1024 bytes and returns the collected
     * bytes; an empty file yields an empty array.
     */
    private static byte[] readFileBytes(PassportService ps, short fid) throws Exception {
        CardFileInputStream cfis = ps.getInputStream(fid);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;

        // Read all available data
        while ((n = cfis.read(buf, 0, buf.length)) != -1) {
            baos.write(buf, 0, n);
        }

        return baos.toByteArray();
    }

    private static void printHashes(String name, byte[] data) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

        String sha1Hex = bytesToHex(sha1.digest(data));
        String sha256Hex = bytesToHex(sha256.digest(data));

        System.out.println("   SHA-1:   " + sha1Hex);
        System.out.println("   SHA-256: " + sha256Hex);
        // Prints at most 64 hex characters, which is the first 32 bytes; a 10-byte file prints all
        // 20 of its characters.
        System.out.println("   First 32 hex: " + bytesToHex(data).substring(0, Math.min(64, data.length * 2)));
        System.out.println();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Formatting a Byte with %02X gives its unsigned value, so -1 becomes FF and each byte
            // yields exactly two characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
