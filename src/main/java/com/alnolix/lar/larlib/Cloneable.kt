/*
 * Declares a clone method that ByteBuffer overrides to return a copy.
 */
package com.alnolix.lar.larlib

interface Cloneable {
    fun clone(): Any
}
