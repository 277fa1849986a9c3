/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Which checksum the reader reports.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum FirmwareChecksumType {
    DynamicConfiguration;
}
