/*
 * Defines a field-free singleton request message, serialized under the name KSTOP.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KSTOP")
internal object Kraft2StopRequest :
    Kraft2RequestMessage
