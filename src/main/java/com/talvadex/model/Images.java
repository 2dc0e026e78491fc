/*
 * Groups five image-related FieldValue entries, and Lombok @Data generates their getters, setters,
 * equals, hashCode and toString.
 */
package com.talvadex.model;

import lombok.Data;

/**
 * Class for storing image information
 */
@Data
public class Images {
    private FieldValue OCRPhotoPath;
    private FieldValue faceImage;
    private FieldValue faceImageBase64;
    private FieldValue signatureImage;
    private FieldValue signatureImageBase64;

}
