/*
 * Wraps a reader-library public key built from four strings and exposes its fields as plain
 * strings; every getter reads through to the wrapped object on each call.
 */
package com.alnolix.lar.bc.rua

 /**
  * Only this module can construct a key, and the four strings go to the library constructor in
  * this same order.
  */
 class PublicKey internal constructor (rID: String, cAPublicKeyIndex: String, cAPublicKeyMod: String, exponentOfPublicKey: String)
{
    val ruaPK: RuaPK = RuaPK(rID, cAPublicKeyIndex, cAPublicKeyMod, exponentOfPublicKey)

    val formattedString: String get() = ruaPK.formattedString
    val cAPublicKeyIndex: String get() = ruaPK.caPublicKeyIndex
    /**
     * A null checksum from the library is returned as an empty string.
     */
    val checksum: String get() = ruaPK.checksum?:""
    val exponentOfPublicKey: String get() = ruaPK.exponentOfPublicKey
    val key: String get() = ruaPK.key
    val rID: String get() = ruaPK.rid

    // The wrapped reader key, exposed without its library type
    val ruaPKObject: Any get() = ruaPK
}
