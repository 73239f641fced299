package ir.pelnenex.taxi

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Prevents overlapping refreshes from piling up work without dropping the latest
 * demand. A refresh requested while one for the same key is in flight is coalesced
 * into exactly one re-run after it, via a re-run flag rather than a
 * cancel-and-restart, so a request is never cancelled, only coalesced.
 */
class CoalescingRefresh {
    private class Run(var again: Boolean = false)

    private val running = mutableMapOf<String, Run>()

    suspend fun run(key: String, refresh: suspend () -> Unit) {
        val run = running[key]
        if (run != null) { run.again = true; return }
        val fresh = Run()
        running[key] = fresh
        try {
            do {
                coroutineContext.ensureActive()
                // Cleared before, not after, the refresh, so a request arriving while it runs
                // still causes one more pass.
                fresh.again = false
                refresh()
            } while (fresh.again)
        } finally {
            // Removes only this call's own entry, never a newer run registered for the same key.
            if (running[key] === fresh) running.remove(key)
        }
    }
}
