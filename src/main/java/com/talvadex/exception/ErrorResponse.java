/*
 * Lombok data holder for error bodies: message, error code, status text and an optional per-field
 * map.
 */
package com.talvadex.exception;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ErrorResponse {
    String messages;
    String error;
    String status;
    Map<String,String> collect;
}
