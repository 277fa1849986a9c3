/*
 * Reads the hardware type and version fields from a reader version object passed as Any, so
 * callers never reference the library type.
 */
package com.alnolix.lar.bc.rua

import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo

class ReaderVersionInfoMultiplatform() {

    companion object {

        fun getHardwareType(readerVersionInfoObject: Any): String {

            return (readerVersionInfoObject as ReaderVersionInfo).hardwareType
        }

        fun getMajorVersion(readerVersionInfoObject: Any): String {

            // The cast throws ClassCastException for any other type. Both version getters read
            // only the first user-file entry and throw if that list is empty.
            return (readerVersionInfoObject as ReaderVersionInfo).userFileVersions[0].version
        }

        fun getMinorVersion(readerVersionInfoObject: Any): String {

            return (readerVersionInfoObject as ReaderVersionInfo).userFileVersions[0].verFlag
        }
    }
}
