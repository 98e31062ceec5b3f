package com.evrinor.common.statemachine

import kotlinx.serialization.Serializable

/**
 * How a completed operation ended. Serialized by constant name.
 */
@Serializable
enum class OperationStatus {
    SUCCESS,
    FAILURE,
    CANCELLED
}
