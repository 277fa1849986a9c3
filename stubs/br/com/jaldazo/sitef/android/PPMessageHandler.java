/*
 * Stand-in for the CliSiTefI library's pinpad host side (the part of the library that loads the
 * pinpad drivers of this package and drives them).
 * Receives the texts a pinpad library shows the cardholder while a command runs.
 */
package br.com.jaldazo.sitef.android;

interface PPMessageHandler {
    void handleNotifyMessage(String message);
}
