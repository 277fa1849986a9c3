/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Hears one command sent through a communication adapter.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

public interface CommandCallback {
    void onCommandSent(Command command, String commandHex);

    void onProgress(Command command, ProgressMessage message, String additionalMessage);

    void onSuccess(Command command, byte[] data);

    void onError(Command command, ErrorCode errorCode, String message, byte[] data);

    void onSuspended(Command command);

    void onCommandTimeout(Command command, String message);
}
