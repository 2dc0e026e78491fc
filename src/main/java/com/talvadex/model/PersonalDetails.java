/*
 * Bundles a person's basic, additional, document, image and category data into one bean; Lombok's
 * @Data generates its accessors, equals, hashCode and toString.
 */
package com.talvadex.model;

import java.util.List;

import lombok.Data;

@Data
public class PersonalDetails {
    private BasicDetails basicDetails;
    private AdditionalDetails additionalDetails;
    private AdditionalDocumentDetails additionalDocumentDetails;
    private Images images;
    private List<CategoryDto> categories;
}
