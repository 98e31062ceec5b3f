/*
 * Checks SingleInstanceEnforcer across two JVMs. A child JVM with the same user.home and class
 * path takes the lock for "lockapp" and prints the result; the test JVM is then refused. Once the
 * child reads a line and exits, the lock is free again.
 */
package com.evrinor.utils

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Holds the single-instance lock in a child JVM until a line arrives on its standard input.
 */
object SingleInstanceHolder {
    @JvmStatic
    fun main(args: Array<String>) {
        // Printing comes before the blocking readLine, so the parent learns the outcome while the
        // child still holds the lock.
        println("running=" + SingleInstanceEnforcer.isAppAlreadyRunning(args[0], args[1]))
        readLine()
    }
}

class SingleInstanceEnforcerTest {
    @Test
    fun aSecondHolderIsRefusedUntilTheFirstHasExited() {
        val home = TestHome.folder
        val java = File(System.getProperty("java.home"), "bin/java").absolutePath
        val child = ProcessBuilder(java, "-Duser.home=${home.absolutePath}", "-cp", System.getProperty("java.class.path"),
            SingleInstanceHolder::class.java.name, "test", "lockapp").start()
        val reader = child.inputStream.bufferedReader()
        // This readLine blocks until the child has tried the lock, so the next check always comes
        // after the child's attempt.
        assertEquals("running=false", reader.readLine())

        assertTrue(SingleInstanceEnforcer.isAppAlreadyRunning("test", "lockapp"))

        child.outputStream.write("\n".toByteArray())
        child.outputStream.flush()
        // The wait is bounded at 30 seconds, so a child that hangs fails the test instead of
        // stalling it.
        assertTrue(child.waitFor(30, TimeUnit.SECONDS))
        assertFalse(SingleInstanceEnforcer.isAppAlreadyRunning("test", "lockapp"))
    }
}
