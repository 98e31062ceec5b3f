package com.evrinor.common.model

/**
 * A failure on the client side of a use case.
 */
open class ClientException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/**
 * Data from a server or from storage could not be read.
 */
class EvriNorSerializationException : ClientException("The data could not be read")

/**
 * An exception that a use case's client has no handling for, with the one it wraps.
 */
class UnhandledClientException(message: String, cause: Throwable? = null) : ClientException(message, cause)
