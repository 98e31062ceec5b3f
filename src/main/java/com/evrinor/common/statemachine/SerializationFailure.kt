package com.evrinor.common.statemachine

import kotlinx.serialization.Serializable

/**
 * Notifying that there was a problem serializing data properly.
 */
@Serializable
object SerializationFailure : Action()
