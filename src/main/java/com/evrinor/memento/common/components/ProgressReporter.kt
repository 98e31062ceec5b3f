/*
 * Wraps a progress callback with state that spaces out its calls. lastReportAt and
 * previousSentSoFar hold the time and count of the last report passed on, and each reportProgress
 * call measures against them.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.util.calculateThroughput
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration.Companion.seconds

class ProgressReporter(
    var previousSentSoFar: ULong,
    val progress: suspend (ULong) -> Unit,
) {
    companion object {
        val logger: Logger = LoggerFactory.createLogger("ProgressReporter")
    }

    /**
     * DISTANT_PAST makes the first call always report.
     */
    var lastReportAt = Instant.DISTANT_PAST

    // Reports at most once every two seconds and logs the throughput since the previous report
    suspend fun reportProgress(sentSoFar: ULong) {
        val now = Clock.System.now()
        // More than two seconds must have passed since the last report; counts arriving sooner are
        // dropped, and that can include the final count.
        if (lastReportAt + 2.seconds < now) {
            val previousReportAt = lastReportAt
            lastReportAt = now
            progress(sentSoFar)
            // Throughput covers the bytes and the time since the previous report passed on, not
            // since the previous call.
            val byteThroughput = calculateThroughput(previousSentSoFar, sentSoFar, now - previousReportAt)
            logger.debug(
                "UPLOAD Throughput bytes ${byteThroughput}, KiB ${byteThroughput / 1024u}, MiB ${byteThroughput / (1024u * 1024u)}"
            )
            // This count is the baseline for the next report.
            previousSentSoFar = sentSoFar
        }
    }
}
