package com.evrinor.common

import io.javalin.Javalin
import io.javalin.http.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receives the redirect of an OAuth authorization on http://127.0.0.1:<port>/. The first redirect
 * that arrives decides: a code for the expected state goes to tokenReceivedCallback with the port,
 * anything else (a denial, an error, another state) to startErrorCallback; either callback is
 * called at most once, as is startErrorCallback when the port can't be bound.
 */
class SimpleLocalhostTokenReceiverServerJavalin(
    private val expectedState: String,
    private val customPort: UInt?,
    private val tokenReceivedCallback: (code: String, port: Int) -> Unit,
    private val startErrorCallback: (Exception) -> Unit,
) {
    private var server: Javalin? = null
    private var port = -1
    private val answered = AtomicBoolean(false)

    /**
     * Listens on customPort, or on a free port when it is null, and returns the port; -1 when it
     * can't bind.
     */
    fun listen(): Int {
        val server = try {
            Javalin.create { it.showJavalinBanner = false }
                .get("/") { receive(it) }
                .start("127.0.0.1", customPort?.toInt() ?: 0)
        } catch (exception: Exception) {
            if (answered.compareAndSet(false, true)) startErrorCallback(CouldntBindPort())
            return -1
        }
        this.server = server
        port = server.port()
        return port
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    private fun receive(context: Context) {
        val code = context.queryParam("code")
        val granted = code != null && context.queryParam("state") == expectedState
        context.html(if (granted) "Authorization received. You can close this window." else "Authorization failed. You can close this window.")
        if (answered.compareAndSet(false, true)) {
            if (granted) tokenReceivedCallback(code!!, port) else startErrorCallback(InvalidResponseFromOAuthServer(context.queryParam("error")))
        }
    }
}
