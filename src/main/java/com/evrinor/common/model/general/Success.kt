/*
 * Serializable success result: a server identifier, also passed to Result's constructor, plus a
 * Transmittable payload.
 */
package com.evrinor.common.model.general

import kotlinx.serialization.Serializable

@Serializable
data class Success(
    val identification : ServerIdentifier,
    val data : Transmittable
) : Result(identification)
