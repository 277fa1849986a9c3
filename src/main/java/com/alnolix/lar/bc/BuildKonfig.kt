/*
 * Holds the library version string that Config reports as bcLibVersion.
 */
package com.alnolix.lar.bc

internal object BuildKonfig {
  val version: String = "4.14"
}
