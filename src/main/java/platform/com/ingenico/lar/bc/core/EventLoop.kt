package platform.com.ingenico.lar.bc.core

import com.alnolix.lar.bc.controller.MainController
import com.alnolix.lar.bc.log.Logger
import kotlinx.coroutines.isActive
import platform.com.ingenico.lar.bc.core.events.Close
import platform.com.ingenico.lar.bc.kmp.CoroutineMultiplatform

/**
 * Event loop class, consumes events from the event queue and handles them.
 * The loop finishes once the Close command arrives.
 */
class EventLoop {

    fun start() {
        Logger.d("EventLoop", "Starting loop")
        // The loop runs on its own coroutine; start returns at once, before any event is handled.
        CoroutineMultiplatform.executeAsync {
            val controller = MainController()
            var done = false
            while (isActive && !done) {
                // A null from the queue is skipped and the loop keeps waiting, ending only on
                // Close or cancellation.
                val event = EventQueue.consume()

                if (event != null) {
                    // Every event is handled with the same controller created for this loop.
                    event.handle(controller)
                    // Make sure to execute Close command as the last one,
                    // don't process anything received after it.
                    done = event is Close
                }
            }
            Logger.d("EventLoop", "Finishing loop")
        }
        Logger.d("EventLoop", "Loop running")
    }

    companion object {
        const val TAG = "EventLoop"
    }
}
