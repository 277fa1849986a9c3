/*
 * Gives the reader library's progress constants a short local name for the wrapper enum.
 */
package com.alnolix.lar.bc.rua

typealias RuaProgressMessage = com.valnetia.roamreaderunifiedapi.constants.ProgressMessage
