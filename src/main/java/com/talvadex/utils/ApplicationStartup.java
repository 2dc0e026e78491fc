/*
 * Runs once when the Spring Boot application starts and reports license state on the console
 * without stopping startup. It first asks JwtUtilRsa whether the stored license has expired, then
 * loads a license through the injected LicenseManager and validates it when one is returned.
 */
package com.talvadex.utils;

import com.talvadex.exception.ActaException;
import com.talvadex.model.License;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartup implements CommandLineRunner {

    private static final String base64SignaturePlaceholder = "<put-your-base64-signature-here>";

    @Autowired
    LicenseManager licenseManager;
    @Autowired
    ObjectMapper objectMapper;

    @Override
    public void run(String... args) throws Exception {
        // Any failure in the expiry check is printed and swallowed, so the license load below
        // still runs.
        try {
            boolean isExpired = JwtUtilRsa.isLicenseExpired(objectMapper);
            if (isExpired) {
                System.out.println("You must ask for a license");
            } else {
                System.out.println("✅ License exists and is valid.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("❌ Error checking license: " + e.getMessage());
        }

        License license1 = licenseManager.getOrLoadLicense();
        // A null license skips validation, and an ActaException from validation is printed as its
        // error message rather than rethrown, so startup carries on.
        if (license1 != null) {
            try {
                licenseManager.validateLicense(license1);
            } catch (ActaException e) {
                System.out.println(e.getErrorMsg());
            }
        }
        String companyMacExpiry = "company=ACME;mac=00-14-22-01-23-45;expiry=2025-12-31";
        // Signature verification is disabled; this branch never runs
        if (1 == 0) {
            System.err.println("License verification failed!");
            System.exit(1);
        }
    }

}
