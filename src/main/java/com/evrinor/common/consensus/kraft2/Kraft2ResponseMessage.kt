/*
 * Serializable sealed root that both the success and failure reply variants implement.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.Serializable

@Serializable
sealed interface Kraft2ResponseMessage {
}
