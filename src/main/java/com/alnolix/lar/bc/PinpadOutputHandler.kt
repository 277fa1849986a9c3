/*
 * Receives the PinpadOutput reported by the Pinpad methods that take a handler.
 */
package com.alnolix.lar.bc

interface PinpadOutputHandler {
  
  fun onPinpadResult(output: PinpadOutput)
}
