package com.talvadex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvadex.exception.ActaException;
import com.talvadex.model.License;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LicenseManagerTest {

    private static final long day = 24 * 60 * 60 * 1000L;
    private static final Path trustedDateFile = Path.of("license-last-check.dat");
    private static final Path licenseFile = Path.of("license.jwt");

    private final LicenseManager licenseManager = new LicenseManager();

    @AfterEach
    void removeFiles() throws Exception {
        Files.deleteIfExists(trustedDateFile);
        Files.deleteIfExists(licenseFile);
    }

    private static License licenseExpiringIn(long millis) {
        License license = new License();
        license.setExpiresAt(new Date(System.currentTimeMillis() + millis));
        return license;
    }

    @Test
    void validateLicenseChecksExpiryAndTrustedDate() throws Exception {
        ActaException expired = assertThrows(ActaException.class, () -> licenseManager.validateLicense(licenseExpiringIn(-day)));
        assertEquals("common_license_expired", expired.getCodeError());

        licenseManager.validateLicense(licenseExpiringIn(30 * day));
        assertEquals(LocalDate.now().toString(), Files.readString(trustedDateFile));

        TimeGuard.saveTrustedDate(new Date(System.currentTimeMillis() + 2 * day));
        ActaException clockBack = assertThrows(ActaException.class, () -> licenseManager.validateLicense(licenseExpiringIn(30 * day)));
        assertEquals("common_license_invalid", clockBack.getCodeError());
    }

    @Test
    void noLicenceWithoutAVerifiableToken() throws Exception {
        assertNull(licenseManager.getOrLoadLicense());

        Files.writeString(licenseFile, "eyJhbGciOiJSUzI1NiJ9.eyJjbGllbnRfaWQiOiJ0ZXN0In0.c2lnbmF0dXJl");
        assertNull(licenseManager.getOrLoadLicense());
    }

    @Test
    void deleteLocalLicenseRemovesTheFile() throws Exception {
        Files.writeString(licenseFile, "token");
        assertTrue(licenseManager.deleteLocalLicense());
        assertFalse(Files.exists(licenseFile));
    }
}
