/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * EMV transaction commands and card waits on the reader.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransactionManager {
    private final DeviceManager owner;

    TransactionManager(DeviceManager owner) {
        this.owner = owner;
    }

    /** An EMV command: the Command entry names it, the other entries are its data. */
    public void sendCommand(Map<Parameter, Object> params, DeviceResponseHandler handler) {
        Object command = params.get(Parameter.Command);
        Map<Parameter, Object> copy = new LinkedHashMap<>(params);
        owner.post(command instanceof Command ? (Command) command : null, handler, (r, x) -> r.transaction(x, copy));
    }

    public void waitForCardRemoval(int timeout, DeviceResponseHandler handler) {
        owner.post(Command.WaitForCardRemoval, handler, (r, x) -> r.waitForRemoval(x, timeout));
    }

    public void waitForMagneticCardSwipe(DeviceResponseHandler handler) {
        owner.post(Command.WaitForMagneticCardSwipe, handler, (r, x) -> r.waitForSwipe(x));
    }

    /** Cancels the command the reader is waiting on; it answers with an error. */
    public void cancelLastCommand() {
        owner.cancel();
    }
}
