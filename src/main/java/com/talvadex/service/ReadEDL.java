/*
 * Sends a single SELECT by AID to whatever card sits in the first PC/SC reader and prints the raw
 * response in hex. The library path property is set first so the default factory loads that PC/SC
 * library; the card is disconnected without reset whether or not the transmit succeeds.
 */
package com.talvadex.service;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class ReadEDL {
public static void selectEdlApplet(String[] args) throws Exception {
    	System.setProperty("sun.security.smartcardio.library", "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");

        // Only the first listed reader is tried; an empty list throws IndexOutOfBoundsException.
        CardTerminal ct = TerminalFactory.getDefault().terminals().list().get(0);

        if (!ct.isCardPresent()) {
            System.out.println("No card detected.");
            return;
        }
        Card card = ct.connect("*");

        CardChannel channel = card.getBasicChannel();

        // Laid out as CLA 00, INS A4 SELECT, P1 04 select by name, P2 00, then Lc 0x0A announcing
        // the 10 AID bytes that follow, with no Le byte.
        byte[] selectEDL = new byte[]{
            0x00, (byte)0xA4, 0x04, 0x00,
            0x0A,
            (byte)0xA0, 0x00, 0x00, 0x02, 0x48,
            0x04, 0x00, 0x01, 0x01, 0x01
        };

        try {
            ResponseAPDU r = channel.transmit(new CommandAPDU(selectEDL));
            System.out.println("SELECT Response: " +bytesToHex(r.getBytes()));
        } finally {
            card.disconnect(false);
        }
    }

    /**
     * Expects non-null input and, unlike the helper in DataConnection, keeps the trailing space
     * after the last pair.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X ", b));
        return sb.toString();
    }

}
