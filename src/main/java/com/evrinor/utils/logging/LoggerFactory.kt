/*
 * Builds named loggers that prefix each message with their location string, filter it by a
 * per-logger level, and pass the text to a replaceable set of output functions. The factory object
 * holds one LoggerFactoryImpl and one atomic reference to the active LoggerFunctions, which starts
 * as SimpleLoggerFunctions. Each logger reads that reference on every call, so replacing the
 * functions also redirects loggers created earlier.
 */
package com.evrinor.utils.logging

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

public object LoggerFactory {
    private val loggerFactory = LoggerFactoryImpl()

    /**
     * Held atomically so that a replacement set on one thread is seen by loggers on other threads,
     * without taking a lock.
     */
    private val loggerFunctions: AtomicRef<LoggerFunctions> = atomic(SimpleLoggerFunctions)

    public fun setLoggerFunctions(newLoggerFunctions: LoggerFunctions) {
        loggerFunctions.value = newLoggerFunctions
    }
    public fun createLogger(logLocation: String, logLevel: LogLevel = LogLevel.DEBUG): Logger {
        return loggerFactory.createLogger(logLocation, logLevel)
    }

    /**
     * This is the layer between simple logger interface and underlying logging implementation
     */
    internal class LoggerFactoryImpl {

        fun createLogger(logLocation: String, logLevel: LogLevel): Logger {
            return object : Logger {
                /**
                 * Mutable per logger, so setLogLevel changes only this logger and never the
                 * default passed to createLogger.
                 */
                var currentLogLevel = logLevel
                override fun trace(message: String) {
                    // Emits only when the logger's level compares at or below TRACE; debug, info
                    // and warn use the same test against their own level.
                    if (currentLogLevel <= LogLevel.TRACE) {
                        loggerFunctions.value.traceLog("${logLocation}: ${message}")
                    }
                }

                override fun debug(message: String) {
                    if (currentLogLevel <= LogLevel.DEBUG) {
                        loggerFunctions.value.debugLog("${logLocation}: ${message}")
                    }
                }

                override fun info(message: String) {
                    if (currentLogLevel <= LogLevel.INFO) {
                        loggerFunctions.value.infoLog("${logLocation}: ${message}")
                    }
                }

                override fun warn(message: String) {
                    if (currentLogLevel <= LogLevel.WARN) {
                        loggerFunctions.value.warnLog("${logLocation}: ${message}")
                    }
                }

                /**
                 * Neither error overload checks the level, so errors are always forwarded.
                 */
                override fun error(message: String) {
                    loggerFunctions.value.errorLog("${logLocation}: ${message}")
                }

                override fun error(message: String, exception: Throwable) {
                    loggerFunctions.value.errorWithException("${logLocation}: ${message}", exception)
                }

                override fun setLogLevel(logLevel: LogLevel) {
                    currentLogLevel = logLevel
                }
            }
        }

    }
}
