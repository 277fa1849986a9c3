/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Choosing the reader (activateDevice) and its configuration, status and raw commands.
 */
package com.valnetia.roamreaderunifiedapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigurationManager {
    private final DeviceManager owner;
    private final DisplayControl displayControl;
    private final KeyPadControl keypadControl;

    ConfigurationManager(DeviceManager owner) {
        this.owner = owner;
        this.displayControl = new DisplayControl(owner);
        this.keypadControl = new KeyPadControl(owner);
    }

    public DisplayControl getDisplayControl() {
        return displayControl;
    }

    public KeyPadControl getKeypadControl() {
        return keypadControl;
    }

    /** Chooses the reader to connect to: a Bluetooth device of this model bonded to the phone. */
    public boolean activateDevice(Device device) {
        if (device == null || device.getCommunicationType() != CommunicationType.Bluetooth
                || device.getDeviceType() != owner.getType()) return false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        try {
            for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                if (bonded.getAddress().equalsIgnoreCase(device.getAddress())) {
                    owner.activate(device);
                    return true;
                }
            }
        } catch (SecurityException e) {
            return false;
        }
        return false;
    }

    public void readVersion(DeviceResponseHandler handler) {
        owner.post(Command.ReadVersion, handler, (r, x) -> r.readVersion(x));
    }

    public void getDeviceCapabilities(DeviceResponseHandler handler) {
        owner.post(Command.ReadCapabilities, handler, (r, x) -> r.capabilities(x));
    }

    public void configureBeep(boolean a, boolean b, boolean c, DeviceResponseHandler handler) {
        owner.post(Command.ConfigureBeep, handler, (r, x) -> r.configure(x, "beep=" + a + "," + b + "," + c));
    }

    /** A raw reader command in hex: FF, instruction, P1, P2, length, data, 00. */
    public void sendRawcommand(String command, DeviceResponseHandler handler) {
        owner.post(Command.RawCommand, handler, (r, x) -> r.raw(x, command));
    }

    public void getCardInsertionStatus(DeviceResponseHandler handler) {
        owner.post(Command.CardInsertionStatus, handler, (r, x) -> r.insertionStatus(x));
    }

    public void getCardPresenceInRFFieldStatus(DeviceResponseHandler handler) {
        owner.post(Command.CardPresenceInRFFieldStatus, handler, (r, x) -> r.fieldStatus(x));
    }

    public void loadSessionKey(int keyLength, String sessionKeyLocator, String masterKeyLocator, String encryptedKey,
                               String checkValue, String id, DeviceResponseHandler handler) {
        owner.post(Command.LoadSessionKey, handler,
                (r, x) -> r.loadSessionKey(x, sessionKeyLocator, masterKeyLocator, encryptedKey, checkValue));
    }

    public void retrieveKSN(DeviceResponseHandler handler) {
        owner.post(Command.RetrieveKSN, handler, (r, x) -> r.ksn(x));
    }

    public void readKeyMappingInfo(DeviceResponseHandler handler) {
        owner.post(Command.ReadKeyMappingInfo, handler, (r, x) -> r.keyMapping(x));
    }

    public void getFirmwareChecksumInfo(FirmwareChecksumType type, DeviceResponseHandler handler) {
        owner.post(Command.GetFirmwareChecksumInfo, handler, (r, x) -> r.checksum(x, type));
    }

    public void readCertificateFilesVersion(DeviceResponseHandler handler) {
        owner.post(Command.ReadCertificateFilesVersion, handler, (r, x) -> r.certificateFilesVersion(x));
    }

    public void clearAIDSList(DeviceResponseHandler handler) {
        owner.post(Command.ClearAIDsList, handler, (r, x) -> r.clearAids(x));
    }

    public void clearPublicKeys(DeviceResponseHandler handler) {
        owner.post(Command.ClearPublicKeys, handler, (r, x) -> r.clearPublicKeys(x));
    }

    public void submitAIDWithTLVDataList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
        Set<ApplicationIdentifier> copy = new HashSet<>(aids);
        owner.post(Command.SubmitAIDsWithTLVDataList, handler, (r, x) -> r.submitAids(x, copy, false));
    }

    public void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
        Set<ApplicationIdentifier> copy = new HashSet<>(aids);
        owner.post(Command.SubmitContactlessAIDsList, handler, (r, x) -> r.submitAids(x, copy, true));
    }

    public void submitPublicKey(PublicKey key, DeviceResponseHandler handler) {
        owner.post(Command.SubmitPublicKey, handler, (r, x) -> r.submitPublicKey(x, key));
    }

    public void setAmountDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        owner.post(Command.ConfigureAmountDOLData, handler, (r, x) -> r.setDol(x, dol));
    }

    public void setOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        owner.post(Command.ConfigureOnlineDOLData, handler, (r, x) -> r.setDol(x, dol));
    }

    public void setResponseDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        owner.post(Command.ConfigureResponseDOLData, handler, (r, x) -> r.setDol(x, dol));
    }

    public void setContactlessOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        owner.post(Command.ConfigureContactlessOnlineDOLData, handler, (r, x) -> r.setDol(x, dol));
    }

    public void setContactlessResponseDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        owner.post(Command.ConfigureContactlessResponseDOLData, handler, (r, x) -> r.setDol(x, dol));
    }

    public void setUserInterfaceOptions(int options, LanguageCode language, int a, int b, DeviceResponseHandler handler) {
        owner.post(Command.ConfigureUserInterfaceOptions, handler,
                (r, x) -> r.configure(x, options + "," + language + "," + a + "," + b));
    }

    public void configureContactlessTransactionOptions(boolean o1, boolean o2, boolean o3, boolean o4, boolean o5,
                                                       boolean o6, boolean o7, boolean o8, boolean o9, boolean o10,
                                                       boolean o11, int timeout, DeviceResponseHandler handler) {
        String setting = o1 + "," + o2 + "," + o3 + "," + o4 + "," + o5 + "," + o6 + "," + o7 + "," + o8 + ","
                + o9 + "," + o10 + "," + o11 + "," + timeout;
        owner.post(Command.ConfigureContactlessTransaction, handler, (r, x) -> r.configure(x, setting));
    }
}
