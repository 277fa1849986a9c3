/*
 * Stand-in for the CliSiTefI library's pinpad host side (the part of the library that loads the
 * pinpad drivers of this package and drives them).
 */
package br.com.jaldazo.sitef.android;

enum AbecsSupportLevel {
    ABECS_SUPPORT_0_NONE,
    ABECS_SUPPORT_2_ENCRYPTED
}
