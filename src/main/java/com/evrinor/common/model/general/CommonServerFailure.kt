/*
 * Wraps a CommonServerException as a serializable failure Result, tagged with the identifier of
 * the server it came from.
 */
package com.evrinor.common.model.general

import com.evrinor.common.model.CommonServerException

import kotlinx.serialization.Serializable

@Serializable
data class CommonServerFailure(val identification: ServerIdentifier, val exception: CommonServerException) : Result(identification)
