/*
 * Serves the card-reading REST endpoints under /rest/id: listing the attached smart card readers,
 * reading personal details from a passport or eDL card, and checking a reader's card. The read
 * path runs in a fixed order: license lookup and checks, terminal selection, card type detection
 * when no type was given, then either a direct eDL read or BAC authentication followed by a
 * passport read. Read failures become HTTP 200 bodies whose status field carries the real outcome.
 * The other two endpoints let ActaException escape to GlobalExceptionHandler, and checkCard
 * refuses to run while the static DataConnection.terminalMap is empty.
 */
package com.talvadex.controller;

import com.talvadex.exception.ActaException;
import com.talvadex.model.CardInfo;
import com.talvadex.model.License;
import com.talvadex.model.PersonalDetails;
import com.talvadex.model.RootData;
import com.talvadex.model.TerminalDto;
import com.talvadex.service.DataConnection;
import com.talvadex.service.DataReader;
import com.talvadex.utils.JwtUtilRsa;
import com.talvadex.utils.LicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.smartcardio.CardTerminal;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping("/rest/id")
public class ReadCardController {

    private final DataConnection dataConnection;
    private final DataReader dataReader;
    private final LicenseManager licenseManager;

    @GetMapping("/terminalList")
    public ResponseEntity<List<TerminalDto>> getTerminalDetails() throws ActaException {
        try {
            log.info("calling terminal list endpoint ");
            List<CardTerminal> terminals = dataConnection.listTerminals();
            List<TerminalDto> terminalsInfo = new ArrayList<>();
            // Ids are 1-based positions in the order listTerminals returns readers, so the third
            // reader gets id 3; they are not stable reader identifiers and can shift when the
            // reader list changes.
            int i = 1;
            for (CardTerminal terminal : terminals) {
                TerminalDto terminalDto = new TerminalDto();
                terminalDto.setName(terminal.getName());
                terminalDto.setId(i++);
                terminalDto.setType(DataConnection.getReaderType(terminal.getName()));
                // isCardPresent can throw, for example when a reader goes away; that reader is
                // then reported without a card, so one faulty reader does not fail the whole list.
                try {
                    terminalDto.setHasCard(terminal.isCardPresent());
                } catch (Exception e) {
                    terminalDto.setHasCard(false);
                }
                terminalsInfo.add(terminalDto);
            }
            return ResponseEntity.ok(terminalsInfo);
        } catch (ActaException e) {

            // ActaException keeps its own code and message, while any other exception is wrapped
            // below so the global handler still produces an ErrorResponse.
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ActaException("add the terminal Id ,use list terminal endpoint", e.getMessage());
        }
    }

    @RequestMapping("/read")
    public ResponseEntity<Object> readData(@RequestHeader(value = "signature", required = false) String signature,
            @RequestParam(name = "documentNumber") String passportNumber,
            @RequestParam(name = "dateOfBirth") String dob,
            @RequestParam(name = "dateOfExpiry") String expiryDate,
            @RequestParam(name = "terminalId", required = false) Integer terminalId,
            @RequestParam(name = "type", required = false, defaultValue = "auto") String cardType) throws ActaException {
        log.info("calling read card endpoint documentNumber : " + passportNumber + "  dateOfBirth  :  " + dob
                + "dateOfExpiry  : " + expiryDate + "terminalId  : " + terminalId);
        RootData rootData = new RootData();

        // The license checks run outside the try below, so their ActaExceptions reach
        // GlobalExceptionHandler (HTTP 500) and not the 200 error bodies built in this method.
        License license = licenseManager.getOrLoadLicense();
        if (license != null) {
            licenseManager.validateLicense(license);

            if (!Objects.equals(license.getDeviceId(), JwtUtilRsa.getMachineId())) {
                throw new ActaException("common_device_not_authorized",
                        "Appareil non autorisé, veuillez demander une nouvelle licence");
            }
            // The read proceeds when the feature map is missing or empty or has no rfid key; only
            // an rfid value of false blocks it.
            if (license.getFeatures() != null && !license.getFeatures().isEmpty()) {
                if (license.getFeatures().containsKey("rfid") && !(Boolean) license.getFeatures().get("rfid")) {
                    throw new ActaException("common_rfid_permission_none",
                            "Vous n'avez pas le module RFID");
                }
            }
        } else {
            throw new ActaException("common_license_not_found", "Aucune licence trouvée");
        }
        try {
            // A null terminalId is passed straight to selectTerminal, and a null result is
            // reported as HTTP 200 with status 204 in the body.
            CardTerminal selectedTerminal = dataConnection.selectTerminal(terminalId);
            if (selectedTerminal == null) {
                Map<String, String> errorResponse = new HashMap<>();
                errorResponse.put("messages", "No reader with card found.");
                errorResponse.put("error", "no_terminal_found");
                errorResponse.put("status", "204");
                return new ResponseEntity<>(errorResponse, HttpStatus.OK);
            }

            String effectiveType = cardType;
            // The null check comes first so a null type cannot throw. Null, empty or "auto" in any
            // case, such as "AUTO", triggers detection, and any other value is used as given.
            if (effectiveType == null || effectiveType.equalsIgnoreCase("auto") || effectiveType.isEmpty()) {
                effectiveType = dataReader.detectCardType(selectedTerminal);
                if (effectiveType.equals("unknown")) {
                    Map<String, String> errorResponse = new HashMap<>();
                    errorResponse.put("messages", "Could not detect card type (Passport or eDL).");
                    errorResponse.put("error", "unknown_card_type");
                    errorResponse.put("status", "204");
                    return new ResponseEntity<>(errorResponse, HttpStatus.OK);
                }
            }

            PersonalDetails personalDetails;
            // Only "edl" (case-insensitive) takes the eDL path; every other type, detected or
            // supplied, goes through BAC with the document number, birth date and expiry date
            // before the passport read.
            if (effectiveType.equalsIgnoreCase("edl")) {
                personalDetails = dataReader.readEdl(selectedTerminal, passportNumber, dob, expiryDate);
            } else {
                DataConnection.BacResult bacResult = dataConnection.authenticateBac(selectedTerminal, passportNumber,
                        dob, expiryDate);
                personalDetails = dataReader.readPassport(bacResult.getPassportService(), "passport");
            }

            rootData.setPersonalDetails(personalDetails);
            return new ResponseEntity<>(rootData, HttpStatus.OK);

        } catch (ActaException e) {
            Map<String, String> errorResponse = new HashMap<>();
            String message = e.getMessages();

            // Translate an embedded status word (e.g. "0x6982") into a readable message
            if (message != null && message.contains("0x")) {
                try {
                    // Takes up to four characters after the first "0x": "failed 0x6982 end" gives
                    // "6982", which parses to 27010, and "0x9" parses to 9; a tail that is not hex
                    // throws and leaves the original message.
                    String hex = message.substring(message.indexOf("0x") + 2).trim();
                    if (hex.length() >= 4) {
                        hex = hex.substring(0, 4);
                    }
                    int sw = Integer.parseInt(hex, 16);
                    message = dataReader.describeStatusWord(sw);
                } catch (Exception ignored) {
                }
            }

            // Every ActaException from the read ends as HTTP 200, so callers must check the body's
            // status and error fields to see a failure.
            errorResponse.put("messages", message);
            errorResponse.put("error", e.getError());
            errorResponse.put("status", "204");
            return new ResponseEntity<>(errorResponse, HttpStatus.OK);

        } catch (Exception e) {
            e.printStackTrace();
            // Unexpected failures also answer HTTP 200, with status 500 and the code
            // internal_server_error in the body.
            Map<String, String> errorResponse = new HashMap<>();
            errorResponse.put("messages", e.getMessage());
            errorResponse.put("error", "internal_server_error");
            errorResponse.put("status", "500");
            return new ResponseEntity<>(errorResponse, HttpStatus.OK);
        }
    }

    @RequestMapping("/checkCard")
    public ResponseEntity<CardInfo> checkCardData(
            @RequestHeader(value = "signature", required = false) String signature,
            @RequestParam(name = "terminalId", required = false) Integer terminalId) throws ActaException {
        log.info("calling checkCard endpoint terminalId  : " + terminalId);
        try {
            // This check runs before any reader access, and the error code tells the caller to
            // fetch the terminal list first.
            if (DataConnection.terminalMap.isEmpty()) {
                throw new ActaException("read_terminal_list_first ", "read terminal list first ");
            }
            CardInfo cardInfo = dataConnection.readCardInfo(terminalId);

            // When no info comes back, the caller still gets a CardInfo built with false and three
            // empty strings, not an empty body.
            if (cardInfo != null)
                return new ResponseEntity<>(cardInfo, HttpStatus.OK);
            else
                return new ResponseEntity<>(new CardInfo(false, "", "", ""), HttpStatus.OK);

        } catch (ActaException e) {
            e.printStackTrace();
            // The exception is rebuilt with the same code and message and left to
            // GlobalExceptionHandler; other exceptions propagate to its catch-all handler.
            throw new ActaException(e.getCodeError(), e.getErrorMsg());
        }
    }
}
