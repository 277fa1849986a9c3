package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.FormatField
import com.alnolix.lar.larlib.format.RepeatedField
import com.alnolix.lar.larlib.format.SizedField
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.core.PinpadState

/**
 * Keeps the card-read state, the per-transaction request values and the response layouts for the
 * get-card, goc and fnc replies. Each getCard call rebuilds all of these through prepare().
 */
class CardController : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {

    companion object {
        private const val TAG = "CardController"

        private const val CARD_TYPE_SIZE = 2
        private const val STATUS_READ_CARD_SIZE = 1
        private const val APP_TYPE_SIZE = 2
        private const val TABLE_ACQ_SIZE = 2
        private const val TABLE_REG_ID_SIZE = 2
        private const val TRACK1_MAX_SIZE = 76
        private const val TRACK2_COMPLETE_SIZE = 37
        private const val TRACK2_NO_PAN_SIZE = 40
        private const val TRACK3_MAX_SIZE = 104
        private const val PAN_MAX_SIZE = 19
        private const val APP_LABEL_SIZE = 16
        private const val APP_PAN_SEQUENCE_NUM_SIZE = 2
        private const val SERVICE_CODE_SIZE = 3
        private const val CARDHOLDER_NAME_SIZE = 26
        private const val EXP_DATE_SIZE = 6
        private const val BALANCE_SIZE = 8
        private const val ISSUER_COUNTRY_CODE_SIZE = 3
        private const val FREE_SIZE = 19
        private const val PADDING_SIZE = 3
        private const val ENCRYPTED_PIN_SIZE = 16
        private const val KSN_SIZE = 20

        private const val ISSUER_SCRIPT_SIZE_LEN = 2
        private const val TAGS_SIZE_LEN = 3
        private const val REPEAT_LEN = 2
    }

    private val state = CardStateMachine(this)
    private lateinit var gcrOutputHandler: PinpadOutputHandler

    private lateinit var table: TableController
    private var acquirerId = ""
    private var timestamp = ""
    private var amount = ""
    private var transDate = ""
    private var transTime = ""
    private var tryCount = 0
    private var isClessEnabled = false

    private lateinit var cardTypeData: DataString
    private lateinit var statusReadCardData: DataNumber
    private lateinit var selectedAppTypeData: DataString
    private lateinit var selectedAcquirerIdData: DataString
    private lateinit var selectedTableRegIdData: DataString
    private lateinit var track1Data: DataString
    private lateinit var track2Data: DataString
    private lateinit var track3Data: DataString
    private lateinit var panData: DataString
    private lateinit var appPANSeqNumberData: DataNumber
    private lateinit var appLabelData: DataString
    private lateinit var serviceCodeData: DataString
    private lateinit var cardholderNameData: DataString
    private lateinit var expDateData: DataString
    private lateinit var balanceData: DataString
    private lateinit var issuerCountryCodeData: DataString
    private lateinit var gcrOutFormat: Format

    private lateinit var transactionStatusData: DataNumber
    private lateinit var hasSignatureData: DataNumber
    private lateinit var isPinOfflineData: DataNumber
    private lateinit var pinTryNumberData: DataNumber
    private lateinit var isPinBlockedData: DataNumber
    private lateinit var isPinOnlineData: DataNumber
    private lateinit var encPinData: DataString
    private lateinit var ksnData: DataString
    private lateinit var gocOutTagsSizeData: DataNumber
    private lateinit var gocOutTagsField: DynamicField
    private lateinit var gocOutFormat: Format

    private lateinit var finalDecisionData: DataNumber
    private lateinit var issuerScriptSizeData: DataNumber
    private lateinit var fncOutIssuerScriptField: DynamicField
    private lateinit var fncOutTagsSizeData: DataNumber
    private lateinit var fncOutTagsField: DynamicField
    private lateinit var fncOutFormat: Format

    private lateinit var getCardResume: GetCardResume

    /**
     * Resets every per-transaction value and replaces every Data object and Format, so nothing
     * from an earlier response carries into the next one. Because getCard calls this inside its
     * try block, an exception here is also reported as 11.
     */
    private fun prepare() {
        Logger.d(TAG, "prepare")

        acquirerId = ""
        timestamp = ""
        amount = ""
        transDate = ""
        transTime = ""
        tryCount = 0
        // This is set to true here, but getCard overwrites it from the request's last character
        // once parsing succeeds.
        isClessEnabled = true

        cardTypeData = DataNumber.N(CARD_TYPE_SIZE)
        statusReadCardData = DataNumber.N(STATUS_READ_CARD_SIZE)
        selectedAppTypeData = DataNumber.N(APP_TYPE_SIZE)
        selectedAcquirerIdData = DataNumber.N(TABLE_ACQ_SIZE)
        selectedTableRegIdData = DataNumber.N(TABLE_REG_ID_SIZE)
        track1Data = DataAlphaNumeric.A(TRACK1_MAX_SIZE)
        // The track 2 width depends on getSecure(): 40 when it is true and 37 when it is false.
        // The same flag also chooses how track 3 is framed below.
        track2Data = DataAlphaNumeric.A(if (getSecure()) TRACK2_NO_PAN_SIZE else TRACK2_COMPLETE_SIZE)
        track3Data = DataAlphaNumeric.A(TRACK3_MAX_SIZE)
        panData = DataAlphaNumeric.A(PAN_MAX_SIZE)
        appPANSeqNumberData = DataNumber.N(APP_PAN_SEQUENCE_NUM_SIZE)
        appLabelData = DataAlphaNumeric.A(APP_LABEL_SIZE)
        serviceCodeData = DataNumber.N(SERVICE_CODE_SIZE)
        cardholderNameData = DataAlphaNumeric.A(CARDHOLDER_NAME_SIZE)
        expDateData = DataNumber.N(EXP_DATE_SIZE)
        balanceData = DataNumber.N(BALANCE_SIZE)
        issuerCountryCodeData = DataNumber.N(ISSUER_COUNTRY_CODE_SIZE)

        // Trailing zero-filled padding field
        val paddingData = DataNumber.N(PADDING_SIZE).putString("0".repeat(PADDING_SIZE))

        // Field order here is the byte order of the get-card response, so any reordering changes
        // the wire layout. The unnamed 19-character sized field has no member reference and is
        // never filled from this class.
        val gcrFormatList = listOf(
            FixedField.field(cardTypeData, ' '),
            FixedField.field(statusReadCardData, ' '),
            FixedField.field(selectedAppTypeData, ' '),
            FixedField.field(selectedAcquirerIdData, ' '),
            FixedField.field(selectedTableRegIdData, ' '),
            SizedField.fieldWithSize(track1Data, ' '),
            SizedField.fieldWithSize(track2Data, ' '),
            if (getSecure()) FixedField.field(track3Data, ' ') else SizedField.fieldWithSize(track3Data, ' '),
            SizedField.fieldWithSize(panData, ' '),
            FixedField.field('0', appPANSeqNumberData),
            FixedField.field(appLabelData, ' '),
            FixedField.field(serviceCodeData, ' '),
            FixedField.field(cardholderNameData, ' '),
            FixedField.field(expDateData, ' '),
            SizedField.fieldWithSize(DataAlphaNumeric.A(FREE_SIZE), ' '),
            FixedField.field(balanceData, ' '),
            FixedField.field(issuerCountryCodeData, ' '),
            FixedField.field(paddingData)
        )

        gcrOutFormat = Format(gcrFormatList)

        transactionStatusData = DataNumber.N(1)
        hasSignatureData = DataNumber.N(1)
        isPinOfflineData = DataNumber.N(1)
        pinTryNumberData = DataNumber.N(1)
        isPinBlockedData = DataNumber.N(1)
        isPinOnlineData = DataNumber.N(1)
        encPinData = DataHex.H(ENCRYPTED_PIN_SIZE)
        ksnData = DataHex.H(KSN_SIZE)
        gocOutTagsSizeData = DataNumber.N(TAGS_SIZE_LEN)
        gocOutTagsField = DynamicField(gocOutTagsSizeData)
        val gocPaddingData = DataNumber.N(PADDING_SIZE).putString("0".repeat(PADDING_SIZE))

        // The six one-digit flags are zero-filled on the left. The PIN block (16 hex) and KSN (20
        // hex) are fixed-width fields padded with '0'. The tags block takes its length from the
        // three-digit counter in gocOutTagsSizeData.
        val gocFormatList = listOf(
            FixedField.field('0', transactionStatusData),
            FixedField.field('0', hasSignatureData),
            FixedField.field('0', isPinOfflineData),
            FixedField.field('0', pinTryNumberData),
            FixedField.field('0', isPinBlockedData),
            FixedField.field('0', isPinOnlineData),
            FixedField.field(encPinData, '0'),
            FixedField.field(ksnData, '0'),
            gocOutTagsField,
            FixedField.field(gocPaddingData)
        )

        gocOutFormat = Format(gocFormatList)

        finalDecisionData = DataNumber.N(1)
        issuerScriptSizeData = DataNumber.N(ISSUER_SCRIPT_SIZE_LEN)
        fncOutIssuerScriptField = DynamicField(issuerScriptSizeData)
        val fncPaddingData = DataNumber.N(PADDING_SIZE).putString("0".repeat(PADDING_SIZE))
        fncOutTagsSizeData = DataNumber.N(TAGS_SIZE_LEN)
        fncOutTagsField = DynamicField(fncOutTagsSizeData)

        // In the fnc reply, the tag data comes before the issuer script. The script length is a
        // two-digit count and the tags length is a three-digit count.
        val fncFormatList = listOf(
            FixedField.field('0', finalDecisionData),
            fncOutTagsField,
            fncOutIssuerScriptField,
            FixedField.field('0', fncPaddingData)
        )

        fncOutFormat = Format(fncFormatList)
    }

    /*
   REQ FORMAT:
  +------------+-----------+-----------+------------+------------+-----------+-------------+-------------+
  | Acquirer   | App type  | Amount    | Trans Date | Trans Time | Timestamp | T.Id List   | Contactless |
  | id table   |           |           |            |            |           |             | enabled     |
  +------------+-----------+-----------+------------+------------+-----------+-------------+-------------+
  |  2 digit   |  2 digit  |  12 digit |   6 digit  |  6 digit   | 10 digit  | 2 digit     | 1 char      |
  |            |           |           |            |            |           | count +     | "1": true   |
  |            |           |           |            |            |           | 2+2 digit   | (default 1) |
  +------------+-----------+-----------+------------+------------+-----------+-------------+-------------+
   */
    fun getCard(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "get - input: $input")

        val acquirerIdData = DataNumber.N(2)
        val appTypeData = DataNumber.N(2)
        val initialAmountAuthData = DataNumber.N(12)
        val transDateData = DataNumber.N(6)
        val transTimeData = DataNumber.N(6)
        val timestampData = DataNumber.N(10)
        val repeatCountData = DataNumber.N(REPEAT_LEN)

        // Each repeated entry is a two-digit acquirer table followed by a two-digit registration
        // id. The ids "tableAcq" and "tableRegId" must match the getFieldById lookups below.
        val tableFormat = Format(
            listOf<FormatField>(
                FixedField.field(DataNumber.N(TABLE_ACQ_SIZE), "tableAcq"),
                FixedField.field(DataNumber.N(TABLE_REG_ID_SIZE), "tableRegId")
            )
        )

        // The two-digit count comes first and sets how many four-digit entries follow. For
        // example, "02" + "0101" + "0203" yields two entries.
        val arlFields = RepeatedField(repeatCountData, tableFormat)
        val isClessEnabledData = DataAlphaNumeric.A(1)

        val getCardFields = listOf(
            FixedField.field(acquirerIdData),
            FixedField.field(appTypeData),
            FixedField.field(initialAmountAuthData),
            FixedField.field(transDateData),
            FixedField.field(transTimeData),
            FixedField.field(timestampData),
            arlFields,
            FixedField.field('1', isClessEnabledData)
        )

        val inFormat = Format(getCardFields)
        val filter = hashMapOf<Int, HashSet<Int>>()
        val reasonCode: Int

        try {
            prepare()
            inFormat.feed(input)

            acquirerId = acquirerIdData.string
            timestamp = timestampData.string

            // A false result means the request timestamp does not match the stored table for this
            // acquirer. The code is recorded as 20 rather than failing the call, so the rest of
            // the input is still parsed and validated.
            val status = table.compareTableTimestamp(timestamp, acquirerId)

            if (!status) {
                Logger.d(TAG, "get - PP_TABEXP")
                // This is called again after the state machine starts. The first call records the
                // expiry even when clear() or startGetCard() later refuses the request.
                PinpadState.setTableExpired(timestamp, acquirerId)
                reasonCode = 20
            } else {
                reasonCode = 0
            }

            Logger.d(
                TAG,
                "GetCard: acquirerIdData=$acquirerIdData appType=$appTypeData initialAmountAuthData=$initialAmountAuthData transDateData=$transDateData transTimeData=$transTimeData timestampData=$timestampData filterField=$arlFields isClessEnabledData=$isClessEnabledData"
            )

            // Groups registration ids under their acquirer id. For example, entries 01/01, 01/02
            // and 02/03 give {1=[1, 2], 2=[3]}. Duplicate pairs collapse because the values are
            // sets, and a count of zero leaves the filter empty.
            for (item in arlFields.fields) {
                val rf = item as Format
                val acquirerIdItem = rf.getFieldById("tableAcq").data as DataNumber
                val regIdItem = rf.getFieldById("tableRegId").data as DataNumber
                Logger.d(TAG, "acqId: $acquirerIdItem - regId: $regIdItem - filter: $filter")
                if (!filter.containsKey(acquirerIdItem.int)) {
                    filter[acquirerIdItem.int] = HashSet()
                }
                filter[acquirerIdItem.int]?.add(regIdItem.int)
            }

            Logger.d(TAG, "get - filter: $filter")

            amount = initialAmountAuthData.string
            transTime = transTimeData.string
            transDate = transDateData.string
            // Any character other than "1" disables contactless.
            isClessEnabled = isClessEnabledData.string == "1"

            Logger.d(TAG, "get - isClessEnabled: $isClessEnabled")
        } catch (e: Exception) {
            Logger.e(TAG, "get (param problems): ", e)
            return 11
        }

        // Both guards run only after parsing succeeds, so a malformed request returns 11 and
        // leaves the state machine untouched. A refusal from clear() or startGetCard() returns 10.
        if (!state.clear()) {
            Logger.d(TAG, "get !state.clear()")
            return 10
        }

        if (!state.startGetCard()) {
            Logger.d(TAG, "get !state.startGetCard()")
            return 10
        }

        this.gcrOutputHandler = outputHandler

        // An expired table still starts the state machine and stores the output handler, but it
        // switches the state to expired instead of running the read. The caller gets 20.
        if (reasonCode == 20) {
            Logger.d(TAG, "get - Setting state to \"expired\"")
            state.expired()
            PinpadState.setTableExpired(timestamp, acquirerId)
        }

        Logger.d(TAG, "get - Create GetCardResume")
        getCardResume = GetCardResume(acquirerId, appTypeData.int, filter)
        // Only a current table starts the read at once. When the code is 20, getCardResume is
        // built but not run here.
        if (reasonCode == 0) {
            getCardResume.run()
        }

        Logger.d(TAG, "get - ret = $reasonCode")
        return reasonCode
    }
}
