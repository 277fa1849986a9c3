/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Language of the reader prompts.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum LanguageCode {
    PORTUGUESE, ENGLISH;
}
