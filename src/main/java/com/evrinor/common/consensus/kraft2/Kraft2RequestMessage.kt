/*
 * Serializable sealed root for request messages, whose implementations must share this module and
 * package.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.Serializable

@Serializable
sealed interface Kraft2RequestMessage {
}
