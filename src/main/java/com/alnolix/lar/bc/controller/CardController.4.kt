package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter

import platform.com.ingenico.lar.bc.controller.TableController

class CardController private constructor(
) : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    private val pinpadMultiplatform: PinpadMultiplatform =
        currentPPController.pinpadMultiplatform

    private var pinpadController: PinpadController
    private var table: TableController
    private var amount: String
    private var transDate: String = ""
    private var transTime: String = ""
    private var isClessEnabled: Boolean = false

    /**
     * Builds the set of EMV application identifiers from the AID table, each with its TLV data.
     * [isCless] selects the contactless AIDs (using their contactless limits) instead of the
     * contact AIDs.
     */
    private fun configureAIDList(isCless: Boolean): Set<ApplicationIdentifier> {
        val aidList = hashSetOf<ApplicationIdentifier>()

        val tableList = table.applicationIdentifiers()
        tableList?.forEach { aidItem ->
            val aid = com.alnolix.lar.bc.common.database.AID
            // An AID must be longer than 10 characters. The first 10 become aidKey and the rest
            // aidName, and shorter entries are skipped without being logged.
            if (aid != null && aid.length > 10) {
                val aidKey = aid.substring(0, 10)
                val aidName = aid.substring(10)
                val appVer1 = aidItem.APPVER1 ?: "0000"
                val appVer2 = aidItem.APPVER2 ?: "0000"
                val appVer3 = aidItem.APPVER3 ?: "0000"

                // Sort versions, highest first
                val sortedVers: List<String> = listOf(appVer1, appVer2, appVer3).sortedByDescending {
                    it
                }

                val allVerBiggerNonZero = sortedVers[0]
                // Zero versions are dropped before the smallest version is chosen, so "0000" is
                // returned only when every version is zero or missing. For example, 0002, 0000 and
                // 0001 give 0002 as the biggest and 0001 as the smallest.
                val allVerSmallerNonZero = sortedVers.filter {
                    it != "0000"
                }.lastOrNull() ?: "0000" // Default all bytes zero
                // The TLV string is built as hex text in a fixed tag order. Each append writes the
                // tag and its length bytes followed by the value, so every value must already have
                // the hex width that its length byte declares.
                val aidStr = StringBuilder("9F01060000000000")
                aidStr.append(aidItem.ACQ)
                aidStr.append("9F1A02")
                    .append(DataConverter.toFormattedStr('0', 4, aidItem.TRMCNTRY!!.toLong()))
                aidStr.append("5F2A02")
                    .append(DataConverter.toFormattedStr('0', 4, aidItem.TRMCURR!!.toLong()))
                aidStr.append("5F3601")
                    .append(DataConverter.toFormattedStr('0', 2, aidItem.TRMCURREXP!!.toLong()))
                aidStr.append("9F160F").append(DataConverter.toHex(aidItem.MERCHID!!))
                aidStr.append("9F1502").append(aidItem.MCC)
                aidStr.append("9F1C08").append(DataConverter.toHex(aidItem.TRMID!!))
                aidStr.append("9F3303").append(aidItem.TRMCAPAB!!)
                aidStr.append("9F4005").append(aidItem.ADDTRMCP)
                aidStr.append("9F3501").append(aidItem.TRMTYPE)
                aidStr.append("9F5301").append(DataConverter.toHex(aidItem.TCC!!))
                // When isCless is true, rows with CTLSMODE "0" produce null and are left out. When
                // isCless is false, every row with a valid AID is included.
                val entry: ApplicationIdentifier? = if (isCless && aidItem.CTLSMODE != "0") {
                    Logger.d("CardController", "Cless AID: $aid")
                    val floorLimit = aidItem.CTLSFLRLIM ?: ""
                    val cvmLimit = aidItem.CTLSCVMLIM ?: ""
                    val txnLimit = aidItem.CTLSTRNLIM ?: ""
                    val termCaps = aidItem.TRMCAPAB
                    Logger.d(
                        "CardController",
                        "floorLimit: $floorLimit, cvmLimit: $cvmLimit, txnLimit: $txnLimit, termCaps: $termCaps"
                    )
                    aidStr.append("DF0305").append(aidItem.CTLSTACDEF)
                    aidStr.append("DF0405").append(aidItem.CTLSTACDEN)
                    aidStr.append("DF0505").append(aidItem.CTLSTACONL)
                    aidStr.append("DF0704000003E8" + "DF080114" + "DF090150" + "DF6C02000")

                    // The contactless mode is completed with one digit mapped from CTLSMODE
                    var aidMode = ""

                    val ctlsMode1 = aidItem.CTLSMODE
                    val modeTbl = mapOf(
                        "1" to "3", "2" to "3",
                        "3" to "2", "4" to "2",
                        "5" to "4", "6" to "4",
                        "7" to "7",
                        "8" to "6", "9" to "6",
                        "0" to "0",
                    )
                    // A CTLSMODE missing from modeTbl, including null, falls back to "0". The
                    // digit completes the value that the preceding literal leaves one character
                    // short.
                    aidMode = modeTbl[ctlsMode1] ?: "0"

                    aidStr.append(aidMode)
                    // These tags are added only for CTLSMODE "3" and "4", which both map to mode
                    // digit "2".
                    if (aidItem.CTLSMODE == "3"
                        || aidItem.CTLSMODE == "4"
                    ) {
                        Logger.d(
                            "CardController",
                            "Adding tags for PayPass"
                        )
                        aidStr.append("DF84020108")
                        // Only APPTYPE "01" selects the first tag set; any other value, including
                        // null, selects the second.
                        if (aidItem.APPTYPE == "01") {
                            aidStr.append("DF840101609F1D086C7A800000000000")
                        } else {
                            aidStr.append("DF840101409F1D084C7A800000000000")
                        }
                    }
                    Logger.d(
                        "CardController",
                        "AID: contactless tlvData $aidStr"
                    )

                    ApplicationIdentifier(
                        aidKey = aidKey,
                        aidName = aidName,
                        aidBiggerVer = allVerBiggerNonZero,
                        aidSmallerVer = allVerSmallerNonZero,
                        dataFormat = "00",
                        version = "01",
                        floorLimit = floorLimit,
                        cvmLimit = cvmLimit,
                        txnLimit = txnLimit,
                        termCaps = termCaps,
                        tlvData = aidStr.toString()
                    )
                } else if (!isCless) {
                    Logger.d(
                        "CardController",
                        "Contact AID: $aid $aidKey $aidName $allVerBiggerNonZero $allVerSmallerNonZero"
                    )

                    aidStr.append("DF0305").append(aidItem.TACDEF)
                    aidStr.append("DF0405").append(aidItem.TACDEN)
                    aidStr.append("DF0505").append(aidItem.TACONL)
                    aidStr.append("9F1B04").append(aidItem.FLRLIMIT)
                    Logger.d(
                        "CardController",
                        "AID: contact tlvData $aidStr"
                    )

                    ApplicationIdentifier(
                        aidKey = aidKey,
                        aidName = aidName,
                        aidBiggerVer = allVerBiggerNonZero,
                        aidSmallerVer = allVerSmallerNonZero,
                        dataFormat = "00",
                        version = "01",
                        tlvData = aidStr.toString()
                    )
                } else {
                    null
                }

                if (entry != null) {
                    Logger.d("CardController", "AID: $entry")
                    aidList.add(entry)
                }
            }
        }
        return aidList
    }
    private fun configureTransaction(): Map<Parameter, Any> {
        Logger.d("CardController", "configureTransaction - begin")
        val tableList = table.applicationIdentifiers()
        if (tableList != null) {
            if (tableList.isNotEmpty()) {
                // Only the first table row supplies the terminal-wide transaction parameters, even
                // though configureAIDList reads every row.
                val aidItem = tableList[0]

                Logger.d("CardController", "configureTransaction Table: $aidItem")

                // A LinkedHashMap keeps insertion order, so Command must be inserted first to stay
                // the first entry when the map is iterated.
                val parameters = LinkedHashMap<Parameter, Any>()
                parameters[Parameter.Command] =
                    Command.EMVStartTransaction       // Always first TAG
                parameters[Parameter.TerminalCountryCode] =
                    DataConverter.toFormattedStr('0', 4, aidItem.TRMCNTRY!!.toLong())
                parameters[Parameter.TransactionCurrencyCode] =
                    DataConverter.toFormattedStr('0', 4, aidItem.TRMCURR!!.toLong())
                parameters[Parameter.TransactionCurrencyExponent] =
                    DataConverter.toFormattedStr('0', 2, aidItem.TRMCURREXP!!.toLong())

                parameters[Parameter.TerminalCapabilities] = aidItem.TRMCAPAB!!

                parameters[Parameter.AdditionalTerminalCapabilities] =
                    aidItem.ADDTRMCP!!

                parameters[Parameter.TerminalType] = aidItem.TRMTYPE!!
                parameters[Parameter.DefaultValueForTDOL] = aidItem.TDOLDEF!!
                parameters[Parameter.DefaultValueForDDOL] = aidItem.DDOLDEF!!
                parameters[Parameter.AmountAuthorizedNumeric] = amount
                // The amount is also sent as 8 hex digits. For example, "000000001000" becomes
                // "000003E8". A non-numeric amount throws on toLong().
                parameters[Parameter.AmountAuthorizedBinary] =
                    DataConverter.toFormattedStr('0', 8, amount.toLong(), 16)
                parameters[Parameter.AmountOtherNumeric] = "000000000000"
                parameters[Parameter.AmountOtherBinary] = "00000000"

                val appVer1: String = aidItem.APPVER1 ?: "0000"
                val appVer2: String = aidItem.APPVER2 ?: "0000"
                val appVer3: String = aidItem.APPVER3 ?: "0000"

                // Use the highest of the 3 versions
                val allVer = mutableListOf<String>().apply {
                    add(appVer1)
                    add(appVer2)
                    add(appVer3)
                }
                // Here all three versions are sorted, zeros included, and the highest
                // string-ordered value is taken.
                val sortedVers: List<String> = allVer.sortedByDescending { it }

                parameters[Parameter.TerminalApplicationVersionNumber] = sortedVers.get(0)

                parameters[Parameter.MerchantIdentifier] = DataConverter.toHex(aidItem.MERCHID!!)
                parameters[Parameter.MerchantCategoryCode] = aidItem.MCC!!
                parameters[Parameter.TerminalIdentification] = DataConverter.toHex(aidItem.TRMID!!)
                parameters[Parameter.TerminalActionCodeDefault] = aidItem.TACDEF!!
                parameters[Parameter.TerminalActionCodeDenial] = aidItem.TACDEN!!
                parameters[Parameter.TerminalActionCodeOnline] = aidItem.TACONL!!
                parameters[Parameter.TerminalFloorLimit] = aidItem.FLRLIMIT!!

                parameters[Parameter.TransactionCategoryCode] = DataConverter.toHex(aidItem.TCC!!)

                val authorizationList = "59315A3159325A3259335A333030303530313034"
                parameters[Parameter.AuthorizationResponseCodeList] = authorizationList
                parameters[Parameter.TransactionTime] = transTime
                parameters[Parameter.TransactionDate] = transDate
                parameters[Parameter.ExtraProgressMessageFlag] = "01"
                parameters[Parameter.POSEntryMode] = "00"

                // With contactless disabled the overall limit is all zeros; otherwise it is all
                // F's.
                if (isClessEnabled) {
                    parameters[Parameter.OverallContactlessTransactionLimit] = "FFFFFFFF"
                } else {
                    parameters[Parameter.OverallContactlessTransactionLimit] = "00000000"
                }
                parameters[Parameter.OnlinePINBlockFormat] = "00"

                // The key locator comes from the pinpad controller when available. Otherwise the
                // fixed default set below is used, so the parameter is always present.
                val pinKey = pinpadController.getClssPinKeyLocator(
                    keyLocatorMapping = pinpadMultiplatform.getKeyLocatorMapping()
                )?.also {
                    parameters[Parameter.OnlinePINKeyLocator] = it
                }
                if (pinKey == null) {
                    parameters[Parameter.OnlinePINKeyLocator] = "00010001"
                }
                parameters[Parameter.TransactionType] = "00"
                Logger.d("CardController", "configureTransaction - end - $parameters")

                return parameters
            }

        }

        // Returns an empty map when the table is null or has no rows, so callers must handle a
        // missing Command.
        return mapOf()
    }    /**
     * Returns up to [length] characters of [myString] starting at [start]. When [start] + [length]
     * goes past the end of the string, returns all characters till the end of the string instead
     * of throwing.
     */
    private fun lengthSubString(myString: String, start: Int, length: Int): String {
        // Clamping the end index means start + length past the end returns the rest of the string.
        // A start past the end still throws.
        val endIndex = com.alnolix.lar.bc.controller.helper.Math.min(length + start, myString.length)
        return myString.substring(startIndex = start, endIndex = endIndex)
    }
    /**
     * Determines whether [tag] has more than one byte, e.g. "5F34", "DF01", "9F41".
     *
     * The first byte of [tag] is read as a hex value; when its 5 lowest bits are all set
     * (value & 0x1F == 0x1F), the tag continues in the following byte.
     */
    private fun tagHasTwoBytes(tag: String): Boolean {
        // Only the first two characters are examined. A tag shorter than two characters yields a
        // shorter string, and toInt(16) throws NumberFormatException on an empty or non-hex
        // string.
        val firstByte = lengthSubString(tag, 0, 2)

        // HEX to DEC
        val intByte = firstByte.toInt(16)

        return (intByte and 0x1f) == 0x1f
    }

    private fun parseListOfEMVTags(psTags: String): List<String> {
        Logger.d("CardController", "parseListOfEMVTags - Begin - psTags: $psTags")
        var i = 0
        val tags = mutableListOf<String>()

        while (i < psTags.length) {
            val tag = StringBuilder()

            // Reading upper byte.
            tag.append(psTags[i++]).append(psTags[i++])

            // If lower five bits of upper byte are set to 1, read next byte of tag
            if (tagHasTwoBytes(tag.toString())) {

                var read: String
                // The first continuation byte is always read; later bytes are read only while the
                // previous byte has bit 0x80 set. For example, "9F41" stops after "41" because
                // 0x41 has a clear high bit.
                do {
                    // Read the next byte of the tag
                    read = (psTags[i++].toString() + psTags[i++])

                    tag.append(read)

                    // A set high bit means another byte follows
                } while ((read.toInt(16) and 128) > 0)
            }
            tags.add(tag.toString())
        }
        Logger.d("CardController", "parseListOfEMVTags - End - tags: $tags")
        return tags
    }
    private fun removeCLESSTags(tags: MutableList<String>) {
        // Removes every occurrence of these three tags in place and leaves the order of the
        // remaining tags unchanged.
        tags.removeAll { it == "9F66" || it == "9F6C" || it == "9F6E" }
        Logger.d("CardController", "Removing 9F66, 9F6C and 9F6E: $tags")
    }
}
