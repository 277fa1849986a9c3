package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.Parameter.*
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber

class CardController : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    private var lastResponseType: ResponseType? = null

    private lateinit var encPinData: DataString

    private lateinit var ksnData: DataString

    private lateinit var serviceCodeData: DataString

    private var tagsToGet: StringBuilder? = null

    private lateinit var track2Data: DataString

    private lateinit var expDateData: DataString

    private lateinit var cardholderNameData: DataString

    private lateinit var panData: DataString

    private lateinit var appPANSeqNumberData: DataNumber

    private lateinit var issuerCountryCodeData: DataString

    private lateinit var appLabelData: DataString

    private lateinit var selectedAppTypeData: DataString

    private lateinit var selectedAcquirerIdData: DataString

    private lateinit var selectedTableRegIdData: DataString

    private lateinit var selectedAppId: AID

    private var requestedTags: Set<String>? = null

    private fun rebuildGetCardOutput(
        data: Map<Parameter, Any?>
    ) {
        Logger.d(TAG, "rebuildGetCardOutput: data = $data")

        // The AID tag takes priority; the dedicated file name is used only when the AID is absent
        // or empty.
        val aid = (
            data[ApplicationIdentifier]?.toString()
                ?: ""
            ).ifEmpty {
            data[DedicatedFileName]?.toString()
                ?: ""
        }

        Logger.d(TAG, "rebuildGetCardOutput: aid = $aid")

        val selectedApp = getSelectedApp(aid) {
            lastResponseType == ResponseType.CONTACT_AMOUNT_DOL
        }

        Logger.d(TAG, "rebuildGetCardOutput: selectedApp = $selectedApp")

        selectedApp?.let {
            selectedAppId = selectedApp
            // The selected app must carry APPTYPE, RECIDX and ACQ, or the non-null assertions
            // throw.
            selectedAppTypeData.putString(it.APPTYPE!!)
            selectedTableRegIdData.putString(it.RECIDX!!)
            selectedAcquirerIdData.putString(it.ACQ!!)
        }

        val issuerCountryCode = data[IssuerCountryCode]?.toString() ?: ""
        if (issuerCountryCode.isNotEmpty()) {
            // The country code arrives as decimal digits and is left-padded to three, e.g. "76"
            // becomes "076"; non-digits make toInt throw.
            val issuerCountryCodeDecimal = issuerCountryCode.toInt()
            issuerCountryCodeData.putString(
                DataConverter.toFormattedStr(
                    '0',
                    3,
                    issuerCountryCodeDecimal.toLong()
                )
            )
        }

        val appPANSequenceNumber =
            data[PANSequenceNumber]?.toString() ?: ""
        if (appPANSequenceNumber.isNotEmpty()) {
            appPANSeqNumberData.putString(appPANSequenceNumber)
        }

        val preferredAppName =
            data[ApplicationPreferredName]?.toString()
                ?: ""
        val codeTableIndex =
            data[IssuerCodeTableIndex]?.toString()
                ?: ""

        // Code table index 05 routes to the application label, matching the replacement done in
        // filterTlvData.
        if (preferredAppName.isNotEmpty() && codeTableIndex != "05") {
            appLabelData.putString(
                DataConverter.convertHexToString(preferredAppName)
            )

        } else {
            // Preferred Name not available or code table index is 05
            val appLabel = data[ApplicationLabel]?.toString() ?: ""
            if (appLabel.isNotEmpty()) {
                appLabelData.putString(
                    DataConverter.convertHexToString(appLabel)
                )
            }
        }

        val serviceCode = data[ServiceCode]?.toString() ?: ""
        if (serviceCode.isNotEmpty()){
            // Drops the first character of the service code as received.
            serviceCodeData.putString(serviceCode.substring(1))
        }

        if (data.containsKey(ApplicationExpirationDate)) {
            val expirationDate = data[ApplicationExpirationDate]?.toString() ?: ""
            if (expirationDate.isNotEmpty()) {
                expDateData.putString(expirationDate)
            }
        }

        var pan = "" // This will be used after to complete the Track2
        Logger.d(TAG, "rebuildGetCardOutput: secure - ${getSecure()}")
        // In secure mode the PAN comes from SwipedDataWKPAN, hex-decoded, and is not truncated or
        // stripped of 'F'.
        if (getSecure()) {
            val swipedDataWKPan = data[SwipedDataWKPAN]?.toString() ?: ""
            if (swipedDataWKPan.isNotEmpty()) {
                pan = DataConverter.convertHexToString(swipedDataWKPan)
                panData.putString(pan)
            }
        } else {
            pan = data[PAN]?.toString() ?: ""
            if (pan.isNotEmpty()) {
                // PAN shall have 19 digits maximum
                if (pan.length > 19) {
                    pan = pan.substring(0, 19)
                }
                // Removing 'F' pad digit
                val f = pan.indexOf("F")
                if (f >= 0) pan = pan.substring(0, f)
                panData.putString(pan)
            }
        }

        // Getting Track 2 data
        val track2 = data[Track2EquivalentData]?.toString() ?: ""
        if (track2.isNotEmpty()) {
            if (pan.isNotEmpty()) {
                // 'D' separates the PAN from the rest of track 2 equivalent data; when absent the
                // index is -1 and the whole track is kept after the PAN.
                val fieldSeparatorIndex = track2.indexOf('D')

                // Checking for 'F' padding
                val padding =
                    if (track2.endsWith('F', true)) 1 else 0

                // The card's own PAN part is replaced by the extracted PAN, and one trailing 'F'
                // pad is dropped.
                var newTrack2 = pan + "=" +
                    track2.substring(fieldSeparatorIndex + 1, track2.length - padding)
                // Secure output may be up to 40 characters, plain output up to 37; longer results
                // are cut at the end.
                val maxLength = if (getSecure()) 40 else 37
                if (newTrack2.length > maxLength) {
                    newTrack2 = newTrack2.substring(0, maxLength)
                }

                track2Data.putString(newTrack2)
            } else {
                // PAN not available
                val fSepIndex = track2.indexOf('D')

                // Without a separate PAN tag the PAN is taken from track 2; a track with no 'D'
                // makes substring throw.
                pan = track2.substring(0, fSepIndex)
                panData.putString(pan)

                // Only the first 'D' becomes '=', and any trailing 'F' pad stays here, unlike the
                // branch above.
                var newTrack2 = track2.replaceFirst(
                    Regex("D"),
                    "="
                )
                val maxLength = if (getSecure()) 40 else 37
                if (newTrack2.length > maxLength) {
                    newTrack2 = newTrack2.substring(0, maxLength)
                }
                track2Data.putString(newTrack2)
            }
        }

        val chName = data[CardHolderName]?.toString() ?: ""
        if (chName.isNotEmpty()) {
            cardholderNameData.putString(DataConverter.convertHexToString(chName))
        }

        val pinBlock = data[OnlinePINBlock]?.toString() ?: ""
        if (pinBlock.isNotEmpty()) {
            encPinData.putString(pinBlock)
        }

        val ksn = data[OnlinePINSMID]?.toString() ?: ""
        if (ksn.isNotEmpty()){
            ksnData.putString(ksn)
        }
    }

    private fun isBitSet(arr: ByteArray, bit: Int): Boolean {
        val index = bit / 8
        val bitPosition = bit % 8
        // Bit 0 is the least significant bit of arr[0]; bit 9 is bit 1 of arr[1]. A bit past the
        // array end throws.
        return (arr[index].toInt() shr bitPosition) and 1 == 1
    }

    private fun filterTlvData(tlvData: String): String {
        var tlv = ""

        val resultTlv = StringBuilder("")

        val lastRaw = StringBuilder("")

        var replaceTlv = false
        var spdhData = ""
        var spdhIndex = ""

        val tags = requestedTags?.toMutableSet()

        var i = 0

        parse@ while (i < tlvData.length) {
            var tag: String
            var tempTag = ""
            var tempIndex: String

            var len: String /** To take tag length, tag value encoded in HEX */
            var rawLen: String

            val index = StringBuilder("")

            // TAG
            if (tlvData.length - i < 2) break@parse
            tempTag += tlvData[i++]
            tempTag += tlvData[i++]

            tag = tempTag
            // Low five bits all set: the tag continues in the following bytes
            if (tag.toInt(16) and 0x1f == 31) {
                // Later tag bytes continue while bit 7 is set, so "9F" followed by "11" ends after
                // one extra byte.
                do {
                    if (tlvData.length - i < 2) break@parse
                    tempTag = ""
                    tempTag += tlvData[i++]
                    tempTag += tlvData[i++]
                    tag += tempTag
                } while (tempTag.toInt(16) and 0x80 > 0)
            }
            // This fixes the long tags

            if (tlvData.length - i < 2) break@parse
            len = "" + tlvData[i++] + tlvData[i++]
            rawLen = len

            // Long form: the low bits give the number of length bytes
            if (len.toInt(16) and 0x80 > 0) {
                // Clearing bit 7 leaves the count of following length bytes, e.g. "82" means two
                // bytes, four hex digits.
                var lengthDigits = (len.toInt(16) xor 0x80) * 2
                if (tlvData.length - i < lengthDigits) break@parse
                len = ""
                while (lengthDigits-- > 0) {
                    len += tlvData[i++]
                }
                rawLen += len
            }

            val iLen = len.toIntOrNull(16) ?: break@parse
            // Stops on a length that runs past the remaining input; the value is counted in bytes,
            // two hex characters each.
            if (iLen < 0 || iLen > (tlvData.length - i) / 2) break@parse
            for (j in 0 until iLen * 2) {
                index.append(tlvData[i++])
            }
            lastRaw.clear()
            // Keeps the tag, the length exactly as received and the value, so requested tags are
            // copied unchanged.
            lastRaw.append("$tag$rawLen${index.toString()}")


            Logger.d(TAG, "TLV received: $lastRaw")


            when (tag) {
                "9F11" -> {
                    // Code table index 05: the preferred name (9F12) is replaced by the label (50)
                    if (index.toString() == "05") replaceTlv = true
                }

                "50" -> {
                    spdhData = lastRaw.toString()
                }

                "9F12" -> {
                    spdhIndex = lastRaw.toString()
                }
            }

            tempIndex = index.toString()
            tempTag = ""

            // remove returns true only on the first match, so a tag repeated in the input is
            // emitted once; whatever stays in tags was never received.
            if (tags != null && tags.remove(tag)) {

                Logger.d(TAG, "Tag requested. Adding to output...")
                // Removing the F padding from the PAN
                if (tag == "5A" && tempIndex.contains("F")) {
                    // Keeps the PAN digits before the first 'F', then re-pads to an even count so
                    // the value stays whole bytes, and rebuilds the length as a two-digit hex byte
                    // count, e.g. "5412345678901234567F" gives 19 digits, padded to 20, length
                    // "0A".
                    tempTag += tempIndex.substring(0, tempIndex.indexOf("F"))
                    if (tempTag.length % 2 == 1) tempTag += "F"
                    tempTag =
                        tag + DataConverter.toFormattedStr('0', 2, tempTag.length / 2.toLong(), 16) +
                            tempTag
                    Logger.d(TAG, "Replacing $lastRaw by $tempTag")
                    resultTlv.append(tempTag)
                } else {
                    resultTlv.append(lastRaw)
                }
            }

        }

        Logger.d(TAG, "tlvData received: $tlvData")

        Logger.d(TAG, "Filtered tlvData: $resultTlv")
        Logger.d(TAG, "Tags not received: $tags")

        if (tags != null) {
            // Missing tags are handed on through tagsToGet to be fetched separately; this requires
            // tagsToGet to be set whenever requestedTags is.
            tags.forEach { tagsToGet!!.append(it) }

            Logger.d(TAG, "Tags to get using rawCommand: $tagsToGet")
        }

        if (replaceTlv) {
            var mySpdhData: String

            // spdhIndex is used as a regex pattern, which is safe here only because a hex TLV
            // string holds no regex metacharacters; if 9F12 never arrived it is empty and the
            // pattern matches at every position.
            val t = Regex(spdhIndex).replace(resultTlv, spdhData)
            // Regex.replace returns the same text when 9F12 was not in the filtered output, so the
            // label TLV is appended at the end instead of substituted.
            mySpdhData = if (t == "$resultTlv") t + spdhData else t

            Logger.d(TAG, "New TLV: $mySpdhData")
            tlv = mySpdhData
        } else {
            tlv = resultTlv.toString()
        }
        return tlv
    }

    companion object {
        private const val TAG = "CardController"
    }

}
