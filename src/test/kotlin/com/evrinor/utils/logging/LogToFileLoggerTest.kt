/*
 * Logs at debug, warn and error through a LogToFileLogger with level INFO, then reads that app's
 * log file in its config folder. It checks that only warn and error were written, the error
 * together with its exception.
 */
package com.evrinor.utils.logging

import com.evrinor.utils.ConfigUtil
import com.evrinor.utils.TestHome
import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue

class LogToFileLoggerTest {
    @Test
    fun messagesAtOrAboveTheLevelReachTheLogFile() {
        // Touching TestHome.folder points user.home at the temporary folder before the logger
        // resolves its config folder.
        TestHome.folder
        LoggerFactory.setLoggerFunctions(LogToFileLogger("logapp"))
        try {
            val logger = LoggerFactory.createLogger("Place", LogLevel.INFO)
            logger.debug("too verbose")
            logger.warn("disk almost full")
            logger.error("failed", IllegalStateException("boom"))
        } finally {
            // The logger functions are global, so finally restores SimpleLoggerFunctions even if a
            // call throws.
            LoggerFactory.setLoggerFunctions(SimpleLoggerFunctions)
        }
        val text = File(ConfigUtil.getConfigFolder("logapp"), "logapp_debug_log.txt").readText()
        assertTrue("Place: disk almost full" in text)
        assertTrue("Place: failed" in text && "IllegalStateException: boom" in text)
        assertTrue("too verbose" !in text)
    }
}
