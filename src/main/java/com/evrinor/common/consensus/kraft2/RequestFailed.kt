/*
 * An unchecked exception whose reason, defaulting to "Unspecified", is kept in its own field and
 * not in the exception message.
 */
package com.evrinor.common.consensus.kraft2

class RequestFailed (val reason: String = "Unspecified") : RuntimeException()
