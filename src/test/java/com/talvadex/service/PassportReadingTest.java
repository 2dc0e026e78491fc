package com.talvadex.service;

import static com.talvadex.VirtualCardProcess.firstReaderPort;
import static com.talvadex.VirtualCardProcess.secondReaderPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvadex.VirtualCardProcess;
import com.talvadex.exception.ActaException;
import com.talvadex.model.AdditionalDetails;
import com.talvadex.model.PersonalDetails;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.jmrtd.BACKey;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.TerminalAuthenticationInfo;
import org.jmrtd.lds.icao.DG1File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class PassportReadingTest {

    @RegisterExtension
    static VirtualCardProcess.Inserted passportChip = new VirtualCardProcess.Inserted("passport", firstReaderPort);

    @Autowired
    private DataConnection dataConnection;
    @Autowired
    private DataReader dataReader;

    private PersonalDetails read(int terminalId, String documentNumber, String dateOfBirth, String dateOfExpiry) {
        dataConnection.listTerminals();
        DataConnection.BacResult bacResult = dataConnection.authenticateBac(dataConnection.selectTerminal(terminalId),
                documentNumber, dateOfBirth, dateOfExpiry);
        return dataReader.readPassport(bacResult.getPassportService(), "passport");
    }

    @Test
    void readPassportGivesTheChipsData() throws Exception {
        Files.deleteIfExists(Path.of("signature_test.jp2"));
        PersonalDetails details = read(1, "123456789", "900101", "300101");

        assertEquals("123456789", details.getBasicDetails().getDocumentNumber().getValue());
        assertEquals("SAMPLE", details.getBasicDetails().getSurname().getValue());
        assertEquals("ANNA MARIA", details.getBasicDetails().getName().getValue());
        assertEquals("01/01/1990", details.getBasicDetails().getDateOfBirth().getValue());
        assertEquals("01/01/2030", details.getBasicDetails().getDateOfExpiry().getValue());
        assertEquals("UTO", details.getBasicDetails().getIssuingState().getValue());
        assertEquals("SAMPLE<<ANNA<MARIA", details.getAdditionalDetails().getNameOfHolder().getValue());
        assertEquals("SAMPLE TOWN, UTO", details.getAdditionalDetails().getPlaceOfBirth().getValue());
        assertEquals("SAMPLE PASSPORT OFFICE", details.getAdditionalDocumentDetails().getIssuingAuthority().getValue());
        assertEquals("01/01/2020", details.getAdditionalDocumentDetails().getDateOfIssue().getValue());
        byte[] face = Base64.getDecoder().decode(details.getImages().getFaceImageBase64().getValue());
        assertEquals(60, ImageIO.read(new ByteArrayInputStream(face)).getWidth());
        assertNotNull(details.getImages().getSignatureImageBase64().getValue());
        AdditionalDetails additional = details.getAdditionalDetails();
        assertNull(additional.getAddressAr());
        assertNull(additional.getCivilStatusFr());
        assertNull(additional.getCommuneCode());
        assertFalse(Files.exists(Path.of("signature_test.jp2")));
    }

    @Test
    void wrongDateOfBirthEndsInConnectionFailed() {
        dataConnection.listTerminals();
        ActaException e = assertThrows(ActaException.class,
                () -> dataConnection.authenticateBac(dataConnection.selectTerminal(1), "123456789", "900102", "300101"));
        assertEquals("connection_failed", e.getCodeError());
    }

    @Test
    void readDzaPassportFillsTheAlgerianExtras() throws Exception {
        try (VirtualCardProcess dzaChip = VirtualCardProcess.start("passport-dza", secondReaderPort)) {
            AdditionalDetails additional = read(2, "DZ1234567", "850315", "310630").getAdditionalDetails();

            assertEquals("حي السلام، الجزائر", additional.getAddressAr().getValue());
            assertEquals("MARIEE", additional.getCivilStatusFr().getValue());
            assertEquals("متزوجة", additional.getCivilStatusAr().getValue());
            assertEquals("16001", additional.getCommuneCode().getValue());
            assertEquals("A+", additional.getBloodGroup().getValue());
        }
    }

    @Test
    void openedServicesAuthenticateAndRead() throws Exception {
        dataConnection.listTerminals();
        PassportService connected = dataConnection.connectAndAuthenticate("123456789", "900101", "300101", 1, "passport");
        assertEquals("123456789", new DG1File(connected.getInputStream(PassportService.EF_DG1)).getMRZInfo().getDocumentNumber());
        connected = dataConnection.connectAndAuthenticate("123456789", "900101", "300101", 0, "passport");
        assertEquals("123456789", new DG1File(connected.getInputStream(PassportService.EF_DG1)).getMRZInfo().getDocumentNumber());

        for (PassportService service : new PassportService[] {dataConnection.openDefaultPassportService(),
                dataConnection.openPassportServiceByName("00 00")}) {
            service.open();
            service.sendSelectApplet(false);
            service.doBAC(new BACKey("123456789", "900101", "300101"));
            assertEquals("123456789", new DG1File(service.getInputStream(PassportService.EF_DG1)).getMRZInfo().getDocumentNumber());
        }
    }

    @Test
    void authenticatePaceWithTheCardAccessNumber() throws Exception {
        PassportService service = dataConnection.openDefaultPassportService();
        assertTrue(dataConnection.authenticatePace(service, "123456"));
        assertEquals("123456789", new DG1File(service.getInputStream(PassportService.EF_DG1)).getMRZInfo().getDocumentNumber());

        assertThrows(CardServiceException.class, () -> dataConnection.authenticatePace(dataConnection.openDefaultPassportService(), "654321"));

        Path noPace = Files.createDirectories(Path.of("no-pace").toAbsolutePath());
        Files.copy(VirtualCardProcess.cards.resolve("passport/card.properties"), noPace.resolve("card.properties"), StandardCopyOption.REPLACE_EXISTING);
        Files.write(noPace.resolve("011C"), new CardAccessFile(List.of(new TerminalAuthenticationInfo())).getEncoded());
        try (VirtualCardProcess chip = new VirtualCardProcess(noPace, secondReaderPort)) {
            assertFalse(dataConnection.authenticatePace(dataConnection.openPassportServiceByName("00 01"), "123456"));
        }
    }
}
