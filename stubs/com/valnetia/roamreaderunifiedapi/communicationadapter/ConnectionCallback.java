/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Hears the link a communication adapter opens: opened, not opened (with the Landi open status),
 * closed.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiDeviceStatus;

public interface ConnectionCallback {
    void onOpenSuccess();

    void onOpenError(LandiDeviceStatus deviceStatus);

    void onClose(String message);
}
