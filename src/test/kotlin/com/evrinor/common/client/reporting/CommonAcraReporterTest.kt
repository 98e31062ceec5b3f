/*
 * Checks CommonAcraReporter against a local CrashCollector. A report must arrive with its title,
 * stack trace and log. A report that cannot be delivered must neither raise an uncaught exception
 * nor stop later reports. startCollector points the reporter at the collector through evrinor.*
 * system properties, so each test sets them before sending.
 */
package com.evrinor.common.client.reporting

import com.evrinor.stubs.crashcollector.CrashCollector
import com.evrinor.utils.TestHome
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.job

class CommonAcraReporterTest {
    @Test
    fun aCrashReportReachesTheCollectorWithItsTitleCauseAndLog() {
        val folder = createTempDirectory("crash-reports").toFile()
        val collector = startCollector(folder)

        val sent = CountDownLatch(1)
        // The callback runs once sending has finished, so the latch lets the test wait up to 30
        // seconds instead of sleeping.
        CommonAcraReporter.sendReport("Crash in test", IllegalStateException("the cause"), "line 1\nline 2") { sent.countDown() }
        assertTrue(sent.await(30, TimeUnit.SECONDS))
        collector.stop()

        // single() fails if the collector wrote no file or more than one.
        val report = Json.parseToJsonElement(folder.listFiles()!!.single().readText()).jsonObject
        assertEquals("Crash in test", report.getValue("USER_COMMENT").jsonPrimitive.content)
        assertTrue(report.getValue("STACK_TRACE").jsonPrimitive.content.startsWith("java.lang.IllegalStateException: the cause"))
        assertEquals("line 1\nline 2", report.getValue("LOGCAT").jsonPrimitive.content)
    }

    @Test
    fun aReportThatCannotBeDeliveredEndsNothingAndALaterOneIsStillSent() {
        val uncaught = CopyOnWriteArrayList<Throwable>()
        // Any exception escaping the reporter's coroutines would reach this handler and fail the
        // check below.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
        // Nothing listens on port 1.
        System.setProperty("evrinor.acraAddress", "http://127.0.0.1:1/report")
        CommonAcraReporter.sendReport("Lost", null)
        val reporterJob = CommonAcraReporter.acraReporterCoroutineScope.coroutineContext.job
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 50 ms until the reporter scope has no child jobs left, or until 30 seconds
        // have passed.
        while (reporterJob.children.any() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Reset before asserting, so the handler does not outlive the test.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList(), uncaught.toList())

        val collector = startCollector(createTempDirectory("crash-reports").toFile())
        val sent = CountDownLatch(1)
        CommonAcraReporter.sendReport("Sent", null) { sent.countDown() }
        assertTrue(sent.await(30, TimeUnit.SECONDS))
        collector.stop()
    }

    private fun startCollector(folder: File): CrashCollector {
        TestHome.folder
        val collector = CrashCollector(folder, "reporter", "report-secret")
        System.setProperty("evrinor.acraAddress", "http://127.0.0.1:${collector.start(0)}/report")
        System.setProperty("evrinor.acraLogin", "reporter")
        System.setProperty("evrinor.acraPassword", "report-secret")
        return collector
    }
}
