package com.quadevik.nuush.data.repo

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coalesces log-change listener dispatches.
 *
 * A dispatch only marks pending work; listeners run once per flush, serialized by a lock. The
 * contract is best-effort but coalesced – callers that need a hard visibility fence still call
 * flush(), which drains pending listener work without dropping a later dispatch.
 */
class LogChangeListeners(
    private val scope: CoroutineScope? = null
) {
    private val listeners = CopyOnWriteArrayList<suspend () -> Unit>()
    private val runLock = Mutex()
    private val dirty = AtomicBoolean(false)

    fun add(listener: suspend () -> Unit) {
        listeners.add(listener)
    }

    suspend fun dispatch() {
        dirty.set(true)
        val launcher = scope
        // Without a scope, listeners run inline and the caller waits for them.
        if (launcher == null) {
            flush()
        } else {
            launcher.launch { flush() }
        }
    }

    suspend fun flush() {
        runLock.withLock {
            // Clearing the flag before running listeners means a dispatch arriving mid-run marks
            // new work and its own flush runs them again; several dispatches pending together
            // collapse into one run.
            if (!dirty.getAndSet(false)) return
            for (listener in listeners) {
                try {
                    listener()
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the flushing coroutine is not swallowed as a listener
                    // failure.
                    throw e
                } catch (ignored: Exception) {
                    // Best-effort fanout only.
                }
            }
        }
    }
}
