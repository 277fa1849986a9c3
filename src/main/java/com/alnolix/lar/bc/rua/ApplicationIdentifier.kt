/*
 * Wraps the reader library's application identifier so that callers can build, read and pass one
 * on without depending on that library's type. Each constructor forwards its strings to a
 * constructor of the wrapped type, and each getter reads straight from that wrapped object, so the
 * values are held only there. getInstanceByRua goes the other way and turns a library object back
 * into a wrapper. getRuaApplicationIdentifier hands the wrapped object out again as Any.
 */
package com.alnolix.lar.bc.rua

import com.alnolix.lar.bc.log.Logger

/**
 * Wrap a Roam ApplicationIdentifier class.
 */
class ApplicationIdentifier {

    companion object {
        private const val TAG = "ApplicationIdentifier"

        /**
         * Creates a Bc ApplicationIdentifier class by an existing Roam one.
         * @param ruaObject Roam ApplicationIdentifier class.
         * @throws NullPointerException In case of null objects.
         */
        fun getInstanceByRua(ruaObject: Any) : ApplicationIdentifier {
            // An argument of any other type fails this cast with a ClassCastException.
            val obj = ruaObject as RuaApplicationIdentifier
            Logger.d(TAG, "getInstanceByRua: ${obj.aid}, ${obj.applicationLabel}, ${obj.priorityIndex}")
            // The new wrapper is built from only these three values through the three-string
            // constructor, so the source object's other fields are not passed on.
            return ApplicationIdentifier(
                obj.aid,
                obj.applicationLabel,
                obj.priorityIndex
            )
        }
    }
    /**
     * Each constructor sets this, and nothing reassigns it afterwards; every getter below reads
     * from it.
     */
    private var ruaIdentifier : RuaApplicationIdentifier

    /**
     * All four constructors take only Strings and differ in how many they take (six, seven, eleven
     * or three), so the number of arguments decides which one is called.
     */
    constructor(rID: String, pIX: String, terminalAppVer: String, iCC: String, priorityIdx: String, appSelectionFlags: String){
        ruaIdentifier = RuaApplicationIdentifier(rID, pIX, terminalAppVer, iCC, priorityIdx, appSelectionFlags)
    }

    constructor(aidKey: String, aidName: String, aidBiggerVer: String, aidSmallerVer: String, dataFormat: String, version: String, tlvData: String){
        ruaIdentifier = RuaApplicationIdentifier(aidKey, aidName, aidBiggerVer, aidSmallerVer, dataFormat, version, tlvData)
    }

    constructor(aidKey: String, aidName: String, aidBiggerVer: String, aidSmallerVer: String, dataFormat: String, version: String, floorLimit: String, cvmLimit: String,
                txnLimit: String, termCaps: String, tlvData: String){
        ruaIdentifier = RuaApplicationIdentifier(aidKey, aidName, aidBiggerVer, aidSmallerVer, dataFormat, version, floorLimit, cvmLimit, txnLimit, termCaps, tlvData)
    }

    constructor(aid: String, applicationLabel: String, priorityIdx: String){
        ruaIdentifier = RuaApplicationIdentifier(aid, priorityIdx, applicationLabel)
    }

    fun getAID(): String {
        return ruaIdentifier.aid
    }

    fun getRID(): String {
        return ruaIdentifier.rid
    }

    fun getPIX(): String {
        return ruaIdentifier.pix
    }

    fun getTerminalApplicationVersion(): String {
        return ruaIdentifier.terminalApplicationVersion
    }

    fun getLowestSupportedICCApplicationVersion(): String {
        return ruaIdentifier.lowestSupportedICCApplicationVersion
    }

    fun getPriorityIndex(): String {
        return ruaIdentifier.priorityIndex
    }

    fun getApplicationSelectionFlags(): String {
        return ruaIdentifier.applicationSelectionFlags
    }

    fun getApplicationLabel(): String {
        return ruaIdentifier.applicationLabel
    }

    fun getCVMLimit(): String {
        return ruaIdentifier.cvmLimit
    }

    fun getFloorLimit(): String {
        return ruaIdentifier.floorLimit
    }

    fun getTLVData(): String {
        return ruaIdentifier.tlvData
    }

    fun getTermCaps(): String {
        return ruaIdentifier.termCaps
    }

    fun getTxnLimit(): String {
        return ruaIdentifier.txnLimit
    }

    fun getFormattedString(): String {
        return ruaIdentifier.formattedString
    }

    /**
     * @return an Object containing the real Roam ApplicationIdentifier object.
     */
    fun getRuaApplicationIdentifier(): Any = ruaIdentifier
}
