/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Link to the reader.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CommunicationType {
    Bluetooth;
}
