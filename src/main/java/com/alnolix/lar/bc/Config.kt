/*
 * Reports three version strings, each read again on every access; toString joins them as
 * bcLibVersion : RUAVersion : specVersion.
 */
package com.alnolix.lar.bc

object Config {
  val bcLibVersion: String
    get() = BuildKonfig.version
  val RUAVersion: String
    get() = RoamReaderUnifiedAPIMultiplatform().apiVersion
  val specVersion: String
    get() = "1.08"

  override fun toString() = "$bcLibVersion : $RUAVersion : $specVersion"
}
