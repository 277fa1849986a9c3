/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Kind of data a transaction response carries.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ResponseType {
    CONTACT_AMOUNT_DOL, CONTACTLESS_AMOUNT_DOL, CONTACT_RESPONSE_DOL,
    CONTACT_QUICK_CHIP_RESPONSE_DOL, CONTACTLESS_RESPONSE_DOL, CONTACT_ONLINE_DOL,
    CONTACTLESS_ONLINE_DOL, LIST_OF_AIDS, MAGNETIC_CARD_DATA, UNKNOWN;
}
