/*
 * Stand-in for the CliSiTefI library's pinpad host side (the part of the library that loads the
 * pinpad drivers of this package and drives them).
 * What a driver offers: its ABECS support level, and whether it runs each command in a library
 * (rather than passing the bytes to a device).
 */
package br.com.jaldazo.sitef.android;

class PinPadDriverFeatures {
    final AbecsSupportLevel abecsSupportLevel;
    final boolean biblioteca;

    PinPadDriverFeatures(AbecsSupportLevel abecsSupportLevel, boolean biblioteca) {
        this.abecsSupportLevel = abecsSupportLevel;
        this.biblioteca = biblioteca;
    }
}
