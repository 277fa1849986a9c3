/*
 * Maps the device's reply to a card or event command into a pinpad result for the wrapped handler.
 * An error response becomes a status reported under ppCommand. A success is switched on the
 * command that produced it. Card removal reports under RMC. Insertion status, key press, magnetic
 * swipe, RF-field presence and raw replies each report under CKE with a short encoded payload.
 * Replies for any other command are only logged, so the handler gets no result for them.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.CardInsertionStatus
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ErrorCode
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.SizedField
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataNumber

internal class EventControllerHandler(private val ppCommand: String, private val handler: PinpadOutputHandler) : DeviceResponseHandler {

    companion object {

        private const val TAG = "EventControllerHandler"
    }

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "onResponse - map: $data")
        // The command is read before the response code so the error branch and the final log can
        // both use it. valueOf throws if the text matches no constant.
        val command = Command.valueOf(data.get(Parameter.Command).toString())
        when (ResponseCode.valueOf(data.get(Parameter.ResponseCode).toString())) {
            ResponseCode.Error -> {
                val errorCode = when (ErrorCode.valueOf(data.get(Parameter.ErrorCode).toString())) {
                    ErrorCode.InstructionNotSupportedByThisReader -> 17
                    ErrorCode.TimeoutExpired ->
                        if (command == Command.RawCommand) {
                            12
                        } else {
                            40
                        }
                    else -> 40
                }

                // Errors are reported under ppCommand rather than a fixed name, so the result
                // carries the code the caller issued.
                handler.onPinpadResult(PinpadOutput(ppCommand, errorCode))
            }
            else -> when (command) {
                Command.WaitForCardRemoval -> handler.onPinpadResult(PinpadOutput("RMC", 0))
                Command.CardInsertionStatus -> {
                    // Any insertion state other than fully inserted or fully removed reports
                    // status 32 with no data.
                    when (CardInsertionStatus.valueOf(data.get(Parameter.CardInsertionStatus).toString())) {
                        CardInsertionStatus.FullyInserted -> handler.onPinpadResult(PinpadOutput("CKE", "21", 0))
                        CardInsertionStatus.FullyRemoved -> handler.onPinpadResult(PinpadOutput("CKE", "20", 0))
                        else -> handler.onPinpadResult(PinpadOutput("CKE", 32))
                    }
                }
                Command.CaptureKeyPress -> {
                    // A missing key name reports status 40. The cast throws if the value is
                    // present but is not a String.
                    val keyName = data.get(Parameter.CaptureKeyPress) as String?
                    if (keyName != null) {
                        // Only three key names are mapped. An unlisted name is still reported with
                        // status 0, but with an empty payload.
                        val keyPress = when (keyName) {
                            "Clear Key" -> "008"
                            "Enter Key" -> "000"
                            "Cancel Key" -> "013"
                            else -> ""
                        }

                        handler.onPinpadResult(PinpadOutput("CKE", keyPress, 0))
                    } else {
                        handler.onPinpadResult(PinpadOutput("CKE", 40))
                    }
                }
                Command.WaitForMagneticCardSwipe -> {
                    // The layout declares sizes 1, 76, 37 and 104. The same field objects are
                    // filled below and then rendered through format.toString().
                    val systemCodeField = DataNumber.N(1)
                    val track1DataField = DataAlphaNumeric.A(76)
                    val track2DataField = DataAlphaNumeric.A(37)
                    val track3DataField = DataAlphaNumeric.A(104)

                    val format = Format(listOf(
                            FixedField.field(systemCodeField),
                            SizedField.fieldWithSize(track1DataField, ' '),
                            SizedField.fieldWithSize(track2DataField, ' '),
                            SizedField.fieldWithSize(track3DataField, ' ')
                    ))

                    // The system code is always 1 for a swipe. Each track goes through
                    // DataConverter.convertTrackData and receives null when the reply lacks that
                    // track.
                    systemCodeField.putString("1")
                    track1DataField.putString(DataConverter.convertTrackData(data.get(Parameter.Track1Data) as String?))
                    track2DataField.putString(DataConverter.convertTrackData(data.get(Parameter.Track2Data) as String?))
                    track3DataField.putString(DataConverter.convertTrackData(data.get(Parameter.Track3Data) as String?))

                    handler.onPinpadResult(PinpadOutput("CKE", format.toString(), 0))
                }
                Command.CardPresenceInRFFieldStatus -> {
                    // The flag may arrive as a Boolean or as another type. For another type its
                    // text is compared with "0", so a value of "0" counts as present.
                    val isCardPresentInRFField = if (data.get(Parameter.IsCardPresentInRFField) !is Boolean?) {
                        data.get(Parameter.IsCardPresentInRFField).toString() == "0"
                    } else {
                        data.get(Parameter.IsCardPresentInRFField) as Boolean
                    }

                    // The payload is "3" followed by "1" when a card is present and "0" when not,
                    // so a present card gives "31".
                    val answerToReset = if (isCardPresentInRFField.not()) "0" else "1"
                    handler.onPinpadResult(PinpadOutput("CKE", "3$answerToReset", 0))
                }
                Command.RawCommand -> {
                    Logger.e(TAG, "Command RawCommand.")
                    // The full reply is matched, including its trailing status. Any reply not
                    // listed, including one with a non-9000 status, reports "00" with status 0
                    // rather than an error.
                    val cardState = when (data.get(Parameter.RawResponseWithResponseCode).toString()) {
                        "109000" -> "21"
                        "129000" -> "31"
                        else -> "00"
                    }

                    handler.onPinpadResult(PinpadOutput("CKE", cardState, 0))
                }
                else -> Logger.e(TAG, "Command not mapped. It should not happen!!!")
            }
        }
        // This log runs after every branch, including errors and unmapped commands.
        Logger.d(TAG, "onResponse: executed $command")
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "onProgress - progressMessage: $message - var2: $additionalMessage")
    }

}
