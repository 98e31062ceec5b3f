/*
 * Serializable kinds of extra user information: a note, a lock or a ban.
 */
package com.evrinor.common.model.user

import kotlinx.serialization.Serializable

@Serializable
enum class AdditionalInformationType {
    NOTE,
    USER_LOCKED,
    USER_BANNED
}
