/*
 * Wraps a single PersonalDetails as the one top-level property of the outermost object.
 */
package com.talvadex.model;

import lombok.Data;

@Data
public class RootData {
    private PersonalDetails personalDetails;
}
