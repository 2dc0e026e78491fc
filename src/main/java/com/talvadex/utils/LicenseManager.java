/*
 * Keeps the application's current license in a static field, decoded from a signed JWT file and
 * reloaded every minute by Spring's scheduler. refreshLicense reads license.jwt from the working
 * directory or its parent, parses its claims with the key from JwtUtilRsa and maps them onto
 * License. When three days or less remain, it calls JwtUtilRsa.fetchLicense with the client id and
 * rereads the file. getOrLoadLicense loads on demand, deleteLocalLicense removes the file and
 * clears the field, and validateLicense checks expiry and a trusted date kept by TimeGuard.
 */
package com.talvadex.utils;

import com.talvadex.exception.ActaException;
import com.talvadex.model.License;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LicenseManager {

    /**
     * 60 * 1000 = 60000 ms, so one refresh per minute; it is a compile-time constant so it can be
     * used in the annotation below.
     */
    private final static long refreshIntervalMillis = 60 * 1000;
    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
    /**
     * Static, so every instance and the static getter that Lombok generates share one value; null
     * means nothing is loaded or the last load failed.
     */
    @Getter
    private static License license;
    @Autowired
    ObjectMapper objectMapper;

    /**
     * Runs refreshLicense on the calling thread only when nothing is held; otherwise it returns
     * the cached license without checking its expiry.
     */
    public License getOrLoadLicense() {
        if (license == null)
            try {
                refreshLicense();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        return license;
    }

    /**
     * fixedRate starts a run every 60000 ms, counted from the start of the previous run.
     */
    @Scheduled(fixedRate = refreshIntervalMillis)
    public void refreshLicense() throws Exception {
        log.info("License refresh triggered");
        System.out.println("You ar using version -1.0  -21-6-2025");

        try {
            // readLicenseFile returns null for a missing, empty or undecodable file, and that null
            // is stored below, so the held license follows the file.
            License current = readLicenseFile();

            // check if license is near expiry
            if (current != null) {
                long now = System.currentTimeMillis();
                long expiry = current.getExpiresAt().getTime();
                long diff = expiry - now;
                // Integer division truncates toward zero: 3.9 days gives 3 and -0.5 days gives 0,
                // and a license expired longer gives a negative count, so all of these take the
                // refresh branch.
                long daysRemaining = diff / (1000 * 60 * 60 * 24);

                // if 3 days or less remaining, try to refresh from server
                if (daysRemaining <= 3) {
                    log.info("License is within 3 days of expiration (or expired). Attempting auto-refresh from server...");
                    try {
                        // A failed fetch is caught below, so the local license is still stored,
                        // even if it has expired.
                        JwtUtilRsa.fetchLicense(current.getClientId());
                        // read the local file again after fetching
                        current = readLicenseFile();
                        log.info("Auto-refresh successful.");
                    } catch (Exception e) {
                        log.warn("Auto-refresh failed (possibly offline or API issue). Falling back to current local license. Error: {}", e.getMessage());
                    }
                }
            }

            license = current;
        } catch (Exception e) {
            e.printStackTrace();
            license = null;
        }
    }

    /**
     * The parent directory is tried only when the working directory has no license.jwt; if neither
     * has one, the working-directory path is kept and the read below fails.
     */
    private License readLicenseFile() throws Exception {
        String fileName = "license.jwt";
        Path path = Path.of("", fileName);

        if (!Files.exists(path)) {
            Path parentPath = Path.of("..", fileName);
            if (Files.exists(parentPath)) {
                path = parentPath;
                log.info("License found in parent directory: {}", path.toAbsolutePath());
            }
        }

        String token = null;
        try {
            log.info("Reading license from: {}", path.toAbsolutePath());
            token = Files.readString(path);
        } catch (IOException e) {
            log.warn("License file not found or unreadable at: {}", path.toAbsolutePath());
            return null;
        }

        if (token == null || token.trim().isEmpty()) {
            return null;
        }

        try {
            // Any failure here, including loading the key, is logged and yields null rather than
            // an exception.
            Claims claims = JwtUtilRsa.parseClaims(JwtUtilRsa.loadPublicKey(), token);
            log.info("License successfully decoded for client: {}", claims.get("client_id"));

            // Jackson fills License properties from the claim entries by name.
            return objectMapper.convertValue(claims, License.class);
        } catch (Exception e) {
            log.warn("Failed to decode license (it may not be generated yet or signature is invalid): {}", e.getMessage());
            return null;
        }
    }

    /**
     * The trusted date is saved only after both checks pass, so a rejected call never moves it; a
     * null license throws at getExpiresAt.
     */
    public void validateLicense(License license) {
        Date now = new Date();
        Date trustedDate = TimeGuard.loadTrustedDate();
        // The saved date is midnight of the last passing day, so setting the clock back to any
        // earlier day fails here; a missing or unreadable date skips the check.
        if (trustedDate != null && now.before(trustedDate)) {
            throw new ActaException("common_license_invalid", "Votre licence est invalide");
        }

        if (license.getExpiresAt().before(now)) {
            throw new ActaException("common_license_expired", "Votre licence est expirée");
        }

        try {
            TimeGuard.saveTrustedDate(now);
        } catch (IOException e) {
            throw new ActaException("common_license_expired", "Failed to persist trusted date");
        }
    }

    /**
     * Uses the same lookup as readLicenseFile and returns whether a file was removed, or false on
     * any exception.
     */
    public boolean deleteLocalLicense() {
        try {
            String fileName = "license.jwt";
            Path path = Path.of("", fileName);

            if (!Files.exists(path)) {
                Path parentPath = Path.of("..", fileName);
                if (Files.exists(parentPath)) {
                    path = parentPath;
                }
            }

            boolean deleted = Files.deleteIfExists(path);
            // Cleared even when no file existed, so the next getOrLoadLicense call loads again.
            license = null;
            log.info("Local license deleted: {}", deleted);
            return deleted;
        } catch (Exception e) {
            log.error("Failed to delete local license: {}", e.getMessage());
            return false;
        }
    }
}
