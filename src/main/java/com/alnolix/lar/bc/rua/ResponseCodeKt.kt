/*
 * Gives the reader library's response code type a short local name.
 */
package com.alnolix.lar.bc.rua

typealias RuaResponseCode = com.valnetia.roamreaderunifiedapi.constants.ResponseCode
