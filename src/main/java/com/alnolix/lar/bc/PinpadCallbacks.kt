package com.alnolix.lar.bc

/**
 * UI hooks that the pinpad calls during commands. The Int results of the show methods go back to
 * the pinpad.
 */
interface PinpadCallbacks {
  
  fun onShowMessage(messageId: Int, parameter: String?): Int
  
  fun onShowPinEntry(messageId: Int, message: String, amount: Long): Int
  
  /**
   * Menu callbacks return Unit. The choice is reported later through menuResult.setResult, so the
   * caller may answer asynchronously.
   */
  fun onShowMenu(titleId: Int, titleParameter: String?, items: Array<String>, menuResult: MenuResult)
  
  fun onAbort()
  
  interface MenuResult {
    
    fun setResult(resultCode: Int, selected: Int)
  }
  
  companion object {
    /* Message codes for onShowMessage */
    /** Text %s */
    const val TEXT_S  = 0
    /** Processing */
    const val PROCESSING  = 1
    /** Insert or swipe card */
    const val INSERT_SWIPE_CARD  = 2
    /** Tap, insert or swipe card */
    const val TAP_INSERT_SWIPE_CARD  = 3
    /** Select */
    const val SELECT  = 4
    /** Selected: %s */
    const val SELECTED_S  = 5
    /** Invalid application */
    const val INVALID_APP  = 6
    /** Wrong pin: %s */
    const val WRONG_PIN_S  = 7
    /** Last pin try */
    const val PIN_LAST_TRY  = 8
    /** Pin Blocked */
    const val PIN_BLOCKED  = 9
    /** Pin verified */
    const val PIN_VERIFIED  = 10
    /** Card blocked */
    const val CARD_BLOCKED  = 11
    /** Remove card */
    const val REMOVE_CARD  = 12
    /** Updating tables */
    const val UPDATING_TABLES  = 13
    /** Updating record */
    const val UPDATING_RECORD  = 14
    /** Pin entry starting */
    const val PIN_STARTING  = 15
    /** Second tap */
    const val SECOND_TAP  = 16
    /** Pin failed */
    const val PIN_FAILED  = 17
    /** Pin cancelled */
    const val PIN_CANCELLED  = 18
    /** Card not supported, try contact */
    const val CARD_NOT_SUPPORTED_TRY_CONTACT  = 19
  }
}
