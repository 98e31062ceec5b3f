package com.evrinor.common.statemachine

import kotlinx.serialization.Serializable

/**
 * Reset the device to factory default.
 */
@Serializable
object ResetDevice : Action()
