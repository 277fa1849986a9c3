/*
 * Lets this package refer to the reader library's application identifier type by a short name.
 */
@file:JvmName("ApplicationIdentifierKt")

package com.alnolix.lar.bc.rua

typealias RuaApplicationIdentifier = com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier
