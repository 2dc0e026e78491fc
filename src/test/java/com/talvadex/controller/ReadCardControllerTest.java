/*
 * Runs the reader endpoints through MockMvc against real PC/SC readers, with the passport sample
 * kept in the first virtual reader for the whole class. The tests share the static
 * DataConnection.terminalMap, which checkCard needs filled by a prior terminalList call. The
 * second test clears it on purpose, refills it, and then inserts an extra chip in the second
 * reader for a nested block.
 */
package com.talvadex.controller;

import static com.talvadex.VirtualCardProcess.firstReaderPort;
import static com.talvadex.VirtualCardProcess.secondReaderPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talvadex.VirtualCardProcess;
import com.talvadex.service.DataConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ReadCardControllerTest {

    /**
     * The field must be static so that JUnit runs the extension's beforeAll and afterAll around
     * the whole class.
     */
    @RegisterExtension
    static VirtualCardProcess.Inserted passportChip = new VirtualCardProcess.Inserted("passport", firstReaderPort);

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private DataConnection dataConnection;

    @Test
    void terminalListShowsBothReadersAndWhereTheChipIs() throws Exception {
        // Both readers are expected in the list with ids starting at 1. Only the first has a card,
        // and it is reported with type "contact".
        mockMvc.perform(get("/rest/id/terminalList"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].id").value(1))
                .andExpect(jsonPath("$[0].name").value("Virtual PCD 00 00"))
                .andExpect(jsonPath("$[0].type").value("contact"))
                .andExpect(jsonPath("$[0].hasCard").value(true))
                .andExpect(jsonPath("$[1].id").value(2))
                .andExpect(jsonPath("$[1].hasCard").value(false));
    }

    @Test
    void checkCardNeedsTheListThenReachesEachReader() throws Exception {
        // Emptying the shared static map reproduces the state before any terminal list. The
        // expected error code includes its trailing space exactly as the endpoint returns it.
        DataConnection.terminalMap.clear();
        mockMvc.perform(get("/rest/id/checkCard").param("terminalId", "1"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.error").value("read_terminal_list_first "));

        // Listing the terminals fills the map again, after which the same checkCard call succeeds.
        mockMvc.perform(get("/rest/id/terminalList")).andExpect(status().isOk());
        mockMvc.perform(get("/rest/id/checkCard").param("terminalId", "1"))
                .andExpect(jsonPath("$.inserted").value(true))
                .andExpect(jsonPath("$.atr").value("3B80800101"))
                .andExpect(jsonPath("$.protocol").value("T=1"));
        // Id 0 is also answered as inserted, and selectTerminal(0) resolves to the first reader,
        // so ids 0 and 1 reach the same reader.
        mockMvc.perform(get("/rest/id/checkCard").param("terminalId", "0"))
                .andExpect(jsonPath("$.inserted").value(true));
        assertEquals("Virtual PCD 00 00", dataConnection.selectTerminal(0).getName());

        // try-with-resources keeps the edl sample in the second reader only for this block. Its
        // close waits for removal, so the chip is gone before the next test.
        try (VirtualCardProcess edlChip = VirtualCardProcess.start("edl", secondReaderPort)) {
            mockMvc.perform(get("/rest/id/checkCard").param("terminalId", "2"))
                    .andExpect(jsonPath("$.inserted").value(true));
            assertEquals("Virtual PCD 00 01", dataConnection.selectTerminal(2).getName());
        }
    }
}
