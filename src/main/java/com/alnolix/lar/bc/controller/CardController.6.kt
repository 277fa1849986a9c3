package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.controller.helper.CardStateMachine
import com.alnolix.lar.bc.controller.helper.DataConverter
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.CardType
import com.alnolix.lar.bc.rua.DeviceResponseHandler
import com.alnolix.lar.bc.rua.Parameter
import com.alnolix.lar.bc.rua.ResponseType
import com.alnolix.lar.larlib.format.body.DataString
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import platform.com.ingenico.lar.bc.controller.TableController

class CardController : CardStateMachine.CardStateMachineListener, DeviceResponseHandler {
  private lateinit var table: TableController
  private var selectedAppId: AID? = null

  private var changeParameters: Map<Parameter, Any>? = null

  private var lastCardReadStatus = 0

  private lateinit var cardTypeData: DataString
  private lateinit var track2Data: DataString
  private lateinit var panData: DataString
  private lateinit var cardholderNameData: DataString
  private lateinit var statusReadCardData: DataNumber
  private lateinit var selectedAppTypeData: DataString
  private lateinit var selectedAcquirerIdData: DataString
  private lateinit var selectedTableRegIdData: DataString
  private lateinit var appPANSeqNumberData: DataNumber
  private lateinit var appLabelData: DataString
  private lateinit var serviceCodeData: DataString
  private lateinit var expDateData: DataString
  private lateinit var issuerCountryCodeData: DataString
  private lateinit var balanceData: DataString

  private var tagsToGet: StringBuilder? = null


  private fun parseCardData(data: Map<Parameter, Any>) {
    Logger.d(TAG, "parseCardData - begin")
    // valueOf throws for an unknown or missing card type, since the empty-string fallback names no
    // constant.
    val cardType = CardType.valueOf(data[Parameter.CardType]?.toString() ?: "")
    when (cardType) {
      CardType.MagneticStripe -> {
        // Magnetic Stripe Card
        cardTypeData.putString("00")
      }
      CardType.ContactEMV -> {
        // Integrated Chip Card
        cardTypeData.putString("03")
      }
      CardType.ContactlessEMV -> {
        // Contactless Card
        cardTypeData.putString("06")
      }
      else -> {}
    }

    Logger.d(TAG, "parseCardData: secure - " + secure)
    var swipedData: String

    if (secure) {
      val swipedDataWK = data[Parameter.SwipedDataWKPAN]?.toString() ?: ""
      if (swipedDataWK.isNotEmpty()) {
        swipedData = DataConverter.convertHexToString(swipedDataWK)

      } else {
        // Each missing value appends its parameter tag, so tagsToGet ends up as a concatenated
        // list of tags still to request from the device.
        tagsToGet!!.append(Parameter.SwipedDataWKPAN.tag)
        tagsToGet!!.append(Parameter.Track2EquivalentData.tag)
        swipedData = ""
      }
    } else {
      swipedData = data[Parameter.PAN]?.toString() ?: ""
      if (swipedData.isNotEmpty()) {
        // PAN is limited to 19 digits
        if (swipedData.length > 19) {
          swipedData = swipedData.substring(0, 19)
        }
        // strip the 'F' padding
        val index = swipedData.indexOf("F")
        // Cuts at the first 'F', so everything after the padding start is dropped, not just
        // trailing characters.
        if (index >= 0) {
          swipedData = swipedData.substring(0, index)
        }

      } else {
        tagsToGet!!.append(Parameter.PAN.tag)
        tagsToGet!!.append(Parameter.Track2EquivalentData.tag)
      }
    }

    val track2 = data[Parameter.Track2EquivalentData]?.toString() ?: ""
    // When no PAN is available, neither track2 nor PAN output is written, and all three source
    // tags are queued for a later fetch.
    if (swipedData.isNotEmpty()) {
      val index = track2.indexOf('D')
      val evenLen = track2.endsWith('F', ignoreCase = true)

      // PAN '=' the track2 data after the 'D' separator, without the trailing 'F' pad
      val track2EquivalentData = buildString {
        // Keeps the track2 text after the first 'D', dropping one trailing character only when it
        // ends in 'F'. With no 'D', index is -1 and the whole track2 is kept; an empty track2 with
        // the pad check false yields "PAN=".
        append(swipedData).append("=").append(track2.substring(index + 1, track2.length - if (evenLen) 1 else 0))
      }.let {
        // Truncates rather than rejects: the secure form may be 40 characters, the plain form 37.
        it.take(if (secure) 40 else 37) // max size of cardholderDataTrack2
      }

      track2Data.putString(track2EquivalentData)
      panData.putString(swipedData)
    } else {
      tagsToGet!!.append(Parameter.SwipedDataWKPAN.tag)
      tagsToGet!!.append(Parameter.PAN.tag)
      tagsToGet!!.append(Parameter.Track2EquivalentData.tag)
    }

    val cardHolderName = data[Parameter.CardHolderName]?.toString() ?: ""
    if (cardHolderName.isNotEmpty()) {
      cardholderNameData.putString(cardHolderName)
    } else {
      tagsToGet!!.append(Parameter.CardHolderName.tag)
    }

    Logger.d(TAG, "parseCardData - end: tagsToGet = $tagsToGet")
  }

  private fun buildMagGetCardOutput(data: Map<Parameter, Any>) {
    // Must be reset before parseCardData, which appends to it with non-null assertions.
    tagsToGet = StringBuilder()
    statusReadCardData.putInt(lastCardReadStatus)

    // Fills every chip-only field with blanks so magnetic stripe output has the same field widths
    // as chip output.
    selectedAppTypeData.putString("  ")
    selectedAcquirerIdData.putString("00")
    selectedTableRegIdData.putString("  ")
    appPANSeqNumberData.putString("  ")
    appLabelData.putString("                ")
    serviceCodeData.putString("   ")
    expDateData.putString("      ")
    balanceData.putString("        ")
    issuerCountryCodeData.putString("   ")

    parseCardData(data)
  }

  // Picks the first configured application whose AID is contained in the card's AID,
  // skipping applications with contactless mode "0" when the check fails
  private fun getSelectedApp(aid: String, check: ()->Boolean): AID? {
    var selectedApp: AID? = null
    if (aid.isNotEmpty()) {
      Logger.d(TAG, "getSelectedApp: aid = $aid")

      val tableAID = table.applicationIdentifiers() ?: emptyList()

      val applications = tableAID
        .filter { aid.contains(it.getAID() ?: "") }
        .sortedByDescending { it.getAID()?.length ?: 0 }

      for (application in applications) {
        Logger.d(TAG, "getSelectedApp: application = $application")
        // When the check is false (contactless card here), entries with contactless mode "0" are
        // passed over and the next shorter match is tried.
        if (!check() && application.getCTLSMODE() == "0") {
          continue
        }

        selectedApp = application
        break
      }
    }
    return selectedApp
  }
  /**
   * Build GetCard output from card data
   */
  private fun buildGetCardOutput(data: Map<Parameter, Any>) {
    Logger.d(TAG, "buildGetCardOutput - begin")
    val cardType = CardType.valueOf(data[Parameter.CardType]?.toString() ?: "")
    changeParameters = null
    // A fresh builder per read so tags from a previous card are not carried over.
    tagsToGet = StringBuilder()

    // read card values
    statusReadCardData.putInt(lastCardReadStatus)
    var selectedApp: AID? = null

    var aid = data[Parameter.ApplicationIdentifier]?.toString() ?: ""
    if (aid.isEmpty()) {
      aid = data[Parameter.DedicatedFileName]?.toString() ?: ""
    }

    if (aid.isEmpty()) {
      tagsToGet!!.append(Parameter.ApplicationIdentifier.tag)
      tagsToGet!!.append(Parameter.DedicatedFileName.tag)
    } else {
      // Only non-contactless cards may select applications whose contactless mode is "0".
      selectedApp = getSelectedApp(aid) { cardType != CardType.ContactlessEMV }
    }

    Logger.d(TAG, "buildGetCardOutput: selectedApp = $selectedApp")
    if (selectedApp != null) {
      selectedAppId = selectedApp

      // These fields are asserted non-null; a configured entry lacking them throws here.
      selectedAppTypeData.putString(selectedApp.getAPPTYPE()!!)
      selectedTableRegIdData.putString(selectedApp.getRECIDX()!!)
      selectedAcquirerIdData.putString(selectedApp.getACQ()!!)
    }

    val issuerCountryCode = data[Parameter.IssuerCountryCode]?.toString() ?: ""
    try {
      // Zero-pads to three digits, e.g. 76 becomes "076"; an empty or non-numeric code queues its
      // tag instead.
      issuerCountryCodeData.putString(DataConverter.toFormattedStr('0', 3, issuerCountryCode.toInt()))
    } catch (e: NumberFormatException) {
      tagsToGet!!.append(Parameter.IssuerCountryCode.tag)
    }


    val panSeqNumber = data[Parameter.PANSequenceNumber]?.toString() ?: ""
    if (panSeqNumber.isNotEmpty()) {
      appPANSeqNumberData.putString(panSeqNumber)
    } else {
      tagsToGet!!.append(Parameter.PANSequenceNumber.tag)
    }

    var appLabel = data[Parameter.ApplicationPreferredName]?.toString() ?: ""
    val issuerCTI = data[Parameter.IssuerCodeTableIndex]?.toString() ?: ""
    // Index "05" makes the preferred name unusable, so the plain label is used instead.
    if (appLabel.isEmpty() || issuerCTI == "05") {
      appLabel = data[Parameter.ApplicationLabel]?.toString() ?: ""
      if (appLabel.isEmpty()) {
        tagsToGet!!.append(Parameter.ApplicationPreferredName.tag)
        tagsToGet!!.append(Parameter.ApplicationLabel.tag)
      } else {
        appLabelData.putString(appLabel)
      }
    } else {
      appLabelData.putString(appLabel)
    }

    var serviceCode = data[Parameter.ServiceCode]?.toString() ?: ""
    if (serviceCode.isNotEmpty()) {
      // Keeps all but the first character, e.g. "0201" becomes "201".
      serviceCode = serviceCode.substring(1) // remove the first character
      serviceCodeData.putString(serviceCode)
    } else {
      tagsToGet!!.append(Parameter.ServiceCode.tag)
    }

    val expDate = data[Parameter.ApplicationExpirationDate]?.toString() ?: ""
    if (expDate.isNotEmpty()) {
      expDateData.putString(expDate)
    } else {
      tagsToGet!!.append(Parameter.ApplicationExpirationDate.tag)
    }

    parseCardData(data)

    // Like the card type, an unknown response type throws here, after all fields above are already
    // written.
    val responseType = ResponseType.valueOf(data[Parameter.ResponseType]?.toString() ?: "")

    if (cardType == CardType.ContactlessEMV &&
      (responseType == ResponseType.CONTACTLESS_RESPONSE_DOL
          || responseType == ResponseType.CONTACTLESS_ONLINE_DOL)
    ) {
      // Contactless cards returning a DOL response also get the chip output built from the same
      // data.
      buildGoOnChipOutput(data, true)
    }

    Logger.d(TAG, "buildGetCardOutput - end")
  }

  companion object {
    private const val TAG = "CardController"
  }
}
