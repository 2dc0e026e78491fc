/*
 * Carries a code, two validity strings and restrictions, created through Lombok's builder or
 * either generated constructor.
 */
package com.talvadex.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CategoryDto {
    private String code;
    private String validFrom;
    private String validTo;
    private String restrictions;
}
