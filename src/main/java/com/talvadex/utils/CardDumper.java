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
     * A relative path, resolved against the working directory. It must end with a slash because
     * file names are appended by plain concatenation.
     */
    private static final String outputDir = "dump/";

    // Elementary File IDs to read
    private static final short[] fileIds = {
            0x0101, 0x0102, 0x0103, 0x0104, 0x0105, 0x0106, 0x0107, 0x0108,
            0x0109, 0x010A, 0x010B, 0x010C, 0x010D, 0x010E, 0x010F, 0x0110,
            0x011C, 0x011D, 0x011E
    };

    /**
     * Parallel to fileIds: the entry at index i names the file read from fileIds[i]. Both arrays
     * must keep the same length and order, or the dumps get the wrong names or an index error.
     */
    private static final String[] fileNames = {
            "DG1", "DG2", "DG3", "DG4", "DG5", "DG6", "DG7", "DG8",
            "DG9", "DG10", "DG11", "DG12", "DG13", "DG14", "DG15", "DG16",
            "EF_CardAccess", "EF_SOD", "EF_COM"
    };

    public static void dumpPassport(String[] args) {
        // All three values are needed to build the BAC key. Dates use the yyMMdd form.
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

            // Only the first reader is used, even when several are attached.
            CardTerminal terminal = terminals.get(0);
            System.out.println("Using reader: " + terminal.getName());

            cardService = CardService.getInstance(terminal);
            cardService.open();

            // The file must be opened and the applet selected before BAC can run. Every later read
            // depends on BAC having succeeded, so a BAC failure ends the run through the outer
            // catch.
            PassportService passportService = new PassportService(
                    cardService,
                    256,
                    224,
                    false,
                    false
            );
            passportService.open();

            // Select passport app
            passportService.sendSelectApplet(false);

            // BAC
            BACKey bacKey = new BACKey(docNumber, dob, doe);
            passportService.doBAC(bacKey);
            System.out.println("BAC successful!\n");

            // Read each file
            int successCount = 0;
            for (int i = 0; i < fileIds.length; i++) {
                short fid = fileIds[i];
                String name = fileNames[i];

                System.out.print("Reading " + name + " (0x" + String.format("%04X", fid) + ")... ");

                // Each file is handled on its own. A missing or unreadable file prints FAILED and
                // the loop goes on to the next file.
                try {
                    byte[] data = readFileBytes(passportService, fid);
                    // Counted as saved only when bytes were read. A zero-length result prints
                    // EMPTY and writes no files.
                    if (data != null && data.length > 0) {
                        // Save raw binary
                        Files.write(Paths.get(outputDir + name + ".bin"), data);

                        // Save hex (human readable)
                        String hex = bytesToHex(data);
                        Files.write(Paths.get(outputDir + name + ".hex"), hex.getBytes());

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
     * Reads until end of stream and returns an empty array if the file has no content.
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
        // Shows at most 64 hex characters, which is 32 bytes. Shorter data is shown in full, so a
        // 10-byte file shows 20 characters.
        System.out.println("   First 32 hex: " + bytesToHex(data).substring(0, Math.min(64, data.length * 2)));
        System.out.println();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
