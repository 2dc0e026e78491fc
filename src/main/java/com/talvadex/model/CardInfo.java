/*
 * Card status holder whose generated constructor takes its four fields in declared order.
 */
package com.talvadex.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CardInfo {
    private boolean inserted;
    private String ATR;
    private String protocol;
    private String ChannelNumber;
}
