package com.evrinor.identity.common.usecase.admin

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.user.IdentityUser
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey

/**
 * This is a UseCase intended to be used by Admin users.
 *
 * List of operations
 * - Get user ID by email
 * - Get full user by ID
 * - get all ids with emails
 *
 */

class IdentityAdminUseCase : UseCase {


    /**
     * Server calls are plain, not suspend. The bulk call takes no key and returns the
     * Transmittable wrapper keyed by String.
     */
    interface Server : ServerUseCase {
        fun getUserIdByEmail(userEmail: String): EvriNorUserId
        fun getFullUserById(userId: EvriNorUserId): IdentityUser
        fun getAllUsersWithEmailsEncrypted(): AllUsersWithEncryptedEmails
    }

    /**
     * Client calls suspend.
     */
    interface Client : ClientUseCase {
        suspend fun getUserIdByEmail(userEmail: String): EvriNorUserId
        suspend fun getFullUserById(userId: EvriNorUserId): IdentityUser
        /**
         * Unlike Server, this takes a SymmetricAuthenticatedEncryptionKey and returns a map keyed
         * by EvriNorUserId.
         */
        suspend fun getAllUsersWithEmails(emailEncryptionKey: SymmetricAuthenticatedEncryptionKey): Map<EvriNorUserId, String>
    }


}
