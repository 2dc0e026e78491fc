package com.talvadex.utils;

import com.talvadex.model.LicenseDTO;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Licence token helpers: the maker's RSA public key, token verification, the machine id a licence
 * is bound to, and the refresh from the licence server.
 */
public class JwtUtilRsa {

    /**
     * Classpath resource holding the maker's public key (PEM or Base64 X.509). It is not part of
     * this repository, so every licence is refused until the maker's build adds it.
     */
    private static final String publicKeyResource = "license-public-key.pem";
    /**
     * Read from the working directory or its parent, but always written to the working directory.
     */
    private static final String licenseFile = "license.jwt";
    /**
     * System property with the licence server's address.
     */
    public static final String licenseServerProperty = "license.server.url";

    public static PublicKey loadPublicKey() throws Exception {
        try (InputStream is = JwtUtilRsa.class.getClassLoader().getResourceAsStream(publicKeyResource)) {
            if (is == null) {
                throw new IllegalStateException("Licence public key not found: classpath resource " + publicKeyResource + " is missing");
            }
            // Strips PEM armour lines and all whitespace, so a bare Base64 key also loads; the
            // decoded bytes must be an RSA X.509 SubjectPublicKeyInfo.
            String pem = new String(is.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    public static Claims parseClaims(PublicKey key, String token) {
        // The trim lets a trailing newline in license.jwt pass; JJWT throws on a bad signature and
        // also when an exp claim has passed.
        return Jwts.parser().verifyWith(key).build().parseSignedClaims(token.trim()).getPayload();
    }

    /**
     * True when there is no licence token or its expiry date has passed; throws when the token
     * cannot be verified.
     */
    public static boolean isLicenseExpired(ObjectMapper objectMapper) throws Exception {
        Path path = licensePath();
        if (!Files.exists(path)) {
            return true;
        }
        String token = Files.readString(path);
        // An empty or whitespace-only file counts as no licence.
        if (token.trim().isEmpty()) {
            return true;
        }
        Claims claims = parseClaims(loadPublicKey(), token);
        LicenseDTO licenseDTO = objectMapper.convertValue(claims, LicenseDTO.class);
        // A licence without expiresAt is treated as expired.
        return licenseDTO.getExpiresAt() == null || licenseDTO.getExpiresAt().before(new Date());
    }

    /**
     * SHA-256 of this machine's sorted network hardware addresses, as hex.
     */
    public static String getMachineId() {
        try {
            List<String> addresses = new ArrayList<>();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Loopback interfaces and those without a hardware address are skipped; any other
                // adapter counts, so adding or removing one changes the id.
                if (mac != null && mac.length > 0 && !ni.isLoopback()) {
                    addresses.add(toHex(mac));
                }
            }
            // Sorting makes the id independent of the order in which interfaces are listed.
            Collections.sort(addresses);
            // Joined with commas, e.g. "001122334455,aabbccddeeff", then hashed to 64 hex
            // characters.
            return toHex(MessageDigest.getInstance("SHA-256").digest(String.join(",", addresses).getBytes(StandardCharsets.UTF_8)));
        } catch (SocketException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot compute machine id: " + e.getMessage(), e);
        }
    }

    /**
     * Asks the licence server for a fresh token for the client and stores it as license.jwt.
     */
    public static String fetchLicense(String clientId) throws Exception {
        String serverUrl = System.getProperty(licenseServerProperty);
        if (serverUrl == null || serverUrl.isBlank()) {
            throw new IllegalStateException("No licence server configured (system property " + licenseServerProperty + ")");
        }
        // The URL is used as given with "?client_id=" appended; the client id is URL-encoded in
        // UTF-8.
        HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl + "?client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)))
                .GET().build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // A non-200 status or a blank body throws before anything is written, leaving license.jwt
        // as it was.
        if (response.statusCode() != 200 || response.body() == null || response.body().isBlank()) {
            throw new IOException("Licence server answered HTTP " + response.statusCode());
        }
        String token = response.body().trim();
        // Overwrites license.jwt in the working directory, even when the old token was read from
        // the parent.
        Files.writeString(Path.of(licenseFile), token);
        return token;
    }

    /**
     * license.jwt in the working directory, else in the parent directory.
     */
    private static Path licensePath() {
        Path path = Path.of("", licenseFile);
        if (!Files.exists(path) && Files.exists(Path.of("..", licenseFile))) {
            return Path.of("..", licenseFile);
        }
        return path;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two lowercase hex digits; negative bytes print unsigned, e.g. -1 as
            // ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
