/*
 * Holds extra details as FieldValue entries, each bound from JSON by Jackson. Lombok's @Data
 * generates getters, setters, equals, hashCode and toString. Jackson maps most fields under their
 * Java names.
 */
package com.talvadex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class AdditionalDetails {

    private FieldValue personalNumber;
    private FieldValue placeOfBirth;
    private FieldValue otherNames;
    private FieldValue permanentAddress;
    private FieldValue fullDateOfBirth;
    private FieldValue nameOfHolder;
    private FieldValue telephoneNumber;
    private FieldValue email;
    private FieldValue fatherName;
    private FieldValue profession;
    private FieldValue address;
    private FieldValue communeCode;
    private FieldValue maritalStatus;
    private FieldValue maritalStatusArabic;
    private FieldValue bloodGroup;
    private FieldValue genderArabic;
    /**
     * These three fields are bound to snake_case JSON keys rather than their Java names, so an
     * input key "address_ar" fills addressAr.
     */
    @JsonProperty("address_ar")
    private FieldValue addressAr;
    @JsonProperty("civil_status_fr")
    private FieldValue civilStatusFr;
    @JsonProperty("civil_status_ar")
    private FieldValue civilStatusAr;

    /**
     * Lombok skips generating a setter that is already written, so these hand-written setters
     * replace the generated ones; each repeats its field's JSON name.
     */
    @JsonProperty("address_ar")
    public void setAddressAr(FieldValue addressAr) {
        this.addressAr = addressAr;
    }

    @JsonProperty("civil_status_fr")
    public void setCivilStatusFr(FieldValue civilStatusFr) {
        this.civilStatusFr = civilStatusFr;
    }

    @JsonProperty("civil_status_ar")
    public void setCivilStatusAr(FieldValue civilStatusAr) {
        this.civilStatusAr = civilStatusAr;
    }
}
