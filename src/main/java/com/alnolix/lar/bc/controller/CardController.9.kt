package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.kmp.DeviceConfigMultiplatform
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.ApplicationIdentifier
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.Command
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.ErrorCode
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ResponseCode
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.DynamicField
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber

import platform.com.ingenico.lar.bc.controller.TableController
import platform.com.ingenico.lar.bc.controller.handlers.CardControllerHandler
import platform.com.ingenico.lar.bc.controller.handlers.SelectAppHandler

/**
 * Reacts to device responses by updating the card state machine and queuing the next commands in
 * available.
 */
class CardController(
    private val commands: List<Command>,
    private val manager: DeviceManagerMultiplatform,
    private val context: Any,
    private var callbacks: PinpadCallbacks,
    private val available: MutableList<Command> = mutableListOf(),
    private val state: CardStateMachine = CardStateMachine()
) : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {
    private var pinpadController: PinpadController = manager.getPinpadController()


    private var table: TableController = manager.getTableController()

    private lateinit var amount: String

    /**
     * Index into the label and AID lists; set to 0 when a single AID is chosen without the menu.
     */
    private var selectedIndex = 0
    private var isInitializing = false
    private var isCardInserted = false
    /**
     * Command the contactless flow expects next. RawCommand and EMVTransactionStop responses use
     * it to decide their outcome.
     */
    private var nextClessCommand : Command? = null

    /**
     * Saved with lastCommand when a RawCommand is queued, so its response can finish the step that
     * queued it.
     */
    private var lastResponseType : ResponseType? = null
    private var lastCommand : Command? = null

    private var runningCommand: Command? = null

    private lateinit var cardTypeData: DataString
    /**
     * Extra tags requested after a transaction step. A non-empty value makes EMVStartTransaction
     * queue a RawCommand.
     */
    private var tagsToGet : StringBuilder? = null

    //output fields variables
    private lateinit var gocOutTagsSizeData: DataNumber
    private lateinit var gocOutTagsField: DynamicField

    private lateinit var fncOutTagsSizeData: DataNumber
    private lateinit var fncOutTagsField: DynamicField
    private lateinit var transactionStatusData: DataNumber

    private lateinit var listOfLabelsToBeSelected: ArrayList<String>
    private lateinit var listOfAidsToBeSelected: ArrayList<String>


    override fun onResponse(data: Map<Parameter, Any?>) {
        val commandName = data[Parameter.Command]?.toString() ?: "Command not valid"
        val responseCode = data[Parameter.ResponseCode]?.toString() ?: ""

        Logger.d("CardController", "onResponse with data: $data")

        // ResponseCode.valueOf throws IllegalArgumentException when the name is empty or unknown,
        // so a response without a ResponseCode never reaches either branch.
        when (ResponseCode.valueOf(responseCode)) {
            ResponseCode.Error -> {
                val errorCode = data[Parameter.ErrorCode]?.toString()
                var errorCodeEnum = ErrorCode.UnknownError

                if (!errorCode.isNullOrEmpty()) {
                    // ErrorCode.valueOf throws on a name the enum does not hold. Only a null or
                    // empty code falls back to UnknownError.
                    errorCodeEnum = ErrorCode.valueOf(errorCode)
                }

                Logger.d("CardController", "$errorCode - $errorCodeEnum")

                // 40 is the fallback result for any error not listed below. It is also kept for
                // MandatoryEMVTLVDataMissing on commands other than EMVTransactionData.
                var errorRes = 40
                when (errorCodeEnum) {
                    ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand,
                    ErrorCode.PIN_ENTRY_ABORTED -> {
                        // Only a PIN abort shows the cancelled-PIN screen. Both errors in this
                        // group report the same result.
                        if (errorCodeEnum == ErrorCode.PIN_ENTRY_ABORTED) {
                            callbacks.onShowPinEntry(18, "PinEntryCancelled", amount())
                        }
                        errorRes = 13
                    }
                    ErrorCode.TimeoutExpired -> errorRes = 12
                    ErrorCode.CardInterfaceGeneralError -> errorRes = 71
                    ErrorCode.CardReaderGeneralError -> errorRes = 62
                    ErrorCode.ContactlessApplicationError,
                    ErrorCode.ContactlessNotPermitted -> errorRes = 85
                    ErrorCode.NonEMVCardOrCardError -> errorRes = 60
                    ErrorCode.ApplicationBlocked,
                    ErrorCode.AIDNotInListOfMutuallySupportedAIDs -> errorRes = 71
                    ErrorCode.BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued,
                    ErrorCode.TRACK_READ_ERROR -> errorRes = 41
                    ErrorCode.CardBlocked -> errorRes = 67
                    ErrorCode.CardNotPresentOrNotFullyInserted -> errorRes = 61
                    ErrorCode.CardReaderBusy -> errorRes = 44
                    ErrorCode.InstructionNotSupportedByThisReader -> errorRes = 777
                    ErrorCode.NoMutuallySupportedAIDs -> {
                        // The same device error gives a different result depending on whether a
                        // card was inserted.
                        if (isCardInserted) {
                            errorRes = 70
                        } else if (!isCardInserted) {
                            errorRes = 84
                        }
                    }
                    // The key selection is queued before the retried command. The method returns
                    // before state.error, so the state machine sees no error and runningCommand
                    // keeps its value.
                    ErrorCode.P2PEncryptionError -> {
                        available.add(Command.SelectE2EKey)
                        // available.add returns a non-null Boolean, so the elvis branch runs only
                        // when runningCommand is null. EMVTransactionStop then takes the retried
                        // command's place.
                        runningCommand?.let { available.add(it) } ?: available.add(Command.EMVTransactionStop)
                        runNext()
                        return
                    }
                    ErrorCode.MandatoryEMVTLVDataMissing -> {
                        if (Command.valueOf(commandName) == Command.EMVTransactionData) {
                            // The result depends on whether the pinpad controller has a key
                            // locator: 42 when it is null or blank, 40 otherwise.
                            errorRes = if (pinpadController.getKeyLocator().isNullOrBlank()) 42 else 40
                        }
                    }
                    else -> errorRes = 40
                }

                state.error(errorRes)
                Logger.d("CardController", "onResponse - Failed runningCommand = $runningCommand")
                // Cleared after an error, so a later P2P retry falls back to EMVTransactionStop
                // unless a new command has been set.
                runningCommand = null
            }

            else -> {
                when (Command.valueOf(commandName)) {
                    Command.EMVFinalApplicationSelection -> {
                        buildGetCardOutput(data)
                        state.gotCard(CardStateMachine.CardType.CHIP)
                    }

                    Command.EMVStartTransaction -> {
                        val responseType = data[Parameter.ResponseType]?.toString() ?: ""
                        if (ResponseType.valueOf(responseType) == ResponseType.LIST_OF_AIDS) {
                            data[Parameter.ListOfApplicationIdentifiers]?.also { foundAIDs ->
                                foundAIDs as List<*>

                                listOfLabelsToBeSelected = ArrayList<String>(foundAIDs.size)
                                listOfAidsToBeSelected = ArrayList<String>(foundAIDs.size)

                                foundAIDs.forEach { aid ->
                                    ApplicationIdentifier.getInstanceByRua(aid!!).also { appId ->
                                        listOfLabelsToBeSelected.add(appId.applicationLabel)
                                        listOfAidsToBeSelected.add(com.alnolix.lar.bc.common.database.AID)
                                    }
                                }

                                Logger.d("CardController", "labels: $listOfLabelsToBeSelected - aids: $listOfAidsToBeSelected")

                                val matchedAIDs = (table.applicationIdentifiers() ?: emptyList())
                                    .filter { listOfAidsToBeSelected.contains(com.alnolix.lar.bc.common.database.AID) }

                                // With no table match, the lists built from the device response
                                // are kept and all of them are offered in the menu.
                                if (matchedAIDs.size == 1) {
                                    Logger.d("CardController", "Selected the matched AID")

                                    // With exactly one table match, final selection is sent
                                    // straight away. The lists are reduced to that single entry,
                                    // with selectedIndex 0, so later lookups by index resolve to
                                    // it.
                                    val map = mutableMapOf<Parameter, Any>().apply {
                                        put(Parameter.Command, Command.EMVFinalApplicationSelection)
                                        put(Parameter.ApplicationIdentifier, matchedAIDs[0].AID!!)
                                    }

                                    listOfLabelsToBeSelected.clear()
                                    listOfAidsToBeSelected.clear()

                                    listOfLabelsToBeSelected.add(matchedAIDs[0].DEFLABEL)
                                    listOfAidsToBeSelected.add(matchedAIDs[0].AID)

                                    selectedIndex = 0

                                    manager.sendCommand(map, CardControllerHandler())
                                    // A single match is selected directly, without showing the menu
                                    return@also
                                } else if (matchedAIDs.size > 1){
                                    listOfLabelsToBeSelected.clear()
                                    listOfAidsToBeSelected.clear()
                                    matchedAIDs.forEach { app ->
                                        listOfLabelsToBeSelected.add(app.DEFLABEL)
                                        listOfAidsToBeSelected.add(com.alnolix.lar.bc.common.database.AID)
                                    }
                                }

                                Logger.d("CardController", "labels: $listOfLabelsToBeSelected - aids: $listOfAidsToBeSelected")

                                // Labels and AIDs are filled in the same order, so the index
                                // picked in the menu points to the matching entry in
                                // listOfAidsToBeSelected.
                                callbacks.onShowMenu(4, null, listOfLabelsToBeSelected.toTypedArray(), SelectAppHandler)
                            }
                        } else if (data[Parameter.ResponseType] == ResponseType.MAGNETIC_CARD_DATA ||
                            data[Parameter.CardType] == CardType.MagneticStripe) {
                            buildMagGetCardOutput(data)
                            available.add(Command.EMVTransactionStop)
                        } else  {
                            buildGetCardOutput(data)
                            val type = ResponseType.valueOf(data[Parameter.ResponseType]?.toString() ?: "")

                            // tagsToGet must have been set before this response, or the !! throws.
                            // When extra tags are wanted, a RawCommand is queued first. Command
                            // and response type are saved so its response finishes this card step,
                            // in the lastCommand == EMVStartTransaction branch below.
                            if (tagsToGet!!.isNotEmpty() && type != ResponseType.CONTACT_AMOUNT_DOL) {
                                available.add(Command.RawCommand)
                                lastCommand = Command.EMVStartTransaction
                                lastResponseType = type
                            } else {
                                // Each contactless DOL type records the command the contactless
                                // flow needs next. That choice is later checked by the
                                // EMVTransactionStop and RawCommand branches.
                                when (type) {
                                    ResponseType.CONTACT_AMOUNT_DOL -> {
                                        state.gotCard(CardStateMachine.CardType.CHIP)
                                    }
                                    ResponseType.CONTACTLESS_AMOUNT_DOL -> {
                                        nextClessCommand = Command.EMVTransactionData
                                        state.gotCard(CardStateMachine.CardType.CLESS)
                                    }
                                    ResponseType.CONTACTLESS_ONLINE_DOL -> {
                                        nextClessCommand = Command.EMVCompleteTransaction
                                        state.gotCard(CardStateMachine.CardType.CLESS)
                                    }
                                    ResponseType.CONTACTLESS_RESPONSE_DOL -> {
                                        nextClessCommand = Command.EMVTransactionStop
                                        state.gotCard(CardStateMachine.CardType.CLESS)
                                        // A stop is queued here but not in the matching RawCommand
                                        // branch.
                                        available.add(Command.EMVTransactionStop)
                                    }
                                    else -> state.error(40)
                                }
                            }
                        }
                    }
                    Command.EMVTransactionData -> {
                        // Tags are cleared before the result is handled, so a later
                        // EMVStartTransaction sees an empty request unless it is filled again.
                        tagsToGet!!.clear()

                        if (ResponseType.valueOf(data[Parameter.ResponseType]?.toString() ?: "") == ResponseType.CONTACT_RESPONSE_DOL) {
                            available.add(Command.EMVTransactionStop)
                        }

                        buildGoOnChipOutput(data, false)

                        Logger.d("CardController", "onResponse: $transactionStatusData")
                        // Status 0 and 2 go on chip as offline and online. Status 1 goes on chip
                        // offline and finishes at once. Any other value is an error. The same
                        // mapping is repeated for the RawCommand follow-up.
                        when (transactionStatusData.int) {
                            0 -> {
                                state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                            }
                            1 -> {
                                state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                                state.success()
                            }
                            2 -> {
                                state.wentOnChip(CardStateMachine.TransType.ONLINE)
                            }
                            else -> {
                                state.error(40)
                            }
                        }
                    }

                    Command.EMVCompleteTransaction -> {
                        buildFinishOutput(data)
                    }

                    Command.EMVTransactionStop -> {
                        when {
                            // While the card is still being read, a card type string of "00" on
                            // stop is treated as a magnetic card.
                            state.isGettingCard() && cardTypeData.string == "00" -> {
                                state.gotCard(CardStateMachine.CardType.MAG)
                            }
                            state.state == CardStateMachine.CardStatus.WENT_ON_CHIP -> {
                                state.success()
                            }
                            // A contactless card that answered with a response DOL needs no
                            // further chip step, so stopping completes it.
                            state.state == CardStateMachine.CardStatus.GOT_CARD && state.cardType == CardStateMachine.CardType.CLESS -> {
                                state.success()
                            }
                            // A contactless flow whose next command is the stop itself is recorded
                            // as offline on chip before it finishes.
                            state.state == CardStateMachine.CardStatus.START_GO_ON_CHIP && nextClessCommand == Command.EMVTransactionStop -> {
                                state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                                state.success()
                            }
                            state.state == CardStateMachine.CardStatus.FINISH -> {
                                state.success()
                            }
                            else -> {
                                state.error(40)
                            }
                        }
                    }

                    Command.GetFirmwareChecksumInfo -> {
                        // The first checksum response after initialization compares the device
                        // checksum with the stored one. Any later response only stores the new
                        // checksum.
                        if (isInitializing) {
                            isInitializing = false

                            val info = data[Parameter.FirmwareChecksum]?.toString() ?: ""
                            val infoModified = DeviceConfigMultiplatform.parseCfgChecksum(info)
                            val old = DeviceConfigMultiplatform.loadCfgChecksum(context)

                            Logger.d("CardController", "Current checksum: $infoModified")
                            Logger.d("CardController", "Stored Checksum: $old")

                            // The queue is emptied first, so nothing pending survives the choice
                            // between the two lists below.
                            available.clear()
                            // When the checksum is unchanged, only the AID and DOL setup and the
                            // transaction start are queued. Otherwise every configured command is
                            // sent again.
                            if (infoModified == old) {
                                available.add(Command.ClearAIDsList)
                                available.add(Command.SubmitAIDsWithTLVDataList)
                                available.add(Command.SubmitContactlessAIDsList)
                                available.add(Command.ConfigureAmountDOLData)
                                available.add(Command.ConfigureContactlessOnlineDOLData)
                                available.add(Command.ConfigureContactlessResponseDOLData)
                                available.add(Command.EMVStartTransaction)
                            } else {
                                available.addAll(commands)
                            }
                        } else {
                            val info = data[Parameter.FirmwareChecksum]?.toString() ?: ""
                            val infoModified = DeviceConfigMultiplatform.parseCfgChecksum(info)

                            DeviceConfigMultiplatform.storeCfgChecksum(context, infoModified)

                            Logger.d("CardController", "New checksum: $infoModified")
                        }
                    }

                    Command.RawCommand -> {
                        val response = data[Parameter.RawResponse]?.toString() ?: ""

                        // A RawCommand response is read according to the command that queued it,
                        // which is held in lastCommand.
                        if (lastCommand == null || lastCommand != Command.EMVStartTransaction) {
                            // On the contactless path the raw tags are stored as-is. The next step
                            // comes from nextClessCommand: online completion goes on chip online,
                            // a stop does nothing here, and anything else is an error.
                            if (lastCommand == Command.EMVTransactionData && nextClessCommand != Command.EMVTransactionData) {
                                if (response.isNotEmpty()) {
                                    // The hex response holds two characters per byte, so the size
                                    // field holds the byte count zero-padded to three digits. For
                                    // example, "9F270180" is 8 characters, which gives "004".
                                    gocOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, response.length / 2L))
                                    gocOutTagsField.build().data.putBytes(DataConverter.toByteArray(response))
                                }

                                when (nextClessCommand) {
                                    Command.EMVCompleteTransaction -> {
                                        state.wentOnChip(CardStateMachine.TransType.ONLINE)
                                    }
                                    Command.EMVTransactionStop -> {
                                        //no-op
                                    }
                                    else -> {
                                        state.error(40)
                                    }
                                }
                            } else if (lastCommand == Command.EMVTransactionData) {
                                Logger.d("CardController", "Tags to get: $tagsToGet")

                                if (response.isNotEmpty()) {
                                    // The full raw TLV string is kept alongside the parsed tags so
                                    // the rebuilt output can carry both.
                                    val listOfTags = parseTagsReceived(response).apply {
                                        put(Parameter.EMVTLVData, response)
                                    }

                                    rebuildGoOnChipOutput(listOfTags)
                                }

                                when (transactionStatusData.int) {
                                    0 -> {
                                        state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                                    }
                                    1 -> {
                                        state.wentOnChip(CardStateMachine.TransType.OFFLINE)
                                        state.success()
                                    }
                                    2 -> {
                                        state.wentOnChip(CardStateMachine.TransType.ONLINE)
                                    }
                                    else -> {
                                        state.error(40)
                                    }
                                }
                            } else if (lastCommand == Command.EMVCompleteTransaction) {
                                if (response.isNotEmpty()) {
                                    fncOutTagsSizeData.putString(DataConverter.toFormattedStr('0', 3, response.length / 2L))
                                    fncOutTagsField.build().data.putBytes(DataConverter.toByteArray(response))
                                }
                            }
                        } else {
                            if (response.isNotEmpty()) {
                                val outputData = parseTagsReceived(response)

                                rebuildGetCardOutput(outputData)
                            }

                            // This completes the card step deferred by EMVStartTransaction, using
                            // the response type saved there.
                            when (lastResponseType) {
                                ResponseType.CONTACT_AMOUNT_DOL -> {
                                    state.gotCard(CardStateMachine.CardType.CHIP)
                                }
                                ResponseType.CONTACTLESS_AMOUNT_DOL -> {
                                    nextClessCommand = Command.EMVTransactionData
                                    state.gotCard(CardStateMachine.CardType.CLESS)
                                }
                                ResponseType.CONTACTLESS_ONLINE_DOL -> {
                                    nextClessCommand = Command.EMVCompleteTransaction
                                    state.gotCard(CardStateMachine.CardType.CLESS)
                                }
                                ResponseType.CONTACTLESS_RESPONSE_DOL -> {
                                    nextClessCommand = Command.EMVTransactionStop
                                    state.gotCard(CardStateMachine.CardType.CLESS)
                                }
                                else -> {
                                    state.error(40)
                                }
                            }
                        }
                    }
                    else -> {
                        Logger.d("CardController", "onResponse: No action for this command: $commandName")
                    }
                }

                // runNext is reached after every non-error response, including the one-match AID
                // case, because return@also leaves only the lambda. The error branch never calls
                // it. Only the P2P encryption case keeps the queue moving after an error.
                runNext()
            }
        }

        Logger.d("CardController", "onResponse: executed $commandName")
    }

}
