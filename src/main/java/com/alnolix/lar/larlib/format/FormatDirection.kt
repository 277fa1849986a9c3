package com.alnolix.lar.larlib.format

/**
 * Pack writes the fields' data into a buffer; unpack reads a buffer into the fields' data.
 */
enum class FormatDirection {
    /**
     * Declaration order fixes ordinals, so reordering changes ordinal and compareTo results.
     */
    FORMAT_PACK,
    FORMAT_UNPACK
}
