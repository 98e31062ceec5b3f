/*
 * A serializable UseCaseException subtype with no fields, used as its own distinct use-case error.
 */
package com.evrinor.identity.common.exceptions

import com.evrinor.common.model.UseCaseException

import kotlinx.serialization.Serializable

@Serializable
class DeviceDoesntBelongToUserException : UseCaseException()
