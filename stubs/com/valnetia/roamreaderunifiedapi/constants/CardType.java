/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * How the card was read.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CardType {
    ContactEMV, ContactlessEMV, MagneticStripe;
}
