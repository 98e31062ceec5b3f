package com.evrinor.identity.common.usecase.admin

import com.evrinor.common.model.user.IdentityUser
import com.evrinor.common.model.user.EvriNorUserId

class FakeIdentityAdminUseCaseServer: IdentityAdminUseCase.Server {
    override fun getUserIdByEmail(userEmail: String): EvriNorUserId {
        TODO("Not yet implemented")
    }

    override fun getFullUserById(userId: EvriNorUserId): IdentityUser {
        TODO("Not yet implemented")
    }

    /**
     * Declared to return the wrapped string map, not the Client's map keyed by EvriNorUserId.
     */
    override fun getAllUsersWithEmailsEncrypted(): AllUsersWithEncryptedEmails {
        TODO("Not yet implemented")
    }
}
