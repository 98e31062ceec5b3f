/*
 * Logging interface: one method per level, error with or without a throwable, and setLogLevel to
 * set the least verbose level that passes.
 */
package com.evrinor.utils.logging

interface Logger {
    fun trace(message: String)
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
    fun error(message: String, exception: Throwable)
    fun setLogLevel(logLevel: LogLevel)
}
