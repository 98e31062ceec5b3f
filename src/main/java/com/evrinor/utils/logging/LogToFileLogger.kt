/*
 * Logs each message to standard output and, when possible, appends it to a per-app file in the
 * config folder returned by ConfigUtil. The writer is opened once at construction. Every log
 * function prints the message, writes it as a line and flushes. If opening fails, all of them
 * print only.
 */
package com.evrinor.utils.logging

import com.evrinor.utils.ConfigUtil
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

class LogToFileLogger(appName: String): LoggerFunctions {
    /**
     * Any exception while locating, creating or opening the file leaves writer null, and the safe
     * calls below then skip file output.
     */
    val writer = try {
        val mementoConfigFolder = ConfigUtil.getConfigFolder(appName)
        val logFile = File(mementoConfigFolder, "${appName}_debug_log.txt")
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        //Max size of 20 MB
        if (Files.size(logFile.toPath()) > 20 * 1024 * 1024) {
            logFile.delete()
            logFile.createNewFile()
        }
        println("Creating log writer in ${logFile.absolutePath}")
        val writer = FileOutputStream(logFile, true).writer(Charsets.UTF_8).buffered()
        writer
    } catch (exception: Exception) {
        println("Failed creating log writer")
        exception.printStackTrace()
        null
    }

    /**
     * Flushing after each message pushes it to disk at once rather than when the buffer fills.
     */
    override val traceLog: (String) -> Unit = { message ->
        println(message)
        writer?.write(message)
        writer?.newLine()
        writer?.flush()
    }
    override val debugLog: (String) -> Unit = { message ->
        println(message)
        writer?.write(message)
        writer?.newLine()
        writer?.flush()
    }
    override val infoLog: (String) -> Unit = { message ->
        println(message)
        writer?.write(message)
        writer?.newLine()
        writer?.flush()
    }
    override val errorLog: (String) -> Unit = { message ->
        println(message)
        writer?.write(message)
        writer?.newLine()
        writer?.flush()
    }
    override val warnLog: (String) -> Unit = { message ->
        println(message)
        writer?.write(message)
        writer?.newLine()
        writer?.flush()
    }
    /**
     * The stack trace goes to standard error, while the file gets the message followed directly by
     * the stack trace text.
     */
    override val errorWithException: (String, Throwable) -> Unit = { message: String, throwable: Throwable ->
        println(message)
        throwable.printStackTrace()
        writer?.write(message)
        writer?.write(throwable.stackTraceToString())
        writer?.newLine()
        writer?.flush()
    }
}
