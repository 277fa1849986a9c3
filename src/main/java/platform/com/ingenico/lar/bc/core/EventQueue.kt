package platform.com.ingenico.lar.bc.core

import com.alnolix.lar.bc.log.Logger
import platform.com.ingenico.lar.bc.core.events.Event
import platform.com.ingenico.lar.bc.core.events.Open
import platform.com.ingenico.lar.bc.kmp.EventQueueMultiplatform

/**
 * Pinpad event queue object
 */
object EventQueue {

    suspend fun consume(): Event? {
        Logger.d("EventQueue", "Consume - waiting for an event")
        return EventQueueMultiplatform.consume()
    }

    fun post(event: Event) {
        Logger.d("EventQueue", "Post - $event")
        // Open drops any queued events and starts a fresh loop; the Open itself is queued after
        // the clear, so it is the first event the new loop sees.
        if (event is Open) {
            // If event is the Open command, reset the queue and start
            // a new event loop before queuing the event.
            EventQueueMultiplatform.clear()
            EventLoop().start()
        }
        EventQueueMultiplatform.post(event)
    }
}
