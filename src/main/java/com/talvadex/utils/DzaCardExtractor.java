package com.talvadex.utils;

import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.PassportService;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * Extra data of Algerian (DZA) passports: the DG11 bytes that carry the Arabic address, and the
 * civil-status file. Both return null for any other issuing state.
 */
public class DzaCardExtractor {

    private static final String issuingStateDza = "DZA";

    /**
     * For a DZA document the same DG11 array is returned as given, not a copy; nothing is sent to
     * the chip.
     */
    public static byte[] extractAuthData(byte[] dg11, PassportService service, MRZInfo mrzInfo) {
        if (!isDza(mrzInfo)) {
            return null;
        }
        return dg11;
    }

    /**
     * Selects EF 0002, then EF 0001, and reads 64 bytes over the open secure messaging session.
     */
    public static byte[] extractCivilData(byte[] dg11, PassportService service, MRZInfo mrzInfo) throws CardServiceException {
        if (!isDza(mrzInfo)) {
            return null;
        }
        // P2 0x0C asks for no response data, and neither select's status word is checked, so a
        // failed select only shows in the read's status.
        transmit(service, new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] {0x00, 0x02}, 0));
        transmit(service, new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] {0x00, 0x01}, 0));
        // Le 64 reads at most 64 bytes from offset 0 of the selected file.
        ResponseAPDU readResp = transmit(service, new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 64));
        // Any status other than 9000 gives null rather than an exception.
        return readResp.getSW() == 0x9000 ? readResp.getData() : null;
    }

    private static boolean isDza(MRZInfo mrzInfo) {
        // A null MRZ counts as not DZA.
        return mrzInfo != null && issuingStateDza.equals(mrzInfo.getIssuingState());
    }

    private static ResponseAPDU transmit(PassportService service, CommandAPDU command) throws CardServiceException {
        SecureMessagingWrapper wrapper = service.getWrapper();
        // Without a secure messaging session the commands go out in plain.
        if (wrapper != null) {
            command = wrapper.wrap(command);
        }
        ResponseAPDU response = service.transmit(command);
        // A 2-byte response is only a status word, so it is returned as is instead of being
        // unwrapped.
        if (wrapper != null && response.getBytes().length > 2) {
            response = wrapper.unwrap(response);
        }
        return response;
    }
}
