/*
 * Stores a configuration checksum in the private "BCSharedPrefs" preferences and pulls the
 * checksum value out of configuration text. Each call casts its Any? context to Context, so
 * callers must pass an Android Context.
 */
package com.alnolix.lar.bc.kmp

import android.content.Context

import com.alnolix.lar.bc.log.Logger

class DeviceConfigMultiplatform {

    companion object {
        private const val SHARED_PREFS = "BCSharedPrefs"
        private const val TAG = "DeviceConfigMultiplatform"
        private const val CFG_CHECKSUM = "CfgChecksum"

        fun storeCfgChecksum(context: Any?, checksum: String?) {
            val sharedPreferences = (context as Context).getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(CFG_CHECKSUM, checksum)
            editor.apply()
        }
        fun loadCfgChecksum(context: Any?) : String? {
            // Returns an empty string, not null, when nothing was stored.
            return (context as Context).getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString(CFG_CHECKSUM, "")
        }
        fun clearCfgChecksum(context: Any?) {
            val sharedPreferences = (context as Context).getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            // Clears every entry in this preferences file, not just the checksum key.
            editor.clear()
            editor.apply()
        }

        fun parseCfgChecksum(checksum: String): String? {
            Logger.d(TAG, "parseCfgChecksum: $checksum")
            if (checksum.isEmpty()) return null

            val cfgIdx = checksum.indexOf("\"CFG\":{", 0)
            // Skips past the "Chk":" prefix. For {"CFG":{"Chk":"AB12"}} the value starts at A and
            // the next quote ends it, giving AB12.
            val chkIdx = checksum.indexOf("\"Chk\":\"", cfgIdx) + "\"Chk\":\"".length
            val checksumValue = checksum.substring(chkIdx, checksum.indexOf("\"", chkIdx))
            Logger.d(TAG, "checksumValue: $checksumValue")
            return checksumValue
        }
    }
}
