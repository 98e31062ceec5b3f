package com.evrinor.identity.common.usecase.admin

import com.evrinor.common.model.user.IdentityUser
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey

/**
 * Fits anywhere an IdentityAdminUseCase.Client is expected, since all three members are
 * overridden.
 */
class FakeIdentityAdminUseCaseClient: IdentityAdminUseCase.Client {
    override suspend fun getUserIdByEmail(userEmail: String): EvriNorUserId {
        TODO("Not yet implemented")
    }

    override suspend fun getFullUserById(userId: EvriNorUserId): IdentityUser {
        TODO("Not yet implemented")
    }

    override suspend fun getAllUsersWithEmails(emailEncryptionKey: SymmetricAuthenticatedEncryptionKey): Map<EvriNorUserId, String> {
        TODO("Not yet implemented")
    }
}
