/*
 * Plain bean holding a terminal's id, name, type and card flag.
 */
package com.talvadex.model;

import lombok.Data;

@Data
public class TerminalDto {
    private int id;
    private String name;
    private String type;
    /**
     * Lombok names the getter for this boolean field isHasCard.
     */
    private boolean hasCard;
}
