/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Outcome of a command.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ResponseCode {
    Success, Suspended, Error;
}
