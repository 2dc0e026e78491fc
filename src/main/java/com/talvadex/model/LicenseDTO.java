/*
 * Reads the same license JSON shape as License but without device_id, and Lombok generates only
 * getters and setters here, with no equals, hashCode or toString.
 */
package com.talvadex.model;

import com.talvadex.utils.CustomDateDeserializer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LicenseDTO {

    @JsonProperty("license_id")
    private String licenseId;

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("issued_at")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private Date issuedAt;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonProperty("expires_at")
    private Date expiresAt;
    /**
     * Jackson binds this by field name, from the key "features".
     */
    private Map<String, Boolean> features;

}
