/*
 * Serializable enum naming four failure reasons for registering or syncing.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
enum class RegisterOrSyncFailure {
    EMAIL_PROBLEM,
    SERVER_PROBLEM,
    WRONG_LINK_CODE,
    CODE_EXPIRED
}
