/*
 * Declares the JNA binding to the native reader library, whose exported functions CardReader calls
 * through CrtLibrary. CardReader treats a zero int result as success and turns any other code into
 * an error message. Callers allocate the byte arrays, and the library writes its results into
 * them.
 */
package com.talvadex.reader;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Collections;

public interface CrtPassportReader {

        public interface CrtLibrary extends StdCallLibrary {

        /**
         * The library is loaded once, when CrtLibrary is first touched, and the load fails there
         * if the library file cannot be found. Stdcall exists only on Windows; elsewhere the
         * library is bound with the C calling convention.
         */
        CrtLibrary INSTANCE = Native.load(
                Platform.isWindows() ? "EF_DGRead" : "libEF_DGRead",
                CrtLibrary.class,
                Platform.isWindows() ? Collections.emptyMap()
                        : Collections.singletonMap(Library.OPTION_CALLING_CONVENTION, Function.C_CONVENTION));

        /**
         * CardReader passes an 8-element array with only the first two slots set from its
         * arguments and every other slot zero.
         */
        public int CrtReaderInit(int[] param);

        public int CrtReaderUnInit();

        /**
         * Both values are written by the native side; CardReader treats a first value of 1 as card
         * present.
         */
        public int CrtReaderCheckCard(IntByReference recVal,
                IntByReference getIdFnsh);

        /**
         * The library fills card_data with zero-terminated, comma-separated Key=Value text;
         * CardReader retries on -112 with the licence call and on -105 in OCR-only mode.
         */
        public int CrtReaderRecogCard(
                int read_mode,
                int visual_flag,
                byte[] card_data);

        public int CrtReaderReadIDCard(
                byte[] card_data, byte[] wltData);

        public int CrtReaderCapture(
                int lightType, String picPath);

        public int CrtReaderReadDGCardInfo(
                String pstrCardNumber,
                String pstrBirthDate,
                String pstrValidDate,
                byte[] card_data);

        public int CrtReaderReadDGCardPic(
                String pstrCardNumber,
                String pstrBirthDate,
                String pstrValidDate,
                byte[] card_data);

        /**
         * CardReader appends this text to every error message it builds.
         */
        public String CrtReaderGetLastError();

        public int CrtReaderCaptureAll(
                int lightType, int rfFlag, String picPath);

        public int CrtReaderCloseRFField();

        public int CrtReaderAcquire(
                int read_mode, String image_path);

        // Electronic Driver's License (eDL)
        public int CrtReaderRecogDLCard(
                int visual_flag,
                byte[] card_data);

        // TDx chip API
        public int CrtReaderReadTDxChip(
                String mrz_key,
                int[] dgs,
                int countDGs);

        public int CrtReaderGetTDxData(
                int dataGroup,
                byte[] dgData,
                IntByReference pNbDgData);

        // Image Cache/Save directory setting API
        public int CrtReaderSetCaptureDir(
                String directory);

        /**
         * CardReader supplies a 256-byte array and trims the decoded text.
         */
        public int CrtReaderGetCaptureDir(
                byte[] directory);
    }
}
