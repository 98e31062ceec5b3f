/*
 * Serializable enum listing the reasons adding a new device can fail.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
enum class AddingDeviceFailure {
    COULDNT_GET_CODE,
    ADDER_TIMEOUT,
    NEW_DEVICE_TIMEOUT,
    SIGNATURE_PROBLEM,
    SERVER_PROBLEM,
    CANCELLED,
    WRONG_LINK_CODE
}
