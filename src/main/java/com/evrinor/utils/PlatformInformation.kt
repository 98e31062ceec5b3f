/*
 * Reports fixed facts about the JVM platform: no camera, no gesture navigation, the detected
 * operating system and a device label.
 */
package com.evrinor.utils

import com.evrinor.utils.random.UnsecureRandomExtensions

import kotlin.random.Random

object PlatformInformation {
    val jvmOperatingSystem: JvmOperatingSystem? = getJvmOperatingSystem()
    val currentPlatform = Platform.JVM
    fun hasCamera(): Boolean = false
    fun hasGestureNavigation(): Boolean = false

    /**
     * Computed once at object initialisation by joining the OS name with
     * unsecureRandomPrintableString(Random, 4).
     */
    val bestGuessDeviceIdentifier: String = "${getJvmOperatingSystem().name}-${UnsecureRandomExtensions.unsecureRandomPrintableString(Random, 4)}"
}
