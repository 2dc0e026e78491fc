/*
 * Reads four data groups from a passport chip, prints their lengths and writes each one's raw
 * bytes to a file. The connection steps match ReadExtraDGs: first terminal, a wait for the card,
 * applet selection and BAC with fixed document values. Each group is read whole into a growing
 * buffer, trimmed to the bytes actually read and saved as raw_<name>.bin in a fixed directory.
 * Read and write failures are reported per group.
 */
package com.talvadex.utils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;

public class ReadExtraDGs2 {

    public static void readAndSaveDataGroups(String[] args) throws Exception {
        System.out.println("Connecting...");
        TerminalFactory factory = TerminalFactory.getDefault();
        List<CardTerminal> terminals = factory.terminals().list();
        // If no terminal is listed, get(0) throws before any card work starts.
        CardTerminal terminal = terminals.get(0);
        terminal.waitForCardPresent(60000);

        CardService cs = CardService.getInstance(terminal);
        PassportService service = new PassportService(cs, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, true, false);
        try {
            service.open();
            service.sendSelectApplet(false);
            service.doBAC(new BACKey("123456789", "900101", "300101"));
            System.out.println("BAC successful.");

            // This list holds DG1, DG2, DG11 and DG12, matched by index to the labels used in the
            // output file names.
            short[] fids = { PassportService.EF_DG1, PassportService.EF_DG2, PassportService.EF_DG11, PassportService.EF_DG12 };
            String[] names = { "DG1", "DG2", "DG11", "DG12" };

            for (int i = 0; i < fids.length; i++) {
                // Any failure, from opening the file to writing the copy, lands in this group's
                // catch and the loop moves on.
                try (InputStream is = service.getInputStream(fids[i])) {
                    byte[] buf = new byte[32000];
                    int total = 0;
                    int read;
                    while ((read = is.read(buf, total, buf.length - total)) != -1) {
                        total += read;
                        // A full buffer is doubled, so groups of 32000 bytes and more are read whole.
                        if (total == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                    }
                    System.out.println(names[i] + " length: " + total);

                    // The copy holds exactly total bytes, so the unused tail of a buffer of 32000
                    // or more bytes is not written.
                    byte[] actual = new byte[total];
                    System.arraycopy(buf, 0, actual, 0, total);
                    // Files.write creates the file or overwrites it, so each run replaces the
                    // previous dump.
                    Files.write(Paths.get("D:\\e-passport-reader\\java-backend\\raw_" + names[i] + ".bin"), actual);
                    System.out.println("Saved " + names[i]);
                } catch (Exception e) {
                    System.out.println(names[i] + " not found or error");
                }
            }
        } finally {
            // The card connection is released however the run ends.
            service.close();
        }
    }
}
