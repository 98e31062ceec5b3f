/*
 * Sealed serializable base for results, each one carrying the identifier of the server it came
 * from.
 */
package com.evrinor.common.model.general

import kotlinx.serialization.Serializable

@Serializable
sealed class Result(val originServerIdentifier: ServerIdentifier)
