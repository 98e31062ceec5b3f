/*
 * Provides default output functions that print each message to standard output, with the current
 * system time and a severity label.
 */
package com.evrinor.utils.logging

import kotlinx.datetime.Clock

public object SimpleLoggerFunctions : LoggerFunctions {
    val clock = Clock.System
    override val traceLog: (String) -> Unit = { println("[${clock.now()}] TRACE: $it" ) }
    override val debugLog: (String) -> Unit = { println("[${clock.now()}] DEBUG: $it") }
    override val infoLog: (String) -> Unit = { println("[${clock.now()}] INFO: $it") }
    override val errorLog: (String) -> Unit = { println("[${clock.now()}] ERROR: $it") }
    override val warnLog: (String) -> Unit = { println("[${clock.now()}] WARNING: $it") }
    /**
     * The stack trace goes through printStackTrace, which writes to standard error, so it can be
     * separated from the message line.
     */
    override val errorWithException: (String, Throwable) -> Unit = { message, throwable ->
        println("[${clock.now()}] ERROR: $message")
        throwable.printStackTrace()
    }
}
