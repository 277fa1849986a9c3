/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Which checksum the reader reports: of its configuration, or of its firmware files.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum FirmwareChecksumType {
    DynamicConfiguration, StaticSoftware;
}
