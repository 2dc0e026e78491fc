package com.talvadex.utils;

import static com.talvadex.VirtualCardProcess.firstReaderPort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvadex.VirtualCardProcess;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.jmrtd.BACKey;
import org.jmrtd.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The developer tools read the first reader, where the sample passport (key 123456789 / 900101 /
 * 300101) is inserted.
 */
class DeveloperToolsTest {

    @RegisterExtension
    static VirtualCardProcess.Inserted passportChip = new VirtualCardProcess.Inserted("passport", firstReaderPort);

    interface Tool {
        void run() throws Exception;
    }

    private static String output(Tool tool) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            tool.run();
        } finally {
            System.setOut(original);
        }
        String text = captured.toString("UTF-8");
        original.print(text);
        return text;
    }

    @Test
    void dumpPassportWritesTheCardsFilesThenCryptoTesterRunsOnTheDump() throws Exception {
        String out = output(() -> CardDumper.dumpPassport(new String[] {"123456789", "900101", "300101"}));
        assertTrue(out.contains("Dump complete! 7/19"), out);
        byte[] dg1 = Files.readAllBytes(VirtualCardProcess.cards.resolve("passport/0101"));
        assertArrayEquals(dg1, Files.readAllBytes(Path.of("dump/DG1.bin")));
        assertEquals(HexFormat.of().withUpperCase().formatHex(dg1), Files.readString(Path.of("dump/DG1.hex")));
        assertArrayEquals(Files.readAllBytes(VirtualCardProcess.cards.resolve("passport/0102")), Files.readAllBytes(Path.of("dump/DG2.bin")));

        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, Util.deriveKey(new BACKey("123456789", "900101", "300101").getKey(), Util.ENC_MODE));
        byte[] token = cipher.doFinal(Arrays.copyOf(dg1, 256));
        Files.createDirectories(Path.of("logs"));
        Files.writeString(Path.of("logs/original-working-token.txt"), "dg1|" + HexFormat.of().formatHex(token));
        assertTrue(output(() -> CryptoTester.tryKeyCombinations(new String[0])).contains("MATCH FOUND! Key: K_enc, Mode: DESede/ECB/NoPadding"));
    }

    @Test
    void extractPassportDataPrintsTheDetails() throws Exception {
        String out = output(() -> CardExtractorCli.extractPassportData(new String[0]));
        assertTrue(out.contains("Name of Holder: SAMPLE<<ANNA<MARIA"), out);
        assertTrue(out.contains("Issuing Authority (Address Tag 5F19): SAMPLE PASSPORT OFFICE"), out);
        assertTrue(out.contains("\"documentNumber\" : {\n      \"value\" : \"123456789\""), out);
    }

    @Test
    void readDataGroupsPrintEachLength() throws Exception {
        long dg2 = Files.size(VirtualCardProcess.cards.resolve("passport/0102"));
        String extra = output(() -> ReadExtraDGs.readDataGroups(new String[0]));
        assertTrue(extra.contains("DG2 length: " + dg2), extra);
        assertTrue(extra.contains("DG6 not found or error"), extra);
        String saved = output(() -> ReadExtraDGs2.readAndSaveDataGroups(new String[0]));
        assertTrue(saved.contains("DG11 length: " + Files.size(VirtualCardProcess.cards.resolve("passport/010B"))), saved);
    }

    @Test
    void readDataGroupsReadGroupsOf32000BytesAndMore() throws Exception {
        Path bigCard = Files.createDirectories(Path.of("big-dg2").toAbsolutePath());
        Files.copy(VirtualCardProcess.cards.resolve("passport/card.properties"), bigCard.resolve("card.properties"), StandardCopyOption.REPLACE_EXISTING);
        byte[] dg2 = new byte[32500];
        System.arraycopy(new byte[] {0x75, (byte) 0x82, 0x7E, (byte) 0xF0}, 0, dg2, 0, 4);
        Files.write(bigCard.resolve("0102"), dg2);
        passportChip.afterAll(null);
        try (VirtualCardProcess chip = new VirtualCardProcess(bigCard, firstReaderPort)) {
            assertTimeoutPreemptively(Duration.ofSeconds(180), () -> {
                assertTrue(output(() -> ReadExtraDGs.readDataGroups(new String[0])).contains("DG2 length: 32500"));
                assertTrue(output(() -> ReadExtraDGs2.readAndSaveDataGroups(new String[0])).contains("DG2 length: 32500"));
            });
        } finally {
            passportChip.beforeAll(null);
        }
    }

    @Test
    void listBacKeyMethodsPrintsThem() throws Exception {
        assertTrue(output(() -> BACKeyExplorer.listBacKeyMethods(new String[0])).contains("String getDocumentNumber()"));
    }
}
