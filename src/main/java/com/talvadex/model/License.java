/*
 * Binds a license JSON object to a Lombok @Data bean, with snake_case keys mapped through
 * @JsonProperty and both timestamps parsed by CustomDateDeserializer.
 */
package com.talvadex.model;

import com.talvadex.utils.CustomDateDeserializer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
public class License {

    @JsonProperty("license_id")
    private String licenseId;

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("device_id")
    private String deviceId;

    @JsonProperty("issued_at")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private Date issuedAt;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonProperty("expires_at")
    private Date expiresAt;
    private Map<String, Boolean> features;

}
