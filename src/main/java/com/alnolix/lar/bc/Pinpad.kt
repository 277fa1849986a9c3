package com.alnolix.lar.bc

import com.alnolix.lar.bc.log.Logger
import platform.com.ingenico.lar.bc.core.PinpadProvider
import platform.com.ingenico.lar.bc.core.PinpadState

/**
 * Base for pinpad implementations. Command methods mostly come in pairs: a suspend form that
 * returns the result, and a handler form that returns an Int code at once and delivers a
 * PinpadOutput later.
 */
abstract class Pinpad {
  companion object {
    /* Pinpad result codes */
    /** Request completed ok*/
    const val PP_OK = 0
    /** Request in execution */
    const val PP_PROCESSING = 1
    /** Notification */
    const val PP_NOTIFY = 2

    /** Device already open */
    const val PP_ALREADYOPEN = 14

    /** Table expired */
    const val PP_TABEXP = 20

    //-------- call errors

    /** Invalid call */
    const val PP_INVCALL = 10

    /** Invalid parameter */
    const val PP_INVPARM = 11

    /** Timeout expired */
    const val PP_TIMEOUT = 12

    /** Device not open yet */
    const val PP_NOTOPEN = 15

    /** Execution error */
    const val PP_EXECERR = 16

    /** Command not supported by pin pad */
    const val PP_INVMODEL = 17

    /** Table error */
    const val PP_TABERR = 21

    /** Application not found */
    const val PP_NOAPPLIC = 22

    //--------  communication errors
    /** Communication error */
    const val PP_COMMERR = 31

    /** Port error */
    const val PP_PORTERR = 30

    /** Communication timeout */
    const val PP_COMMTOUT = 34

    /** Response error */
    const val PP_RSPERR = 33

    /** Unknown status */
    const val PP_UNKNOWNSTAT = 32
    //-------- operation errors

    /** Function not available */
    const val PP_NOFUNC = 18

    /** Internal error */
    const val PP_INTERR = 40
    const val PP_MCDATAERR = 41
    const val PP_ERRPIN = 42

    /** No card */
    const val PP_NOCARD = 43

    /** The command could'nt be executed because the pinpad is doing something */
    const val PP_PINBUSY = 44

    /** SAM error */
    const val PP_SAMERR = 50
    const val PP_SAMINV = 52
    const val PP_NOSAM = 51

    //-------- card errors

    /*! the card doesn't hold a known app file*/
    const val PP_DUMBCARD = 60

    /* Card error */
    const val PP_ERRCARD = 61
    const val PP_CARDINV = 62

    /*! card is blocked */
    const val PP_CARDBLOCKED = 63
    const val PP_CARDNAUTH = 64

    /*! card is expired */
    const val PP_CARDEXPIRED = 65

    /* Card data structure error */
    const val PP_CARDERRSTRUCT = 66
    const val PP_CARDINVALIDAT = 67

    /** Card problems */
    const val PP_CARDPROBLEMS = 68
    const val PP_CARDINVDATA = 69

    /** Card application not available */
    const val PP_CARDAPPNAV = 70

    /* Card application not authorized */
    const val PP_CARDAPPNAUT = 71
    const val PP_NOBALANCE = 72
    const val PP_LIMITEXC = 73

    /*! Card have not yet reached the validity date */
    const val PP_CARDNOTEFFECT = 74
    const val PP_VCINVCURR = 75

    /*! Error of fallback transaction */
    const val PP_ERRFALBACK = 76

    //--------  concurrency errors
    /** Pinpad locked */
    const val PP_LOCKED = 777

    //-------- contactless errors

    /*! Contactless error */
    const val PP_ERRCTLSS = 81

    /*! Multiple contactless cards detected */
    const val PP_CTLSSMULTIPLE = 80

    /*! Contactless card invalidated */
    const val PP_CTLSSINVALIDAT = 82

    /*! Contactless card problems */
    const val PP_CTLSSPROBLEMS = 83

    /*! Contactless application not available */
    const val PP_CTLSSAPPNAV = 84

    /*! Contactless application not authorized */
    const val PP_CTLSSAPPNAUT = 85

    const val PP_CTLSSEXTCVM = 86

    const val PP_CTLSFALLBACK = 87

    /* Device types */
    const val TYPE_AUTO = 0
    const val TYPE_APOS = 1
    const val TYPE_MPOS = 2

    private const val TAG = "Pinpad"

    /* Params */
    const val PARAM_IMPLEMENTATION  = "pin-impl"
    const val PARAM_DEVICE_TYPE     = "device-type"
    const val PARAM_BYPASS_ALLOWED  = "bypass-allowed"
    const val PARAM_CLSS_MS_DISABLED  = "clss-ms-disabled"
    const val PARAM_REGION          = "region"
    const val PARAM_KEYMAP          = "keymap"
    const val PARAM_KAP             = "kap"
    const val PARAM_CLASSLOADER     = "class-loader"
    const val PARAM_CONTEXT         = "context"
    const val PARAM_BLUETOOTH       = "CBPeripheral"

    /**
     * Replaces any current pinpad. Returns null, and builds nothing, if the old one still reports
     * open or an OPN command still runs after close.
     */
    fun build(params: Map<String, Any?>, callbacks: PinpadCallbacks): Pinpad? {
      Logger.d(TAG,"Pinpad.build(params = [$params], callbacks = [$callbacks])")
      // Closes the old instance first so the state checks below see it closed. Skipping this would
      // make every rebuild return null while a pinpad is open.
      PinpadState.getPinpad()?.close()
      if(PinpadState.isOpen().not() && PinpadState.isExecuting(PinpadOutput.OPN).not()){
        val pinpad = PinpadProvider(params, callbacks)
        // Stores the new instance, so the next build call closes this one.
        PinpadState.setPinpad(pinpad)
        Logger.d(TAG,"Pinpad.build: $pinpad")
        return pinpad
      }
      return null
    }

    /* Key codes */
    const val PP_BACKSP = 0x08 // '\b'
    const val PP_CANCEL = 0x0D // '\r'

    /**
     * F1 to F4 take the consecutive codes 4, 5, 6 and 7, so F1 + n gives key F(n+1) for n from 0
     * to 3.
     */
    const val PP_F1 = 4
    const val PP_F2 = 5
    const val PP_F3 = 6

    const val PP_F4 = 7

  }

  

  
  
  
  // Pinpad service
  
  abstract fun open(outputHandler: PinpadOutputHandler): Int
  
  /**
   * Suspend form of open. It returns the result code directly instead of passing it to a handler.
   */
  abstract suspend fun open(): Int
  
  abstract fun close(): Int
  
  /**
   * Closing form that takes an input string and reports its result through the handler, unlike the
   * plain close().
   */
  abstract fun close(input: String, outputHandler: PinpadOutputHandler): Int
  
  abstract fun abort()
  
  // Maintenance

  
  abstract fun chipDirect(input: String?, outputHandler: PinpadOutputHandler): Int

  
  /**
   * Table loading runs in order: tableLoadInit, then tableLoadRec for each record, then
   * tableLoadEnd.
   */
  abstract fun tableLoadInit(input: String): Int
  
  abstract fun tableLoadRec(input: String): Int
  
  abstract fun tableLoadEnd(): Int
  
  // Payment
  
  abstract suspend fun defineWKPAN(input: String): PinpadOutput
  
  abstract fun defineWKPAN(input: String, outputHandler: PinpadOutputHandler): Int

  abstract fun getPIN(input: String, outputHandler: PinpadOutputHandler): Int
  
  abstract fun getCard(input: String, outputHandler: PinpadOutputHandler): Int
  
  abstract fun checkEvent(input: String, outputHandler: PinpadOutputHandler): Int
  
  abstract fun resumeGetCard(): Int
  
  abstract fun goOnChip(input: String, outputHandler: PinpadOutputHandler): Int
  
  /**
   * tags and tagsOpt hold the mandatory and the optional tag lists for the chip processing output.
   */
  abstract fun goOnChip(input: String, tags: String?, tagsOpt: String?, outputHandler: PinpadOutputHandler): Int
  
  abstract suspend fun finishChip(input: String): PinpadOutput
  
  abstract suspend fun finishChip(input: String, tags: String?): PinpadOutput
  
  abstract fun finishChip(input: String, outputHandler: PinpadOutputHandler): Int

  abstract fun finishChip(input: String, tags: String?, outputHandler: PinpadOutputHandler): Int
  
  abstract fun removeCard(input: String, outputHandler: PinpadOutputHandler): Int
  
  // Key management
  
  abstract fun getTimeStamp(input: String): PinpadOutput

  /**
   * The handler parameter here is named pinpadOutputHandler, unlike the outputHandler used
   * elsewhere. Named-argument callers must use that name.
   */
  abstract fun getInfo(input: String, pinpadOutputHandler: PinpadOutputHandler): Int

  abstract suspend fun getInfo(input: String): PinpadOutput
  
  abstract suspend fun getDUKPT(input: String): PinpadOutput
  
  abstract fun getDUKPT(input: String, pinpadOutputHandler: PinpadOutputHandler): Int
  
  /**
   * Takes no input string; the result arrives only through the handler.
   */
  abstract fun getKey(outputHandler: PinpadOutputHandler): Int
  
  abstract suspend fun encryptBuffer(input: String): PinpadOutput
  
  abstract fun encryptBuffer(input: String, outputHandler: PinpadOutputHandler): Int
  
  // Customer interface
  
  abstract suspend fun display(input: String): Int
  
  abstract fun display(input: String, outputHandler: PinpadOutputHandler): Int
  
  abstract suspend fun displayEx(input: String): Int
  
  abstract fun displayEx(input: String, outputHandler: PinpadOutputHandler): Int
  
  // Owner lock commands
  
  abstract suspend fun ownerLock1(input: String): Int
  
  abstract fun ownerLock1(input: String, outputHandler: PinpadOutputHandler): Int
  
  /**
   * Unlike ownerLock1 and ownerLock3, which return Int, this suspend form returns a full
   * PinpadOutput.
   */
  abstract suspend fun ownerLock2(): PinpadOutput
  
  abstract fun ownerLock2(outputHandler: PinpadOutputHandler): Int
  
  abstract suspend fun ownerLock3(input: String): Int
  
  abstract fun ownerLock3(input: String, outputHandler: PinpadOutputHandler): Int
  
  // Change parameter
  
  abstract fun changeParameter(input: String, outputHandler: PinpadOutputHandler): Int

  /**
   * Suspend form; it returns only the Int result code, not a PinpadOutput.
   */
  abstract suspend fun changeParameter(input: String): Int
  
  // Special commands
  
  abstract fun genericCmd(input: String?, outputHandler: PinpadOutputHandler): Int
  
  /** Returns the internal device manager object */

  abstract fun getDeviceManager(): Any?
}
