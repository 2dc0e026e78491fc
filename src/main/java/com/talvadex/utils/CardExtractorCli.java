/*
 * Connects to the first card reader, runs BAC and prints passport data from the chip for manual
 * inspection. DG11 and DG12 are read into byte arrays and parsed by the Acta file classes. A civil
 * status file is then read with hand-built APDUs that go through the session's secure messaging
 * wrapper. Finally the same open PassportService is handed to DataReader.readPassport, and the
 * resulting PersonalDetails are printed as JSON.
 */
package com.talvadex.utils;

import com.talvadex.model.PersonalDetails;
import com.talvadex.model.custom.ActaDG11File;
import com.talvadex.model.custom.ActaDG12File;
import com.talvadex.service.DataReader;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;

public class CardExtractorCli {

    public static void extractPassportData(String[] args) {
        String docNumber = "123456789";
        String dob = "900101";
        String doe = "300101";

        // The built-in sample values are replaced only when all three arguments are given; one or
        // two arguments are ignored.
        if (args.length >= 3) {
            docNumber = args[0];
            dob = args[1];
            doe = args[2];
        }

        CardService cardService = null;
        try {
            System.out.println("🔌 Connecting to card reader...");
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();

            if (terminals.isEmpty()) {
                System.err.println("❌ No readers found");
                return;
            }

            CardTerminal terminal = terminals.get(0);
            System.out.println("Using reader: " + terminal.getName());

            // Waits up to 5000 ms for a card; on timeout it returns before any service is opened.
            if (!terminal.waitForCardPresent(5000)) {
                System.err.println("❌ No card detected");
                return;
            }

            cardService = CardService.getInstance(terminal);
            cardService.open();

            PassportService ps = new PassportService(
                    cardService,
                    PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, false, false);
            ps.open();

            System.out.println("🔐 Performing BAC (" + docNumber + ", " + dob + ", " + doe + ")...");
            // The applet is selected before doBAC so the BAC exchange goes to the passport
            // application.
            ps.sendSelectApplet(false);
            BACKey bacKey = new BACKey(docNumber, dob, doe);
            ps.doBAC(bacKey);
            System.out.println("✅ BAC successful!");

            // Read DG11
            try {
                // Each read below has its own try block, so a missing or unparsable file is
                // printed and the next read still runs.
                InputStream is11 = ps.getInputStream(PassportService.EF_DG11);
                byte[] dg11Bytes = readAll(is11);
                // The group is fully buffered first and then parsed from memory as a complete byte
                // array.
                ActaDG11File dg11 = new ActaDG11File(new ByteArrayInputStream(dg11Bytes));
                System.out.println("--- DG11 Raw Details ---");
                System.out.println("Name of Holder: " + dg11.getNameOfHolder());
                System.out.println("Personal Number: " + dg11.getPersonalNumber());
                System.out.println("Permanent Address List: " + dg11.getPermanentAddress());
                System.out.println("Place of Birth List: " + dg11.getPlaceOfBirth());
            } catch (Exception e) {
                System.out.println("DG11 error: " + e.getMessage());
            }

            // Read DG12
            try {
                InputStream is12 = ps.getInputStream(PassportService.EF_DG12);
                byte[] dg12Bytes = readAll(is12);
                ActaDG12File dg12 = new ActaDG12File(new ByteArrayInputStream(dg12Bytes));
                System.out.println("--- DG12 Raw Details ---");
                System.out.println("Issuing Authority (Address Tag 5F19): " + dg12.getIssuingAuthority());
                System.out.println("Date of Issue: " + dg12.getDateOfIssue());
            } catch (Exception e) {
                System.out.println("DG12 error: " + e.getMessage());
            }

            // Read civil status file (select 0002, then 0001, then read 64 bytes)
            try {
                // SELECT by file identifier with P2 0x0C asks for no response data, and the status
                // words of these selections are not checked.
                CommandAPDU selectApduMF = new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] {0x00, 0x02}, 0);
                // After BAC the service holds a secure messaging wrapper, so each command is
                // wrapped before transmit and each response is unwrapped after it; without a
                // wrapper the plain APDUs are sent as they are.
                if (ps.getWrapper() != null) selectApduMF = ps.getWrapper().wrap(selectApduMF);
                ResponseAPDU respMF = ps.transmit(selectApduMF);
                if (ps.getWrapper() != null) respMF = ps.getWrapper().unwrap(respMF);
                
                CommandAPDU selectDf = new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] {0x00, 0x01}, 0);
                if (ps.getWrapper() != null) selectDf = ps.getWrapper().wrap(selectDf);
                ResponseAPDU respDf = ps.transmit(selectDf);
                if (ps.getWrapper() != null) respDf = ps.getWrapper().unwrap(respDf);

                // READ BINARY from offset 0, asking for 64 bytes of the currently selected file.
                CommandAPDU readEf = new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 64);
                if (ps.getWrapper() != null) readEf = ps.getWrapper().wrap(readEf);
                ResponseAPDU readResp = ps.transmit(readEf);
                // Unwrapping is skipped when the response is only a 2-byte status word, which
                // carries no secure messaging data to check.
                if (ps.getWrapper() != null && readResp.getBytes().length > 2) readResp = ps.getWrapper().unwrap(readResp);
                System.out.println("--- Civil Status File (Part 4) ---");
                // The status word prints in lowercase hex without padding, for example 0x9000
                // prints as 9000.
                System.out.println("SW: 0x" + Integer.toHexString(readResp.getSW()));
                byte[] data = readResp.getData();
                if (data != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : data) sb.append(String.format("%02X ", b));
                    System.out.println("HEX: " + sb);
                }
            } catch (Exception e) {
                System.out.println("Civil status error: " + e.getMessage());
            }

            // Runs after the manual reads on the same authenticated session; any exception from
            // here on goes to the outer handler.
            System.out.println("\n--- Calling DataReader.read() ---");
            ObjectMapper objectMapper = new ObjectMapper();
            DataReader reader = new DataReader(objectMapper);
            PersonalDetails details = reader.readPassport(ps, "passport");

            System.out.println("\n=== EXTRACTED PERSONAL DETAILS (JSON) ===");
            System.out.println(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(details));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The card service, and with it the passport service's connection, is released.
            if (cardService != null) {
                cardService.close();
            }
        }
    }

    /**
     * Drains the stream to its end with reads of up to 1024 bytes and returns all the bytes read.
     */
    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) != -1) {
            baos.write(buf, 0, n);
        }
        return baos.toByteArray();
    }
}
