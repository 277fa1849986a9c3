/*
 * Carries one pinpad reply: the command code, its text output and an integer result code. Some
 * Pinpad methods return it directly, while others hand it to a PinpadOutputHandler.
 */
package com.alnolix.lar.bc

class PinpadOutput( val command: String?, val result: String, val resultCode: Int) {
  /**
   * Used when a reply has no text output, so result is set to an empty string rather than null.
   */
  constructor(command: String?, resultCode: Int) : this(command, "", resultCode)
  override fun toString(): String{
    return "[command: $command, resultCode: $resultCode, output: $result]"
  }
  
  /**
   * These are three-letter command codes; Pinpad.build checks OPN to see whether an open is still
   * executing.
   */
  companion object {
    const val GCR = "GCR"
    const val DSP = "DSP"
    const val GPN = "GPN"
    const val CNG = "CNG"
    const val GKY = "GKY"
    const val DWK = "DWK"
    const val DEX = "DEX"
    const val RMC = "RMC"
    const val CLO = "CLO"
    const val CKE = "CKE"
    const val ENB = "ENB"
    const val CHP = "CHP"
    const val FNC = "FNC"
    const val GIN = "GIN"
    const val GDU = "GDU"
    const val OPN = "OPN"
    const val TLE = "TLE"
    const val TLI = "TLI"
    const val TLR = "TLR"
    const val GTS = "GTS"
    const val GOC = "GOC"
    const val OL1 = "OL1"
    const val OL2 = "OL2"
    const val OL3 = "OL3"
    const val GEN = "GEN"
  }
}
