// Part of the stand-in server (see StandInServer.kt): instead of sending e-mail, it writes each
// message to the console and appends it to a mailbox file, one line a message.
package com.evrinor.stubs.server

import java.io.File

class Mailbox(val file: File) {
    @Synchronized
    fun send(to: String, text: String) {
        val line = "To: $to | $text"
        println(line)
        file.parentFile?.mkdirs()
        file.appendText(line + "\n")
    }

    /**
     * The text of the last message to this address, or null.
     */
    @Synchronized
    fun lastMessageTo(to: String): String? =
        file.takeIf { it.exists() }?.readLines()?.lastOrNull { it.startsWith("To: $to | ") }?.substringAfter(" | ")
}
