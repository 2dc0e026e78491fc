/*
 * Relays the UN sanctions consolidated XML list through this server with a single outbound GET.
 * The upstream body is returned as application/xml with a wildcard CORS header, so browser pages
 * on other origins can read it. The source address comes from the un.blacklist.url property, with
 * a built-in default. Any failure, including an upstream error status, becomes a 502 response
 * whose body is an XML comment holding the error text.
 */
package com.talvadex.controller;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RestController
@RequestMapping("/api/proxy")
public class UnBlacklistProxyController {

    @Value("${un.blacklist.url:https://scsanctions.un.org/resources/xml/en/consolidated.xml}")
    private String unBlacklistUrl;
    /**
     * One RestTemplate is built here rather than injected, and it is shared by all requests to
     * this controller.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @GetMapping("/un-blacklist")
    public ResponseEntity<String> getUnBlacklist() {
        log.info("Proxying UN Sanctions consolidated XML...");
        try {
            HttpHeaders headers = new HttpHeaders();
            // Sends a browser-style User-Agent in place of the HTTP client's default one.
            headers.set("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
            HttpEntity<String> entity = new HttpEntity<>(headers);

            ResponseEntity<String> response = restTemplate.exchange(
                    unBlacklistUrl,
                    HttpMethod.GET,
                    entity,
                    String.class);

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(MediaType.APPLICATION_XML);
            responseHeaders.set("Access-Control-Allow-Origin", "*");

            // Only the upstream body is forwarded; its status and headers are replaced. With
            // RestTemplate's default error handling, a 4xx or 5xx upstream reply throws and lands
            // in the catch below.
            return ResponseEntity.ok().headers(responseHeaders).body(response.getBody());
        } catch (Exception e) {
            log.error("Failed to fetch UN blacklist: {}", e.getMessage());
            // The exception message is placed inside the comment, so the body stays an XML
            // comment.
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body("<!-- Failed to fetch UN blacklist: " + e.getMessage() + " -->");
        }
    }
}
