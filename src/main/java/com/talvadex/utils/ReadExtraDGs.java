/*
 * Reads a fixed set of data groups from a passport chip and prints the byte length of each. It
 * takes the first listed card terminal, waits for a card, opens a PassportService, selects the
 * applet and performs BAC with a key built from fixed document values. Each file is then read to
 * its end in a growing buffer. A group that fails only prints a message, and the loop continues
 * with the next one.
 */
package com.talvadex.utils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;

public class ReadExtraDGs {
    public static void readDataGroups(String[] args) throws Exception {
        System.out.println("Connecting...");
        TerminalFactory factory = TerminalFactory.getDefault();
        List<CardTerminal> terminals = factory.terminals().list();
        // If no terminal is listed, get(0) throws before any card work starts; the wait is up to
        // 60000 ms.
        CardTerminal terminal = terminals.get(0);
        terminal.waitForCardPresent(60000);

        CardService cs = CardService.getInstance(terminal);
        PassportService service = new PassportService(cs, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, true, false);
        try {
            service.open();
            service.sendSelectApplet(false);

            // BACKey takes the document number, birth date and expiry date; the files below can
            // only be read after this succeeds.
            service.doBAC(new BACKey("123456789", "900101", "300101"));
            System.out.println("BAC successful.");

            // fids and names are parallel arrays: the label at each index is the one printed for
            // the file at that index.
            short[] fids = { PassportService.EF_DG1, PassportService.EF_DG2, PassportService.EF_DG6, PassportService.EF_DG11,
                    PassportService.EF_DG12, PassportService.EF_DG14, PassportService.EF_SOD };
            String[] names = { "DG1", "DG2", "DG6", "DG11", "DG12", "DG14", "COM" };

            for (int i = 0; i < fids.length; i++) {
                // The catch covers opening and reading, so one missing group does not stop the
                // others.
                try (InputStream is = service.getInputStream(fids[i])) {
                    byte[] buf = new byte[32000];
                    int total = 0;
                    int read;
                    // Each read fills only the free tail of the buffer, from offset total, and -1
                    // marks the end of the file.
                    while ((read = is.read(buf, total, buf.length - total)) != -1) {
                        total += read;
                        // A full buffer is doubled, so groups of 32000 bytes and more are read whole.
                        if (total == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                    }
                    System.out.println(names[i] + " length: " + total);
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
