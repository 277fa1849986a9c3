/*
 * Gives the reader library's public key type a short local name.
 */
package com.alnolix.lar.bc.rua

typealias RuaPK = com.valnetia.roamreaderunifiedapi.data.PublicKey
