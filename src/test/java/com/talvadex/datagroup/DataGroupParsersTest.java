/*
 * Unit tests for the data-group decoders that need neither a chip nor Spring. The input bytes are
 * hand-built with small BER-TLV helpers. Most decoders return a JSON string, and the tests read it
 * back with Jackson. Each test feeds a well-formed group, checks the decoded fields, and then
 * feeds malformed input and checks the error text placed in the JSON "error" field rather than
 * thrown.
 */
package com.talvadex.datagroup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvadex.model.AdditionalDetails;
import com.talvadex.service.DataReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class DataGroupParsersTest {

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Tags above 0xFF are written as two bytes, high byte first, so 0x5F1F becomes 5F 1F. A value
     * of up to 0x7F bytes gets a one-byte length. A longer value gets 0x82 plus two length bytes,
     * so 200 bytes become 82 00 C8. write(int) keeps only the low 8 bits of each written int.
     */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            value.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.size() > 0x7F) {
            out.write(0x82);
            out.write(value.size() >> 8);
        }
        out.write(value.size());
        out.writeBytes(value.toByteArray());
        return out.toByteArray();
    }

    /**
     * Each int is cast to its low 8 bits, so 0xFF is stored as the byte -1.
     */
    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * ISO-8859-1 encodes each char as exactly one byte, which keeps the byte counts equal to the
     * string lengths.
     */
    static byte[] text(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The single length byte is the char count, so this only holds for strings of up to 255
     * characters.
     */
    static byte[] lengthPrefixed(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(value.length());
        out.writeBytes(text(value));
        return out.toByteArray();
    }

    private JsonNode json(String value) throws Exception {
        return objectMapper.readTree(value);
    }

    @Test
    void mainFileDecoderReadsPersonalDataAndCategories() throws Exception {
        // The dates are BCD, so 19 80 02 29 decodes to 1980-02-29. The three dates are followed by
        // the three-letter country, then length-prefixed authority and licence number.
        byte[] personal = tlv(0x5F1F, lengthPrefixed("DOE"), lengthPrefixed("JANE"), bytes(0x19, 0x80, 0x02, 0x29),
                bytes(0x20, 0x20, 0x01, 0x02), bytes(0x20, 0x30, 0x01, 0x01), text("UTO"), lengthPrefixed("AUTHORITY"), lengthPrefixed("L-1"));
        // The category block opens with 02 01 02, an INTEGER count of 2. Each 0x87 entry holds a
        // one-letter code, a from date and a to date in BCD, and optional trailing restriction
        // bytes.
        byte[] categories = tlv(0x7F63, bytes(0x02, 0x01, 0x02),
                tlv(0x87, text("B"), bytes(0x20, 0x01, 0x01, 0x01), bytes(0x20, 0x30, 0x01, 0x01)),
                tlv(0x87, text("C"), bytes(0x20, 0x02, 0x02, 0x02), bytes(0x20, 0x29, 0x12, 0x31), bytes(0x0A, 0x0B)));
        JsonNode dg1 = json(MainFileDecoder.toJson(tlv(0x61, personal, categories)));

        assertEquals("DOE", dg1.path("familyName").asText());
        assertEquals("JANE", dg1.path("givenNames").asText());
        assertEquals("1980-02-29", dg1.path("dateOfBirth").asText());
        assertEquals("2020-01-02", dg1.path("dateOfIssue").asText());
        assertEquals("UTO", dg1.path("country").asText());
        assertEquals("L-1", dg1.path("licenseNumber").asText());
        // The mrz value joins all personal fields with '<' in order, with each date written as
        // YYYYMMDD. 20300101 is the third BCD date, which has no field of its own checked here.
        assertEquals("DOE<JANE<19800229<20200102<20300101<UTO<AUTHORITY<L-1", dg1.path("mrz").asText());
        assertEquals(2, dg1.path("categories").size());
        JsonNode c = dg1.path("categories").path(1);
        assertEquals("C", c.path("code").asText());
        assertEquals("2002-02-02", c.path("validFrom").asText());
        assertEquals("2029-12-31", c.path("validTo").asText());
        // The trailing restriction bytes 0A 0B come back as uppercase hex.
        assertEquals("0A0B", c.path("restrictions").asText());

        // With the personal element missing, its fields decode to empty strings. With the category
        // block missing, categories is an empty array.
        JsonNode categoriesOnly = json(MainFileDecoder.toJson(tlv(0x61, categories)));
        assertEquals("", categoriesOnly.path("familyName").asText());
        assertEquals("", categoriesOnly.path("dateOfBirth").asText());
        assertEquals(2, categoriesOnly.path("categories").size());
        assertEquals(0, json(MainFileDecoder.toJson(tlv(0x61, personal))).path("categories").size());
    }

    @Test
    void personalFileDecoderChecksTagsAndSplitsEntries() throws Exception {
        // Each DG11 entry is semicolon-separated text in the order
        // category;issue;expiry;code;sign;value. In the second entry "A;;;;;" the empty fields
        // become JSON null.
        byte[] dg11 = tlv(0x6D, tlv(0x7F63, bytes(0x02, 0x01, 0x02), tlv(0x87, text("B;2015-01-01;2030-01-01;01;<=;3.5")), tlv(0x87, text("A;;;;;"))));
        JsonNode json = json(PersonalFileDecoder.toJson(dg11));
        assertEquals(2, json.path("categoriesCount").asInt());
        JsonNode b = json.path("categories").path(0);
        assertEquals("B", b.path("category").asText());
        assertEquals("2015-01-01", b.path("dateOfIssue").asText());
        assertEquals("2030-01-01", b.path("dateOfExpiry").asText());
        assertEquals("01", b.path("code").asText());
        assertEquals("<=", b.path("sign").asText());
        assertEquals("3.5", b.path("value").asText());
        assertTrue(json.path("categories").path(1).path("dateOfIssue").isNull());

        // The outer tag must be 0x6D, and the error message prints the wrong tag as lowercase hex.
        assertEquals("Parse failed: Unexpected outer tag: 0x6e", json(PersonalFileDecoder.toJson(tlv(0x6E, bytes(0x00)))).path("error").asText());
        assertTrue(json(PersonalFileDecoder.toJson(tlv(0x6D, tlv(0x7F62, bytes(0x00))))).path("error").asText().contains("Expected 0x7F63"));
        // This 0x87 entry is built by hand so that its length byte 0x10 (16) exceeds the two bytes
        // "B;" that follow, which yields "Invalid length: 16".
        byte[] truncatedEntry = tlv(0x6D, tlv(0x7F63, bytes(0x02, 0x01, 0x01), bytes(0x87, 0x10), text("B;")));
        assertEquals("Parse failed: Invalid length: 16", json(PersonalFileDecoder.toJson(truncatedEntry)).path("error").asText());
    }

    @Test
    void truncatedTagsEndInAParseErrorNotAHang() {
        // The preemptive timeout turns a decoder that keeps looping on truncated input into a
        // failure after 10 seconds instead of a stuck build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertEquals("Parse failed: EOF while reading tag", json(MainFileDecoder.toJson(bytes())).path("error").asText());
            // Here 61 01 declares one byte of content, but the first byte 0x5F announces a
            // two-byte tag whose second byte is missing.
            assertEquals("Parse failed: EOF while reading tag", json(MainFileDecoder.toJson(bytes(0x61, 0x01, 0x5F))).path("error").asText());
            assertEquals("Parse failed: EOF while reading tag", json(PersonalFileDecoder.toJson(bytes(0x7F))).path("error").asText());
            assertEquals("Parse failed: EOF while reading tag", json(Dg13Parser.toJson(bytes(0x7F))).path("error").asText());
            assertEquals("Parse failed: EOF while reading tag", json(Dg14Parser.toJson(bytes(0x5F))).path("error").asText());
        });
    }

    @Test
    void dg2ParserMapsGenderBcdAndTruncation() throws Exception {
        // 0x5C lists the present tags, and 0x5F35 gender 01 maps to MALE. Height 01 75 is read as
        // BCD digits, giving 175. Weight FF gives -1, the place of birth is trimmed, and eye
        // colour is plain text.
        JsonNode dg2 = json(Dg2Parser.parseToJson(tlv(0x6B, tlv(0x5C, bytes(0x5F, 0x35)), tlv(0x5F35, bytes(0x01)), tlv(0x5F64, bytes(0x01, 0x75)),
                tlv(0x5F65, bytes(0xFF)), tlv(0x5F11, text(" PLACE ")), tlv(0x5F66, text("BRO")))));
        assertEquals("MALE", dg2.path("gender").asText());
        assertEquals("175", dg2.path("heightCm").asText());
        assertEquals("-1", dg2.path("weightKg").asText());
        assertEquals("PLACE", dg2.path("placeOfBirth").asText());
        assertEquals("BRO", dg2.path("eyeColor").asText());

        assertEquals("FEMALE", json(Dg2Parser.parseToJson(tlv(0x6B, tlv(0x5F35, bytes(0x02))))).path("gender").asText());
        assertEquals("NOT_SPECIFIED", json(Dg2Parser.parseToJson(tlv(0x6B, tlv(0x5F35, bytes(0x09))))).path("gender").asText());
        // A gender byte outside the known codes is reported as its hex text, here "0x80".
        assertEquals("0x80", json(Dg2Parser.parseToJson(tlv(0x6B, tlv(0x5F35, bytes(0x80))))).path("gender").asText());
        // The outer length 0x0A announces 10 bytes, but only the 2 bytes 5F 35 follow.
        assertEquals("Truncated DG2 data. Expected 10 bytes, got 2",
                json(Dg2Parser.parseToJson(bytes(0x6B, 0x0A, 0x5F, 0x35))).path("error").asText());
        assertTrue(json(Dg2Parser.parseToJson(tlv(0x6C, bytes(0x00)))).path("error").asText().startsWith("Unexpected outer tag"));
    }

    @Test
    void dg3ParserReadsAdministrativeFields() throws Exception {
        // 0x5F69 and 0x5F6D are one-byte numbers printed in decimal. 0x5F6A is printed as hex
        // digits, so 00 63 60 becomes "006360".
        JsonNode dg3 = json(Dg3Parser.parseToJson(tlv(0x6C, tlv(0x5F68, text(" ADM-1 ")), tlv(0x5F69, bytes(0x07)), tlv(0x5F6D, bytes(0x02)),
                tlv(0x5F6A, bytes(0x00, 0x63, 0x60)))));
        assertEquals("ADM-1", dg3.path("adminNumber").asText());
        assertEquals("7", dg3.path("documentDiscriminator").asText());
        assertEquals("2", dg3.path("dataDiscriminator").asText());
        assertEquals("006360", dg3.path("isoIssuerIdNumber").asText());
        // An empty 0x5F69 element of length 0 must not stop parsing, so the later 0x5F68 is still
        // read.
        assertEquals("X", json(Dg3Parser.parseToJson(tlv(0x6C, tlv(0x5F69), tlv(0x5F68, text("X"))))).path("adminNumber").asText());
    }

    @Test
    void dg4ParserReadsPortraits() throws Exception {
        byte[] image = bytes(0xFF, 0xD8, 0xFF, 0xE0, 1, 2, 3, 4, 5);
        // Timestamp bytes 20 21 come out as the hex digits "2021". The mime type follows the 0x89
        // type byte 04 even though the image bytes begin FF D8. imageMagicHex shows the first 8
        // image bytes. The second portrait has no 0x5F40, so its imageBase64 is null.
        JsonNode dg4 = json(Dg4Parser.parseToJson(tlv(0x65, bytes(0x02, 0x01, 0x02),
                tlv(0xA2, tlv(0x88, bytes(0x20, 0x21)), tlv(0x89, bytes(0x04)), tlv(0x5F40, image)),
                tlv(0xA2, tlv(0x89, bytes(0x03))))));
        assertEquals(2, dg4.path("portraitCount").asInt());
        JsonNode first = dg4.path("portraits").path(0);
        assertEquals("2021", first.path("timestamp").asText());
        assertEquals("image/jpeg2000", first.path("mimeType").asText());
        assertEquals("FFD8FFE001020304", first.path("imageMagicHex").asText());
        assertArrayEquals(image, Base64.getDecoder().decode(first.path("imageBase64").asText()));
        assertTrue(dg4.path("portraits").path(1).path("imageBase64").isNull());
        assertTrue(json(Dg4Parser.parseToJson(tlv(0x67))).path("error").asText().startsWith("Parse failed: Unexpected outer tag"));
    }

    @Test
    void dg5ParserExtractsTheSignature() throws Exception {
        byte[] image = bytes(0x00, 0x00, 0x00, 0x0C, 0x6A, 0x50);
        // DG5 is outer tag 0x67 holding an optional 0x89 format byte and the 0x5F43 image.
        byte[] dg5 = tlv(0x67, tlv(0x89, bytes(0x04)), tlv(0x5F43, image));
        assertArrayEquals(image, Dg5Parser.extractImage(dg5));
        assertEquals(Dg5Parser.FORMAT_JPEG2000, Dg5Parser.detectFormat(dg5));
        // Without a 0x89 element the format defaults to JPEG, whatever the image bytes are.
        assertEquals(Dg5Parser.FORMAT_JPEG, Dg5Parser.detectFormat(tlv(0x67, tlv(0x5F43, image))));
        // A wrong outer tag makes extractImage return null rather than throw.
        assertNull(Dg5Parser.extractImage(tlv(0x65, tlv(0x5F43, image))));
        JsonNode json = json(Dg5Parser.parseToJson(dg5));
        assertEquals("image/jpeg2000", json.path("mimeType").asText());
        assertEquals(6, json.path("imageSizeBytes").asInt());
    }

    @Test
    void dg6ParserReadsTheIsoFaceRecord() throws Exception {
        byte[] image = bytes(0xFF, 0xD8, 0xFF, 0xDB, 9, 9);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The face record starts with the "FAC" and "010" header strings, each NUL-terminated.
        // Then come a 4-byte total length of 46 (the 14-byte header plus one 32-byte face header)
        // and a 2-byte face count of 1.
        record.writeBytes(text("FAC\0" + "010\0"));
        // In this face block the first four bytes give its length as 32, which does not count the
        // image. The following 0, 1 goes with the extra 8 bytes written below, which the two-face
        // case leaves out by writing 0, 0.
        record.writeBytes(bytes(0, 0, 0, 46, 0, 1));
        record.writeBytes(bytes(0, 0, 0, 32, 0, 1));
        record.writeBytes(new byte[14]);
        record.writeBytes(new byte[8]);
        // Width and height are the big-endian pairs 00 3C and 00 50, which is 60 by 80.
        record.writeBytes(bytes(1, 0, 0, 60, 0, 80));
        record.writeBytes(new byte[6]);
        record.writeBytes(image);
        byte[] template = tlv(0x7F60, tlv(0xA1, tlv(0x81, bytes(0x02))), tlv(0x5F2E, record.toByteArray()));
        JsonNode dg6 = json(Dg6Parser.toJson(tlv(0x75, tlv(0x7F61, bytes(0x02, 0x01, 0x01), template))));

        assertEquals(1, dg6.path("faceCount").asInt());
        JsonNode face = dg6.path("faces").path(0);
        assertEquals(60, face.path("width").asInt());
        assertEquals(80, face.path("height").asInt());
        assertEquals("image/jpeg", face.path("mimeType").asText());
        assertArrayEquals(image, Base64.getDecoder().decode(face.path("imageBase64").asText()));
        assertTrue(json(Dg6Parser.toJson(tlv(0x75, tlv(0x7F60)))).path("error").asText().contains("Expected 0x7F61"));

        byte[] second = bytes(0xFF, 0xD8, 0xFF, 0xE1, 7);
        ByteArrayOutputStream twoRecords = new ByteArrayOutputStream();
        twoRecords.writeBytes(text("FAC\0" + "010\0"));
        // The total is the 14-byte header plus two 32-byte face headers plus both images, for 14 +
        // 64 + 6 + 5 = 89.
        twoRecords.writeBytes(bytes(0, 0, 0, 14 + 64 + image.length + second.length, 0, 2));
        for (byte[] faceImage : new byte[][] {image, second}) {
            // Here each block length includes its own image, so the decoder can find where the
            // second face starts.
            twoRecords.writeBytes(bytes(0, 0, 0, 32 + faceImage.length, 0, 0));
            twoRecords.writeBytes(new byte[14]);
            twoRecords.writeBytes(bytes(1, 0, 0, 60, 0, 80));
            twoRecords.writeBytes(new byte[6]);
            twoRecords.writeBytes(faceImage);
        }
        JsonNode faces = json(Dg6Parser.toJson(tlv(0x75, tlv(0x7F61, bytes(0x02, 0x01, 0x01), tlv(0x7F60, tlv(0x5F2E, twoRecords.toByteArray()))))));
        assertEquals(2, faces.path("faceCount").asInt());
        assertArrayEquals(image, Base64.getDecoder().decode(faces.path("faces").path(0).path("imageBase64").asText()));
        assertArrayEquals(second, Base64.getDecoder().decode(faces.path("faces").path(1).path("imageBase64").asText()));
    }

    @Test
    void algerianExtrasAreParsedFromTheirElements() throws Exception {
        AdditionalDetails details = new AdditionalDetails();
        // 6B 05 wraps a 0xC4 element of three text bytes, which are expected to decode to the
        // three Arabic characters asserted below.
        DataReader.parseAddressAr(bytes(0x6B, 0x05, 0xC4, 0x03, 0xC7, 0xE4, 0xD1), details);
        assertEquals("الر", details.getAddressAr().getValue());
        AdditionalDetails overlong = new AdditionalDetails();
        // 0xC4 declares 9 bytes but only one follows, so the address is left unset rather than
        // partly filled.
        DataReader.parseAddressAr(bytes(0xC4, 0x09, 0xC7), overlong);
        assertNull(overlong.getAddressAr());

        AdditionalDetails civil = new AdditionalDetails();
        // The leading 00 FF comes before the tagged elements. 0x81 holds the French status "MR"
        // and 0x82 holds one Arabic byte. The 90 00 pair is passed over, and 0x83 declares 5 bytes
        // while only 2 follow, so the commune code stays null.
        DataReader.parseCivilStatus(bytes(0x00, 0xFF, 0x81, 0x02, 'M', 'R', 0x82, 0x01, 0xC7, 0x90, 0x00, 0x83, 0x05, '1', '6'), civil);
        assertEquals("MR", civil.getCivilStatusFr().getValue());
        assertEquals("ا", civil.getCivilStatusAr().getValue());
        assertNull(civil.getCommuneCode());
    }
}
