/*
 * Holds a set of document fields, each stored as a FieldValue that pairs a string value with its
 * source; Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.talvadex.model;

import lombok.Data;

@Data
public class BasicDetails {
    private FieldValue documentNumber;
    private FieldValue dateOfBirth;
    private FieldValue dateOfExpiry;

    private FieldValue documentClassCode;
    private FieldValue issuingStateCode;
    private FieldValue surname;
    private FieldValue name;
    private FieldValue gender;

    private FieldValue fullName;
    private FieldValue nationalityCode;

    /**
     * Lombok keeps the capital letters here, so the generated accessors are getMRZType and
     * setMRZType.
     */
    private FieldValue MRZType;
    private FieldValue finalCheckDigit;
    private FieldValue dobCheckDigit;
    private FieldValue doeCheckDigit;
    private FieldValue snCheckDigit;
    private FieldValue optionalDataTwo;

    private FieldValue documentType;
    private FieldValue nationality;
    private FieldValue issuingState;
    private FieldValue mrzString;
}
