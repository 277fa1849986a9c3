/*
 * Gives the reader library's card type a short name for the CardType enum.
 */
@file:JvmName("CardTypeKt")

package com.alnolix.lar.bc.rua

typealias RuaCardType = com.valnetia.roamreaderunifiedapi.constants.CardType
