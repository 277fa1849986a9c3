/*
 * MainController is the single entry point that routes pinpad commands to the device manager and
 * to helper controllers built from one shared PinpadMultiplatform. Callers are expected to call
 * initialize, then open, then the commands, then close. open fills the nullable controller fields;
 * close clears the card controller, the event controller and the device manager. Most commands
 * follow one pattern: delegate, treat a missing controller as code 40, and emit a PinpadOutput
 * tagged with a three-letter command name whenever the code is nonzero. Device-response commands
 * instead answer with a map holding ResponseCode.Error.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.Config
import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ProgressMessage
import com.alnolix.lar.bc.rua.ResponseCode

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.controller.handlers.StatusHandler
import platform.com.ingenico.lar.bc.core.PinpadState

class MainController {
    /**
     * Created once per MainController and kept across close, so open can read its deviceManager
     * again later.
     */
    private val pinpadMultiplatform: PinpadMultiplatform = PinpadMultiplatform()

    private var tableController: TableController? = null
    private var deviceManagerMultiplatform: DeviceManagerMultiplatform? = null
    private var pinpadController: PinpadController? = null
    private var cardController: CardController? = null
    private var eventController: EventController? = null

    /**
     * Returns the peripheral check result rather than the init result. A failed init throws
     * instead of returning false. A missing "CBPeripheral" key passes null to check.
     */
    fun initialize(params: Map<String, Any?>): Boolean {
        Logger.d(LOG_TAG, "initialize - BC-KMP versions - " + Config)

        if (!pinpadMultiplatform.init(params)) {
            throw RuntimeException("unable to init")
        }

        Logger.d(LOG_TAG, "check - " + params.keys)
        return pinpadMultiplatform.check(params["CBPeripheral"])
    }

    /**
     * The !! calls throw NullPointerException if the PinpadMultiplatform has no deviceManager yet.
     * CardController shares the same PinpadController and TableController instances built here.
     */
    fun open(dao: BCDatabaseDAO, callbacks: PinpadCallbacks, outputHandler: PinpadOutputHandler) {
        Logger.d(LOG_TAG, "Open - begin")
        tableController = TableController(dao, callbacks)
        deviceManagerMultiplatform = pinpadMultiplatform.deviceManager
        pinpadController = PinpadController(pinpadMultiplatform.deviceManager!!)
        cardController = CardController(pinpadMultiplatform, pinpadController!!, tableController!!, callbacks)
        eventController = EventController(pinpadMultiplatform.deviceManager!!, callbacks)

        // A device manager initialization failure is reported through this handler's onError
        // rather than thrown, and the controllers stay assigned.
        val statusHandler = StatusHandler(outputHandler)
        val initialized = deviceManagerMultiplatform?.initialize(pinpadMultiplatform.getContext(), statusHandler) ?: false
        if (!initialized) {
            Logger.d(LOG_TAG, "open - end - not opened - PP_COMMERR")
            statusHandler.onError("DeviceManager initialization failed!!!")
        }
        Logger.d(LOG_TAG, "Open - initializeStatus: $initialized")
    }

    fun close() {
        Logger.d(LOG_TAG, "Close - begin")

        // Aborting before release ends any running card operation before its resources are freed.
        cardController?.abort()
        cardController?.release()
        cardController = null
        eventController = null

        pinpadMultiplatform.release()
        deviceManagerMultiplatform = null

        // Clears the global open flag in PinpadState, so it no longer reports the pinpad as open.
        PinpadState.setOpen(false)
        Logger.d(LOG_TAG, "Close - end")
    }

    fun display(text: String, outputHandler: PinpadOutputHandler) {
        Logger.d(LOG_TAG, "Display - begin - $text")
        // "!= true" counts both a false result and a null device manager (before open or after
        // close) as failure, which is then reported as code 40 tagged DSP.
        if (deviceManagerMultiplatform?.display(text, outputHandler) != true) {
            outputHandler.onPinpadResult(PinpadOutput("DSP", 40))
        }
    }

    fun displayEx(text: String, outputHandler: PinpadOutputHandler) {
        Logger.d(LOG_TAG, "Display - begin - $text")
        if (deviceManagerMultiplatform?.displayEx(text, outputHandler) != true) {
            outputHandler.onPinpadResult(PinpadOutput("DEX", 40))
        }
    }

    fun getInfoReadVersion(deviceResponseHandler: DeviceResponseHandler) {
        Logger.d(LOG_TAG, "GetInfoReadVersion - begin")

        // Failure here gets an error map on the response handler instead of a PinpadOutput,
        // because this path reports through DeviceResponseHandler.
        if (deviceManagerMultiplatform?.readVersion(deviceResponseHandler) != true) {
            deviceResponseHandler.onResponse(mapOf(Parameter.ResponseCode to ResponseCode.Error))
        }
    }

    fun getInfoReadCapabilities(deviceResponseHandler: DeviceResponseHandler) {
        Logger.d(LOG_TAG, "GetInfoReadCapabilities - begin")

        if (deviceManagerMultiplatform?.readCapabilities(deviceResponseHandler) != true) {
            deviceResponseHandler.onResponse(mapOf(Parameter.ResponseCode to ResponseCode.Error))
        }
    }

    fun stopCard(deviceResponseHandler: DeviceResponseHandler) {
        // With no card controller, for example after close, the caller still gets one error
        // response.
        if (cardController != null) {
            cardController!!.stop(deviceResponseHandler)
        } else {
            deviceResponseHandler.onResponse(mapOf(Parameter.ResponseCode to ResponseCode.Error))
        }
    }

    fun removeCard(message: String, outputHandler: PinpadOutputHandler) {
        // Zero means the event controller delivers its own output. Example: with eventController
        // null, errorCode is 40 and PinpadOutput("RMC", 40) is sent.
        val errorCode = eventController?.remove(message, outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("RMC", errorCode))
        }
    }

    fun abort() {
        cardController?.abort()
    }

    fun check(input: String, outputHandler: PinpadOutputHandler) {
        val errorCode = eventController?.check(input, outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("CKE", errorCode))
        }
    }

    fun getKey(outputHandler: PinpadOutputHandler) {
        val errorCode = eventController?.getKey(outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("GKY", errorCode))
        }
    }

    fun defineWKPAN(input: String, outputHandler: PinpadOutputHandler) {
        val errorCode = pinpadController?.defineWKPAN(input, outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("DWK", errorCode))
        }
    }

    /**
     * The key locator mapping comes from PinpadMultiplatform on each call, so the pinpad
     * controller does not keep its own copy.
     */
    fun encryptBufferInit(input: String, outputHandler: PinpadOutputHandler) {
        val errorCode = pinpadController?.encryptBufferInit(
            input,
            pinpadMultiplatform.getKeyLocatorMapping(),
            outputHandler
        ) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("ENB", errorCode))
        }
    }

    fun encryptBuffer(deviceResponseHandler: DeviceResponseHandler) {
        // Any nonzero code becomes the generic ResponseCode.Error. The numeric value is not passed
        // on.
        val errorCode = pinpadController?.encryptBuffer(deviceResponseHandler) ?: 40
        if (errorCode != 0) {
            deviceResponseHandler.onResponse(mapOf(Parameter.ResponseCode to ResponseCode.Error))
        }
    }

    fun retrieveKsn(deviceResponseHandler: DeviceResponseHandler) {
        // The error response is sent only when the safe call yields null. This includes the case
        // where the device manager field is null.
        deviceManagerMultiplatform?.retrieveKSN(deviceResponseHandler)
            ?: deviceResponseHandler.onResponse(mapOf(Parameter.ResponseCode to ResponseCode.Error))
    }

    fun getDUKPT(input: String, outputHandler: PinpadOutputHandler) {
        val errorCode = pinpadController?.getDUKPT(
            input,
            pinpadMultiplatform.getKeyLocatorMapping(),
            outputHandler
        ) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("GDU", errorCode))
        }
    }

    fun getCard(input: String, outputHandler: PinpadOutputHandler) {
        val errorCode = cardController?.getCard(input, outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("GDU", errorCode))
        }
    }

    /**
     * This method, cardCtrlOnProgress and cardCtrlAppSelected pass device callbacks to the card
     * controller. They are silently dropped when no card controller exists.
     */
    fun cardCtrlOnResponse(map: Map<Parameter, Any>) {
        cardController?.onResponse(map)
    }

    fun cardCtrlOnProgress(message: ProgressMessage, additionalMessage: String) {
        cardController?.onProgress(message, additionalMessage)
    }

    fun cardCtrlAppSelected(resultCode: Int, selected: Int) {
        cardController?.onAppSelected(resultCode, selected)
    }

    // to resume GC Stopped
    fun resumeGetCard() {
        cardController?.resume()
    }

    fun goOnChip(input: String, outputHandler: PinpadOutputHandler) {
        // Same pattern as getCard: zero leaves output to the card controller, and nonzero is
        // reported as GOC.
        val errorCode = cardController?.goOnChip(input, outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("GOC", errorCode))
        }
    }

    /**
     * Forwards the chip-start response to the card controller, or drops it when no card controller
     * exists.
     */
    fun onGoOnChipInitResponse(map: Map<Parameter, Any>) {
        cardController?.onGoOnChipInitResponse(map)
    }

    fun finishChip(input: String, outputHandler: PinpadOutputHandler) {
        val errorCode = cardController?.finishChip(input, outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("FNC", errorCode))
        }
    }

    fun changeParameter(input: String, outputHandler: PinpadOutputHandler) {
        val errorCode = cardController?.changeParameter(input) ?: 40
        // Unlike the other commands, the result is always reported, including 0 on success,
        // because changeParameter receives no handler to reply through.
        outputHandler.onPinpadResult(PinpadOutput("CNG", errorCode))
    }

    /**
     * Steps 1 and 3 of the owner lock pass caller input through. The step-2 method between them
     * takes none and asks the pinpad controller for the challenge.
     */
    fun ownerLock1(input: String, outputHandler: PinpadOutputHandler) {
        val errorCode = pinpadController?.ownerLock1(input, outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("OL1", errorCode))
        }
    }

    fun ownerLock2(outputHandler: PinpadOutputHandler) {
        // The challenge request reports failures under OL2, matching this method's name rather
        // than the controller method's.
        val errorCode = pinpadController?.getOwnerLockChallenge(outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("OL2", errorCode))
        }
    }

    fun ownerLock3(input: String, outputHandler: PinpadOutputHandler) {
        val errorCode = pinpadController?.ownerLock3(input, outputHandler) ?: 40
        if (errorCode != 0) {
            outputHandler.onPinpadResult(PinpadOutput("OL3", errorCode))
        }
    }

    fun readKeyInfo(keyId: String, deviceResponseHandler: DeviceResponseHandler) {
        // Same null-driven fallback as retrieveKsn. keyId is passed through unchanged.
        deviceManagerMultiplatform?.readKeyInfo(keyId, deviceResponseHandler)
            ?: deviceResponseHandler.onResponse(mapOf(Parameter.ResponseCode to ResponseCode.Error))
    }

    companion object {
        /**
         * Tag shared by every log line in this class.
         */
        private const val LOG_TAG = "MainController"
    }
}
