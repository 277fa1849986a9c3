/*
 * Reads a key map text file into per-key-type tables of locators and answers lookups by key type
 * and two-digit index. load must run before getKeyLocator. Each load clears the tables first, and
 * a later line for the same key type replaces an earlier one.
 */
package com.alnolix.lar.bc.kmp

import com.alnolix.lar.bc.log.Logger

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.EnumMap
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

class KeyLocatorMappingMultiplatform {

    enum class KeyType {
        MK_3DES_PIN,
        MK_3DES_BLOCK,
        DUKPT_3DES_PIN,
        DUKPT_3DES_BLOCK,
        CTLSS_DUKPT_3DES_PIN
    }

    /**
     * One locator table per key type, keyed by field position.
     */
    private val indexMap = EnumMap<KeyType, Map<String, String>>(KeyType::class.java)

    companion object {
        private const val TAG = "KeyLocatorMappingMultiplatform"
    }

    fun load(file: Any?): Boolean {
        indexMap.clear()
        try {
            val inFileEncoding = StandardCharsets.UTF_8
            val br = BufferedReader(InputStreamReader(file as InputStream, inFileEncoding))
            val p = Pattern.compile("\\w+")
            val indexes = Array(100) { String.format(Locale.ENGLISH, "%02d", it) }
            var s = br.readLine()
            while (s != null) {
                val m = p.matcher(s)
                if (m.find()) {
                    val e = s.indexOf('=')
                    // Lines without '=', or starting with '=', are skipped.
                    if (e > 0) {
                        var valueStart = e + 1
                        try {
                            val k = KeyType.valueOf(m.group())
                            val locators = HashMap<String, String>()
                            // The first word after '=' becomes entry "00". For
                            // "MK_3DES_PIN=10;20;30;" this stores 10 under "00", then the loop
                            // stores 20 under "01" and 30 under "02".
                            if (m.find(valueStart)) locators[indexes[0]] = m.group()
                            var fieldStart = s.indexOf(';', valueStart)
                            var i = s.indexOf(';', fieldStart + 1)
                            var id = 0
                            // A field is read only when a later ';' closes it, so a last field
                            // without a trailing semicolon is not stored. Only the first run of
                            // word characters in each field is kept.
                            while (fieldStart > 0 && i > 0) {
                                ++id
                                if (m.region(fieldStart, i).find()) locators[indexes[id]] = m.group()
                                fieldStart = i
                                i = s.indexOf(';', i + 1)
                            }
                            indexMap[k] = locators
                        } catch (iae: IllegalArgumentException) {
                            /* ignore unrecognized key config line */
                        }
                    }
                }
                s = br.readLine()
            }
            br.close()
        } catch (e: IOException) {
            Logger.e(TAG, "File Read Error: ", e)
            // The tables keep whatever lines were parsed before the read error.
            return false
        }
        Logger.d(TAG, "Key map file loaded")
        return true
    }

    fun getKeyLocator(index: String, keyType: KeyType?): String? {
        val keyMap = indexMap[keyType]
        Logger.d(TAG, "keyMap: $keyMap")
        // Null when the key type was not loaded, keyType is null, or the index has no entry.
        return keyMap?.get(index)
    }
}
