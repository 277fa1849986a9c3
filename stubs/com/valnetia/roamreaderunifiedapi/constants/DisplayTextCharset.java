/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Character set of text sent to the reader display.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum DisplayTextCharset {
    EMVL1;
}
