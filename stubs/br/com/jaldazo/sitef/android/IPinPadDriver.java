/*
 * Stand-in for the CliSiTefI library's pinpad host side (the part of the library that loads the
 * pinpad drivers of this package and drives them).
 * A pinpad driver as the library uses it: an ABECS byte stream (write a frame, then read the
 * control byte, the SYN and the reply frame).
 */
package br.com.jaldazo.sitef.android;

interface IPinPadDriver {
    PinPadDriverFeatures getFeatures();

    boolean start();

    void terminate();

    void flush();

    int write(byte[] data);

    PinPadDriverReadResult<Byte> readCtrl(int timeout);

    PinPadDriverReadResult<Byte> readSyn(int timeout);

    PinPadDriverReadResult<byte[]> readData(int timeout);

    String getCurrentBcVersion();

    void setCurrentBcVersion(String currentBcVersion);
}
