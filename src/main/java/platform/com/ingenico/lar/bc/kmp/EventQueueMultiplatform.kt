package platform.com.ingenico.lar.bc.kmp

import java.util.concurrent.ArrayBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import platform.com.ingenico.lar.bc.core.events.Event

internal object EventQueueMultiplatform {

    /**
     * Holds at most 50 events; fair mode hands blocked producers and consumers their turn in
     * arrival order.
     */
    private val queue: ArrayBlockingQueue<Event> = ArrayBlockingQueue(50, true)

    /** Runs the posts one at a time, in the order they were made. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val ordered = Dispatchers.Default.limitedParallelism(1)

    /**
     * Each post launches its own coroutine, so a full queue never blocks the caller; the posts
     * enqueue in the order they were made.
     */
    fun post(event: Event) {
        CoroutineScope(ordered).launch {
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
