/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * A Landi reader's answer to a command: data, then a two-byte status: 9000 success, E0nn an
 * error whose place in ErrorCode is nn (hex).
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import java.util.Arrays;

public class LandiResponse {
    private static final int SUCCESS = 0x9000;
    private static final int ERROR = 0xE000;
    private final byte[] data;
    private final int status;

    /** Throws IllegalArgumentException for an answer too short to hold a status, or an unknown status. */
    public LandiResponse(byte[] answer) {
        if (answer == null || answer.length < 2) throw new IllegalArgumentException("empty response");
        status = (answer[answer.length - 2] & 0xFF) << 8 | answer[answer.length - 1] & 0xFF;
        if (status != SUCCESS && (status & 0xFF00) != ERROR)
            throw new IllegalArgumentException("unknown status " + getResponseCode());
        data = Arrays.copyOf(answer, answer.length - 2);
    }

    public ResponseCode responseCode() {
        return status == SUCCESS ? ResponseCode.Success : ResponseCode.Error;
    }

    /** The error of an Error answer; null for a success. */
    public ErrorCode getErrorCode() {
        if (status == SUCCESS) return null;
        int n = status & 0xFF;
        return n < ErrorCode.values().length ? ErrorCode.values()[n] : ErrorCode.UnknownError;
    }

    public String getResponseCode() {
        return String.format("%04X", status);
    }

    public byte[] getDataBytes() {
        return data;
    }

    public String getData() {
        return ByteUtils.byteArray2HexString(data);
    }
}
