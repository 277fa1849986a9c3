/*
 * Predicate that is true for every card type except contactless EMV.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.rua.CardType

internal class NotContactlessCheck(private val cardType: CardType) : () -> Boolean {
    override fun invoke() = cardType != CardType.ContactlessEMV
}
