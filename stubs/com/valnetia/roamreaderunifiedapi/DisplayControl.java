/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * The reader display.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

public class DisplayControl {
    private final DeviceManager owner;

    DisplayControl(DeviceManager owner) {
        this.owner = owner;
    }

    /** Shows text given in hex in the charset. */
    public void writeText(int lines, int column, DisplayTextCharset charset, String hexText, DeviceResponseHandler handler) {
        owner.post(Command.DisplayText, handler, (r, x) -> r.writeText(x, hexText));
    }

    public void clearDisplay(DeviceResponseHandler handler) {
        owner.post(Command.DisplayText, handler, (r, x) -> r.writeText(x, ""));
    }

    public void enableBackLight(boolean on, DeviceResponseHandler handler) {
        owner.post(Command.DisplayControl, handler, (r, x) -> r.configure(x, "backlight=" + on));
    }
}
