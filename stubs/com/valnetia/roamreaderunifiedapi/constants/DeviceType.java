/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Reader models.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum DeviceType {
    G4x, RP350x, RP750x, UNKNOWN, RP450c, MOBY3000, RP45BT, MOBY8500, RP45USB, MOBY5500, MOBY6500;
}
