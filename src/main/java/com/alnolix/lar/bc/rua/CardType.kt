/*
 * Pairs each of three card types with the reader library's matching constant.
 */
package com.alnolix.lar.bc.rua

enum class CardType(val ruaCardType: RuaCardType) {
    ContactEMV(RuaCardType.ContactEMV),
    ContactlessEMV(RuaCardType.ContactlessEMV),
    MagneticStripe(RuaCardType.MagneticStripe);
}
