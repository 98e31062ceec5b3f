/*
 * JVM shutdown hook thread that resolves the notifier lazily, when it runs, and blocks until
 * potentialShutdown returns.
 */
import com.evrinor.common.client.components.ShutdownNotifier

import kotlinx.coroutines.runBlocking

class ShutdownHookThread(private val shutdownNotifier: Lazy<ShutdownNotifier>) : Thread() {
    override fun run() {
        runBlocking {
            shutdownNotifier.value.potentialShutdown("JVM shutting down")
        }
    }
}
