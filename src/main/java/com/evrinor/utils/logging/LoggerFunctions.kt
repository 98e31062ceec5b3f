/*
 * Defines the output functions a logger forwards to: one per severity, plus one that also takes a
 * throwable.
 */
package com.evrinor.utils.logging

public interface LoggerFunctions {
    val traceLog: (String) -> Unit
    val debugLog: (String) -> Unit
    val infoLog: (String) -> Unit
    val errorLog: (String) -> Unit
    val warnLog: (String) -> Unit
    val errorWithException: (String, Throwable) -> Unit
}
