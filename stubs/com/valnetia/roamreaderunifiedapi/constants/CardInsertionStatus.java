/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * State of the chip card slot.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CardInsertionStatus {
    FullyRemoved, FullyInserted, Unknown;
}
