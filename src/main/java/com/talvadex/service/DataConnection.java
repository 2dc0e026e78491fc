/*
 * Finds PC/SC card readers, picks one by a 1-based id or by looking for an inserted card, and
 * opens a JMRTD PassportService on it that is authenticated with BAC, with a BAP-style key
 * derivation for the "edl" type, or with PACE using a CAN. listTerminals fills the shared static
 * terminalMap, and selectTerminal, connectAndAuthenticate and readCardInfo resolve ids against it,
 * so a listing must have happened for an id to resolve. Each service gets an APDU listener that
 * prints every exchange, and the listeners in authenticateBac and connectAndAuthenticate also
 * append to a log file. Smartcard errors are mostly turned into ActaException codes, and a failed
 * authentication closes the service it opened.
 */
package com.talvadex.service;

import com.talvadex.exception.ActaException;
import com.talvadex.model.CardInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class DataConnection {

	private static final Logger logger = LoggerFactory.getLogger(DataConnection.class);

	/**
	 * Renders bytes as uppercase hex pairs separated by single spaces, with the trailing space
	 * trimmed, so {0x0A, 0xFF} gives "0A FF"; null gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b));
		}
		return sb.toString().trim();
	}

	/**
	 * Appends one entry to logs/apdu_sequence.log, relative to the working directory, creating the
	 * directory first if needed. It is static synchronized so that listeners on several services
	 * cannot interleave their writes. Any failure is printed and swallowed, so logging never
	 * interrupts an APDU exchange.
	 */
	public static synchronized void appendApduLog(String log) {
		try {
			File dir = new File("logs");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileWriter fw = new FileWriter("logs/apdu_sequence.log", true);
			fw.write(log + "\n");
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Classifies a reader by substrings of its lower-cased name. The contactless tests run first,
	 * so "contactless", which also contains "contact", is classed correctly, and any name
	 * containing "cl" anywhere counts as contactless. Null and names matching neither group fall
	 * back to "contact".
	 */
	public static String getReaderType(String readerName) {
		if (readerName == null)
			return "contact";
		String lowerName = readerName.toLowerCase();
		if (lowerName.contains("cl") || lowerName.contains("contactless") || lowerName.contains("picc")
				|| lowerName.contains("nfc") || lowerName.contains("rfid")) {
			return "contactless";
		}
		if (lowerName.contains("contact") || lowerName.contains("slot") || lowerName.contains("scr")
				|| lowerName.contains("smart card") || lowerName.contains("standard")) {
			return "contact";
		}
		return "contact";
	}

	/**
	 * Shared by every instance and thread: maps the 1-based ids handed out by the latest
	 * listTerminals call to their readers. The id checks elsewhere compare against size(), which
	 * relies on the keys being contiguous from 1.
	 */
	public static Map<Integer, CardTerminal> terminalMap = new ConcurrentHashMap<>();

	public List<CardTerminal> listTerminals() throws ActaException {
		try {
			// Uses the PC/SC provider explicitly rather than the platform default; an unavailable
			// provider surfaces as NoSuchAlgorithmException.
			TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null);
			CardTerminals terminals = tf.terminals();
			if (terminals == null) {
				System.out.println("No smart card readers detected.");
				// Callers iterate the result directly, so this null return reaches them as-is.
				return null;
			}
			terminals.list();
			List<CardTerminal> terminalList = tf.terminals().list();
			// The map is rebuilt on each listing, so an id is only valid against the most recent
			// call. Keys start at 1. Entries are replaced in place and the ids past the new list
			// removed afterwards, so a lookup running meanwhile never meets an empty map.
			int index = 1;
			for (CardTerminal terminal : terminalList) {
				terminalMap.put(index++, terminal);
			}
			terminalMap.keySet().removeIf(id -> id > terminalList.size());

			return terminalList;

		} catch (CardException e) {
			e.printStackTrace();
			// Reader errors and a missing PC/SC provider are reported to callers as ActaException
			// codes.
			throw new ActaException("cardExeption", e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new ActaException("NoSuchAlgorithmException PC/SC", e.getMessage());

		}

	}

	/**
	 * Opens a service on the first reader of the default factory that reports a card; a reader
	 * whose presence check throws is treated as empty, and no match throws RuntimeException. The
	 * service is returned unopened, so the caller must open it, as authenticatePace does.
	 */
	public PassportService openDefaultPassportService() throws ActaException {
		CardTerminal terminal = null;
		try {
			terminal = TerminalFactory.getDefault().terminals().list().stream().filter(e -> {
				try {
					return e.isCardPresent();
				} catch (CardException e1) {
					e1.printStackTrace();
					return false;
				}
			}).findFirst().orElseThrow(RuntimeException::new);
		} catch (CardException e) {
			e.printStackTrace();
			throw new ActaException("CardException", e.getMessage());
		}

		CardService cardService = CardService.getInstance(terminal);
		cardService.addAPDUListener(new APDUListener() {
			@Override
			public void exchangedAPDU(APDUEvent event) {
				System.out.println("APDU: " + event);
			}
		});
		// 224 is the maximum block size passed to PassportService; the same arguments are used by
		// every service this class creates.
		return new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, false, false);
	}

	/**
	 * Picks the first listed reader whose name contains readerName as a substring, so a short
	 * fragment can match several readers; no match throws RuntimeException. The service is
	 * returned unopened.
	 */
	public PassportService openPassportServiceByName(String readerName) throws CardException {
		List<CardTerminal> terminals = listTerminals();
		if (terminals.isEmpty()) {
			System.out.println("No terminal");
			return null;
		}

		CardService cardService = CardService.getInstance(
				terminals.stream().filter(e -> e.getName().contains(readerName)).findFirst().orElseThrow(RuntimeException::new));
		cardService.addAPDUListener(new APDUListener() {
			@Override
			public void exchangedAPDU(APDUEvent event) {
				System.out.println("APDU: " + event);
			}
		});

		return new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, false, false);
	}

	/**
	 * An in-range id is looked up directly. Otherwise the terminals are relisted and the first one
	 * with a card wins, then the first reader of any kind, then null when there are none. A reader
	 * whose presence check throws is skipped.
	 */
	public CardTerminal selectTerminal(Integer terminalId) throws ActaException {
		if (terminalId == null || terminalId < 1 || terminalMap == null || terminalId > terminalMap.size()) {
			logger.info("No terminalId provided or index out of range, auto-selecting reader with card...");
			List<CardTerminal> terminals = listTerminals();
			for (CardTerminal t : terminals) {
				try {
					if (t.isCardPresent()) {
						logger.info("Auto-selected terminal: " + t.getName());
						return t;
					}
				} catch (CardException e) {
					// Ignore
				}
			}
			if (terminals != null && !terminals.isEmpty()) {
				return terminals.get(0);
			}
			return null;
		}
		return terminalMap.get(terminalId);
	}

	@lombok.Getter
	@lombok.AllArgsConstructor
	public static class BacResult {
		private PassportService passportService;
	}

	/**
	 * Opens a service on the given reader, selects the applet, then runs BAC with a key built from
	 * the document number and the two dates. Selection must precede BAC because the access keys
	 * belong to the applet. A null reader raises no_terminal_found, which the first catch passes
	 * on unchanged; any other failure closes the service and becomes connection_failed.
	 */
	public BacResult authenticateBac(CardTerminal ct, String documentNumber, String dateOfBirth, String dateOfExpiry) throws ActaException {
		PassportService passportService = null;
		try {
			if (ct == null) {
				throw new ActaException("no_terminal_found", "No smart card reader provided.");
			}

			CardService cardService = CardService.getInstance(ct);
			cardService.addAPDUListener(new APDUListener() {
				@Override
				public void exchangedAPDU(APDUEvent event) {
					String log = ">>> CMD:  " + (event.getCommandAPDU() != null ? bytesToHex(event.getCommandAPDU().getBytes()) : "") + "\n"
							+ "<<< RESP: " + (event.getResponseAPDU() != null ? bytesToHex(event.getResponseAPDU().getBytes()) : "");
					System.out.println(log);
					appendApduLog(log);
				}
			});

			passportService = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, false, false);
			passportService.open();

			BACKey bacKey = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
			passportService.sendSelectApplet(true);
			passportService.doBAC(bacKey);

			return new BacResult(passportService);

		} catch (ActaException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// The service and its card connection are released before the error is reported.
			if (passportService != null) {
				passportService.close();
			}
			throw new ActaException("connection_failed", e.getMessage());
		}
	}

	/**
	 * Resolves a reader, waits for a card and connects, then authenticates. When type equals
	 * "edl", ignoring case, it builds the key from the document data itself and selects an
	 * application by AID; any other type, null included, runs the standard BAC on the selected
	 * applet. On success the open service is returned for the caller to use and close.
	 */
	public PassportService connectAndAuthenticate(String documentNumber, String dateOfBirth, String dateOfExpiry, Integer terminalId, String type)
			throws ActaException {
		PassportService service = null;
		try {
			CardTerminal ct = null;
			// A missing, zero, negative or too-large id falls back to the first reader that has a
			// card present. Ids are 1-based (see listTerminals), so the highest valid id is size().
			if (terminalId == null || terminalId < 1 || terminalMap == null || terminalId > terminalMap.size()) {
				logger.info("No terminalId provided, auto-selecting reader with card...");
				for (CardTerminal t : listTerminals()) {
					if (t.isCardPresent()) {
						ct = t;
						logger.info("Auto-selected terminal: " + ct.getName());
						break;
					}
				}
			} else {
				ct = terminalMap.get(terminalId);
			}

			if (ct == null) {
				throw new ActaException("no_terminal_found", "No smart card reader with an inserted card was found.");
			}

			System.out.println("Waiting for a card in " + ct.getName() + "...");
			// Waits up to 5000 ms; when no card arrives, the connect below throws and the error
			// becomes connection_failed.
			ct.waitForCardPresent(5000);

			// "*" lets the reader choose any protocol the card supports.
			ct.connect("*");
			CardService cardService = CardService.getInstance(ct);
			cardService.addAPDUListener(new APDUListener() {
				@Override
				public void exchangedAPDU(APDUEvent event) {
					String log = ">>> CMD:  " + (event.getCommandAPDU() != null ? bytesToHex(event.getCommandAPDU().getBytes()) : "") + "\n"
							+ "<<< RESP: " + (event.getResponseAPDU() != null ? bytesToHex(event.getResponseAPDU().getBytes()) : "");
					System.out.println(log);
					appendApduLog(log);
				}
			});

			service = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, false, false);
			service.open();

			if ("edl".equalsIgnoreCase(type)) {
				logger.info("Starting eDL (BAP) Flow...");
				// The document number is forced to exactly 9 characters before its check digit is
				// taken: "AB12" becomes "AB12<<<<<", and anything longer is cut to its first 9.
				String docNum = padRight(documentNumber, 9, '<');
				String docCheckDigit = computeCheckDigit(docNum);
				String dobCheckDigit = computeCheckDigit(dateOfBirth);
				String doeCheckDigit = computeCheckDigit(dateOfExpiry);

				// Key material is number, check digit, birth date, check digit, expiry date, check
				// digit, for example "AB12<<<<<" + d1 + DOB + d2 + DOE + d3. The dates are used as
				// passed in, so their format decides the digest.
				String mrzInfo = docNum + docCheckDigit + dateOfBirth + dobCheckDigit + dateOfExpiry + doeCheckDigit;
				logger.info("BAP MRZ Info: [redacted]");

				byte[] mrzBytes = mrzInfo.getBytes(StandardCharsets.UTF_8);
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				byte[] shaBytes = sha1.digest(mrzBytes);
				// Only the first 16 of the 20 SHA-1 bytes form the key seed from which both
				// session keys are derived.
				byte[] keySeed = Arrays.copyOf(shaBytes, 16);

				SecretKey encKey = deriveDesKey(keySeed, 1);
				SecretKey macKey = deriveDesKey(keySeed, 2);

				// Select the eDL application
				byte[] aid = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00 };
				CommandAPDU selectCmd = new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, aid);
				cardService.transmit(selectCmd);

				// Do BAC
				service.doBAC(encKey, macKey);
				logger.info("eDL BAP Authentication successful!");
			} else {
				logger.info("Starting Passport (BAC) Flow...");
				BACKey bacKey = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
				service.sendSelectApplet(true);
				service.doBAC(bacKey);
				logger.info("Passport BAC Authentication successful!");
			}

			return service;

		} catch (ActaException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// The service and its card connection are released before the error is reported.
			if (service != null) {
				service.close();
			}
			throw new ActaException("connection_failed", e.getMessage());
		}
	}

	/**
	 * Hashes seed || 00 00 00 mode with SHA-1, where mode 1 gives the encryption key and mode 2
	 * the MAC key. The first 16 hash bytes become K1 and K2, and K1 is copied again as the third
	 * 8-byte block, giving the 24 bytes DESedeKeySpec requires for a two-key triple-DES key.
	 */
	private SecretKey deriveDesKey(byte[] keySeed, int mode) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(keySeed);
		md.update(new byte[] { 0x00, 0x00, 0x00, (byte) mode });
		byte[] sha1 = md.digest();

		byte[] desKey = new byte[24];
		System.arraycopy(sha1, 0, desKey, 0, 8);
		System.arraycopy(sha1, 8, desKey, 8, 8);
		System.arraycopy(sha1, 0, desKey, 16, 8);

		return SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(desKey));
	}

	/**
	 * Returns exactly n characters: longer input is truncated, shorter input is padded on the
	 * right, and null becomes n pad characters.
	 */
	private String padRight(String s, int n, char padChar) {
		if (s == null) {
			s = "";
		}
		if (s.length() >= n) {
			return s.substring(0, n);
		}
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n) {
			sb.append(padChar);
		}
		return sb.toString();
	}

	/**
	 * Weights each character 7, 3, 1 in turn, with digits worth 0–9, A–Z worth 10–35 and anything
	 * else, such as '<', worth 0, and returns the sum mod 10. Example: "123" gives 1·7 + 2·3 + 3·1
	 * = 16, so "6". Null input throws NullPointerException.
	 */
	private String computeCheckDigit(String data) {
		int[] weights = { 7, 3, 1 };
		int sum = 0;
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			int val = 0;
			if (c >= '0' && c <= '9') {
				val = c - '0';
			} else if (c >= 'A' && c <= 'Z') {
				val = c - 'A' + 10;
			}
			sum += val * weights[i % 3];
		}
		return String.valueOf(sum % 10);
	}

	/**
	 * Reports whether a card can be reached and, if so, its ATR, protocol and channel number. No
	 * reader, or no card within the 10-second wait, yields a CardInfo flagged false with empty
	 * strings rather than an error.
	 */
	public CardInfo readCardInfo(Integer terminalId) throws ActaException {
		try {
			CardTerminal terminal = null;
			if (terminalId == null || terminalId < 1 || terminalMap == null || terminalId > terminalMap.size()) {
				logger.info("No terminalId provided for check, auto-selecting reader with card...");
				for (CardTerminal t : listTerminals()) {
					if (t.isCardPresent()) {
						terminal = t;
						logger.info("Auto-selected terminal for check: " + terminal.getName());
						break;
					}
				}
			} else {
				terminal = terminalMap.get(terminalId);
			}
			if (terminal == null) {
				return new CardInfo(false, "", "", "");
			}
			terminal.waitForCardPresent(10000L);
			Card card = terminal.connect("*");

			System.out.println("Connected to card: " + card);

			// Get card channel

			CardChannel channel = card.getBasicChannel();

			// Create CardService
			CardService.getInstance(terminal);

			String slot = "";

			if (channel != null) {

				// The basic channel is logical channel 0, so this slot value is the channel number
				// rather than a reader slot.
				slot = String.valueOf(channel.getChannelNumber());

			}

			byte[] atrArray = card.getATR().getBytes();
			StringBuilder sb = new StringBuilder();
			for (byte b : atrArray) {
				// Unlike bytesToHex, the ATR is written without separators, for example "3B8F80".
				sb.append(String.format("%02X", b));
			}
			String atr = sb.toString();

			CardInfo cardInfo = new CardInfo(true, atr, card.getProtocol(), slot);
			// The check leaves the card as it is but does not keep it held.
			card.disconnect(false);
			return cardInfo;
		} catch (CardNotPresentException e) {
			// No card
			e.printStackTrace();
			return new CardInfo(false, "", "", "");
		} catch (CardException e) {
			e.printStackTrace();
			throw new ActaException("cardExeption", e.getMessage());
		}

	}

	/**
	 * Opens the service, reads EF.CardAccess and runs PACE with a CAN-derived key, using the first
	 * PACEInfo's protocol and parameter id, then selects the applet over the secured channel. It
	 * returns false and closes the service when the card lists no PACE info. An empty SecurityInfo
	 * set makes iterator().next() throw NoSuchElementException before the logging.
	 */
	public boolean authenticatePace(PassportService service, String can) throws CardServiceException, IOException {
		service.open();
		CardAccessFile cardAccessFile = new CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS));
		Collection<SecurityInfo> securityInfos = cardAccessFile.getSecurityInfos();
		SecurityInfo securityInfoFirst = securityInfos.iterator().next();
		logger.info("ProtocolOIDString: " + securityInfoFirst.getProtocolOIDString());
		logger.info("ObjectIdentifier: " + securityInfoFirst.getObjectIdentifier());

		List<PACEInfo> paceInfos = filterPaceInfos(securityInfos);
		logger.debug("Found a card access file: paceInfos (" + (paceInfos == null ? "0" : paceInfos.size()) + ") = " + paceInfos);

		boolean done = false;
		/* Perform PACE if possible. */
		if (paceInfos != null && paceInfos.size() > 0) {
			PACEInfo paceInfo = paceInfos.get(0);
			PACEKeySpec paceKey = PACEKeySpec.createCANKey(can);
			service.doPACE(paceKey, paceInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(paceInfo.getParameterId()));
			done = true;
			service.sendSelectApplet(true);
		} else {
			service.close();
		}
		return done;
	}

	/**
	 * Keeps only the PACEInfo entries of the card-access security infos, preserving their order,
	 * so the first one chosen above is the first the file lists.
	 */
	private List<PACEInfo> filterPaceInfos(Collection<SecurityInfo> securityInfos) {
		return securityInfos.stream().filter(si -> si instanceof PACEInfo).map(si -> (PACEInfo) si).collect(Collectors.toList());
	}

}
