package com.talvadex.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvadex.reader.CardReader.CardInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.FileSystemUtils;

/**
 * Runs against the scanner stand-in (stubs/crt built into CRT/); the document on it is the folder
 * named by CRT_DOCUMENT, which surefire sets to target/crt-document.
 */
@SpringBootTest
class CrtPassportServiceTest {

    private static final Path sample = Path.of(System.getProperty("project.basedir", ".."), "stubs", "crt", "sample");
    private static final Path document = Path.of(System.getenv("CRT_DOCUMENT"));

    @Autowired
    private CrtPassportService crtPassportService;

    @BeforeEach
    void placeSampleAndInit() throws Exception {
        FileSystemUtils.deleteRecursively(document);
        FileSystemUtils.copyRecursively(sample, document);
        assertTrue(crtPassportService.initReader());
    }

    @AfterEach
    void close() {
        crtPassportService.closeReader();
    }

    @Test
    void readCardGivesTheDocumentsFields() throws Exception {
        CardInfo info = crtPassportService.readCard();
        assertEquals("SAMPLE ANNA MARIA", info.name);
        assertEquals("123456789", info.idNo);
        assertEquals("300101", info.expire);
        assertEquals(88, info.mrzCode.length());
        assertEquals("", info.error);

        Files.writeString(document.resolve("card.txt"), "IDType=DL\nName=DRIVER DORA\nIDNo=DL1234567\n");
        CardInfo licence = crtPassportService.readCard();
        assertEquals("DL", licence.idType);
        assertEquals("DRIVER DORA", licence.name);
    }

    @Test
    void readCardWithoutDocumentThrows() throws Exception {
        FileSystemUtils.deleteRecursively(document);
        assertEquals("No card detected or reader not initialized", assertThrows(RuntimeException.class, crtPassportService::readCard).getMessage());
    }

    @Test
    void capturesWriteTheFilesTheyReturn() throws Exception {
        assertArrayEquals(Files.readAllBytes(sample.resolve("VL.jpg")), Files.readAllBytes(Path.of(crtPassportService.captureImage(0))));
        assertArrayEquals(Files.readAllBytes(sample.resolve("IR.jpg")), Files.readAllBytes(Path.of(crtPassportService.captureAllImages(1, 0))));
    }

    @Test
    void acquireImagesGivesDataUris() throws Exception {
        Map<String, String> images = crtPassportService.acquireImages(1);
        assertEquals(4, images.size());
        for (String name : new String[] {"Face", "VL", "IR", "UV"}) {
            String uri = images.get(name);
            assertTrue(uri.startsWith("data:image/jpeg;base64,"), name);
            assertArrayEquals(Files.readAllBytes(sample.resolve(name + ".jpg")),
                    Base64.getDecoder().decode(uri.substring("data:image/jpeg;base64,".length())));
        }
    }

    @Test
    void closeReaderEndsTheSession() {
        crtPassportService.closeReader();
        assertTrue(assertThrows(RuntimeException.class, crtPassportService::readCard).getMessage().startsWith("Check card failed: ERR_READER_NOT_INIT"));
    }
}
