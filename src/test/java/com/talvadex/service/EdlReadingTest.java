package com.talvadex.service;

import static com.talvadex.VirtualCardProcess.firstReaderPort;
import static com.talvadex.VirtualCardProcess.secondReaderPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talvadex.VirtualCardProcess;
import com.talvadex.datagroup.Dg13Parser;
import com.talvadex.datagroup.Dg14Parser;
import com.talvadex.datagroup.Dg6Parser;
import com.talvadex.datagroup.PassportReader;
import com.talvadex.exception.ActaException;
import com.talvadex.model.CategoryDto;
import com.talvadex.model.PersonalDetails;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.smartcardio.CardTerminal;

import org.jmrtd.BACKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class EdlReadingTest {

    @RegisterExtension
    static VirtualCardProcess.Inserted edlChip = new VirtualCardProcess.Inserted("edl", secondReaderPort);

    @Autowired
    private DataConnection dataConnection;
    @Autowired
    private DataReader dataReader;
    @Autowired
    private ObjectMapper objectMapper;

    private CardTerminal edlReader() {
        dataConnection.listTerminals();
        return dataConnection.selectTerminal(2);
    }

    @Test
    void detectCardTypeTellsTheApplications() throws Exception {
        assertEquals("edl", dataReader.detectCardType(edlReader()));
        try (VirtualCardProcess passportChip = VirtualCardProcess.start("passport", firstReaderPort)) {
            assertEquals("passport", dataReader.detectCardType(dataConnection.selectTerminal(1)));
        }
        Path otherCard = Files.createDirectories(Path.of("other-card"));
        Files.writeString(otherCard.resolve("card.properties"),
                "aid=A0000000031010\ndocumentNumber=123456789\ndateOfBirth=900101\ndateOfExpiry=300101\n");
        try (VirtualCardProcess otherChip = new VirtualCardProcess(otherCard, firstReaderPort)) {
            assertEquals("unknown", dataReader.detectCardType(dataConnection.selectTerminal(1)));
        }
    }

    @Test
    void readEdlGivesTheLicencesData() throws Exception {
        PersonalDetails details = dataReader.readEdl(edlReader(), "DL1234567", "850315", "310630");

        assertEquals("CLAIRE", details.getBasicDetails().getName().getValue());
        assertEquals("MARTIN", details.getBasicDetails().getSurname().getValue());
        assertEquals("CLAIRE MARTIN", details.getBasicDetails().getFullName().getValue());
        assertEquals("850315", details.getBasicDetails().getDateOfBirth().getValue());
        assertEquals("310630", details.getBasicDetails().getDateOfExpiry().getValue());
        assertEquals("19850315", details.getAdditionalDetails().getFullDateOfBirth().getValue());
        assertEquals("20210630", details.getAdditionalDocumentDetails().getDateOfIssue().getValue());
        assertEquals("DL1234567", details.getBasicDetails().getDocumentNumber().getValue());
        assertEquals("SAMPLE DRIVING AUTHORITY", details.getAdditionalDocumentDetails().getIssuingAuthority().getValue());
        assertEquals("UTO", details.getBasicDetails().getIssuingState().getValue());
        assertEquals(List.of(new CategoryDto("B", "050401", "310630", ""), new CategoryDto("A", "100915", "310630", "01")),
                details.getCategories());
        assertEquals("FEMALE", details.getBasicDetails().getGender().getValue());
        assertEquals("SAMPLE TOWN", details.getAdditionalDetails().getPlaceOfBirth().getValue());
        assertEquals("ADM-445566", details.getAdditionalDetails().getPersonalNumber().getValue());
        byte[] dg6 = Files.readAllBytes(VirtualCardProcess.cards.resolve("edl/0006"));
        byte[] face = Base64.getDecoder().decode(details.getImages().getFaceImageBase64().getValue());
        assertEquals(face.length, objectMapper.readTree(Dg6Parser.toJson(dg6)).path("faces").path(0).path("imageSizeBytes").asInt());
        assertNotNull(details.getImages().getSignatureImageBase64().getValue());

        ActaException e = assertThrows(ActaException.class, () -> dataReader.readEdl(edlReader(), "DL7654321", "850315", "310630"));
        assertEquals("edl_read_failed", e.getCodeError());
    }

    @Test
    void connectAndAuthenticateOpensTheEdl() throws Exception {
        edlReader();
        assertNotNull(dataConnection.connectAndAuthenticate("DL1234567", "850315", "310630", 2, "edl").getWrapper());
    }

    @Test
    void readDg13AndDg14GiveTheKeys() throws Exception {
        PassportReader reader = new PassportReader(edlReader());
        try {
            reader.open();
            reader.performBac(new BACKey("DL1234567", "850315", "310630").getKey());
            JsonNode dg13 = objectMapper.readTree(Dg13Parser.toJson(reader.readDg13()));
            assertEquals("RSA", dg13.path("algorithm").asText());
            assertEquals(1024, dg13.path("bitLength").asInt());
            JsonNode dg14 = objectMapper.readTree(Dg14Parser.toJson(reader.readDg14()));
            assertEquals(1, dg14.path("keysCount").asInt());
            assertEquals("EC", dg14.path("keys").path(0).path("algorithm").asText());
        } finally {
            reader.close();
        }
    }
}
