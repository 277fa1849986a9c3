/*
 * Gives the reader library's card insertion status a short name for the wrapper enum.
 */
@file:JvmName("CardInsertionStatusKt")

package com.alnolix.lar.bc.rua

typealias RuaCardInsertionStatus = com.valnetia.roamreaderunifiedapi.constants.CardInsertionStatus
