/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Link to the reader. Over USB the reader takes commands in TLV mode and firmware and keys in
 * HID mode.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CommunicationType {
    Bluetooth, AudioJack, USB_TLV, USB_HID, UNKNOWN;
}
