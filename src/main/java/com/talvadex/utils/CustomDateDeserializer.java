/*
 * Jackson deserializer that turns JSON text into a Date by trying three fixed patterns in order
 * and returning the first one that parses.
 */
package com.talvadex.utils;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomDateDeserializer extends JsonDeserializer<Date> {

    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", // "2026-01-14 00:00:00"
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", // "2026-01-14T00:00:00.000-05:00"
            "yyyy-MM-dd'T'HH:mm:ss.SSS" // "2026-01-14T13:33:48.000"
    };

    public Date parseDate(JsonParser p, DeserializationContext context) throws IOException {

        String dateStr = p.getText();

        // Null or empty text maps to a null Date rather than an error.
        if (dateStr == null || dateStr.isEmpty()) {
            return null;
        }

        for (String pattern : DATE_PATTERNS) {
            try {
                // A new formatter for each attempt avoids sharing SimpleDateFormat, which is not
                // thread-safe; patterns without a zone read the time in the JVM default zone.
                SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                return formatter.parse(dateStr);
            } catch (Exception ignored) {
            }
        }

        // Reached only when every pattern fails; the message lists all the supported patterns.
        throw new IOException("Failed to parse date: " + dateStr + ". Supported patterns: " + String.join(", ", DATE_PATTERNS));
    }

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JacksonException {
        return parseDate(jsonParser, deserializationContext);
    }

}
