/*
 * Mirrors the reader library's response types, with each constant holding the library value of the
 * same name in ruaResponseType.
 */
package com.alnolix.lar.bc.rua

enum class ResponseType (val ruaResponseType: RuaResponseType)
{
    CONTACT_AMOUNT_DOL(RuaResponseType.CONTACT_AMOUNT_DOL),
    CONTACTLESS_AMOUNT_DOL(RuaResponseType.CONTACTLESS_AMOUNT_DOL),
    CONTACT_RESPONSE_DOL(RuaResponseType.CONTACT_RESPONSE_DOL),
    CONTACT_QUICK_CHIP_RESPONSE_DOL(RuaResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL),
    CONTACTLESS_RESPONSE_DOL(RuaResponseType.CONTACTLESS_RESPONSE_DOL),
    CONTACT_ONLINE_DOL(RuaResponseType.CONTACT_ONLINE_DOL),
    CONTACTLESS_ONLINE_DOL(RuaResponseType.CONTACTLESS_ONLINE_DOL),
    LIST_OF_AIDS(RuaResponseType.LIST_OF_AIDS),
    MAGNETIC_CARD_DATA(RuaResponseType.MAGNETIC_CARD_DATA),
    /**
     * Every name matches its library constant, so valueOf(libraryValue.name) converts a library
     * value back. It throws IllegalArgumentException for any library name not declared here.
     */
    UNKNOWN(RuaResponseType.UNKNOWN);
}
