/*
 * Stand-in for the CliSiTefI library's pinpad host side (the part of the library that loads the
 * pinpad drivers of this package and drives them).
 * What a driver read: error, complete (all that was asked for arrived) and the data.
 */
package br.com.jaldazo.sitef.android;

class PinPadDriverReadResult<T> {
    public boolean error;
    public boolean complete;
    public T data;
}
