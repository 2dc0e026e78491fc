/*
 * Stores and loads one calendar day in license-last-check.dat in the working directory, so license
 * checks can detect a clock set back before the last passing check. saveTrustedDate overwrites the
 * file with a yyyy-MM-dd date, and loadTrustedDate parses it back. Any failure to load returns
 * null.
 */
package com.talvadex.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeGuard {

    private final static String lastCheckFile = "license-last-check.dat";
    /**
     * Only the day is kept, so a loaded date is midnight of that day, and a later time on the same
     * day still counts as after it.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final Logger log = LoggerFactory.getLogger(TimeGuard.class);

    public static void saveTrustedDate(Date date) throws IOException {
        String formatted = dateFormat.format(date);
        // CREATE with TRUNCATE_EXISTING replaces any earlier date instead of appending.
        Files.writeString(Path.of(lastCheckFile), formatted, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    public static Date loadTrustedDate() {
        try {
            // No file yet, as on a first run, means there is no trusted date and null is returned.
            if (!Files.exists(Path.of(lastCheckFile))) {
                return null;
            }
            String content = Files.readString(Path.of(lastCheckFile));
            return dateFormat.parse(content);
        } catch (NoSuchFileException e) {
            log.warn("filte time nout found on path " + lastCheckFile);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
