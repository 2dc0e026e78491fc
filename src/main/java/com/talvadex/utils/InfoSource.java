package com.talvadex.utils;

/**
 * Where a field value came from: read from the chip (NFC) or left for manual entry.
 */
public enum InfoSource {
    NFC,
    MANUAL
}
