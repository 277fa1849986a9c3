/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * The transport below the device managers: opens the link to a reader, sends command bytes and
 * loads firmware and keys.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

public interface CommunicationAdapterInterface {
    void open(DeviceConnectionInfo connectionInfo, ConnectionCallback connectionCallback);

    void cancelOpen();

    void close(String message, ConnectionCallback connectionCallback);

    boolean isConnected();

    CommunicationType getActiveCommunicationType();

    void execute(Command command, String commandHex, int timeout, CommandCallback commandCallback);

    boolean cancelExecute();

    void startCalibration(CalibrationListener listener);

    void stopCalibration();

    void triggerRki(String identifier, DeviceConnectionInfo connectionInfo, CommandCallback commandCallback);

    void updateFirmware(String identifier, DeviceConnectionInfo connectionInfo, CommandCallback commandCallback,
                        ConnectionCallback connectionCallback);

    void cancelFirmwareUpdate();
}
