/*
 * Handles the reader's version reply, then asks for its capabilities and turns both into one "GIN"
 * result. The first onResponse takes the hardware type and a major.minor firmware version. It
 * keeps them in an anonymous handler and posts a GetInfo event carrying that handler to
 * EventQueue. That handler's onResponse reads the owner lock state and serial number and builds a
 * fixed-width record. Either stage reports result code 40 to outputHandler when the reader answers
 * with ResponseCode.Error.
 */
package platform.com.ingenico.lar.bc.controller.handlers

import com.alnolix.lar.bc.Config
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.controller.PinpadController
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ReaderVersionInfoMultiplatform
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import platform.com.ingenico.lar.bc.core.EventQueue
import platform.com.ingenico.lar.bc.core.events.GetInfo

internal class GetInfoHandler(private val outputHandler: PinpadOutputHandler) : DeviceResponseHandler {

    override fun onResponse(data: Map<Parameter, Any>) {
        Logger.d(TAG, "ReadVersion - onResponse: $data")
        // ResponseCode.valueOf gets the string form of the entry, so a missing entry becomes
        // "null" and, like any unknown name, makes valueOf throw IllegalArgumentException.
        val responseCode = ResponseCode.valueOf(data[Parameter.ResponseCode].toString())
        if (responseCode == ResponseCode.Error) {
            outputHandler.onPinpadResult(PinpadOutput("GIN", 40))
        } else {
            val readerVersionInfo = data[Parameter.ReaderVersionInfo]
            Logger.d(TAG, "ReadVersion: onResponse - $readerVersionInfo")
            val modelHw = ReaderVersionInfoMultiplatform.getHardwareType(readerVersionInfo!!)
            // Joins the major and minor numbers with a dot; for example, major 2 and minor 5 give
            // "2.5".
            val firmwareVersion =
                    "${ReaderVersionInfoMultiplatform.getMajorVersion(readerVersionInfo)}.${ReaderVersionInfoMultiplatform.getMinorVersion(readerVersionInfo)}"

            // Captures modelHw and firmwareVersion so the second stage can combine them with the
            // capabilities reply.
            val capabilitiesHandler = object : DeviceResponseHandler {

                override fun onResponse(data: Map<Parameter, Any>) {
                    Logger.d(TAG, "readCapabilities - onResponse: $data")
                    val responseCode = ResponseCode.valueOf(data[Parameter.ResponseCode].toString())
                    if (responseCode == ResponseCode.Error) {
                        outputHandler.onPinpadResult(PinpadOutput("GIN", 40))
                    } else {
                        // The version is cut or padded to exactly 19 characters: "2.5" keeps its 3
                        // characters and the loop adds 16 spaces, while a 25-character version is
                        // cut to 19 and the loop adds none.
                        val fv = if (firmwareVersion.length > 19) firmwareVersion.substring(0, 19) else firmwareVersion
                        val sb = StringBuilder()
                        var i = firmwareVersion.length
                        while (i < 19) {
                            sb.append(" ")
                            i++
                        }

                        val paddedFirmwareVersion = fv + sb.toString()

                        val payload = data[Parameter.TerminalCapabilities].toString()
                        // Characters 14 and 15 of the capabilities string pick the lock state, and
                        // substring throws if the string is shorter than 16 characters.
                        val ownerLockState = when (payload.substring(14, 16)) {
                            "03" -> PinpadController.OwnerLockState.UNSUPPORTED
                            "07" -> PinpadController.OwnerLockState.DISABLED
                            "0F" -> PinpadController.OwnerLockState.ENABLED
                            "1D" -> PinpadController.OwnerLockState.LOCKED
                            else -> PinpadController.OwnerLockState.UNKNOWN
                        }
                        if (ownerLockState == PinpadController.OwnerLockState.UNKNOWN) {
                            // An unknown lock state reports error 40 and sends no "GIN" reply.
                            outputHandler.onPinpadResult(PinpadOutput("GIN", 40))
                            return
                        }

                        // The lock state's string form follows the 19 padded characters, so the
                        // version always ends at the same offset.
                        val firmwareAndLockState = paddedFirmwareVersion + ownerLockState

                        // Seven fixed fields of widths 20, 19, 1, 20, 4, 16 and 20, 100 characters
                        // in all; every field except sn3 is given a space fill character.
                        val sn1 = DataAlphaNumeric.A(20).putString("EXAMPLEPAY")
                        val sn2 = DataAlphaNumeric.A(19)
                        val sn3 = DataAlphaNumeric.A(1).putString("C")
                        val sn4 = DataAlphaNumeric.A(20)
                        val sn5 = DataAlphaNumeric.A(4).putString(Config.specVersion)
                        val sn6 = DataAlphaNumeric.A(16).putString(Config.bcLibVersion)
                        val sn7 = DataAlphaNumeric.A(20)

                        val fields = listOf(FixedField.field(sn1, ' '), FixedField.field(sn2, ' '), FixedField.field(sn3), FixedField.field(sn4, ' '),
                                FixedField.field(sn5, ' '), FixedField.field(sn6, ' '), FixedField.field(sn7, ' '))
                        // Format is created from the field objects before sn2, sn4 and sn7 get
                        // their values, and ret is turned into a string only after they are
                        // filled.
                        val ret = Format(fields)

                        // The hardware type is followed by a fixed ";256KB" suffix.
                        sn2.putString("$modelHw;256KB")
                        sn4.putString(firmwareAndLockState)
                        // Characters in the range 0x00 to 0x19 are removed from the serial
                        // number's string form before it is stored.
                        sn7.putString(data[Parameter.InterfaceDeviceSerialNumber].toString().replace("[\\x00-\\x19]".toRegex(), ""))

                        Logger.d(TAG, "Calling output handler: $ret")
                        // Success is reported with result code 0 and the formatted record as data.
                        outputHandler.onPinpadResult(PinpadOutput("GIN", ret.toString(), 0))
                    }
                }

                override fun onProgress(message: ProgressMessage, additionalMessage: String) {
                    Logger.d(TAG, "readCapabilities - onProgress: $message - $additionalMessage")
                }
            }

            // Only queues the capabilities request; the GIN result comes later through
            // capabilitiesHandler, not from this call.
            EventQueue.post(GetInfo(null, capabilitiesHandler))
        }
        Logger.d(TAG, "ReadVersion - onResponse - end")
    }

    override fun onProgress(message: ProgressMessage, additionalMessage: String) {
        Logger.d(TAG, "ReadVersion - onProgress: $message - $additionalMessage")
    }

    companion object {
        private const val TAG = "GetInfoHandler"
    }
}
