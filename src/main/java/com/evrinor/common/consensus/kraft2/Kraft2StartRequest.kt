/*
 * Defines a field-free singleton request message, serialized under the name KSTR.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KSTR")
internal object Kraft2StartRequest :
    Kraft2RequestMessage
