/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * A payment card a test hands to the stand-in reader: a magnetic stripe always, and an EMV chip
 * (contact, and contactless if asked) once it has applications.
 */
package com.valnetia.roamreaderunifiedapi.device;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class Card {
    /** How the cardholder is verified: enciphered PIN online, plain PIN offline, signature, none. */
    public enum Cvm { ONLINE_PIN, OFFLINE_PIN, SIGNATURE, NO_CVM }

    public final String pan;
    /** YYMMDD */
    public final String expiry;
    public final String holderName;
    public final String serviceCode;
    public final List<App> apps = new ArrayList<>();
    String panSequence = "01";
    String countryCode = "076";
    String currencyCode = "986";
    String caKeyIndex = "01";
    boolean contactless;
    Cvm cvm = Cvm.SIGNATURE;
    String pin;
    int pinTries = 3;
    int atc;
    /** The card's own key, from which its cryptograms are computed. */
    final byte[] key = new byte[16];

    public Card(String pan, String expiry, String holderName, String serviceCode) {
        this.pan = pan;
        this.expiry = expiry;
        this.holderName = holderName;
        this.serviceCode = serviceCode;
        new SecureRandom().nextBytes(key);
    }

    /** Adds an EMV application to the chip. */
    public Card app(String aid, String label, String priority) {
        apps.add(new App(aid, label, priority));
        return this;
    }

    public Card contactless() {
        contactless = true;
        return this;
    }

    public Card pin(String pin, Cvm cvm) {
        this.pin = pin;
        this.cvm = cvm;
        return this;
    }

    /** Index of the certification authority key that certifies the issuer of this card. */
    public Card caKeyIndex(String index) {
        this.caKeyIndex = index;
        return this;
    }

    public Card issuerCountry(String numericCode) {
        this.countryCode = numericCode;
        return this;
    }

    public boolean hasChip() {
        return !apps.isEmpty();
    }

    public String track1() {
        return "%B" + pan + "^" + holderName + "^" + expiry.substring(0, 4) + serviceCode + "0000000000?";
    }

    public String track2() {
        return ";" + pan + "=" + expiry.substring(0, 4) + serviceCode + "00000000?";
    }

    /** Track 2 equivalent data (tag 57) in hex: PAN, separator D, expiry, service code, F pad. */
    public String track2Equivalent() {
        String t = pan + "D" + expiry.substring(0, 4) + serviceCode + "00000000";
        return t.length() % 2 == 0 ? t : t + "F";
    }

    /** PAN as tag 5A holds it: BCD, padded with F. */
    public String panBcd() {
        return pan.length() % 2 == 0 ? pan : pan + "F";
    }

    public static class App {
        public final String aid;
        public final String label;
        public final String priority;

        App(String aid, String label, String priority) {
            this.aid = aid;
            this.label = label;
            this.priority = priority;
        }
    }
}
