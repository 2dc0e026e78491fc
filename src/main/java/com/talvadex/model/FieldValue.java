/*
 * Pairs a value with its source; Lombok skips generating the two setters written here by hand.
 */
package com.talvadex.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class FieldValue {
    private String value;
    private String source;

    public void setValue(String value){
        this.value = value;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
