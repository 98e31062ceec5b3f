/*
 * Forwards every Ktor HTTP client log message to the app logger at debug level.
 */
package com.evrinor.common.client.components

import io.ktor.client.plugins.logging.Logger

class HttpClientLoggerBridge(val logger: com.evrinor.utils.logging.Logger) : io.ktor.client.plugins.logging.Logger {
    override fun log(message: String) {
        logger.debug(message)
    }

}
