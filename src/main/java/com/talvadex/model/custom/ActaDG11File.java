package com.talvadex.model.custom;

import java.io.IOException;
import java.io.InputStream;

import org.jmrtd.lds.icao.DG11File;

/**
 * DG11 (additional personal details) as read from the chip.
 */
public class ActaDG11File extends DG11File {

    /**
     * Parsing is left to DG11File, so any read or format failure surfaces from this constructor as
     * IOException.
     */
    public ActaDG11File(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
