/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * The reader keypad: key capture and PIN prompts.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

public class KeyPadControl {
    public enum PIN_TYPE { MASTER_SESSION_PIN, TDES_BLOCK_PIN }

    private final DeviceManager owner;
    private PIN_TYPE pinType = PIN_TYPE.MASTER_SESSION_PIN;

    KeyPadControl(DeviceManager owner) {
        this.owner = owner;
    }

    /** Waits up to timeout ms for one key; the response names it ("Enter Key", "Cancel Key"...). */
    public void captureKeyPress(int timeout, DeviceResponseHandler handler) {
        owner.post(Command.CaptureKeyPress, handler, (r, x) -> r.captureKey(x, timeout));
    }

    public void setPinType(PIN_TYPE type) {
        pinType = type;
    }

    public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode language, String blockFormat, String keyLocator,
                                                          String last4Digits, boolean clearOnlyLastDigit,
                                                          int interDigitTimeout, DeviceResponseHandler handler) {
        owner.post(Command.KeyPadControl, handler, (r, x) -> r.promptPin(x, keyLocator));
    }

    public void promptPinTDESBlockWithEncryptedPAN(LanguageCode language, String blockFormat, String keyLocator,
                                                   String last4Digits, String macData, boolean clearOnlyLastDigit,
                                                   int interDigitTimeout, DeviceResponseHandler handler) {
        owner.post(Command.KeyPadControl, handler, (r, x) -> r.promptPin(x, keyLocator));
    }
}
