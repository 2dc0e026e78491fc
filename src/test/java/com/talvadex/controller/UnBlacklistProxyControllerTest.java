/*
 * Stands up a local JDK HttpServer as the upstream list source and points the application's
 * un.blacklist.url at it before the Spring context starts. One test checks that the proxy endpoint
 * relays body and headers and records the User-Agent the proxy sent. The other swaps the
 * controller's URL for an unreachable one to get a 502, then restores it because the context is
 * shared.
 */
package com.talvadex.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class UnBlacklistProxyControllerTest {

    /**
     * The list is a minimal XML body. The relay test compares it byte for byte with what the proxy
     * returns.
     */
    private static final String list = "<CONSOLIDATED_LIST><INDIVIDUALS/></CONSOLIDATED_LIST>";
    private static HttpServer server;
    /**
     * The field is volatile because the server's handler thread writes it and the test thread
     * reads it afterwards.
     */
    private static volatile String userAgent;

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private UnBlacklistProxyController controller;

    /**
     * DynamicPropertySource runs before the application context is built, so the server must be
     * started here. Port 0 makes the OS choose a free port, which is then read back for the URL.
     */
    @DynamicPropertySource
    static void upstream(DynamicPropertyRegistry registry) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/resources/xml/en/consolidated.xml", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = list.getBytes(StandardCharsets.UTF_8);
            // The exact content length is declared before writing, so the client receives a
            // fixed-length body rather than a chunked one.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        registry.add("un.blacklist.url", () -> "http://127.0.0.1:" + server.getAddress().getPort() + "/resources/xml/en/consolidated.xml");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void relaysTheListWithItsHeaders() throws Exception {
        mockMvc.perform(get("/api/proxy/un-blacklist"))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", Matchers.startsWith("application/xml")))
                .andExpect(header().string("Access-Control-Allow-Origin", "*"))
                .andExpect(content().string(list));
        // The proxy is expected to send this browser-style User-Agent upstream instead of the HTTP
        // client's default.
        assertEquals("Mozilla/5.0 (Windows NT 10.0; Win64; x64)", userAgent);
    }

    @Test
    void unreachableUpstreamGivesBadGateway() throws Exception {
        // The injected URL is saved first so the finally block can put it back. Spring caches the
        // test context, and this controller bean may be reused by other test classes.
        Object url = ReflectionTestUtils.getField(controller, "unBlacklistUrl");
        // Port 1 on loopback is expected to refuse the connection, which the proxy should report
        // as 502 with an XML comment body.
        ReflectionTestUtils.setField(controller, "unBlacklistUrl", "http://127.0.0.1:1/resources/xml/en/consolidated.xml");
        try {
            mockMvc.perform(get("/api/proxy/un-blacklist"))
                    .andExpect(status().isBadGateway())
                    .andExpect(content().string(Matchers.startsWith("<!-- Failed to fetch UN blacklist: ")));
        } finally {
            ReflectionTestUtils.setField(controller, "unBlacklistUrl", url);
        }
    }
}
