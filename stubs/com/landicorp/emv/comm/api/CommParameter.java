/*
 * Stand-in for the Landi SDK (com.landicorp), which cannot be had.
 * Audio-jack link parameters: the level the jack is driven at.
 */
package com.landicorp.emv.comm.api;

public class CommParameter {
    final int level;

    CommParameter(int level) {
        this.level = level;
    }
}
