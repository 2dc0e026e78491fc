package com.talvadex;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ActaApplicationTests {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void readWithoutLicenceIsRefused() throws Exception {
        mockMvc.perform(get("/rest/id/read").param("documentNumber", "X").param("dateOfBirth", "900101").param("dateOfExpiry", "300101"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.error").value("common_license_not_found"));
    }
}
