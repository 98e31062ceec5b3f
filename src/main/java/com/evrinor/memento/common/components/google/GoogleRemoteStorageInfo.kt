/*
 * Holds optional drive-creation flags, storage quota and user, decoded via kotlinx.serialization.
 */
package com.evrinor.memento.common.components.google

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys still decode.
 */
@Serializable
data class GoogleRemoteStorageInfo(
    val canCreateDrives: Boolean? = null,
    val canCreateTeamDrives: Boolean? = null,
    val storageQuota: GoogleStorageQuota? = null,
    val user : GoogleUser? = null
)
