/*
 * Returns the smaller of two Int values; equal inputs return b.
 */
package com.alnolix.lar.bc.controller.helper

object Math {
    fun min(a: Int, b: Int): Int {
        return if (a < b) a else b
    }
}
