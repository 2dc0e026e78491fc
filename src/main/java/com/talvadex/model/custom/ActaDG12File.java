package com.talvadex.model.custom;

import java.io.IOException;
import java.io.InputStream;

import org.jmrtd.lds.icao.DG12File;

/**
 * DG12 (additional document details) as read from the chip.
 */
public class ActaDG12File extends DG12File {

    /**
     * Parsing is left to DG12File, so any read or format failure surfaces from this constructor as
     * IOException.
     */
    public ActaDG12File(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
