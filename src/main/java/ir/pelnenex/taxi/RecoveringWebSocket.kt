/*
 * Keeps one OkHttp WebSocket to a fixed request alive, reconnecting after each loss with a growing
 * delay until close() runs or the server rejects the session. Every listener callback, the
 * reconnect task and the public methods synchronize on one lock, so user callbacks run while it is
 * held. A generation counter tells which socket's callbacks still count, and retries run on a
 * single scheduler thread.
 */
package ir.pelnenex.taxi

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RecoveringWebSocket(
    private val request: Request,
    private val onOpen: () -> Unit,
    private val onMessage: (String) -> Unit,
    private val onDisconnected: () -> Unit = {},
    private val onRetry: () -> Unit = {},
    private val onRejected: () -> Unit = {},
    private val client: OkHttpClient =
        OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS).build(),
    private val retryDelayMillis: (Int) -> Long = { attempt -> minOf(30_000L, 1_000L shl minOf(attempt, 5)) },
    private val onRejectedCode: ((Int) -> Unit)? = null
) {
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val lock = Any()
    private var socket: WebSocket? = null
    private var pending: ScheduledFuture<*>? = null
    private var attempt = 0
    private var generation = 0L
    private var closed = false
    private var started = false
    // True only from the current socket's onOpen until its loss, and both send methods refuse
    // otherwise.
    private var connected = false

    fun connect() {
        synchronized(lock) {
            // Only the first call opens a socket, and calls after close() do nothing.
            if (closed || started) return
            started = true
            openLocked()
        }
    }

    fun retryNow(): Boolean = synchronized(lock) {
        // Works only while a reconnect is waiting. The attempt count is not reset, so later delays
        // keep growing.
        if (closed || !started || connected || pending == null) return false
        pending?.cancel(false)
        pending = null
        openLocked()
        true
    }

    private fun openLocked() {
        // Each connection attempt gets its own generation so callbacks from stale sockets are ignored.
        val current = ++generation
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response): Unit =
                synchronized(lock) {
                    if (closed || generation != current) {
                        webSocket.cancel()
                        return
                    }
                    socket = webSocket
                    connected = true
                    // Reset so the next loss starts the backoff again at attempt 1.
                    attempt = 0
                    onOpen.invoke()
                }

            override fun onMessage(webSocket: WebSocket, text: String) =
                synchronized(lock) {
                    if (!closed && generation == current && connected) onMessage(text)
                }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoes the server's close so OkHttp completes the handshake and then calls
                // onClosed.
                webSocket.close(code, reason)
            }

            // Policy and authorization close codes end the session instead of retrying.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                lost(current, code.takeIf { it in setOf(1008, 4001, 4003, 4401, 4403) })

            // Only an HTTP 401 or 403 response counts as a rejection, and other failures retry.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                lost(current, response?.code?.takeIf { it == 401 || it == 403 })
        })
    }

    private fun lost(current: Long, rejected: Int?): Unit = synchronized(lock) {
        if (closed || current != generation) return
        // Bumped so a second callback for the same socket, such as onFailure after onClosed, is
        // dropped.
        generation++
        socket = null
        connected = false
        onDisconnected.invoke()
        if (rejected != null) {
            close()
            // invoke returns Unit, so onRejected runs only when no onRejectedCode is given.
            onRejectedCode?.invoke(rejected) ?: onRejected()
            return
        }
        // With the default delay, attempt 1 waits 2,000 ms and attempt 4 waits 16,000 ms. From
        // attempt 5 on, 1,000 shl 5 = 32,000 is capped at 30,000.
        val delay = retryDelayMillis(++attempt)
        pending = scheduler.schedule({
            synchronized(lock) {
                // Cleared before opening, so retryNow returns false while this attempt is in
                // flight.
                pending = null
                if (!closed) openLocked()
            }
        }, delay, TimeUnit.MILLISECONDS)
        onRetry.invoke()
    }

    fun send(text: String): Boolean = synchronized(lock) {
        if (closed || !connected) false else socket?.send(text) ?: false
    }

    fun sendPrepared(prepare: () -> String): Boolean =
        synchronized(lock) {
            val current = socket
            // prepare runs under the lock, and only when the message will be sent.
            if (!closed && connected && current != null) current.send(prepare()) else false
        }

    fun close(): Unit = synchronized(lock) {
        if (closed) return
        closed = true
        connected = false
        generation++
        pending?.cancel(false)
        pending = null
        socket?.cancel()
        socket = null
        // Also shuts down the client's dispatcher, including a client passed in, so no reconnect
        // can follow.
        scheduler.shutdownNow()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
