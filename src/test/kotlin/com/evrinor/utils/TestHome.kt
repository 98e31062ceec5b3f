package com.evrinor.utils

import java.nio.file.Files

/**
 * Points user.home, and so every config folder, at a fresh temporary folder for the test JVM.
 */
object TestHome {
    val folder: java.io.File by lazy {
        Files.createTempDirectory("evrinor-test-home").toFile().also {
            System.setProperty("user.home", it.absolutePath)
        }
    }
}
