/*
 * Runs background work on the default dispatcher, one task at a time: each new call or release
 * cancels the shared job of the previous task.
 */
package platform.com.ingenico.lar.bc.kmp

import com.alnolix.lar.bc.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal object CoroutineMultiplatform {

    private const val TAG = "CoroutineMultiplatform"

    private var job: Job? = null

    fun executeAsync(work: suspend CoroutineScope.() -> Unit) {
        // Cancels any running work before starting the new one
        job?.cancel()

        job = Job()
        Logger.d(TAG, "executeAsync - $job")
        // The job is the coroutine's parent, so cancelling it stops the work at its next
        // suspension point.
        CoroutineScope(Dispatchers.Default + job!!).launch {
            work()
        }
    }

    fun release() {
        Logger.d(TAG, "release - $job")
        job?.cancel()
        job = null
    }
}
