/*
 * Turns pinpad text commands into device manager calls that wait for card removal, a card or key
 * event, or a key press. Each method returns a status code: 0 when the wait was started, 10 or 11
 * for bad parameters, and 40 when key capture cannot start. The event result reaches the caller
 * later, through a handler that wraps the caller's output handler. The check input is parsed into
 * four one-digit flags, and the first matching case starts exactly one wait.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutputHandler
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.larlib.format.FixedField
import com.alnolix.lar.larlib.format.Format
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import platform.com.ingenico.lar.bc.controller.handlers.EventControllerHandler
import platform.com.ingenico.lar.bc.controller.handlers.GetKeyHandler

class EventController(
        private val manager: DeviceManagerMultiplatform,
        private val callbacks: PinpadCallbacks) {

    fun remove(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "remove - begin - $input")
        // An empty input shows the REMOVE_CARD message in place of custom text.
        if (input.isEmpty()) {
            callbacks.onShowMessage(PinpadCallbacks.REMOVE_CARD, null)
        } else {
            callbacks.onShowMessage(PinpadCallbacks.TEXT_S, input)
        }

        // The removal result reaches outputHandler through the "RMC" handler; this method itself
        // always returns 0.
        manager.waitForCardRemoval(0, EventControllerHandler("RMC", outputHandler))
        return 0
    }

    fun check(input: String, outputHandler: PinpadOutputHandler): Int {
        Logger.d(TAG, "check - begin - input: $input")

        val keyNumber = DataNumber.N(1)
        val swipeNumber = DataNumber.N(1)
        val insertNumber = DataNumber.N(1)
        val passNumber = DataNumber.N(1)

        // Input holds four digits, one per flag, in the order key, swipe, insert, pass; e.g.
        // "0010" asks only whether a card is inserted.
        val format = Format(listOf(
                FixedField.field(keyNumber, '0'),
                FixedField.field(swipeNumber, '0'),
                FixedField.field(insertNumber, '0'),
                FixedField.field('0', passNumber)))

        try {
            format.feed(input)
        } catch (e: Exception) {
            Logger.e(TAG, "check - Invalid parameters ($input) $e")
            return 11
        }

        Logger.d(TAG, "keys: $keyNumber, swipes: $swipeNumber, inserts: $insertNumber, passes: $passNumber")

        val insert = insertNumber.int
        val handler = EventControllerHandler("CKE", outputHandler)

        // Only the first true branch runs, so "1100" captures a key and ignores the swipe flag.
        when {
            keyNumber.int == 1 -> if (!manager.captureKeyPress(0xFFFF, handler)) {
                Logger.e(TAG, "check - KeyPadControl == null")
                return 40
            }
            swipeNumber.int == 1 -> {
                Logger.d(TAG, "check magnetic stripe calling waitForMagneticCardSwipe")
                manager.waitForMagneticCardSwipe(handler)
            }
            // This case must come before the insert-only branch, which would otherwise catch
            // "0011" and skip the presence check.
            insert == 1 && passNumber.int == 1 -> {
                Logger.d(TAG, "check if card is inserted and check card presence")
                manager.sendRawcommand("FF01011002EA6000", handler)
            }
            // An insert value of 2 also reaches here, while every other flag acts only on 1.
            insert == 1 || insert == 2 -> {
                Logger.d(TAG, "check if card is inserted")
                manager.getCardInsertionStatus(handler)
            }
            passNumber.int == 1 -> {
                Logger.d(TAG, "check card presence")
                manager.getCardPresenceInRFFieldStatus(handler)
            }
            else -> {
                //Invalid Parameters, switch-off beep
                manager.configureBeep(false, handler)
                // Reached for all-zero input such as "0000", or for digits other than 1 (other
                // than 1 or 2 for insert).
                return 10
            }
        }
        return 0
    }

    fun getKey(outputHandler: PinpadOutputHandler): Int {
        // The first argument is 100 * 0x80 = 12800; GetKeyHandler delivers the pressed key through
        // callbacks and outputHandler.
        if (!manager.captureKeyPress(100 * 0x80, GetKeyHandler(callbacks, outputHandler))) {
            Logger.d(TAG, "getKey() - end - PP_INTERR")
            return 40
        }
        return 0
    }

    companion object {
        private const val TAG = "EventController"
    }
}
