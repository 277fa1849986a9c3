package com.alnolix.lar.bc.controller

/**
 * The tags to filter for contactless.
 */
internal object ClessTagFilter : (String) -> Boolean {
    /**
     * Case-insensitive, so "9f66" matches the same as "9F66".
     */
    override fun invoke(it: String): Boolean = when (it.uppercase()) {
        "9F66",
        "9F6C",
        "9F6E" -> true
        else -> false
    }
}
