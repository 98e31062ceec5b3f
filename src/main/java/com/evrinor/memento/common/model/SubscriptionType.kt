/*
 * Deprecated, serializable enumeration of three subscription tiers, from free to professional.
 */
package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable

@Serializable
@Deprecated("this was version 0")
public enum class SubscriptionType {
    FREE,
    PERSONAL,
    PROFESSIONAL,
}
