/*
 * Lists the platform kinds a device can be, and maps PlatformInformation's current platform
 * one-to-one onto the same-named entry.
 */
package com.evrinor.common.model.crypto

import com.evrinor.utils.Platform
import com.evrinor.utils.PlatformInformation
import kotlinx.serialization.Serializable

@Serializable
enum class DeviceType {
    ANDROID,
    IOS,
    JVM,
    WEB,
    NATIVE
    ;

    companion object {
        public fun getCurrentDeviceType(): DeviceType {
            // No else branch, so the when must cover every Platform case; adding a Platform entry
            // fails compilation here.
            return when(PlatformInformation.currentPlatform) {
                Platform.ANDROID -> {
                    ANDROID
                }
                Platform.JVM -> {
                    JVM
                }
                Platform.IOS -> {
                    IOS
                }
                Platform.NATIVE -> {
                    NATIVE
                }
                Platform.WEB -> {
                    WEB
                }
            }
        }
        /**
         * A getter with no backing field, so PlatformInformation is re-read on each access.
         */
        public val bestGuessDeviceIdentifier: String get() {
            return PlatformInformation.bestGuessDeviceIdentifier
        }
    }
}
