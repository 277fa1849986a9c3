/*
 * Pairs each of three card insertion states with the reader library's constant of the same name.
 */
package com.alnolix.lar.bc.rua

enum class CardInsertionStatus(val status: RuaCardInsertionStatus) {
    FullyRemoved(RuaCardInsertionStatus.FullyRemoved),
    FullyInserted(RuaCardInsertionStatus.FullyInserted),
    Unknown(RuaCardInsertionStatus.Unknown);
}
