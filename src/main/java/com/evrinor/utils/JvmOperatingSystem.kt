package com.evrinor.utils

/**
 * The desktop operating system under the JVM.
 */
enum class JvmOperatingSystem {
    LINUX,
    MAC,
    WINDOWS
}

/**
 * Reads the os.name system property. Anything that is neither Windows nor macOS counts as Linux.
 */
@JvmName("detectJvmOperatingSystem")
fun getJvmOperatingSystem(): JvmOperatingSystem {
    val osName = System.getProperty("os.name").orEmpty().lowercase()
    return when {
        osName.contains("win") -> JvmOperatingSystem.WINDOWS
        osName.contains("mac") || osName.contains("darwin") -> JvmOperatingSystem.MAC
        else -> JvmOperatingSystem.LINUX
    }
}

val jvmOperatingSystem: JvmOperatingSystem = getJvmOperatingSystem()
