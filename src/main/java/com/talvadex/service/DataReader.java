/*
 * Reads identity data from contactless documents and maps it into one PersonalDetails result.
 * detectCardType probes a card with two application SELECT commands to tell an ICAO passport from
 * a driving licence. readPassport reads data groups through an already created jmrtd
 * PassportService and parses them with jmrtd and custom DG11/DG12 classes. readEdl opens its own
 * reader, derives an access key from document number and dates, and turns each data group into
 * JSON through decoder classes before reading fields with Jackson. Every field is a FieldValue
 * tagged NFC when taken from the chip, or MANUAL with an empty value as a placeholder to be filled
 * elsewhere.
 */
package com.talvadex.service;

import com.talvadex.datagroup.Dg2Parser;
import com.talvadex.datagroup.Dg3Parser;
import com.talvadex.datagroup.Dg4Parser;
import com.talvadex.datagroup.Dg5Parser;
import com.talvadex.datagroup.Dg6Parser;
import com.talvadex.datagroup.MainFileDecoder;
import com.talvadex.datagroup.PassportReader;
import com.talvadex.datagroup.PersonalFileDecoder;
import com.talvadex.exception.ActaException;
import com.talvadex.model.AdditionalDetails;
import com.talvadex.model.AdditionalDocumentDetails;
import com.talvadex.model.BasicDetails;
import com.talvadex.model.CategoryDto;
import com.talvadex.model.FieldValue;
import com.talvadex.model.Images;
import com.talvadex.model.PersonalDetails;
import com.talvadex.model.custom.ActaDG11File;
import com.talvadex.model.custom.ActaDG12File;
import com.talvadex.utils.DzaCardExtractor;
import com.talvadex.utils.InfoSource;
import com.talvadex.utils.ServiceUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import lombok.RequiredArgsConstructor;

import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.PassportService;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.springframework.stereotype.Service;

/**
 * Spring-managed singleton whose only instance state is the injected ObjectMapper, so concurrent
 * calls share nothing mutable here; each read builds fresh model objects and returns them.
 */
@Service
@RequiredArgsConstructor
public class DataReader {

    /**
     * Injected through the Lombok-generated constructor and used only by readEdl to parse the JSON
     * strings produced by the licence data-group decoders.
     */
    private final ObjectMapper objectMapper;

    /**
     * Returns "passport", "edl" or "unknown" by trying the two SELECT commands in turn on one
     * connection; the first to answer 0x9000 decides the type. Every exchange is logged in hex
     * before its status word is checked. If a transmit or disconnect throws, the result is
     * "unknown" even when a SELECT had already succeeded.
     */
    public String detectCardType(CardTerminal terminal) {
        Card card = null;
        try {
            // The "*" protocol lets the terminal pick whichever protocol the card offers.
            card = terminal.connect("*");
            CardChannel channel = card.getBasicChannel();

            // Try Passport (ICAO) - SELECT 'A0000002471001'
            byte[] selectPass = new byte[]{
                    0x00, (byte) 0xA4, 0x04, 0x0C,
                    0x07, (byte) 0xA0, 0x00, 0x00,
                    0x02, 0x47, 0x10, 0x01
            };
            CommandAPDU cmdPass = new CommandAPDU(selectPass);
            ResponseAPDU respPass = channel.transmit(cmdPass);
            DataConnection.appendApduLog(">>> CMD:  " + DataConnection.bytesToHex(cmdPass.getBytes()) + "\n<<< RESP: " + DataConnection.bytesToHex(respPass.getBytes()));
            // The passport application is probed first, so a card that accepts both SELECT
            // commands is reported as a passport.
            if (respPass.getSW() == 0x9000) {
                card.disconnect(true);
                return "passport";
            }

            // Try eDL - SELECT 'A0000002480200'
            byte[] selectEdl = new byte[]{
                    0x00, (byte) 0xA4, 0x04, 0x0C,
                    0x07, (byte) 0xA0, 0x00, 0x00,
                    0x02, 0x48, 0x02, 0x00
            };
            CommandAPDU cmdEdl = new CommandAPDU(selectEdl);
            ResponseAPDU respEdl = channel.transmit(cmdEdl);
            DataConnection.appendApduLog(">>> CMD:  " + DataConnection.bytesToHex(cmdEdl.getBytes()) + "\n<<< RESP: " + DataConnection.bytesToHex(respEdl.getBytes()));
            if (respEdl.getSW() == 0x9000) {
                card.disconnect(true);
                return "edl";
            }

            // Neither application answered 0x9000, so the card is released with a reset before
            // falling through to "unknown".
            card.disconnect(true);
        } catch (Exception e) {
            // Any failure, including a missing card or a terminal error, ends up here and never
            // propagates to the caller.
            e.printStackTrace();
            // A failed SELECT still releases the card connection.
            if (card != null) {
                try {
                    card.disconnect(true);
                } catch (Exception ignored) {
                }
            }
        }
        return "unknown";
    }

    /**
     * Turns an ISO 7816 status word into a readable message for the listed codes; anything else
     * falls to the default, for example 0x6A80 becomes "Smart Card Error: 0x6A80" (hex digits are
     * not zero-padded, so 0x0123 would print as "123").
     */
    public String describeStatusWord(int sw) {
        return switch (sw) {
            case 0x9000 -> "Success";
            case 0x6982 -> "Security status not satisfied (Access Denied)";
            case 0x6985 -> "Conditions of use not satisfied (Card Locked or Wrong Sequence)";
            case 0x6300 -> "Authentication failed (Invalid Key Seed/MRZ)";
            case 0x6A82 -> "File not found";
            case 0x6A86 -> "Incorrect parameters P1-P2";
            case 0x6D00 -> "Instruction code not supported or invalid";
            case 0x6E00 -> "Class not supported";
            default -> "Smart Card Error: 0x" + Integer.toHexString(sw).toUpperCase();
        };
    }

    /**
     * Reads DG1, DG11, DG12 and DG2 as required groups and DG7 as optional, then fills the four
     * detail blocks and finally tries the card-specific address and civil-status records. Only
     * IOException and CardServiceException are turned into ActaException; other runtime errors
     * such as a failed cast propagate unchanged.
     */
    public PersonalDetails readPassport(PassportService service, String selectedDocType) throws ActaException {
        try {
            // DG1 is copied fully into memory before parsing, in 1024-byte chunks until read
            // returns -1.
            InputStream dg1Stream = service.getInputStream(PassportService.EF_DG1);
            ByteArrayOutputStream dg1Baos = new ByteArrayOutputStream();
            int len1;
            byte[] buf1 = new byte[1024];
            while ((len1 = dg1Stream.read(buf1, 0, buf1.length)) != -1) {
                dg1Baos.write(buf1, 0, len1);
            }
            DG1File dg1 = (DG1File) LDSFileUtil.getLDSFile(PassportService.EF_DG1, new ByteArrayInputStream(dg1Baos.toByteArray()));

            ByteArrayOutputStream dg11Baos = new ByteArrayOutputStream();
            InputStream dg11Stream = service.getInputStream(PassportService.EF_DG11);
            int len11;
            byte[] buf11 = new byte[1024];
            while ((len11 = dg11Stream.read(buf11, 0, buf11.length)) != -1) {
                dg11Baos.write(buf11, 0, len11);
            }
            // The raw DG11 bytes stay in dg11Baos because the DzaCardExtractor calls near the end
            // need them again.
            ActaDG11File dg11File = new ActaDG11File(new ByteArrayInputStream(dg11Baos.toByteArray()));

            ByteArrayOutputStream dg12Baos = new ByteArrayOutputStream();
            InputStream dg12Stream = service.getInputStream(PassportService.EF_DG12);
            int len12;
            byte[] buf12 = new byte[1024];
            while ((len12 = dg12Stream.read(buf12, 0, buf12.length)) != -1) {
                dg12Baos.write(buf12, 0, len12);
            }
            ActaDG12File dg12File = new ActaDG12File(new ByteArrayInputStream(dg12Baos.toByteArray()));

            // DG2 is parsed straight from the card stream with no buffering; unlike DG7 a failure
            // here aborts the whole read.
            DG2File dg2 = (DG2File) LDSFileUtil.getLDSFile(PassportService.EF_DG2, service.getInputStream(PassportService.EF_DG2));
            // DG7 is optional: any failure while reading or parsing it is logged and leaves dg7
            // null, which later leaves the signature null.
            DG7File dg7 = null;
            try {
                ByteArrayOutputStream dg7Baos = new ByteArrayOutputStream();
                InputStream dg7Stream = service.getInputStream(PassportService.EF_DG7);
                int len7;
                byte[] buf7 = new byte[1024];
                while ((len7 = dg7Stream.read(buf7, 0, buf7.length)) != -1) {
                    dg7Baos.write(buf7, 0, len7);
                }
                dg7 = (DG7File) LDSFileUtil.getLDSFile(PassportService.EF_DG7, new ByteArrayInputStream(dg7Baos.toByteArray()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Takes the first image of the first face record that has one; if DG2 holds no image
            // the face stays null and the read continues.
            FaceImageInfo faceImageInfo = dg2.getFaceInfos().stream()
                    .flatMap(faceInfo -> faceInfo.getFaceImageInfos().stream())
                    .findFirst()
                    .orElse(null);
            String faceInfoStr = null;
            if (faceImageInfo != null) {
                try {
                    // An encoding failure also leaves faceInfoStr null rather than aborting the
                    // read.
                    faceInfoStr = ServiceUtils.encodeImageToBase64(faceImageInfo.getImageInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                readFileHex(service, PassportService.EF_DG3);
            } catch (Exception e) {
                // DG3 read errors are ignored
            }

            DisplayedImageInfo displayedImageInfo = null;
            if (dg7 != null) {
                // Only the first displayed image in DG7 is used as the signature.
                displayedImageInfo = dg7.getImages().stream().findFirst().orElse(null);
            }
            String signatureInfo = null;
            if (displayedImageInfo != null) {
                try {
                    InputStream is = displayedImageInfo.getImageInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    byte[] jp2Bytes = baos.toByteArray();
                    // The signature is kept as Base64 of the raw image bytes, with no conversion
                    // of the image format.
                    signatureInfo = Base64.getEncoder().encodeToString(jp2Bytes);
                    // Each read writes the image to a temp file of its own that only the owner can
                    // read, and removes it again, so no copy of the holder's signature stays on
                    // disk. A write failure here is caught by the surrounding catch, and at that
                    // point signatureInfo has already been set.
                    Path signatureFile = Files.createTempFile("signature", ".jp2");
                    try (FileOutputStream fos = new FileOutputStream(signatureFile.toFile())) {
                        fos.write(jp2Bytes);
                    } finally {
                        Files.delete(signatureFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The model blocks are filled and attached before the extractor step below, so that
            // step updates the attached AdditionalDetails in place.
            MRZInfo mrzInfo = dg1.getMRZInfo();
            PersonalDetails personalDetails = new PersonalDetails();
            AdditionalDetails additionalDetails = new AdditionalDetails();
            AdditionalDocumentDetails additionalDocumentDetails = new AdditionalDocumentDetails();
            Images images = new Images();
            BasicDetails basicDetails = new BasicDetails();

            // The DG11 holder name feeds both AdditionalDetails and the full name in BasicDetails.
            String nameOfHolder = dg11File.getNameOfHolder();

            fillAdditionalDetails(additionalDetails, nameOfHolder, dg11File, dg12File, service);
            personalDetails.setAdditionalDetails(additionalDetails);
            fillAdditionalDocumentDetails(additionalDocumentDetails, dg12File);
            personalDetails.setAdditionalDocumentDetails(additionalDocumentDetails);
            fillImages(images, faceInfoStr, signatureInfo);
            personalDetails.setImages(images);
            // fillBasicDetails calls replace on nameOfHolder, so a null holder name would throw
            // NullPointerException out of readPassport.
            fillBasicDetails(basicDetails, mrzInfo, nameOfHolder);
            personalDetails.setBasicDetails(basicDetails);

            // Both extractor calls share one try, so if the address extraction throws, the
            // civil-status extraction is skipped; either failure leaves the already assembled
            // result intact and it is still returned.
            try {
                // Extract and populate Address_AR
                byte[] authData = DzaCardExtractor.extractAuthData(dg11Baos.toByteArray(), service, mrzInfo);
                if (authData != null) {
                    parseAddressAr(authData, additionalDetails);
                }
                // Extract and populate Civil Status and Commune Code
                byte[] civilData = DzaCardExtractor.extractCivilData(dg11Baos.toByteArray(), service, mrzInfo);
                if (civilData != null) {
                    parseCivilStatus(civilData, additionalDetails);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return personalDetails;
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new ActaException("IOEXCEPTION", ex.getMessage());
        } catch (CardServiceException e) {
            e.printStackTrace();
            throw new ActaException("CardServiceException", e.getMessage());
        }
    }

    /**
     * Copies MRZ fields from DG1 into BasicDetails, with dates passed through formatMrzDate, so a
     * YYMMDD value such as "900115" can become "15/01/1990". Check digits, MRZ type and optional
     * data are not taken from the chip and get MANUAL empty placeholders.
     */
    private static void fillBasicDetails(BasicDetails basicDetails, MRZInfo mrzInfo, String nameOfHolder) {
        basicDetails.setDocumentNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getDocumentNumber()).build());
        basicDetails.setGender(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getGender().toString()).build());
        basicDetails.setDateOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatMrzDate(mrzInfo.getDateOfBirth())).build());
        // MRZ filler '<' between the given names becomes a space, so "JOHN<PAUL" becomes
        // "JOHN PAUL", as in the full name below.
        basicDetails.setName(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getSecondaryIdentifier().replace("<", " ")).build());
        basicDetails.setDateOfExpiry(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatMrzDate(mrzInfo.getDateOfExpiry())).build());
        basicDetails.setDobCheckDigit(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        basicDetails.setDocumentClassCode(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getDocumentCode()).build());
        // The MRZ document type is an int, turned into its decimal string.
        basicDetails.setDocumentType(FieldValue.builder().source(InfoSource.NFC.toString()).value(String.valueOf(mrzInfo.getDocumentType())).build());
        basicDetails.setFullName(FieldValue.builder().source(InfoSource.NFC.toString()).value(nameOfHolder.replace("<", " ")).build());
        basicDetails.setIssuingState(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getIssuingState()).build());
        basicDetails.setNationality(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getNationality()).build());
        // Nationality and nationality code hold the same MRZ value, and so do issuing state and
        // issuing state code.
        basicDetails.setNationalityCode(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getNationality()).build());
        basicDetails.setIssuingStateCode(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getIssuingState()).build());
        basicDetails.setFinalCheckDigit(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        basicDetails.setSurname(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.getPrimaryIdentifier()).build());
        basicDetails.setMRZType(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        // The MRZ string is whatever MRZInfo.toString produces.
        basicDetails.setMrzString(FieldValue.builder().source(InfoSource.NFC.toString()).value(mrzInfo.toString()).build());
        basicDetails.setOptionalDataTwo(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        basicDetails.setDoeCheckDigit(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        basicDetails.setSnCheckDigit(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    }

    /**
     * Face and signature values may be null when their reads failed, and are stored as such; the
     * file-based image fields are always MANUAL placeholders.
     */
    private static void fillImages(Images images, String faceInfoStr, String signatureInfo) {
        images.setFaceImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(faceInfoStr).build());
        images.setSignatureImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(signatureInfo).build());
        images.setFaceImage(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        images.setSignatureImage(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        images.setOCRPhotoPath(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    }

    /**
     * A missing DG12 issue date gives "N/A" through formatMrzDate.
     */
    private static void fillAdditionalDocumentDetails(AdditionalDocumentDetails additionalDocumentDetails, ActaDG12File dg12File) {
        additionalDocumentDetails.setDateOfIssue(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatMrzDate(dg12File.getDateOfIssue())).build());
        additionalDocumentDetails.setIssuingAuthority(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg12File.getIssuingAuthority()).build());
    }

    /**
     * Fills AdditionalDetails from DG11: place of birth and other names are joined with ", " when
     * present, else MANUAL empty. Address fields are always MANUAL empty; the DG11
     * permanent-address entries are only scanned for blood-group and gender tokens.
     */
    private static void fillAdditionalDetails(AdditionalDetails additionalDetails, String nameOfHolder, ActaDG11File dg11File, ActaDG12File dg12File, PassportService service) {
        additionalDetails.setNameOfHolder(FieldValue.builder().source(InfoSource.NFC.toString()).value(nameOfHolder).build());
        additionalDetails.setFullDateOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(formatMrzDate(dg11File.getFullDateOfBirth())).build());
        additionalDetails.setPersonalNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg11File.getPersonalNumber()).build());

        // Place of Birth
        if (dg11File.getPlaceOfBirth() != null && !dg11File.getPlaceOfBirth().isEmpty()) {
            additionalDetails.setPlaceOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(String.join(", ", dg11File.getPlaceOfBirth())).build());
        } else {
            additionalDetails.setPlaceOfBirth(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        }

        // Set before the scan below, which never overwrites these two fields.
        additionalDetails.setPermanentAddress(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        additionalDetails.setAddress(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());

        // Each entry is trimmed and checked against the eight blood groups and the four gender
        // tokens; when several entries match, the last one wins.
        if (dg11File.getPermanentAddress() != null && !dg11File.getPermanentAddress().isEmpty()) {
            for (String addr : dg11File.getPermanentAddress()) {
                String trimmedAddr = addr.trim();
                if (trimmedAddr.equals("O+") || trimmedAddr.equals("O-") ||
                    trimmedAddr.equals("A+") || trimmedAddr.equals("A-") ||
                    trimmedAddr.equals("B+") || trimmedAddr.equals("B-") ||
                    trimmedAddr.equals("AB+") || trimmedAddr.equals("AB-")) {
                    additionalDetails.setBloodGroup(FieldValue.builder().source(InfoSource.NFC.toString()).value(trimmedAddr).build());
                } else if (trimmedAddr.equals("ذكر") || trimmedAddr.equals("أنثى") || trimmedAddr.equals("M") || trimmedAddr.equals("F")) {
                    additionalDetails.setGenderArabic(FieldValue.builder().source(InfoSource.NFC.toString()).value(trimmedAddr).build());
                } else {
                    // Entries joined with "<<" may carry a blood group or gender part
                    if (trimmedAddr.contains("<<")) {
                        String[] parts = trimmedAddr.split("<<");
                        for (String part : parts) {
                            String p = part.trim();
                            if (p.equals("O+") || p.equals("O-") || p.equals("A+") || p.equals("A-") || p.equals("B+") || p.equals("B-") || p.equals("AB+") || p.equals("AB-")) {
                                additionalDetails.setBloodGroup(FieldValue.builder().source(InfoSource.NFC.toString()).value(p).build());
                            } else if (p.equals("ذكر") || p.equals("أنثى") || p.equals("M") || p.equals("F")) {
                                additionalDetails.setGenderArabic(FieldValue.builder().source(InfoSource.NFC.toString()).value(p).build());
                            }
                        }
                    }
                }
            }
        }

        // Several other names come out as one comma-separated value, for example "X, Y".
        if (dg11File.getOtherNames() != null && !dg11File.getOtherNames().isEmpty()) {
            additionalDetails.setOtherNames(FieldValue.builder().source(InfoSource.NFC.toString()).value(String.join(", ", dg11File.getOtherNames())).build());
        } else {
            additionalDetails.setOtherNames(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        }

        additionalDetails.setTelephoneNumber(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        additionalDetails.setEmail(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
        additionalDetails.setFatherName(FieldValue.builder().source(InfoSource.MANUAL.toString()).value("").build());
    }

    /**
     * Finds the first byte 0xC4, treats the next byte as a length and decodes that many following
     * bytes as ISO-8859-6 text into the Arabic address. Nothing is set when the tag is missing or
     * the value would run past the array, and any exception is swallowed.
     */
    public static void parseAddressAr(byte[] authData, AdditionalDetails additionalDetails) {
        if (authData == null || authData.length == 0) return;
        try {
            int startIndex = -1;
            // The scan stops one byte before the end so a tag found always has a length byte after
            // it.
            for (int i = 0; i < authData.length - 1; i++) {
                if ((authData[i] & 0xFF) == 0xC4) {
                    startIndex = i;
                    break;
                }
            }
            if (startIndex != -1 && startIndex + 1 < authData.length) {
                // The length is one unsigned byte, so values of 0 to 255 are read; there is no
                // multi-byte length form.
                int length = authData[startIndex + 1] & 0xFF;
                // For example, with the tag at index 10 and length 5, bytes 12 to 16 are copied
                // and the array must hold at least 17 bytes.
                if (startIndex + 2 + length <= authData.length) {
                    byte[] addrArBytes = new byte[length];
                    System.arraycopy(authData, startIndex + 2, addrArBytes, 0, length);
                    String addrAr = new String(addrArBytes, "ISO-8859-6").trim();
                    additionalDetails.setAddressAr(FieldValue.builder().source(InfoSource.NFC.toString()).value(addrAr).build());
                }
            }
        } catch (Exception e) {
            // Silent fail
        }
    }

    /**
     * Walks the array as flat records of one tag byte, one unsigned length byte and that many
     * value bytes. Tags 0x81 and 0x83 are decoded as ISO-8859-1 and 0x82 as ISO-8859-6, each
     * trimmed; other tags are skipped by their length. For example 81 03 followed by three bytes
     * sets the French civil status to those three characters.
     */
    public static void parseCivilStatus(byte[] civilData, AdditionalDetails additionalDetails) {
        if (civilData == null || civilData.length == 0) return;
        int p = 0;
        // Requires at least two bytes left, room for a tag and a length; a single trailing byte is
        // ignored.
        while (p < civilData.length - 1) {
            int tag = civilData[p++] & 0xFF;
            // Bytes 0x00 and 0xFF are treated as padding: only that one byte is consumed and no
            // length is read.
            if (tag == 0 || tag == 0xFF) continue;
            int length = civilData[p++] & 0xFF;
            // A record whose value would pass the end stops the walk, keeping fields already set.
            if (p + length > civilData.length) break;

            byte[] fieldBytes = new byte[length];
            System.arraycopy(civilData, p, fieldBytes, 0, length);
            p += length;

            try {
                // A decode failure skips only this record; the walk continues with the next tag.
                if (tag == 0x81) { // Civil Status FR
                    String civilStatusFr = new String(fieldBytes, "ISO-8859-1").trim();
                    additionalDetails.setCivilStatusFr(FieldValue.builder().source(InfoSource.NFC.toString()).value(civilStatusFr).build());
                } else if (tag == 0x82) { // Civil Status AR
                    String civilStatusAr = new String(fieldBytes, "ISO-8859-6").trim();
                    additionalDetails.setCivilStatusAr(FieldValue.builder().source(InfoSource.NFC.toString()).value(civilStatusAr).build());
                } else if (tag == 0x83) { // Commune Code
                    String communeCode = new String(fieldBytes, "ISO-8859-1").trim();
                    additionalDetails.setCommuneCode(FieldValue.builder().source(InfoSource.NFC.toString()).value(communeCode).build());
                }
            } catch (Exception e) {
                // continue on parse error for individual field
            }
        }
    }

    /**
     * Opens a PassportReader, performs BAC with a key seed built from the given document number
     * and dates, then reads DG1 as required and DG11, DG2, DG3, DG6, DG4 and DG5 as optional, each
     * failing alone without stopping the rest. Any failure in the required steps becomes
     * ActaException "edl_read_failed", and the reader is closed on every path.
     */
    public PersonalDetails readEdl(CardTerminal terminal, String docNum, String dob, String doe) throws ActaException {
        PassportReader reader = new PassportReader(terminal);
        try {
            reader.open();

            // Build MRZ data (with check digits) for key derivation
            String paddedDocNum = padRight(docNum, 9, '<');
            String checkDocNum = computeCheckDigit(paddedDocNum);
            String checkDob = computeCheckDigit(dob);
            String checkDoe = computeCheckDigit(doe);
            // The string is number, check, birth date, check, expiry, check; with birth date
            // "520727" its check digit is 3, per computeCheckDigit.
            String mrzData = paddedDocNum + checkDocNum + dob + checkDob + doe + checkDoe;

            // Key seed: first 16 bytes of the SHA-1 of the MRZ data, then perform BAC
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] hash = sha1.digest(mrzData.getBytes(StandardCharsets.UTF_8));
            byte[] keySeed = Arrays.copyOf(hash, 16);

            reader.performBac(keySeed);

            PersonalDetails personalDetails = new PersonalDetails();
            BasicDetails basicDetails = new BasicDetails();
            Images images = new Images();
            AdditionalDetails additionalDetails = new AdditionalDetails();
            AdditionalDocumentDetails additionalDocDetails = new AdditionalDocumentDetails();

            // DG1
            byte[] dg1Data = reader.readDg1();
            // Missing JSON fields read as "" through asText(""), so absent DG1 fields yield empty
            // values, not nulls.
            JsonNode dg1Node = objectMapper.readTree(MainFileDecoder.toJson(dg1Data));

            basicDetails.setName(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("givenNames").asText("")).build());
            basicDetails.setSurname(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("familyName").asText("")).build());
            // Given names and family name are joined with one space, so two empty names give " ".
            basicDetails.setFullName(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("givenNames").asText("") + " " + dg1Node.path("familyName").asText("")).build());
            // toShortDate turns "1985-03-12" into "850312".
            basicDetails.setDateOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(toShortDate(dg1Node.path("dateOfBirth").asText(""))).build());
            basicDetails.setDateOfExpiry(FieldValue.builder().source(InfoSource.NFC.toString()).value(toShortDate(dg1Node.path("dateOfExpiry").asText(""))).build());
            basicDetails.setDocumentNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("licenseNumber").asText("")).build());
            additionalDocDetails.setIssuingAuthority(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("issuingAuthority").asText("")).build());

            // Categories are set only when the decoder produced an array; otherwise the list on
            // PersonalDetails stays unset.
            JsonNode vehicleCategories = dg1Node.path("categories");
            if (vehicleCategories.isArray()) {
                List<CategoryDto> categories = new ArrayList<>();
                for (JsonNode cat : vehicleCategories) {
                    categories.add(CategoryDto.builder()
                            .code(cat.path("code").asText(""))
                            .validFrom(toShortDate(cat.path("validFrom").asText("")))
                            .validTo(toShortDate(cat.path("validTo").asText("")))
                            .restrictions(cat.path("restrictions").asText(""))
                            .build());
                }
                personalDetails.setCategories(categories);
            }
            // The DG1 country fills both issuing state and nationality.
            basicDetails.setIssuingState(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("country").asText("")).build());
            basicDetails.setNationality(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("country").asText("")).build());
            basicDetails.setDocumentType(FieldValue.builder().source(InfoSource.NFC.toString()).value("3").build());

            // The full date of birth keeps all eight digits, for example "1985-03-12" becomes
            // "19850312".
            additionalDetails.setFullDateOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(stripDateSeparators(dg1Node.path("dateOfBirth").asText(""))).build());
            additionalDocDetails.setDateOfIssue(FieldValue.builder().source(InfoSource.NFC.toString()).value(stripDateSeparators(dg1Node.path("dateOfIssue").asText(""))).build());
            additionalDocDetails.setIssuingAuthority(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg1Node.path("issuingAuthority").asText("")).build());

            // DG11
            try {
                byte[] dg11Data = reader.readDg11();
                JsonNode dg11Node = objectMapper.readTree(PersonalFileDecoder.toJson(dg11Data));
                additionalDetails.setPersonalNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg11Node.path("nationalIdNumber").asText("")).build());
                additionalDetails.setPlaceOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg11Node.path("placeOfBirth").asText("")).build());
                String address = dg11Node.path("permanentAddress").asText("");
                additionalDetails.setPermanentAddress(FieldValue.builder().source(InfoSource.NFC.toString()).value(address).build());
                additionalDetails.setAddress(FieldValue.builder().source(InfoSource.NFC.toString()).value(address).build());
            } catch (Exception ex) {
                // read errors are ignored
            }

            // DG2 gender and place of birth replace earlier values only when non-empty, so a DG2
            // place of birth overrides the DG11 one.
            try {
                byte[] dg2Data = reader.readDg2();
                String dg2Json = Dg2Parser.parseToJson(dg2Data);
                JsonNode dg2Node = objectMapper.readTree(dg2Json);
                String genderStr = dg2Node.path("gender").asText("");
                if (!genderStr.isEmpty()) {
                    basicDetails.setGender(FieldValue.builder().source(InfoSource.NFC.toString()).value(genderStr).build());
                }
                String placeOfBirth = dg2Node.path("placeOfBirth").asText("");
                if (!placeOfBirth.isEmpty()) {
                    additionalDetails.setPlaceOfBirth(FieldValue.builder().source(InfoSource.NFC.toString()).value(placeOfBirth).build());
                }
            } catch (Exception ex) { /* read errors are ignored */ }

            // The DG3 issuer id is used only if issuing authority is missing or empty; DG1 always
            // sets it, so this applies when DG1 gave "". A DG3 admin number replaces the DG11
            // personal number.
            try {
                byte[] dg3Data = reader.readDg3();
                String dg3Json = Dg3Parser.parseToJson(dg3Data);
                JsonNode dg3Node = objectMapper.readTree(dg3Json);
                if (additionalDocDetails.getIssuingAuthority() == null || additionalDocDetails.getIssuingAuthority().getValue().isEmpty()) {
                    additionalDocDetails.setIssuingAuthority(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg3Node.path("isoIssuerIdNumber").asText("")).build());
                }
                if (dg3Node.has("adminNumber")) {
                    additionalDetails.setPersonalNumber(FieldValue.builder().source(InfoSource.NFC.toString()).value(dg3Node.path("adminNumber").asText("")).build());
                }
            } catch (Exception ex) { /* read errors are ignored */ }

            // DG6 is read before DG4 so its face image takes priority; DG4 only fills the face
            // when DG6 produced nothing.
            try {
                byte[] dg6Data = reader.readDg6();
                String dg6Json = Dg6Parser.toJson(dg6Data);
                JsonNode dg6Node = objectMapper.readTree(dg6Json);
                String faceBase64 = dg6Node.path("faces").path(0).path("imageBase64").asText("");
                if (!faceBase64.isEmpty()) {
                    images.setFaceImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(faceBase64).build());
                }
            } catch (Exception ex) { /* read errors are ignored */ }

            try {
                byte[] dg4Data = reader.readDg4();
                String dg4Json = Dg4Parser.parseToJson(dg4Data);
                JsonNode dg4Node = objectMapper.readTree(dg4Json);
                JsonNode portraitsNode = dg4Node.path("portraits");
                if (portraitsNode.isArray() && portraitsNode.size() > 0) {
                    // A DG4 portrait with no image data still sets an empty NFC face value.
                    if (images.getFaceImageBase64() == null || images.getFaceImageBase64().getValue().isEmpty()) {
                        String portraitBase64 = portraitsNode.get(0).path("imageBase64").asText("");
                        images.setFaceImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(portraitBase64).build());
                    }
                }
            } catch (Exception ex) { /* read errors are ignored */ }

            // Without a non-empty DG5 image the signature stays unset.
            try {
                byte[] dg5Data = reader.readDg5();
                String dg5Json = Dg5Parser.parseToJson(dg5Data);
                JsonNode dg5Node = objectMapper.readTree(dg5Json);
                String signatureBase64 = dg5Node.path("imageBase64").asText("");
                if (!signatureBase64.isEmpty()) {
                    images.setSignatureImageBase64(FieldValue.builder().source(InfoSource.NFC.toString()).value(signatureBase64).build());
                }
            } catch (Exception ex) { /* read errors are ignored */ }

            // Sub-blocks are attached only after every optional read so the returned object is
            // complete.
            personalDetails.setBasicDetails(basicDetails);
            personalDetails.setAdditionalDetails(additionalDetails);
            personalDetails.setAdditionalDocumentDetails(additionalDocDetails);
            personalDetails.setImages(images);

            return personalDetails;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ActaException("edl_read_failed", e.getMessage());
        } finally {
            // Runs on both success and failure, so the reader opened above is always released.
            reader.close();
        }
    }

    /**
     * Formats an MRZ-style date as DD/MM/YYYY. Null or empty gives "N/A"; six-character values get
     * a century from the current two-digit year; eight-character values are read as YYYYMMDD; any
     * other length is returned with '<' replaced by 'X', so "1985-03-12" comes back unchanged.
     */
    private static String formatMrzDate(String mrzDate) {
        if (mrzDate == null || mrzDate.isEmpty())
            return "N/A";
        String val = mrzDate.trim();
        // Partly unknown dates keep the filler as 'X': "85<<<<" becomes "XX/XX/1985" when 85 is
        // above the current two-digit year plus 5, else "XX/XX/2085".
        if (val.contains("<") && val.length() == 6) {
            String yy = val.substring(0, 2);
            String mm = val.substring(2, 4);
            String dd = val.substring(4, 6);
            // Replace filler characters with "X"
            dd = dd.replace("<", "X");
            mm = mm.replace("<", "X");
            String yearFull;
            try {
                int yearVal = Integer.parseInt(yy);
                int currentYY = Calendar.getInstance().get(Calendar.YEAR) % 100;
                if (yearVal > currentYY + 5) {
                    yearFull = "19" + yy;
                } else {
                    yearFull = "20" + yy;
                }
            } catch (Exception ignore) {
                // A year part holding filler cannot be parsed, so the year itself becomes "XX".
                yearFull = "XX";
            }
            return dd + "/" + mm + "/" + yearFull;
        } else if (val.length() == 6) {
            // Standard MRZ YYMMDD
            try {
                int yearVal = Integer.parseInt(val.substring(0, 2));
                String year;
                int currentYY = Calendar.getInstance().get(Calendar.YEAR) % 100;
                // This branch uses a window of 10 years ahead: with the current two-digit year at
                // 25, "350115" gives "15/01/2035" while "360115" gives "15/01/1936".
                if (yearVal > currentYY + 10) {
                    year = "19" + val.substring(0, 2);
                } else {
                    year = "20" + val.substring(0, 2);
                }
                return val.substring(4, 6) + "/" + val.substring(2, 4) + "/" + year;
            } catch (Exception e) {
                // Non-numeric six-character input is returned as is, apart from '<' becoming 'X'.
                return val.replace("<", "X");
            }
        }
        // YYYYMMDD
        if (val.length() == 8) {
            // For example "19850312" gives "12/03/1985"; the year is taken as written.
            return val.substring(6, 8) + "/" + val.substring(4, 6) + "/" + val.substring(0, 4);
        }
        return val.replace("<", "X");
    }

    /**
     * Returns exactly length characters: "AB12" with length 9 and '<' gives "AB12<<<<<", and null
     * is treated as empty.
     */
    private String padRight(String s, int length, char pad) {
        if (s == null) s = "";
        if (s.length() >= length) return s.substring(0, length);
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length) {
            sb.append(pad);
        }
        return sb.toString();
    }

    /**
     * Removes '-' and '/' only; null gives "".
     */
    private String stripDateSeparators(String date) {
        if (date == null) return "";
        return date.replace("-", "").replace("/", "");
    }

    /**
     * Drops separators and, when eight digits remain, the century: "1985-03-12" gives "850312".
     * Any other result returns the original input, so "12/03/85" comes back with its slashes.
     */
    private String toShortDate(String longDate) {
        if (longDate == null) return "";
        String cleaned = longDate.replace("-", "").replace("/", "");
        if (cleaned.length() == 8) {
            return cleaned.substring(2);
        }
        return longDate;
    }

    /**
     * ICAO 9303 check digit: character values weighted 7, 3, 1 in turn, summed, modulo 10. For
     * "520727": 35+6+0+49+6+7 = 103, giving "3". Digits count as their value and A to Z as 10 to
     * 35.
     */
    private String computeCheckDigit(String input) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int value;
            if (c >= '0' && c <= '9') {
                value = c - '0';
            } else if (c >= 'A' && c <= 'Z') {
                value = c - 'A' + 10;
            } else {
                // '<' and any other character count as 0, so filler adds nothing to the sum.
                value = 0;
            }
            sum += value * weights[i % 3];
        }
        return String.valueOf(sum % 10);
    }

    /**
     * Two lowercase hex digits per byte; Formatter treats a Byte as unsigned here, so byte 0xC4
     * gives "c4". Null gives "".
     */
    private String toHex(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Reads a whole file through the service and returns it as lowercase hex, or "" on any
     * failure, so callers never see an exception from it.
     */
    private String readFileHex(PassportService service, short fileId) {
        try {
            InputStream is = service.getInputStream(fileId);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1)
                baos.write(buf, 0, len);
            return toHex(baos.toByteArray());
        } catch (Exception e) {
            return "";
        }
    }
}
