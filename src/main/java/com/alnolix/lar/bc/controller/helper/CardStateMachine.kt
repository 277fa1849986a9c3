/*
 * Tracks one card-reading session as a state machine. The table built in init lists the states
 * each CardStatus may move to, and every transition method goes through can() and to(), which
 * check that table, update state and notify the listener. gotCard, wentOnChip and error store the
 * card type, transaction type or error code before moving, and reset() restores these after
 * success, error or abort. SUCCESS, ERROR and ABORT only lead to NOT_INIT, so clear() must run
 * before a new startGetCard().
 */
package com.alnolix.lar.bc.controller.helper

class CardStateMachine(listener: CardStateMachineListener?) {
    /**
     * Allowed successors per state; init gives every CardStatus an entry, so the !! in can() does
     * not throw.
     */
    private val map = HashMap<CardStatus, List<CardStatus>>()
    private var listener: CardStateMachineListener

    private var isWaitingOnline = false
    /**
     * Only an EXPIRED session can be resumed; resume() then moves it back to START_GET_CARD.
     */
    fun canResume(): Boolean = state == CardStatus.EXPIRED

    var state: CardStatus = CardStatus.NOT_INIT
        private set

    var error: Int = 0
        private set

    var cardType: CardType = CardType.MAG
        private set

    private var transType: TransType = TransType.OFFLINE

    init {
        map[CardStatus.NOT_INIT] = listOf(
            CardStatus.START_GET_CARD,
            CardStatus.NOT_INIT
        )

        map[CardStatus.START_GET_CARD] = listOf(
            CardStatus.GOT_CARD,
            CardStatus.NOT_INIT,
            CardStatus.EXPIRED,
            CardStatus.ABORT,
            CardStatus.ERROR
        )
        map[CardStatus.EXPIRED] = listOf(
            CardStatus.START_GET_CARD,
            CardStatus.ABORT
        )

        map[CardStatus.GOT_CARD] = listOf(
            CardStatus.SUCCESS,
            CardStatus.ERROR,
            CardStatus.ABORT,
            CardStatus.NOT_INIT,
            CardStatus.START_GO_ON_CHIP
        )
        map[CardStatus.START_GO_ON_CHIP] = listOf(
            CardStatus.WENT_ON_CHIP,
            CardStatus.NOT_INIT,
            CardStatus.ABORT,
            CardStatus.ERROR
        )
        map[CardStatus.WENT_ON_CHIP] = listOf(
            CardStatus.SUCCESS,
            CardStatus.ERROR,
            CardStatus.NOT_INIT,
            CardStatus.FINISH
        )
        map[CardStatus.FINISH] = listOf(
            CardStatus.SUCCESS,
            CardStatus.NOT_INIT,
            CardStatus.ERROR
        )
        map[CardStatus.SUCCESS] = listOf(
            CardStatus.NOT_INIT
        )
        map[CardStatus.ERROR] = listOf(
            CardStatus.NOT_INIT
        )
        map[CardStatus.ABORT] = listOf(
            CardStatus.NOT_INIT
        )

        this.listener = listener ?: CardStateMachineListener.NOTHING
    }

    fun awaitOnline() {
        isWaitingOnline = true
    }

    private fun can(new: CardStatus): Boolean {
        return map[state]!!.contains(new)
    }

    /**
     * Returns false with no side effects on an illegal move; on a legal one the listener runs
     * after state has changed, so it already sees the new state.
     */
    private fun to(new: CardStatus): Boolean {
        if (can(new)) {
            val old = state
            state = new
            listener.on(old, new)
            return true
        } else {
            return false
        }
    }

    fun expired(): Boolean {
        return to(CardStatus.EXPIRED)
    }

    fun isGettingCard(): Boolean {
        return can(CardStatus.GOT_CARD)
    }

    fun startGetCard(): Boolean {
        return to(CardStatus.START_GET_CARD)
    }

    fun gotCard(card: CardType): Boolean {
        // cardType is set before the transition so the listener already sees the new type.
        if (can(CardStatus.GOT_CARD)) {
            cardType = card
            to(CardStatus.GOT_CARD)
            return true
        } else {
            return false
        }
    }

    fun isOnline(): Boolean {
        return transType == TransType.ONLINE
    }

    fun canGoOnChip(): Boolean {
        // A MAG card never enters the chip stage, and reset() puts cardType back to MAG, so chip
        // processing needs a prior gotCard with CHIP or CLESS.
        return (cardType != CardType.MAG && can(CardStatus.START_GO_ON_CHIP))
    }

    fun isGoingChip(): Boolean {
        return state == CardStatus.START_GO_ON_CHIP
    }

    fun startGoOnChip(): Boolean {
        return (cardType != CardType.MAG && to(CardStatus.START_GO_ON_CHIP))
    }

    fun wentOnChip(trans: TransType): Boolean {
        if (can(CardStatus.WENT_ON_CHIP)) {
            transType = trans
            to(CardStatus.WENT_ON_CHIP)
            return true
        } else {
            return false
        }
    }

    fun canFinish(): Boolean {
        return can(CardStatus.FINISH)
    }

    fun finish(): Boolean {
        return to(CardStatus.FINISH)
    }

    fun success(): Boolean {
        // Example: a CHIP card after wentOnChip(ONLINE) fails this check, so finish() must run
        // first, after which success() passes from FINISH; a MAG card passes straight from
        // GOT_CARD.
        if ((state == CardStatus.GOT_CARD && cardType == CardType.MAG)
            || (state == CardStatus.WENT_ON_CHIP && cardType != CardType.MAG && transType == TransType.OFFLINE)
            || (state == CardStatus.FINISH)
        ) {
            if (to(CardStatus.SUCCESS)) {
                reset()
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    fun error(err: Int): Boolean {
        if (can(CardStatus.ERROR)) {
            // err is stored before the listener runs, but reset() right after sets error back to
            // 0, so the code can be read only inside the callback.
            error = err
            to(CardStatus.ERROR)
            reset()
            return true
        } else {
            return false
        }
    }

    fun abort(): Boolean {
        // A MAG card already read in GOT_CARD is refused here even though the table allows ABORT
        // from GOT_CARD.
        if (state == CardStatus.GOT_CARD && cardType == CardType.MAG) {
            return false
        }
        if (to(CardStatus.ABORT)) {
            reset()
            return true
        } else {
            return false
        }
    }

    fun clear(): Boolean {
        return to(CardStatus.NOT_INIT)
    }

    fun resume(): Boolean {
        if (canResume()) {
            return to(CardStatus.START_GET_CARD)
        } else {
            return false
        }
    }

    /**
     * Clears per-session data but leaves state alone, so the machine stays in SUCCESS, ERROR or
     * ABORT until clear().
     */
    private fun reset() {
        cardType = CardType.MAG
        transType = TransType.OFFLINE
        error = 0
        isWaitingOnline = false
    }

    enum class CardStatus {
        NOT_INIT, START_GET_CARD, GOT_CARD, START_GO_ON_CHIP, WENT_ON_CHIP, FINISH, SUCCESS, ABORT, ERROR, EXPIRED
    }

    enum class CardType {
        MAG, CLESS, CHIP
    }

    enum class TransType {
        OFFLINE, ONLINE
    }

    /**
     * NOTHING is the no-op listener used when the constructor receives null.
     */
    interface CardStateMachineListener {

        fun on(from: CardStatus, to: CardStatus)

        companion object {
            val NOTHING = object : CardStateMachineListener {
                override fun on(from: CardStatus, to: CardStatus) {}
            }
        }
    }
}
