package com.talvadex.reader;

import com.talvadex.reader.CrtPassportReader.CrtLibrary;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * CardReader - Unified access class to smart card reader
 * Wrapper for the native reader library.
 *
 * <p>
 * Main functions:
 * - Initialize/close reader
 * - Check card
 * - Recognize and decode card information
 * - Read detailed card information
 * - Capture card photo
 *
 * @see CrtPassportReader.CrtLibrary for more details on the raw API
 */
public class CardReader
{

    /**
     * Guards close and closeRFField so the native uninit and field-off calls are skipped before a
     * successful init or after close.
     */
    private boolean initialized = false;

    // Constants
    private static final int BUFFER_SIZE = 65536;
    /**
     * Read modes passed as read_mode; MODE_OCR_ONLY is also used as the fallback after a chip read
     * fails.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_VISIBLE = 1;
    public static final int MODE_OCR_ONLY = 2;

    // Visual image flags
    public static final int OPTION_NONE = 0;
    /**
     * Single-bit flags that can be ORed together; OPTION_ALL is 1 | 2 | 4 | 8 = 15.
     */
    public static final int OPTION_IMAGE = 1;
    public static final int OPTION_TEXT = 2;
    public static final int OPTION_DG = 4;
    public static final int OPTION_CHIP = 8;
    public static final int OPTION_ALL = 15;

    // Error code to message mapping
    private static final Map<Integer, String> ERROR_MESSAGES = new HashMap<>();
    /**
     * Codes missing from this map are shown as "Unknown error: <code>" by toErrorText.
     */
    static
    {
        ERROR_MESSAGES.put(0, "Success");
        ERROR_MESSAGES.put(-100, "ERR_READER_NOT_INIT - Not initialized");
        ERROR_MESSAGES.put(-101, "ERR_READER_INVALID_PARAMS - Invalid parameters");
        ERROR_MESSAGES.put(-102, "ERR_READER_TAKE_PHOTOS - Photo taking failed");
        ERROR_MESSAGES.put(-103, "ERR_READER_MRZ_RECOGNIZE - MRZ recognition failed");
        ERROR_MESSAGES.put(-104, "ERR_READER_PAGE_RECOG - Page recognition failed");
        ERROR_MESSAGES.put(-105, "ERR_READER_READ_CHIP - Chip reading failed");
        ERROR_MESSAGES.put(-106, "ERR_READER_UNKNOWN_CARD - Unknown certificate type");
        ERROR_MESSAGES.put(-107, "ERR_READER_OPERATION - Operation failed");
        ERROR_MESSAGES.put(-108, "ERR_READER_FUNC_UNSUPPORT - Feature not supported");
        ERROR_MESSAGES.put(-109, "ERR_READER_INITIALIZATION - Initialization failed");
        ERROR_MESSAGES.put(-110, "ERR_READER_NO_CARD - No card");
        ERROR_MESSAGES.put(-111, "ERR_READER_READ_IDCARD2 - Failed to read 2nd ID");
        ERROR_MESSAGES.put(-112, "ERR_READER_MRZ_WRONG - Non MRZ code");
    }

    /**
     * Reader initialization
     *
     * @param readIdFinish first init parameter passed to the library
     * @param authIndex    second init parameter passed to the library
     * @return true if initialization successful
     */
    public boolean init(int readIdFinish, int authIndex)
    {
        // The native init takes an eight-slot array; slots 3 to 7 stay zero.
        int[] params = new int[8];
        params[0] = readIdFinish;
        params[1] = authIndex;
        params[2] = 0;

        int result = CrtLibrary.INSTANCE.CrtReaderInit(params);
        // Set from every call, so a failed re-init also blocks close from uninitialising an
        // earlier session.
        this.initialized = (result == 0);

        if (!initialized)
        {
            System.err.println("Initialization failed: " + toErrorText(result));
        }

        return initialized;
    }

    /**
     * Shutdown the reader
     */
    public void close()
    {
        if (initialized)
        {
            CrtLibrary.INSTANCE.CrtReaderUnInit();
            initialized = false;
        }
    }

    /**
     * Check to see if the card is on the reader
     *
     * @return status containing information about the card present
     *         status
     * @throws RuntimeException if check processes fail
     */
    public CardStatus checkCard()
    {
        IntByReference isCardIn = new IntByReference();
        IntByReference methodType = new IntByReference();

        // A nonzero result throws; the card flags are read only on success.
        int result = CrtLibrary.INSTANCE.CrtReaderCheckCard(
                isCardIn,
                methodType);

        if (result != 0)
        {
            throw new RuntimeException("Check card failed: " + toErrorText(result));
        }

        return new CardStatus(
                isCardIn.getValue(),
                methodType.getValue());
    }

    /**
     * Recognize the card and get information
     *
     * @param readMode    Reading mode (MODE_DEFAULT, MODE_VISIBLE,
     *                    MODE_OCR_ONLY)
     * @param visualFlags Visual image flags (can combine multiple options)
     * @return CardInfo information on the people on the card
     * @throws RuntimeException If reading is unsuccessful and the buffer holds no partial data
     */
    public CardInfo recogCard(int readMode, int visualFlags)
    {
        // One buffer is reused across every fallback call; the data is read up to the first zero
        // byte, the terminator of the last result, so bytes left behind it by an earlier failed
        // call are not parsed.
        byte[] buffer = new byte[BUFFER_SIZE];
        int result = CrtLibrary.INSTANCE.CrtReaderRecogCard(
                readMode,
                visualFlags,
                buffer);

        // If standard recognition fails with -112 (Possible DL), try DL specific recognition
        if (result == -112)
        {
            System.out.println("Standard recognition returned -112. Attempting eDL DL recognition...");
            result = CrtLibrary.INSTANCE.CrtReaderRecogDLCard(
                    visualFlags,
                    buffer);
        }

        // If Chip reading fails (-105), try reading with OCR Only mode (MODE 2)
        if (result == -105)
        {
            System.out.println("Chip reading failed (-105). Falling back to OCR-only mode...");
            result = CrtLibrary.INSTANCE.CrtReaderRecogCard(
                    MODE_OCR_ONLY,
                    visualFlags,
                    buffer);
        }

        // The result ends at its zero terminator.
        String dataStr = Native.toString(buffer, StandardCharsets.UTF_8).trim();

        // If the call failed but the buffer still holds key=value data, return partial results
        if (result != 0 && dataStr.contains("=") && dataStr.length() > 10)
        {
            System.out.println("Recognition returned error " + result + " but buffer has data. Parsing partial results...");
            CardInfo cardInfo = parseInfo(dataStr);
            cardInfo.error = toErrorText(result);

            // Add guide for MRZ errors (-103, -112)
            if (result == -103 || result == -112)
            {
                cardInfo.error += " (Tip: Check if the document is placed correctly and not upside down)";
            }
            return cardInfo;
        }

        if (result != 0)
        {
            String errorMsg = toErrorText(result);
            if (result == -103 || result == -112)
            {
                errorMsg += " (Tip: Check if the document is placed correctly and not upside down)";
            }
            throw new RuntimeException("Read card failed: " + errorMsg);
        }

        return parseInfo(dataStr);
    }

    /**
     * Read the detailed information on the card
     *
     * @param cardNumber Card number
     * @param birthDate  Date of birth
     * @param validDate  Validity date
     * @return Card information parsed from DG1 data
     * @throws RuntimeException If reading is unsuccessful
     */
    public CardInfo readCardInfo(String cardNumber, String birthDate, String validDate)
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int result = CrtLibrary.INSTANCE.CrtReaderReadDGCardInfo(
                cardNumber, birthDate, validDate, buffer);

        if (result != 0)
        {
            throw new RuntimeException("Read DG1 failed: " + toErrorText(result));
        }
        // A zero return with an empty buffer yields a CardInfo whose fields are all empty
        // strings.
        return parseInfo(new String(buffer, StandardCharsets.UTF_8).trim());
    }

    /**
     * Read the photo on the card (data group 2)
     *
     * @param cardNumber Card number
     * @param birthDate  Date of birth
     * @param validDate  Validity date
     * @return Photo data string returned by the library
     * @throws RuntimeException If reading is unsuccessful
     */
    public String readCardPicture(String cardNumber, String birthDate, String validDate)
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int result = CrtLibrary.INSTANCE.CrtReaderReadDGCardPic(
                cardNumber, birthDate, validDate, buffer);

        if (result != 0)
        {
            throw new RuntimeException("Read DG2 failed: " + toErrorText(result));
        }

        return new String(buffer, StandardCharsets.UTF_8).trim();
    }

    /**
     * Capture images with the RF flag set to 0
     *
     * @param lightType Type of light
     * @param picPath   Path to save the image
     * @throws RuntimeException If capturing fails
     */
    public void captureAll(int lightType, String picPath)
    {
        int result = CrtLibrary.INSTANCE.CrtReaderCaptureAll(
                lightType, 0, picPath);
        if (result != 0)
        {
            throw new RuntimeException("Capture failed: " + toErrorText(result));
        }
    }

    /**
     * Capture all images with specified contactless signal
     *
     * @param lightType Type of light
     * @param rfFlag    Contactless signal flag
     * @param picPath   Path to save the image
     * @throws RuntimeException If capturing fails
     */
    public void captureAllWithMode(int lightType, int rfFlag, String picPath)
    {
        int result = CrtLibrary.INSTANCE.CrtReaderCaptureAll(lightType, rfFlag, picPath);
        if (result != 0)
        {
            throw new RuntimeException("CaptureAll failed: " + toErrorText(result));
        }
    }

    /**
     * Acquire images and MRZ
     *
     * @param visualFlags Visual image flags (OPTION_IMAGE, OPTION_TEXT, etc.)
     * @param cachePath   Folder path to store cache images
     * @throws RuntimeException If acquisition fails
     */
    public void acquire(int visualFlags, String cachePath)
    {
        int result = CrtLibrary.INSTANCE.CrtReaderAcquire(visualFlags, cachePath);
        if (result != 0)
        {
            throw new RuntimeException("Acquire failed: " + toErrorText(result));
        }
    }

    /**
     * Set image cache/save directory
     *
     * @param directory Path to store image files
     * @throws RuntimeException If configuration fails
     */
    public void setCaptureDir(String directory)
    {
        int result = CrtLibrary.INSTANCE.CrtReaderSetCaptureDir(directory);
        if (result != 0)
        {
            throw new RuntimeException("Set cache dir failed: " + toErrorText(result));
        }
    }

    /**
     * Get image cache/save directory
     *
     * @return Path of current cache directory
     * @throws RuntimeException If get directory fails
     */
    public String getCaptureDir()
    {
        byte[] directory = new byte[256];
        int result = CrtLibrary.INSTANCE.CrtReaderGetCaptureDir(directory);
        if (result != 0)
        {
            throw new RuntimeException("Get cache dir failed: " + toErrorText(result));
        }
        // Trim drops the zero padding after the path in the 256-byte buffer.
        return new String(directory, StandardCharsets.UTF_8).trim();
    }

    /**
     * Turn off RF contactless signal immediately
     */
    public void closeRFField()
    {
        if (initialized)
        {
            CrtLibrary.INSTANCE.CrtReaderCloseRFField();
        }
    }

    /**
     * Get the most recent error message
     *
     * @return Error message from library
     */
    private String getLastError()
    {
        return CrtLibrary.INSTANCE.CrtReaderGetLastError();
    }

    /**
     * Convert error code to readable message
     *
     * @param errorCode Error code
     * @return Error message in English
     */
    private String toErrorText(int errorCode)
    {
        // Calls into the library for its last error text on every code, including 0.
        String baseMsg = ERROR_MESSAGES.getOrDefault(errorCode,
                "Unknown error: " + errorCode);

        String lastError = getLastError();
        return baseMsg + " - " + lastError;
    }

    /**
     * Parse the information string from the card to CardInfo object
     *
     * @param cardInfo Comma-separated "Key=Value" pairs
     * @return CardInfo cardholder information
     */
    private CardInfo parseInfo(String cardInfo)
    {
        CardInfo info = new CardInfo();
        String[] fields = cardInfo.split(",");

        for (String field : fields)
        {
            String[] keyValue = field.split("=", 2);
            if (keyValue.length == 2)
            {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();

                switch (key)
                {
                    case "IDType":
                        info.idType = value;
                        break;
                    case "IDFlag":
                        info.idFlag = value;
                        break;
                    case "Country":
                        info.country = value;
                        break;
                    case "Name":
                        info.name = value;
                        break;
                    case "Gender":
                        info.gender = value;
                        break;
                    case "Birth":
                        info.birth = value;
                        break;
                    case "IDNo":
                        info.idNo = value;
                        break;
                    case "Issue":
                        info.issue = value;
                        break;
                    case "Expire":
                        info.expire = value;
                        break;
                    case "Nation":
                        info.nation = value;
                        break;
                    case "Address":
                        info.address = value;
                        break;
                    case "Authority":
                        info.authority = value;
                        break;
                    case "MrzCode":
                        // Line breaks between MRZ lines are removed, so a two-line MRZ becomes one
                        // string.
                        value = value.replace("\n", "").replace("\r", "");
                        info.mrzCode = value;
                        break;
                    case "Side":
                        info.side = value;
                        break;
                }
            }
        }
        return info;
    }

    /**
     * Raw status values from CrtReaderCheckCard; present is 1 when a card is on the reader.
     */
    public static class CardStatus
    {
        public final int present;
        public final int method;

        public CardStatus(int present, int method)
        {
            this.present = present;
            this.method = method;
        }

        public boolean isPresent()
        {
            return present == 1;
        }

        public boolean isMethodOne()
        {
            return method == 1;
        }

        public boolean isMethodTwo()
        {
            return method == 2;
        }
    }

    /**
     * Every field starts as an empty string, so a key missing from the parsed data reads as "" and
     * never null.
     */
    public static class CardInfo
    {
        public String idType = "";// Document type
        public String idFlag = "";// Document code
        public String country = "";// Country
        public String name = "";// Full name
        public String gender = ""; // Gender
        public String birth = ""; // Date of birth
        public String idNo = "";// Document number
        public String issue = "";// Date of issue
        public String expire = "";// Expiration date
        public String nation = "";// Nationality
        public String address = "";// Address
        public String authority = "";// Issuing agency
        public String mrzCode = "";// MRZ code
        public String side = "";// Identity card side
        public String error = "";// Reading status/error

        @Override
        public String toString()
        {
            return String.format(
                    "CardInfo{idType='%s', name='%s', idNumber='%s', error='%s'}",
                    idType, name, idNo, error);
        }
    }
}
