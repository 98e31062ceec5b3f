/*
 * Declares three serializable server-role permission values implementing the EvriNorPermission
 * interface.
 */
package com.evrinor.common.model.crypto

import kotlinx.serialization.Serializable

@Serializable
enum class ServerPermissions : EvriNorPermission {
    IDENTITY_SERVER,
    MEMENTO_SERVER,
    PAYMENTS_SERVER
}
