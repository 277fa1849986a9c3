package platform.com.ingenico.lar.bc.kmp

import java.util.concurrent.ArrayBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import platform.com.ingenico.lar.bc.core.events.Event

internal object EventQueueMultiplatform {

    /**
     * Holds at most 50 events; fair mode hands blocked producers and consumers their turn in
     * arrival order.
     */
    private val queue: ArrayBlockingQueue<Event> = ArrayBlockingQueue(50, true)

    /**
     * Each post launches its own coroutine, so a full queue never blocks the caller, but
     * concurrent posts may enqueue out of order.
     */
    fun post(event: Event) {
        CoroutineScope(Dispatchers.Default).launch {
            queue.put(event)
        }
    }

    /**
     * take blocks the calling thread until an event arrives.
     */
    suspend fun consume(): Event =
        queue.take()

    fun clear() {
        queue.clear()
    }
}
