/*
 * Failure variant of the response hierarchy, carrying only a text message.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.Serializable

@Serializable
data class Kraft2ResponseFailure(val message: String): Kraft2ResponseMessage {

}
