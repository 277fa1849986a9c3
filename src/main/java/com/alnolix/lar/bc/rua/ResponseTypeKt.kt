/*
 * Gives the reader library's response type a short local name.
 */
package com.alnolix.lar.bc.rua

typealias RuaResponseType = com.valnetia.roamreaderunifiedapi.constants.ResponseType
