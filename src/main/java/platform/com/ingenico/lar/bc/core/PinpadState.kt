package platform.com.ingenico.lar.bc.core

import com.alnolix.lar.bc.Pinpad
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update

/**
 * The class represents global pinpad state, provides thread safe operations.
 */
object PinpadState {

    private val state = atomic(false)
    /**
     * The set is replaced, never changed in place, so readers of value always hold a set no other
     * thread is editing.
     */
    private val executingCommand = atomic(HashSet<String>())
    private val secureCommModeEnabled = atomic(false)
    /**
     * Holds either nothing or exactly two entries: timestamp then acquirerId.
     */
    private val tableExpiredData = atomic(arrayOf<String>())
    private val deviceManager = atomic<Any?>(null)
    private val pinpad = atomic<Pinpad?>(null)

    /**
     * Checks if RUA is connected
     * @return true if is open
     */
    fun isOpen(): Boolean {
        return state.value
    }

    /**
     * Sets the RUA connected status
     * @param isOpen: true if is open, else false
     */
    fun setOpen(isOpen: Boolean) {
        // The new value ignores the old one, so this acts as a plain atomic set.
        state.update { isOpen }
    }

    /**
     * Checks if secure channel is enabled
     * @return true if secure channel is enabled
     */
    fun isSecureCommMode(): Boolean {
        return secureCommModeEnabled.value
    }

    /**
     * Enables, or disables the secure channel
     * @param enable: true to enable the secure channel
     */
    fun setSecureCommMode(enable: Boolean) {
        secureCommModeEnabled.update { enable }
    }

    /**
     * Checks if command is executing
     * @param command: command to be checked.
     * @return true if is executing, false otherwise
     */
    fun isExecuting(command: String): Boolean {
        // Reads one snapshot; the answer can be stale as soon as it returns.
        return executingCommand.value.contains(command)
    }

    /**
     * Checks if any command is executing
     * @return true if there is any command in execution, otherwise false
     */
    fun isExecuting(): Boolean {
        return executingCommand.value.isNotEmpty()
    }

    /**
     * Marks a command as in execution state
     * @param command: command in execution
     */
    fun setExecuting(command: String) {
        // Copies into a new set so the update lambda has no side effects; atomicfu may retry it
        // when another thread wins the race.
        executingCommand.update { set ->
            val newSet = HashSet<String>()
            newSet.addAll(set)
            // Adding a command already present leaves the set unchanged, so marking twice needs
            // only one setComplete.
            newSet.add(command)
            newSet
        }
    }

    /**
     * Marks a command as executed state
     * @param command: command executed
     */
    fun setComplete(command: String) {
        executingCommand.update { set ->
            val newSet = HashSet<String>()
            newSet.addAll(set)
            // Removing a command that is not executing is a no-op.
            newSet.remove(command)
            newSet
        }
    }

    /**
     * Clears all the executing commands
     */
    fun clearExecutingState() {
        // Drops all marks at once, for example when every pending command must be forgotten
        // together.
        executingCommand.update { HashSet<String>() }
    }

    /**
     * Stores the table expired data (timestamp and acquirerID).
     * @param timestamp date/time of the expired table
     * @param acquirerId Id of the acquirer
     */
    fun setTableExpired(timestamp: String, acquirerId: String) {
        tableExpiredData.update {
            // Always replaced as a pair, so readers never see a timestamp without its acquirerId.
            arrayOf(timestamp, acquirerId)
        }
    }

    /**
     * Gets the data from the [setTableExpired] method, as an array of strings (timestamp, acquirerId)
     * The array can be empty if there is no stored data
     * @return array of strings (0: timestamp, 1: acquirerId), size 2 if there is data, size 0 otherwise.
     */
    fun getTableExpiredData(): Array<String> {
        // Returns the stored array itself; callers should not write into it.
        return tableExpiredData.value
    }

    /**
     * Clears the expired data previously stored by [setTableExpired] method.
     */
    fun clearTableExpiredData() {
        tableExpiredData.update {
            arrayOf()
        }
    }

    /**
     * Sets the device manager
     * @param manager: the device manager object
     */
    fun setDeviceManager(manager: Any?) {
        // Typed as Any? so this object needs no dependency on the device manager type; null clears
        // it.
        deviceManager.update { manager }
    }

    /**
     * Gets the stored device manager
     * @return the stored device manager
     */
    fun getDeviceManager(): Any? {
        return deviceManager.value
    }

    /**
     * Gets the stored pinpad object
     * @return the pinpad object
     */
    fun getPinpad(): Pinpad? {
        return pinpad.value
    }

    /**
     * Sets the Pinpad info
     * @param pinpad: pinpad info to be set.
     */
    fun setPinpad(pinpad: Pinpad) {
        this.pinpad.update { pinpad }
    }
}
