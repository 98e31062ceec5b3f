/*
 * Singleton success reply with no payload, so every success serializes the same way.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.Serializable

@Serializable
object Kraft2ResponseSuccess: Kraft2ResponseMessage
