/*
 * Wraps a string-to-string map as a serializable Transmittable, returned by the admin Server's
 * all-users call.
 */
package com.evrinor.identity.common.usecase.admin

import com.evrinor.common.model.general.Transmittable
import kotlinx.serialization.Serializable

@Serializable
data class AllUsersWithEncryptedEmails(val map: Map<String, String>): Transmittable
