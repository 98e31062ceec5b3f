/*
 * Serializable failure result holding a server identifier, which is passed on to Result, plus the
 * exception.
 */
package com.evrinor.common.model.general

import com.evrinor.common.model.UseCaseException
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
data class UseCaseFailure(
    val identification: ServerIdentifier,
    @Polymorphic
    val exception: UseCaseException,
) : Result(identification)
