package platform.com.ingenico.lar.bc.core

/**
 * The result codes PinpadProvider returns are the ones Pinpad's companion declares.
 */
typealias Errors = com.alnolix.lar.bc.Pinpad.Companion
